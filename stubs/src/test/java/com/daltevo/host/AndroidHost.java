/*
 * Stand-in for the Android system that hosts the app: under Robolectric nothing creates a service
 * when the app binds it, so this creates the app's own services (NetCasterService,
 * LocalPlayerService, CopyService) and hands their binders to every bindService call for them.
 * The device it presents is a phone on Wi-Fi with its shared storage mounted (Robolectric's own
 * has only mobile data and no shared storage); answerSearches puts the UPnP test hosts on its LAN.
 */
package com.daltevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.copyservice.CopyService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AndroidHost {
    private AndroidHost() {}

    /** Creates the app's services and lets bindService reach them, as Android would, on a phone on Wi-Fi. */
    public static void startServices(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host(app, NetCasterService.class, NetCasterService.createIntent(app));
        host(app, LocalPlayerService.class, new Intent(app, LocalPlayerService.class));
        host(app, CopyService.class, new Intent(app, CopyService.class));
    }

    /**
     * Answers the app's M-SEARCH for the UPnP test hosts of .ci/upnp-hosts.sh (listed in
     * /tmp/upnp-hosts/hosts.properties, those that are running), as they answer on a LAN's multicast
     * group: SSDP is pointed at 127.0.0.1:21900 (the pom), where they don't listen. minidlna's
     * loopback location is given as 127.77.0.1, since the app takes 127.0.0.x locations for its own.
     */
    public static void answerSearches() throws Exception {
        File file = new File("/tmp/upnp-hosts/hosts.properties");
        if (!file.exists()) return;
        Properties hosts = new Properties();
        try (InputStream in = new FileInputStream(file)) { hosts.load(in); }
        List<String[]> devices = new ArrayList<>(); // location, UDN, device and service types
        for (String name : hosts.stringPropertyNames()) {
            String location = hosts.getProperty(name).replace("//127.0.0.1:", "//127.77.0.1:");
            String xml;
            try (InputStream in = new URL(location).openStream()) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                continue; // a host that isn't running
            }
            Matcher udn = Pattern.compile("<UDN>([^<]+)</UDN>").matcher(xml);
            Matcher type = Pattern.compile("<(?:device|service)Type>([^<]+)<").matcher(xml);
            if (!udn.find()) continue;
            while (type.find()) devices.add(new String[] { location, udn.group(1), type.group(1) });
        }
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(System.getProperty("com.daltevo.upnp.ssdpAddress"),
                Integer.getInteger("com.daltevo.upnp.ssdpPort")));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(query);
                    Matcher st = Pattern.compile("(?m)^ST: *(\\S+)").matcher(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8));
                    if (!st.find()) continue;
                    for (String[] d : devices) {
                        if (!st.group(1).equals(d[2])) continue;
                        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + d[0]
                                + "\r\nSERVER: Linux UPnP/1.0 test-host/1.0\r\nST: " + d[2] + "\r\nUSN: " + d[1] + "::" + d[2]
                                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                socket.close();
            }
        }, "test-lan-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private static void host(Application app, Class<? extends Service> cls, Intent bindIntent) {
        Service service = Robolectric.buildService(cls, bindIntent).create().get();
        IBinder binder = service.onBind(bindIntent);
        ComponentName name = new ComponentName(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, binder);
    }
}
