#!/usr/bin/env bash
# Samba for the SMB tests: installs Debian's samba, configures smbd and nmbd under their own folder
# (no system config touched), makes a share holding a small folder tree and media files, a user with
# a password, and starts both daemons. Idempotent: a second run leaves running daemons running and has
# them reload the config, so that a changed config takes effect.
#
# Everything stays on this machine: nmbd refuses loopback-only setups, so Samba runs in a network
# namespace of its own, the test host, at SMB_TEST_ADDRESS (default 10.213.77.1/24), joined to this
# machine by a veth pair. The tests point NetBIOS broadcasts at that subnet's broadcast address
# (system property com.solmezo.nbns.broadcastAddresses).
#
# Test constants (the SMB, NetBIOS, discovery and download tests under src/test/java): NetBIOS name TPSMBTEST, share
# "media", user smbtest, password Smb-Test-Pw1.
set -euo pipefail

DIR=${SAMBA_DIR:-/tmp/twoplayer-samba}
ADDR=${SMB_TEST_ADDRESS:-10.213.77.1}
PREFIX=24
BCAST=${ADDR%.*}.255
NAME=TPSMBTEST
SMB_USER=smbtest
SMB_PASSWORD=Smb-Test-Pw1
CONF=$DIR/smb.conf

if ! command -v smbd >/dev/null || ! command -v nmbd >/dev/null || ! command -v nmblookup >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends samba smbclient > /dev/null
fi

# The test host: a network namespace of its own ($NS), joined to this machine by a veth pair;
# Samba answers at $ADDR inside it, this machine's side is $HOST_SIDE.
NS=tpsmb
HOST_SIDE=${ADDR%.*}.2
if ip -4 addr show dev lo | grep -q " $ADDR/"; then ip addr del "$ADDR/$PREFIX" dev lo; fi
if ! ip netns list | grep -qw "$NS"; then
  ip netns add "$NS"
  ip link add tpsmb0 type veth peer name tpsmb1
  ip link set tpsmb1 netns "$NS"
  ip addr add "$HOST_SIDE/$PREFIX" brd "$BCAST" dev tpsmb0
  ip link set tpsmb0 up
  ip netns exec "$NS" ip addr add "$ADDR/$PREFIX" brd "$BCAST" dev tpsmb1
  ip netns exec "$NS" ip link set tpsmb1 up
  ip netns exec "$NS" ip link set lo up
fi

mkdir -p "$DIR"/{private,lock,state,cache,pid,log,ncalrpc,share}
# Signing in with no password must end in the sign-in prompt, as with a server that refuses anonymous
# users: smbj 0.12.2 throws a NullPointerException on an anonymous SMB3 session with Samba (which does
# not flag the session as null), so at most SMB 2.1 is offered, and anonymous users are refused the
# IPC$ share (which lists the shares) with ACCESS_DENIED, as they are refused "media".
cat > "$CONF" <<EOF
[global]
  netbios name = $NAME
  workgroup = WORKGROUP
  server string = TwoPlayer test server
  server role = standalone server
  interfaces = $ADDR/$PREFIX 127.0.0.1/8
  bind interfaces only = yes
  private dir = $DIR/private
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  pid directory = $DIR/pid
  ncalrpc dir = $DIR/ncalrpc
  log file = $DIR/log/%m.log
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  server min protocol = SMB2_02
  server max protocol = SMB2_10
  restrict anonymous = 2
  map to guest = never
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  local master = no
  domain master = no
  preferred master = no
  dns proxy = no
  wins support = no

[media]
  path = $DIR/share
  read only = yes
  guest ok = no
  valid users = $SMB_USER
EOF

# The share: a small folder tree with media files of known bytes (byte i = i mod 251).
python3 - "$DIR/share" <<'EOF'
import os, sys
root = sys.argv[1]
files = {
    'Music/Album/01 First Track.mp3': 200000,
    'Music/Album/02 Second Track.mp3': 1000,
    'Video/clip.mp4': 70000,
    'Video/long.mp4': 24000000,
    'Pictures/photo.jpg': 5000,
    'readme.txt': 64,
}
for name, size in files.items():
    path = os.path.join(root, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    data = bytes(i % 251 for i in range(size))
    if not os.path.exists(path) or open(path, 'rb').read() != data:
        with open(path, 'wb') as f:
            f.write(data)
EOF
chmod -R a+rX "$DIR/share"

if ! id "$SMB_USER" >/dev/null 2>&1; then
  useradd -M -N -s /usr/sbin/nologin "$SMB_USER"
fi
if ! pdbedit -s "$CONF" -L 2>/dev/null | grep -q "^$SMB_USER:"; then
  printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$CONF" -s -a "$SMB_USER" > /dev/null
fi

running() { [ -f "$DIR/pid/$1.pid" ] && kill -0 "$(cat "$DIR/pid/$1.pid")" 2>/dev/null; }
for daemon in smbd nmbd; do
  if running $daemon; then
    ip netns exec "$NS" smbcontrol -s "$CONF" $daemon reload-config
  else
    ip netns exec "$NS" $daemon -D -s "$CONF"
  fi
done

# Ready when nmbd answers for the name on the subnet and smbd lists the share for the user.
for i in $(seq 1 90); do
  if ip netns exec "$NS" nmblookup -s "$CONF" -B "$BCAST" "$NAME" 2>/dev/null | grep -q "^$ADDR $NAME<00>" \
     && smbclient -s /dev/null -U "$SMB_USER%$SMB_PASSWORD" -c 'ls' "//$ADDR/media" >/dev/null 2>&1; then
    echo "samba ready: $NAME at $ADDR, share media, user $SMB_USER"
    exit 0
  fi
  sleep 1
done
echo "samba did not become ready; logs in $DIR/log" >&2
exit 1
