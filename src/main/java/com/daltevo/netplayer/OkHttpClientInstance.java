/*
 * Shares one OkHttpClient, created lazily under a class lock on first use, and builds user-agent
 * strings for requests. Both user-agent forms embed the Android release trimmed to at most
 * major.minor and the default locale's language. The Context form replaces the fixed app version
 * with the package's version name, which is cached after the first lookup. wrapInputStream returns
 * a stream whose close() closes the OkHttp response body only once.
 */
package com.daltevo.netplayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class OkHttpClientInstance
{
	private static OkHttpClient instance;
	private static String versionName;

	public static OkHttpClient getInstance()
	{
		// The check and the creation both run under the lock, so concurrent first calls share one
		// client.
		synchronized (OkHttpClientInstance.class)
		{
			if (instance == null)
			{
				instance = new OkHttpClient();
			}
			return instance;
		}
	}

	public static String getUserAgentString()
	{
		return "NetCaster/1.0" + " (Unix; U; Android " + getAndroidVersion() //ro.build.version.release
			   + "; " + Locale.getDefault().getLanguage() + "; " + "generic" + ")" + " UPnP/1.1"
			   + " " + "com.daltevo.Netcaster" + "/" + "1.0";
	}

	public static String getUserAgentString(Context context)
	{
		StringBuilder buffer = new StringBuilder().append("NetCaster/1.0").append(" (Unix; U; Android ").append(getAndroidVersion()).append("; ").append(Locale.getDefault().getLanguage()).append("; generic)").append(" UPnP/1.1").append(" com.daltevo.Netcaster/");
		// The version name is looked up once and kept in the static field for every later call; if
		// the package is not found, "0.0" is stored instead.
		if (versionName == null)
		{
			String packageName = context.getPackageName();
			try
			{
				versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				versionName = "0.0";
			}
		}
		buffer.append(versionName);
		return buffer.toString();
	}

	// keeps the leading digits of the release, up to the second dot (e.g. "major.minor")
	private static String getAndroidVersion()
	{
		// e.g. "12.1.3" gives "12.1", "14" gives "14", and "8.1.0" gives "8.1"; a non-digit ends
		// the scan, so "10-beta" gives "10".
		String release = Build.VERSION.RELEASE;
		StringBuilder versionBuffer = new StringBuilder();
		int dotCount = 0;
		for (int i = 0; i < release.length(); ++i)
		{
			char c = release.charAt(i);
			if (c == '.')
			{
				if (++dotCount == 2)
				{
					break;
				}
				versionBuffer.append(c);
			}
			else
			{
				if (c < '0' || c > '9')
				{
					break;
				}
				versionBuffer.append(c);
			}
		}
		return versionBuffer.toString();
	}

	public static InputStream wrapInputStream(ResponseBody response, InputStream inputStream)
	{
		return new InputStreamWrapper(response, inputStream);
	}

	private static class InputStreamWrapper extends FilterInputStream
	{
		private boolean closed;
		private final ResponseBody body;

		protected InputStreamWrapper(ResponseBody body, InputStream in)
		{
			super(in);
			this.body = body;
		}

		@Override
		public void close() throws IOException
		{
			// closed is set before body.close(), so later close() calls do nothing even if that
			// call throws; the response body is closed instead of calling super.close().
			if (!closed)
			{
				closed = true;
				body.close();
			}
		}
	}
}
