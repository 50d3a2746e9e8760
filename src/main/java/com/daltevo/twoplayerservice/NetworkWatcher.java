/*
 * Watches connectivity and reports three things to a single ConnectionChangedListener: a network
 * identity, a set of bit flags and the device's non-loopback IPv4 addresses. The constructor
 * registers a receiver for connectivity broadcasts and computes the initial state; on API 14 and
 * later it also listens to a WifiDirectWatcher. Both sources run updateNetworkState() and then
 * fireNetworkChange(). updateNetworkState() rebuilds networkFlags and ipAddresses, and
 * fireNetworkChange() refreshes networkID only when the connected bits change before it calls the
 * listener. shutdown() undoes the registrations the constructor made.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.daltevo.common.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkWatcher implements WifiDirectWatcher.OnWifiDirectConnectionChangedListener {
    /**
     * Bit flags that are combined with OR into networkFlags; each value is a distinct power of
     * two.
     */
    public static int WIFI_CONNECTED=1;
    public static int ETHERNET_CONNECTED=2;
    public static int WIFI_CONNECTING=4;
    public static int SEARCHING_FOR_DEVICES=8;
    public static int NETWORK_ROAMING=16;
    public static int ATTEMPTING_FAILOVER=32;
    public static int MULTICAST_NOT_SUPPORTED=64;

    /**
     * CONNECTED_FLAGS is 3 and covers Wi-Fi or Ethernet being connected; TRANSITIONING_FLAGS is 4
     * and covers Wi-Fi connecting.
     */
    public static int CONNECTED_FLAGS=WIFI_CONNECTED | ETHERNET_CONNECTED;
    public static int TRANSITIONING_FLAGS=WIFI_CONNECTING;


    public static class NetworkName {
        private int connectionType;
        private String connectionName;
        public int getConnectionType() {
            return connectionType;
        }

        public String getConnectionName() {
            return connectionName;
        }

    }
    private ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    private Context context;

    public interface ConnectionChangedListener {
        void onNetworkChanged(String networkId, int flags, InetAddress[] addresses);
    }

    ConnectionChangedListener connectionChangedListener;

    /**
     * The new listener is called at once with the cached state, so it does not wait for the next
     * broadcast; passing null stops notifications.
     */
    public void setConnectionChangedListener(ConnectionChangedListener connectionChangedListener) {
        this.connectionChangedListener = connectionChangedListener;
        if (connectionChangedListener != null)
            connectionChangedListener.onNetworkChanged(networkID,this.networkFlags,this.ipAddresses);
    }

    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State is recomputed before firing because fireNetworkChange only reads the cached
            // fields.
            updateNetworkState();
            fireNetworkChange();
        }
    };

    public Context getContext() {
        return context;
    }

    protected void fireNetworkChange() {
        // Only the connected bits decide whether networkID is refreshed. For example, flags
        // WIFI_CONNECTED | MULTICAST_NOT_SUPPORTED = 65 mask to 1, so a change in the multicast
        // bit alone leaves the id unchanged. connectedFlags starts at -1, which no mask result
        // equals, so the first call always sets networkID.
        int connectedFlags = this.networkFlags & NetworkWatcher.CONNECTED_FLAGS;
        if (this.connectedFlags != connectedFlags) {
            this.connectedFlags = connectedFlags;
            if (connectedFlags!=0)
                refreshNetworkID(connectedFlags);
            else
                this.networkID="NoConnection";
        }
        // The listener is called on every invocation, even when nothing has changed.
        if (connectionChangedListener!=null)
            connectionChangedListener.onNetworkChanged(networkID,this.networkFlags,this.ipAddresses);
    }

    private void refreshNetworkID(int flags) {
        // Wi-Fi takes precedence: with both bits set (flags 3) the id is the current SSID, and it
        // is "ETHERNET" only when Ethernet alone is connected.
        if ((flags & WIFI_CONNECTED)!=0) {
            WifiInfo wifiInfo;
            wifiInfo = wifiManager.getConnectionInfo();
            networkID = wifiInfo.getSSID();
        }
        else
            networkID = "ETHERNET";
    }


    /**
     * Looks up the hardware address for an IPv4 address in the kernel ARP table. It returns null
     * when the address is not listed or when reading or parsing throws.
     */
    private String getMacAddress(int ipAddress) {
        try {
            FileReader fileReader = new FileReader("/proc/net/arp");
            try {
                // The ARP file lists addresses as dotted text, so the int is converted to the same
                // form for a prefix match.
                String ipAddrString = ipAddressToString(ipAddress);
                char[] line = new char[120];
                char[] macAddressChars = new char[80];
                BufferedReader br = new BufferedReader(fileReader);
                try {
                    int c;
                    // skip the header line
                    do {
                        c = br.read();
                        if (c == -1)
                            throw new Exception("Parser error: /proc/net/arp.");
                    } while (c != '\n');

                    for (; ; ) {
                        // Reads at most 120 characters of one line into a buffer that is reused
                        // for every line.
                        for (int i = 0; i < line.length; i++) {             // read the whole line
                            c = br.read();
                            if (c == -1 || c == '\n')
                                break;
                            line[i] = (char) c;
                        }
                        // Reaching end of file without a match ends the search with null.
                        if (c == -1)
                            return null;                                   // IP address not in the arp table

                        int j;
                        for (j = 0; j < ipAddrString.length() && line[j] == ipAddrString.charAt(j); j++) ;
                        if (j == ipAddrString.length() && line[j] == ' ') {
                            // skip the HW type and flags columns
                            for (; line[j] == ' ' && j < line.length; j++) ;
                            for (; line[j] != ' ' && j < line.length; j++) ;
                            for (; line[j] == ' ' && j < line.length; j++) ;
                            for (; line[j] != ' ' && j < line.length; j++) ;
                            for (; line[j] == ' ' && j < line.length; j++) ;
                            // now on MAC address
                            int length = 0;
                            // Copies the hardware-address column up to the next space.
                            for (; line[j] != ' ' && j < line.length; j++) {
                                macAddressChars[length] = line[j];
                                length++;
                            }
                            return new String(macAddressChars, 0, length);
                        }
                    }
                }
                finally {
                    br.close();
                }
            }
            finally {
                fileReader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String ipAddressToString(int ipAddress) {
        return new StringBuilder(16)
                .append(ipAddress & 0xff).append('.')
                .append((ipAddress >> 8) & 0xff).append('.')
                .append((ipAddress >> 16) & 0xff).append('.')
                .append((ipAddress >> 24) & 0xff).toString();
    }


    public NetworkWatcher(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The receiver is registered before the first update, so broadcasts from this point on are
        // delivered; shutdown() unregisters it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkChangedReceiver, filter);

        updateNetworkState();
        fireNetworkChange();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Wi-Fi Direct changes come back through onWifiDirectConnectionChanged, which runs the
            // same update and fire steps.
            wifiDirectWatcher = new WifiDirectWatcher(context);
            wifiDirectWatcher.setOnWifiDirectConnectionChangedListener(this);
        }
    }

    WifiDirectWatcher wifiDirectWatcher;
    String networkID;
    /**
     * A value of -1 marks the flag fields as not yet computed. ipAddresses starts empty and is
     * always replaced with an array, so the listener never receives null addresses.
     */
    int networkFlags=-1;
    int connectedFlags=-1;
    InetAddress[] ipAddresses = {};

    /**
     * Compared with NetworkInfo.getType() to recognise Ethernet entries.
     */
    static final int TYPE_ETHERNET = 9;

    private static int getConnectionFlags(ConnectivityManager connectivityManager)
    {
        // Builds the flags from every NetworkInfo the platform reports; a null array yields 0.
        int connectionFlags = 0;
        boolean isRoaming=false;
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo info : infos) {
                int type = info.getType();
                NetworkInfo.DetailedState state = info.getDetailedState();
                if (type == connectivityManager.TYPE_WIFI) {
                    if (state == NetworkInfo.DetailedState.CONNECTED)
                        connectionFlags |= WIFI_CONNECTED;
                    else if (state == NetworkInfo.DetailedState.CONNECTING)
                        connectionFlags |= WIFI_CONNECTING;
                } else if (type == TYPE_ETHERNET) {
                    if (state == NetworkInfo.DetailedState.CONNECTED)
                        connectionFlags |= ETHERNET_CONNECTED;
                }
                // Roaming is reported only together with Wi-Fi. The check runs inside the loop, so
                // a roaming entry followed by a connected Wi-Fi entry adds NETWORK_ROAMING on the
                // later pass, giving 1 | 16 = 17.
                if (info.isRoaming() && state == NetworkInfo.DetailedState.CONNECTED) {
                    Log.debug("Network is roaming!");
                    isRoaming = true;
                }
                info.isFailover();
                if (isRoaming && (connectionFlags & WIFI_CONNECTED)!=0)
                    connectionFlags|=NETWORK_ROAMING;
            }
        }

        return connectionFlags;
    }
    private void updateNetworkState() {
        int flags = getConnectionFlags(connectivityManager);
        ArrayList<InetAddress> address = new ArrayList<InetAddress>();
        try {
            // From API 9 the addresses come from the network interfaces, and this scan can also
            // flag suspect multicast support; earlier versions fall back to the single Wi-Fi
            // address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                IpAddressResult result = new IpAddressResult();
                getIpAddressesFromNetworkInterfaces(result);
                address = result.addresses;
                if (result.hasSuspectBroadcastSupport)
                    flags|=MULTICAST_NOT_SUPPORTED;

            }
            else {
                address = getIpAddressFromWifiManager(flags);
            }

        }
        catch (Throwable e) {
            // Any failure is logged and the list gathered so far is kept, so flags and addresses
            // are still stored below.
            Log.error(e);
        }


        // Addresses are stored before networkFlags; fireNetworkChange, which callers run next,
        // reads both.
        ipAddresses =  address.toArray(new InetAddress[address.size()]);

        this.networkFlags = flags;
    }

    private ArrayList<InetAddress> getIpAddressFromWifiManager(int connectionFlags) {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

        // An address of 0 means none and gives an empty list; otherwise the bytes are taken lowest
        // first, so 0x0100A8C0 becomes 192.168.0.1.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        if (ipAddress != 0) {
            byte[] bytes = new byte[4];
            bytes[3] = (byte) ((ipAddress >> (3 * 8)) & 0xff);
            bytes[2] = (byte) ((ipAddress >> (2 * 8)) & 0xff);
            bytes[1] = (byte) ((ipAddress >> (1 * 8)) & 0xff);
            bytes[0] = (byte) ((ipAddress >> (0 * 8)) & 0xff);
            try {
                // A null host name with four bytes yields an IPv4 address; the exception covers
                // only an illegal array length, and four bytes is always a legal length.
                InetAddress address = InetAddress.getByAddress(null, bytes);
                addresses.add(address);
            } catch (UnknownHostException e) {
            }
        }

        return addresses;

    }

    /**
     * Carries both outputs of the interface scan, because the method has to return two values.
     */
    private static class IpAddressResult {
        public ArrayList<InetAddress> addresses;
        public boolean hasSuspectBroadcastSupport;
    }
    private void getIpAddressesFromNetworkInterfaces(IpAddressResult result) {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
        // The list is attached to the result before scanning, so addresses found before an
        // exception are still returned.
        result.addresses=addresses;
        result.hasSuspectBroadcastSupport=false;
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface ni = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddresses = ni.getInetAddresses();
                while (enumInetAddresses.hasMoreElements()) {
                    InetAddress address = enumInetAddresses.nextElement();
                    // Only non-loopback IPv4 addresses count. An interface without multicast
                    // support is skipped unless it is named wlan0; a wlan0 address is kept and
                    // marks the result, which makes updateNetworkState set
                    // MULTICAST_NOT_SUPPORTED.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        if (ni.supportsMulticast())
                            addresses.add(address);
                        else if ("wlan0".equals(ni.getName())){
                            // wlan0 reports no multicast support; use it anyway but flag it
                            addresses.add(address);
                            result.hasSuspectBroadcastSupport=true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }



    /**
     * Logs every non-loopback IPv4 address per interface for debugging. Multicast support is
     * queried only on API 9 and later, and any exception ends the dump without logging.
     */
    public static void dumpNetworkAddresses()
    {
        // get all the IP addresses, not just the IP address associated with the hostname
        try {
            Log.debug("Network update ----");
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface ni = enumNetworkInterfaces.nextElement();
                Log.debug("Network: " + ni.getDisplayName());
                Enumeration<InetAddress> enumInetAddresses = ni.getInetAddresses();
                while (enumInetAddresses.hasMoreElements()) {
                    InetAddress address = enumInetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                            Log.debug(" IP ADDRESS: " + address.getHostAddress() + " Supports multicast: "+ni.supportsMulticast());
                        else
                            Log.debug(" IP ADDRESS: " + address.getHostAddress());
                }
            }
        } catch (Exception ex) {
        }
    }

    public void shutdown()
    {
        if (wifiDirectWatcher !=null) {
            wifiDirectWatcher.setOnWifiDirectConnectionChangedListener(null);
            wifiDirectWatcher.release();
            wifiDirectWatcher =null;
        }
        // Undoes the constructor's registration. The platform rejects unregistering a receiver
        // that is no longer registered, so call shutdown() only once per instance.
        context.unregisterReceiver(networkChangedReceiver);
    }


    @Override
    public void onWifiDirectConnectionChanged() {
        updateNetworkState();
        fireNetworkChange();
    }

    /**
     * Static check that needs no instance: it returns true when Wi-Fi or Ethernet is connected and
     * ignores the roaming, connecting and multicast bits.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int flags = getConnectionFlags(connectivityManager);
        return (flags & (ETHERNET_CONNECTED | WIFI_CONNECTED)) != 0;
    }

    public interface NetworkChangeHandler {
        void onNetworkChanged();
    }
}
