/*
 * Fetches an image from a URL on a new background thread, decodes it into a Drawable and hands it
 * to the callback on the calling thread. If fetching or decoding fails, the broken_link drawable
 * from resources is delivered instead.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.daltevo.twoplayer.R;

import java.io.InputStream;
import java.net.URL;

public class ImageCacheManager
{
    public static void BeginGetHttpImage(URL url, final Context context, final Action<Drawable> callback)
    {
        final URL myURL = url;
        final Action<Drawable> myCallback = callback;
        final Context myContext = context;

        // Created on the calling thread, so it binds to that thread's Looper. The caller must be
        // on a thread with a Looper, and both outcomes are posted back there.
        final Handler mHandler = new Handler();
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final InputStream is = (InputStream) myURL.getContent();
                    final Drawable d;
                    try
                    {
                        d = Drawable.createFromStream(is, "src");
                    }
                    finally
                    {
                        // The stream is closed even when decoding throws; that exception then
                        // reaches the outer catch.
                        is.close();
                    }
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            myCallback.run(d);
                        }
                    });

                }
                catch (Exception ex)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Drawable d = myContext.getResources().getDrawable(R.drawable.broken_link);
                            myCallback.run(d);
                        }
                    });
                }
            }
        });

        thread.setName("Image Cache");
        thread.start();
    }
}
