/*
 * Gets metadata about an HTTP resource by sending a HEAD request through the shared OkHttp client
 * and turning the response headers into an HttpInfo. getWebInfo sends the request and checks the
 * status. It then lets getHeaderInfo read the MIME type, size, last-modified time and range
 * support, and closes the response afterward.
 */
package com.daltevo.media;

import android.content.Context;
import android.net.Uri;

import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.ResponseContentRange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

/**
 * Helper class to get information about HTTP resources.
 */

public class HttpHelper
{
  public static HttpInfo getWebInfo(Context context, Uri uri) throws IOException
  {
    OkHttpClient client = OkHttpClientInstance.getInstance();
    URL url = new URL(uri.toString());

    Request request = new Request.Builder()
     .url(url)
     .head()
     .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(context))
     .build();

    Response response = client.newCall(request).execute();

    try
    {
      // Any status other than 200, including other 2xx codes such as 206, is reported as
      // FileNotFoundException.
      if (!response.isSuccessful() || (response.code() != 200))
        throw new FileNotFoundException();

      return getHeaderInfo(response);

    }
    finally
    {
      // Closing in finally releases the response even when the status check throws.
      response.close();
    }
  }

  public static HttpInfo getHeaderInfo(Response response)
  {
    String mimeType = null;

    String contentType = response.header("Content-Type");
    // Without a Content-Type header, no HttpInfo is built and getWebInfo returns null.
    if (contentType == null)
      return null;

    int i;
    // Parameters are dropped; for example, "audio/mpeg; charset=x" gives "audio/mpeg".
    if ((i = contentType.indexOf(';')) != -1)
      mimeType = contentType.substring(0, i);
    else
      mimeType = contentType;

    // -1 means an unknown size, which remains when Content-Length is absent or not a number.
    long size = -1;
    String sizeString = response.header("Content-Length");
    if (sizeString != null)
    {
      try
      {
        size = Long.parseLong(sizeString);
      }
      catch (Exception e)
      {
        // ignore
      }
    }

    String contentRange = response.header("Content-Range");
    if (contentRange != null)
    {
      // A parsable Content-Range replaces any size taken from Content-Length with the range's file
      // length.
      ResponseContentRange range = ResponseContentRange.parse(contentRange);
      if (range != null)
        size = range.getFileLength();
    }


    // Remains 0 when Last-Modified is absent or unparsable; otherwise it holds epoch milliseconds.
    long lastModified = 0L;
    String lastModifiedString = response.header("Last-Modified");
    if (lastModifiedString != null)
    {
      try
      {
        Date date = HttpDate.parse(lastModifiedString);
        if (date != null)
          lastModified = date.getTime();
      }
      catch (Exception e)
      {
        // ignore
      }
    }

    // Seeking is reported only for an Accept-Ranges value of exactly "bytes".
    boolean canSeek = "bytes".equals(response.header("Accept-Ranges"));

    return new HttpInfo(mimeType, size, lastModified, canSeek);
  }

}
