/*
 * Supplies one shared Apache HttpClient, created lazily under a lock and held only through a weak
 * reference, so a new client is built if the old one has been garbage-collected. Also builds the
 * two user-agent strings from a trimmed Android release number.
 */
package com.daltevo.twoplayer;

import android.os.Build;

import java.lang.ref.WeakReference;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TwoPlayerHttpClient {

	/**
	 * Guards the check-and-create in getInstance so concurrent callers do not build separate
	 * clients.
	 */
	static Object objLock = new Object();
	/**
	 * The client can be collected once no caller holds it; the next getInstance then creates a
	 * fresh one.
	 */
	static WeakReference<HttpClient> instance;

	public static HttpClient getInstance() {
		synchronized (objLock) {
			HttpClient client = null;
			if (instance != null)
			{
				client = instance.get();
			}
			if (client == null) {
				client = create();
				instance = new WeakReference<HttpClient>(client);
			}
			return client;
		}
	}
	
	public static String getUserAgentString()
	{
		return "TwoPlayer/1.0 (Unix; U; Android " + getAndroidVersion() + "; en-us; generic)UPnP/1.0, TwoPlayer/1.0 ";
	}
	
	public static String getUpnpUserAgentString()
	{
		return "Android/"+getAndroidVersion()+", UPnP/1.1, TwoPlayer/1.0 ";
	}
	
	/**
	 * Keeps leading digits and the first dot, stopping at a second dot or any other character.
	 * Examples: "2.3.4" gives "2.3", and "2.2-update1" gives "2.2".
	 */
	private static String getAndroidVersion() {
	    String release = Build.VERSION.RELEASE;
	    StringBuilder sb = new StringBuilder();
	    int nDecimals = 0;
	    for (int i = 0; i < release.length(); i++) {
	        char c = release.charAt(i);
	        if (c == '.') {
	        	nDecimals++;
	        	if (nDecimals == 2) {
	        		break;
	        	}
	        	sb.append(c);
	        }
	        else if (c >= '0' && c <= '9')
	        {
	        	sb.append(c);
	        }
	        else
	        {
	            break;
	        }
	    }
	    return sb.toString();	
	}
	private static HttpClient create() {

	    SchemeRegistry supportedSchemes = new SchemeRegistry();

	    // Register the "http" and "https" protocol schemes, they are
	    // required by the default operator to look up socket factories.
	    SocketFactory sf = PlainSocketFactory.getSocketFactory();
	    // Plain sockets serve http on port 80 and SSL sockets serve https on 443.
	    supportedSchemes.register(new Scheme("http", sf, 80));
	    sf = SSLSocketFactory.getSocketFactory();
	    supportedSchemes.register(new Scheme("https", sf, 443));

	    // Set some client http client parameter defaults.
	    HttpParams httpParams = new BasicHttpParams();
	    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(httpParams, "utf-8");
	    // Expect-continue is turned off both in the shared params and again on the client's own
	    // params.
	    httpParams.setBooleanParameter("http.protocol.expect-continue", false);

	    // A thread-safe connection manager lets the single shared client serve requests from
	    // several threads.
	    final ClientConnectionManager manager =
	            new ThreadSafeClientConnManager(httpParams, supportedSchemes);

	    DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);
	    httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	    return httpClient;
	}
}
