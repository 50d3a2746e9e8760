/*
 * Reads a stream as UTF-8 text and returns the device's Wi-Fi IP address as the int that WifiInfo
 * gives.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UpnpUtilities {
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	
	/**
	 * Each line ending becomes '\r', including one after the last line.
	 */
	public static String readStream(InputStream stream) throws IOException {
		StringBuilder sb=new StringBuilder();
		BufferedReader reader=new BufferedReader(new InputStreamReader(stream, UTF8),8192);
		String s;
		while ((s=reader.readLine())!=null) {
			sb.append(s);
			sb.append('\r');
		}
		return sb.toString();
	}
	
	public static int getWifiAddress(Context context) {
		WifiManager wifiService=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Returns 0 when the Wi-Fi service or its connection info is not available.
		if (wifiService==null) return 0;
		WifiInfo wifiInfo=wifiService.getConnectionInfo();
		if (wifiInfo==null) return 0;
        return  wifiInfo.getIpAddress();
	}

}
