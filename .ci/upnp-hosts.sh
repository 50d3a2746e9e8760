#!/bin/bash
# Installs and starts the UPnP hosts the com.daltevo.upnp tests use, all on loopback:
#  - minidlna (media server) over a folder of small WAV files in two albums, HTTP on 127.0.0.1:8200
#    (it listens for SSDP only on the multicast group, so tests answer the app's M-SEARCH for it);
#  - gmediarender (renderer), port 49494, no sound output: its sound goes as UDP datagrams to its
#    own namespace's loopback (udpsink, localhost:5004), where nothing listens; unlike fakesink,
#    udpsink keeps to the clock, so a track plays in real time. Its libupnp 1.8 refuses
#    loopback interfaces (UPNP_E_INVALID_INTERFACE), so it runs in a network namespace of its own
#    (tpupnp) at 10.213.78.1, joined to this machine (10.213.78.2) by the veth pair tpupnp0/tpupnp1,
#    as .ci/samba.sh does for Samba. Its default route leads back to this machine, so it reaches
#    items served at any of this machine's addresses (the app hands out its first one).
# Idempotent: a running host is left as it is (a renderer still on fakesink is restarted).
# Tests read the locations from /tmp/upnp-hosts/hosts.properties.
set -u
D=${UPNP_HOSTS_DIR:-/tmp/upnp-hosts}
MEDIA=$D/media
mkdir -p "$D/db" "$D/log" "$MEDIA/Music/Album One" "$MEDIA/Music/Album Two"

need=""
command -v minidlnad >/dev/null || need="$need minidlna"
command -v gmediarender >/dev/null || need="$need gmediarender"
if [ -n "$need" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y --no-install-recommends $need >/dev/null 2>&1 || { apt-get update >/dev/null 2>&1; apt-get install -y --no-install-recommends $need >/dev/null; }
fi
# gmediarender's GStreamer output needs the base plugins (fakesink, playbin) and the good ones
# (souphttpsrc for http URIs, wavparse, udpsink).
for p in gstreamer1.0-plugins-base gstreamer1.0-plugins-good; do
  dpkg -s $p >/dev/null 2>&1 || DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $p >/dev/null 2>&1 || true
done

# Small media files: three short WAV tones in two folders.
python3 - "$MEDIA" <<'PY'
import sys, os, wave, struct, math, zlib
m = sys.argv[1]
def tone(path, hz, title):
    if os.path.exists(path): return
    w = wave.open(path, 'wb'); w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
    w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * hz * i / 8000))) for i in range(8000)))
    w.close()
tone(os.path.join(m, 'Music', 'Album One', 'Tone A.wav'), 440, 'Tone A')
tone(os.path.join(m, 'Music', 'Album One', 'Tone B.wav'), 660, 'Tone B')
tone(os.path.join(m, 'Music', 'Album Two', 'Tone C.wav'), 880, 'Tone C')
PY

cat > "$D/minidlna.conf" <<CONF
media_dir=A,$MEDIA/Music
db_dir=$D/db
log_dir=$D/log
port=8200
network_interface=lo
friendly_name=Loopback Test Server
serial=12345678
model_number=1
inotify=no
enable_tivo=no
notify_interval=86400
CONF

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

if ! running "$D/minidlna.pid"; then
  minidlnad -f "$D/minidlna.conf" -P "$D/minidlna.pid" -R
fi
# The renderer's test host: netns $NS, this machine's side $HOST_SIDE, the renderer at $RADDR.
NS=tpupnp
RADDR=10.213.78.1
HOST_SIDE=10.213.78.2
if ! ip netns list | grep -qw "$NS"; then
  ip netns add "$NS"
  ip link add tpupnp0 type veth peer name tpupnp1
  ip link set tpupnp1 netns "$NS"
  ip addr add "$HOST_SIDE/24" dev tpupnp0
  ip link set tpupnp0 up
  ip netns exec "$NS" ip addr add "$RADDR/24" dev tpupnp1
  ip netns exec "$NS" ip link set tpupnp1 up
  ip netns exec "$NS" ip link set lo up
fi
ip netns exec "$NS" ip route replace default via "$HOST_SIDE"
# a renderer started by an older version of this script, with fakesink, is started anew
if running "$D/gmediarender.pid" && ! grep -q udpsink "/proc/$(cat "$D/gmediarender.pid")/cmdline"; then
  kill "$(cat "$D/gmediarender.pid")"; while running "$D/gmediarender.pid"; do sleep 1; done
fi
if ! running "$D/gmediarender.pid"; then
  ip netns exec "$NS" gmediarender -I tpupnp1 -p 49494 -u 2c7c1e6a-58e4-4c1a-9f0e-3a1d5d0b7e11 -f "Loopback Test Renderer" \
    --gstout-audiosink=udpsink --gstout-videosink=fakesink -P "$D/gmediarender.pid" --logfile "$D/log/gmediarender.log" -d
fi

# Wait until both answer and minidlna has indexed the files.
for i in $(seq 1 60); do
  ok=1
  curl -s -m 2 -o /dev/null http://127.0.0.1:8200/rootDesc.xml || ok=0
  n=$(curl -s -m 2 http://127.0.0.1:8200/ 2>/dev/null | grep -o 'Audio files</td><td>[0-9]*' | grep -o '[0-9]*$')
  [ "${n:-0}" -ge 3 ] || ok=0
  [ $ok = 1 ] && break
  sleep 1
done
cat > "$D/hosts.properties" <<P
server.description=http://127.0.0.1:8200/rootDesc.xml
renderer.description=http://$RADDR:49494/description.xml
P
for i in $(seq 1 30); do curl -s -m 2 -o /dev/null "http://$RADDR:49494/description.xml" && break; sleep 1; done
curl -s -m 2 -o /dev/null "http://$RADDR:49494/description.xml" && echo "gmediarender ready" || { echo "gmediarender NOT ready (see $D/log/gmediarender.log)"; exit 1; }
[ $ok = 1 ] && echo "minidlna ready" || { echo "minidlna NOT ready"; exit 1; }
