/*
 * Glide loader that turns a FastIcon into an InputStream of icon bytes. Its fetcher asks a
 * UpnpMediaProvider for an icon URL sized to the request, downloads it with the shared OkHttp
 * client, and passes the open body stream to Glide. cleanup closes that stream. Cancellation is a
 * volatile flag checked between steps, so a cancelled load returns without calling the callback.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.UpnpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FastIconLoader implements ModelLoader<FastIcon, InputStream> {
    private static final String TAG = "FastIconLoader";
    protected FastIconLoader(Context context) {
    }

    @Override
    public LoadData<InputStream> buildLoadData(FastIcon model, int width, int height, Options options) {
        // The model's key is the cache key, so tracks that share an album also share a cached
        // result.
        return new LoadData<InputStream>(model.getKey(), new Fetcher(model, width, height, options));
    }

    @Override
    public boolean handles(FastIcon model) {
        // Every FastIcon is accepted.
        return true;
    }

    private class Fetcher implements DataFetcher<InputStream> {
        private final FastIcon fastIcon;
        private final int width;
        private final int height;
        private InputStream stream;
        /**
         * volatile because cancel may set it from a thread other than the one running loadData.
         */
        private volatile boolean cancelled = false;
        public Fetcher(FastIcon fastIcon, int width, int height, Options options) {
            this.fastIcon = fastIcon;
            this.width = width;
            this.height = height;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // Cleared so that cleanup never sees a stream left from an earlier load.
            stream = null;
            try {
                if (cancelled)
                    return;

                // No device info means no connection, so the load fails without any network work.
                if (fastIcon.getDeviceInfo() == null) {
                    callback.onLoadFailed(new Exception("Lost connection to device."));
                    return;
                }

                UpnpMediaProvider provider = new UpnpMediaProvider(fastIcon.getContext(), fastIcon.getDeviceInfo());
                fastIcon.getUpnpClass();
                // The requested width and height go to the provider so it can choose a suitably
                // sized icon.
                ArtworkResource resource = provider.getFastPathIconUrl(fastIcon.getNodeId(), fastIcon.getUpnpClass(), width, height);
                if (resource == null) {
                    callback.onLoadFailed(new Exception("No icon resource found"));
                    return;
                }
                if (cancelled)
                    return;

                stream = loadBitmapFromUrl(resource.getUrl(), width, height);
                // A cancel during the download closes and drops the stream, and the callback is
                // not called.
                if (cancelled) {
                    Utility.safeClose(stream);
                    stream = null;
                    return;
                }

                // The stream stays in the field after being handed over, so cleanup closes it.
                callback.onDataReady(stream);
            }
            catch (UpnpException e) {
                callback.onLoadFailed(e);
            }
            catch (IOException e) {
                callback.onLoadFailed(new Exception("HTTP request failed.", e));
            }
            catch (Throwable t) {
                callback.onLoadFailed(new Exception("FastIconLoader failed.", t));
            }
        }

        private InputStream loadBitmapFromUrl(String url, int width, int height) throws IOException {
            Context context = fastIcon.getContext();
            OkHttpClient client = OkHttpClientInstance.getInstance();
            Request r = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(context))
                    .build();

            Response response = client.newCall(r).execute();
            // Any status other than 200 closes the response and throws FileNotFoundException,
            // which loadData reports as an HTTP failure.
            if (!response.isSuccessful() || response.code() != 200) {
                response.close();
                throw new FileNotFoundException();
            }

            ResponseBody responseBody = response.body();
            // The response stays open; whoever holds the returned stream must close it.
            return OkHttpClientInstance.wrapInputStream(responseBody, responseBody.byteStream());
        }

        @Override
        public void cleanup() {
            Utility.safeClose(stream);
            stream = null;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Tells Glide the data came over the network.
            return DataSource.REMOTE;
        }
    }
}
