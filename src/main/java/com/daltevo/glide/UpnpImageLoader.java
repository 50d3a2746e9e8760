/*
 * Glide loader that turns a UpnpImage into an InputStream fetched over HTTP. buildLoadData pairs
 * the image's cache key with a new Fetcher. The Fetcher scores every listed resource against the
 * requested size and picks the lowest score, rejecting unsupported MIME types. It then downloads
 * that resource's URL with the shared OkHttp client and hands the stream to Glide's callback. A
 * cancelled flag is checked before and after the download. The stream stays open until Glide calls
 * cleanup, and any stream not handed over is closed in loadData itself.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaResource;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.UpnpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpnpImageLoader implements ModelLoader<UpnpImage, InputStream>
{
    private static final String TAG = "UpnpImageLoader";


    /**
     * Keeps the application context rather than the one passed in, so the loader does not hold on
     * to a shorter-lived context such as an Activity.
     */
    protected UpnpImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }


    @Override
    public LoadData<InputStream> buildLoadData(UpnpImage upnpImage, int width, int height, Options options)
    {
        // The Options are passed to the Fetcher but not used there; only width and height affect
        // which resource is chosen.
        return new LoadData<>(upnpImage.getKey(), new Fetcher(upnpImage, width, height, options));
    }


    @Override
    public boolean handles(UpnpImage uri)
    {
        // Accepts every UpnpImage; failures surface later from loadData instead.
        return true;
    }


    private final Context context;
    
    private class Fetcher implements DataFetcher<InputStream>
    {
        private final UpnpImage upnpImage;
        private final int width;
        private final int height;
        /**
         * Penalty given to resources whose MIME type is not a supported image. It is larger than
         * the too-small penalty plus any ordinary size difference, so a supported image normally
         * outranks an unsupported one.
         */
        private static final int FITNESS_INVALID_MIME_TYPE = 0x40000000;
        private static final int FITNESS_TOO_SMALL = 0x20000000;
        /**
         * Kept in a field so cleanup can close the stream after it has been delivered.
         */
        private InputStream stream;
        /**
         * Set by cancel and read in loadData before and after the HTTP request.
         */
        private boolean cancelled = false;


        public Fetcher(UpnpImage upnpImage, int width, int height, Options options) {
            this.upnpImage = upnpImage;
            this.width = width;
            this.height = height;
        }


        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback)
        {
            stream = null;
            // Marks when ownership of the stream passes to Glide, so the finally block closes only
            // a stream that was never handed over.
            boolean delivered = false;

            try {
                // A cancelled fetch returns without calling the callback.
                if (cancelled)
                    return;

                if (upnpImage.getClientDevice() == null) {
                    callback.onLoadFailed(new Exception(context.getString(R.string.lost_connect_to_device)));
                    return;
                }

                MediaResource resource = getBestResource(upnpImage.getResources(), width, height);

                this.stream = loadBitmapFromUrl(resource.getUrl(), width, height);
                // Cancellation during the download closes the fresh stream and drops it with no
                // callback.
                if (cancelled) {
                    stream.close();
                    stream = null;
                    return;
                }

                // Set before onDataReady, so even if the callback throws, the finally block leaves
                // the stream for cleanup to close.
                delivered = true;
                callback.onDataReady(stream);
            }
            catch (UpnpException e)
            {
                callback.onLoadFailed(e);
            }
            catch (IOException e)
            {
                // FileNotFoundException from a non-200 response lands here too, as it is an
                // IOException.
                callback.onLoadFailed(new Exception("HTTP request failed.", e));
            }
            catch (Exception e)
            {
                callback.onLoadFailed(e);
            }
            catch (Throwable t)
            {
                // Errors that are not Exceptions are wrapped, because onLoadFailed takes an
                // Exception.
                callback.onLoadFailed(new Exception("UpnpImageLoader failed: " + t.getMessage(), t));
            }
            finally
            {
                if (stream != null && !delivered) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }


        /**
         * Picks the resource with the lowest fitness. An empty list leaves bestResource null and
         * throws the no-resource error. If every resource has an unsupported type, the winner
         * still fails the isValidImage check, and the thrown message ends with its MIME type.
         */
        private MediaResource getBestResource(List<MediaResource> resourceList, int width, int height)
            throws Exception
        {
            int bestFitness = Integer.MAX_VALUE;
            MediaResource bestResource = null;

            //  Get URL best fit for display size
            for (MediaResource resource : resourceList)
            {
                int fitness = getFitness(resource, width, height);
                // Strict comparison, so among equal scores the earliest resource in the list wins.
                if (fitness < bestFitness)
                {
                    bestFitness = fitness;
                    bestResource = resource;
                }
            }

            if (bestResource == null)
            {
                //  No resources available
                throw new Exception(context.getString(R.string.no_resource_url_provided_error));
            }

            if (!isValidImage(bestResource))
                throw new Exception(context.getString(R.string.format_not_supported_error) +
                        " (" + bestResource.getMimeType() + ")");

            return bestResource;
        }


        /**
         * For a 200x200 request, a 300x250 resource fits and scores min(-100, -50) = -100.
         */
        private int getFitness(MediaResource resource, int width, int height)
        {
            if (!Utility.isSupportedImageMimeType(resource.getMimeType()))
                return FITNESS_INVALID_MIME_TYPE;

            final boolean fitsWidth = resource.getWidth() >= width;
            final boolean fitsHeight = resource.getHeight() >= height;

            //  If the image to small wrt the requested display size, return a large
            //  penalty so its less likely to be chosen.
            if (!fitsWidth || !fitsHeight)
            {
                // A 150x190 resource for 200x200 scores FITNESS_TOO_SMALL + max(50, 10). A 300x150
                // resource scores FITNESS_TOO_SMALL + max(-100, 50), so the shortfall sets the
                // score.
                final int widthDiff = width - resource.getWidth();
                final int heightDiff = height - resource.getHeight();
                return FITNESS_TOO_SMALL + Math.max(widthDiff, heightDiff);
            }

            final int widthDiff = width - resource.getWidth();
            final int heightDiff = height - resource.getHeight();
            return Math.min(widthDiff, heightDiff);
        }


        /**
         * Same check getFitness applies, used to reject a winner that only won by the invalid-type
         * penalty.
         */
        private boolean isValidImage(MediaResource resource)
        {
            //  Only supported image mime types are valid.
            return Utility.isSupportedImageMimeType(resource.getMimeType());
        }


        /**
         * Width and height are not used in the request; the whole resource is downloaded.
         */
        private InputStream loadBitmapFromUrl(String url, int width, int height)
            throws IOException
        {
            OkHttpClient client = OkHttpClientInstance.getInstance();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(context))
                    .build();
            Response response = client.newCall(request).execute();
            // Any status other than 200 counts as failure, including other 2xx codes. The response
            // is closed before throwing so its connection is released.
            if (!response.isSuccessful() || response.code() != 200) {
                response.close();
                throw new FileNotFoundException();
            }

            ResponseBody body = response.body();

            // The response is left open here, because closing it would also close the body stream
            // that is being returned.
            return OkHttpClientInstance.wrapInputStream(body, body.byteStream());
        }


        @Override
        public void cleanup()
        {
            // Closes the delivered stream; the null check covers fetches that failed, were
            // cancelled or were already cleaned up.
            if (stream != null) {
                Utility.safeClose(stream);
                stream = null;
            }
        }


        @Override
        public void cancel()
        {
            // Only sets the flag; an HTTP call already under way runs to completion, and loadData
            // sees the flag afterwards.
            cancelled = true;
        }


        @Override
        public Class<InputStream> getDataClass()
        {
            return InputStream.class;
        }


        @Override
        public DataSource getDataSource()
        {
            // Reports the data as fetched from the network, which Glide's disk cache strategy
            // takes into account.
            return DataSource.REMOTE;
        }
    }
}
