/*
 * Loads album artwork bitmaps for media views, checking a small in-memory recency cache and then a
 * per-request PNG file in the external cache directory before queuing work for a background
 * thread. The single low-priority worker pops queued requests newest first, resolves indirect
 * requests through the content directory, fetches bytes from the media database or the URL,
 * downsamples and scales them, and stores the result in both caches. Listeners are called through
 * the Handler captured when their request was queued. Requests for the same image share one queue
 * entry, and cancelling a listener drops entries left with no listeners. The worker starts on the
 * first queued request and waits on threadSignal while the queue is empty.
 */
package com.daltevo.twoplayer.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltevo.twoplayer.Directories;
import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.R;
import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.mediadb.MediaCacheDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class ImageLoader {

	private static ImageLoader defaultInstance;

	/**
	 * The context of the first call builds the shared instance; contexts passed on later calls are
	 * ignored.
	 */
	public static ImageLoader GetDefaultInstance(Context context) {
		if (defaultInstance == null) {
			defaultInstance = new ImageLoader(context);
		}
		return defaultInstance;
	}

	// Simple in-memory cache of the most recently used entries, holding weak
	// references to the cached values.
	static class L1Cache {

		private static final int CACHE_ENTRIES = 300;
   	
		private class CacheEntry {
			ImageLoaderRequest request;
			WeakReference<Object> data;
		}
		
		/**
		 * Entries are kept most recently used first and only ever inserted at index 0 with a shift
		 * right, so the first null slot marks the end of the filled part.
		 */
		private CacheEntry[] cacheEntries = new CacheEntry[CACHE_ENTRIES];
		
		/**
		 * Scans in recency order and stops at the first empty slot. A matching entry whose value
		 * has been collected is skipped, not removed, and the scan goes on. A live hit is moved to
		 * the front by shifting the entries before it down one slot.
		 */
		public synchronized Object get(ImageLoaderRequest request) {
			for (int i = 0 ; i < CACHE_ENTRIES ; i++){
				CacheEntry e = cacheEntries[i];
				if (e == null){
					return null;
				}
				if (e.request.equals(request)){
					Object result = e.data.get();
					if (result != null){
						for (int k = i - 1 ; k >= 0 ; k--){
							cacheEntries[k+1] = cacheEntries[k];
						}
						cacheEntries[0] = e;
						return result;
					}
				}
			}
			return null;
		}

		/**
		 * A matching entry gets the new value and moves to the front. Otherwise the last slot's
		 * entry object is recycled, evicting the least recent entry once all 300 slots are full,
		 * and every entry shifts right by one.
		 */
		public synchronized void put(ImageLoaderRequest request, Object value) {
			for (int i = 0 ; i < CACHE_ENTRIES ; i++){
				CacheEntry e = cacheEntries[i];
				if (e == null){
					break;
				}
				if (e.request.equals(request)){
					e.data = new WeakReference<Object>(value);
					for (int k = i - 1 ; k >= 0 ; k--){
						cacheEntries[k+1] = cacheEntries[k];
					}
					cacheEntries[0] = e;
					return;
				}
			}
			
			CacheEntry newEntry = cacheEntries[CACHE_ENTRIES-1];
			if (newEntry == null){
				newEntry = new CacheEntry();
			}
			newEntry.request = request;
			newEntry.data = new WeakReference<Object>(value);
			
			for (int i = CACHE_ENTRIES-2 ; i >= 0 ; i--){
				cacheEntries[i+1] = cacheEntries[i];
			}
			cacheEntries[0] = newEntry;
		}
	}
	
	/**
	 * Target edge length that decodeFile downsamples toward.
	 */
	static final int MAX_IMAGE_SIZE = 200;

	/**
	 * Drawable shown by BitmapDisplayer when it has no bitmap.
	 */
	final int stub_id = R.drawable.spacer;

	private L1Cache cache = new L1Cache();
	File externalCacheDir;

	/**
	 * Guarded by scavengerLock; replaced by ScavengeAlbumImages and read by getNextAlbumImage.
	 */
	ImageScavengerTask scavengerTask;
	Object scavengerLock = new Object();

	PhotosQueue imageRequestQueue = new PhotosQueue();
	/**
	 * Monitor the worker waits on while the queue is empty; kickWorkerThread notifies it.
	 */
	Object threadSignal = new Object();

	ArtworkLoaderThread artworkLoaderThread = new ArtworkLoaderThread();

	public ImageLoader(Context context) {

		// Priority 2 is below Thread.NORM_PRIORITY (5), so decoding yields to the UI thread.
		artworkLoaderThread.setPriority(2);

		try {
			externalCacheDir = Directories.getExternalCacheDirectory(context);
		} catch (Exception e) {
			// This is ok. We simply won't use the disk cache.
		}

		// If the directory lookup threw or returned null, the user is told once that the disk
		// cache is off.
		if (externalCacheDir == null) {
			Toast toast = Toast.makeText(context,
					R.string.running_without_cache_toast, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private MediaCacheDatabase mediaDatabase;

	public void close() {
		if (mediaDatabase != null) {
			mediaDatabase.close();
		}
	}

	// -----------------------------------------------------------------------------
	// Load Images
	// -----------------------------------------------------------------------------

	public void CancelRequest(ImageLoadedListener callback) {
		this.imageRequestQueue.Clean(callback);
	}

	/**
	 * The new task is swapped in under the lock, and the old task is destroyed only after the lock
	 * is released and the worker has been woken.
	 */
	public void ScavengeAlbumImages(Context context, UpnpDevice upnp) {
		ImageScavengerTask oldTask;
		ImageScavengerTask newTask = new ImageScavengerTask(context, upnp);
		synchronized (scavengerLock) {
			oldTask = scavengerTask;
			scavengerTask = newTask;
		}
		kickWorkerThread();
		if (oldTask != null) {
			oldTask.onDestroy();
		}
	}

	public void LoadImageInBackground(Context context,
			final String deviceUniqueName, final String cacheKey,
			final IContentDirectory provider, String nodeID, int width,
			int height, ImageLoadedListener callback) {

		ImageLoaderRequest request = new ImageLoaderRequest(deviceUniqueName,
				cacheKey, provider, nodeID, width, height);
		LoadImageInBackground(context, request, callback);
	}

	public void LoadImageInBackground(Context context,
			final String deviceUniqueName, final String cacheKey, URL url,
			int width, int height, ImageLoadedListener callback) {

		ImageLoaderRequest request = new ImageLoaderRequest(deviceUniqueName,
				cacheKey, url, width, height);
		LoadImageInBackground(context, request, callback);
	}

	private void LoadImageInBackground(Context context, ImageLoaderRequest r,
			ImageLoadedListener callback) {
		// Hits in either cache call the listener synchronously on the caller's thread; only misses
		// go to the worker.
		Object o = this.cache.get(r);
		if (o != null) {
			callback.onImageLoaded(r, (Bitmap) o);
			return;
		}

		Bitmap b = getImageFromCacheFile(r);
		if (b != null) {
			callback.onImageLoaded(r, b);
			return;
		}

		queuePhoto(context, r, callback);
	}

	/**
	 * Identity is deviceUniqueName, cacheKey, width and height; provider, nodeID and url take no
	 * part in equals or hashCode.
	 */
	public class ImageLoaderRequest {
		int hashCode;
		String deviceUniqueName;
		String cacheKey;

		String path;
		URL url;
		private IContentDirectory provider;
		private String nodeID;
		int width, height;

		public ImageLoaderRequest(String deviceUniqueName, String cacheKey,
				IContentDirectory provider, String nodeID, int width, int height) {
			this.cacheKey = cacheKey;
			// Both strings must be non-null. Size is mixed in as width + height * 100, so a
			// 100x100 request adds 100 + 10000 = 10100 to the string hashes.
			this.hashCode = deviceUniqueName.hashCode() + cacheKey.hashCode()
					+ width + height * 100;
			this.deviceUniqueName = deviceUniqueName;
			this.provider = provider;
			this.nodeID = nodeID;
			this.width = width;
			this.height = height;
		}

		public ImageLoaderRequest(String deviceUniqueName, String cacheKey,
				URL url, int width, int height) {
			// With no device name the URL text becomes the key, and the empty device name later
			// makes getBitmap skip the database.
			if (deviceUniqueName == null) {
				deviceUniqueName = "";
				cacheKey = url.toString();
			}
			this.path = url.getPath();
			this.cacheKey = cacheKey;
			this.hashCode = deviceUniqueName.hashCode() + cacheKey.hashCode()
					+ width + height * 100;
			this.deviceUniqueName = deviceUniqueName;
			this.url = url;
			this.width = width;
			this.height = height;
		}

		public IContentDirectory getProvider() {
			return this.provider;
		}

		public String getNodeID() {
			return this.nodeID;
		}

		public String getDeviceUniqueName() {
			return this.deviceUniqueName;
		}

		public URL getURL() {
			return this.url;
		}

		public void setURL(URL value) {
			this.url = value;
		}

		public int getWidth() {
			return this.width;
		}

		public int getHeight() {
			return this.height;
		}

		public Object getCacheKey() {
			return this.cacheKey;
		}

		public boolean getIsIndirectRequest() {
			return this.provider != null;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImageLoaderRequest)) {
				return false;
			}
			ImageLoaderRequest other = (ImageLoaderRequest) o;
			// The stored hash is compared first as a cheap rejection before the string
			// comparisons.
			if (hashCode != other.hashCode()) {
				return false;
			}
			if (width != other.width || height != other.height) {
				return false;
			}
			if (!cacheKey.equals(other.cacheKey)) {
				return false;
			}

			return deviceUniqueName.equals(other.deviceUniqueName);
		}

		/**
		 * The cache file is named by the hash in hex, for example 255 gives "ff" and -1 gives
		 * "ffffffff", so unequal requests with the same hash share one file.
		 */
		public String getFileName() {
			return Integer.toHexString(hashCode);
		}

	}

	/**
	 * Returns null when the file is missing or BitmapFactory cannot decode it.
	 */
	private Bitmap getImageFromCacheFile(ImageLoaderRequest request) {
		String cachedFilename = request.getFileName();
		File cachedFile = new File(externalCacheDir, cachedFilename);
		Bitmap b = null;
		if (cachedFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			b = BitmapFactory.decodeFile(cachedFile.toString(), options);
		}
		return b;
	}

	private void writeImageToCacheFile(ImageLoaderRequest request, Bitmap b) {
		File cachedFile = new File(externalCacheDir, request.getFileName());
		if (cachedFile != null) {
			FileOutputStream f = null;
			try {
				f = new FileOutputStream(cachedFile);
				// PNG is lossless, so Android ignores the quality value of 90 here.
				b.compress(Bitmap.CompressFormat.PNG, 90, f);
			} catch (Exception e) {
				Log.warning("Can't write bitmap cache file. ", e);
			} finally {
				if (f != null) {
					try {
						f.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void queuePhoto(Context context, ImageLoaderRequest request,
			ImageLoadedListener callback) {

		// Removing the listener first means a reused view waits only for its latest request, not
		// an earlier one.
		imageRequestQueue.Clean(callback);
		imageRequestQueue.Add(context, request, callback);
		// The worker is started once, on the first queued request; later calls only notify it
		// through Add.
		if (artworkLoaderThread.getState() == Thread.State.NEW) {
			artworkLoaderThread.start();
		}

	}

	/**
	 * Tries the database first when one is set and the device name is non-empty, then downloads
	 * from the URL and writes the raw bytes back to the database before decoding. Returns null on
	 * any failure.
	 */
	private Bitmap getBitmap(String deviceUniqueName, String cacheKey, URL url) {

		// Use the database cache when we know the device.
		if (mediaDatabase != null) {
			if (deviceUniqueName.length() != 0) {
				Log.debug("Fetching " + cacheKey + " from db.");
				byte[] b = mediaDatabase.getCacheItem(deviceUniqueName,
						cacheKey);
				Log.debug("Fetched " + cacheKey + " from db.");
				if (b != null) {
					Bitmap fromcache = decodeFile(b);
					Log.debug("Decode done. " + url);
					if (fromcache != null) {
						return fromcache;
					}
				}
			}
		}

		// Load bitmap from URL and store it in the database.
		try {
			URLConnection con = url.openConnection();
			Log.debug("Getting " + url.toString());
			con.connect();
			InputStream is = con.getInputStream();
			try {
				byte[] b;
				int n = con.getContentLength();
				// With a declared length the body is read in full into one exact-size array, after
				// rejecting anything over MAX_ARTWORK_SIZE.
				if (n != -1) {
					if (n > MAX_ARTWORK_SIZE) {
						throw new Exception("Artwork bitmap is too large.");
					}
					b = new byte[n];
					int ix = 0;
					while (ix != n) {
						int k = is.read(b, ix, n - ix);
						ix += k;
						if (k == 0) {
							throw new Exception(
									"Not all bytes returned: " + url);
						}
					}
				} else {
					// Without a Content-Length the stream is read into a growing buffer under the
					// same limit.
					b = ReadBufferOfUnknownLength(is, MAX_ARTWORK_SIZE);
				}
				if (b != null) {
					Log.debug("Got  " + url.toString());
					if (mediaDatabase != null) {
						if (deviceUniqueName.length() != 0) {
							mediaDatabase.putCacheItem(deviceUniqueName,
									cacheKey, b);
							Log.debug("Database updated: " + cacheKey);
						}
					}
					Bitmap bmp = decodeFile(b);
					Log.debug("Bitmap decoded: " + url.toString());
					return bmp;
				}
			} finally {
				is.close();
			}
		} catch (Exception ex) {
			Log.error("Can't read " + url, ex);
		}
		return null;

	}

	static private long MAX_ARTWORK_SIZE = 158720L;

	/**
	 * Starts at 10000 bytes, doubles the buffer whenever it fills, and trims it to the bytes read
	 * at end of stream. The check fails once more than half of maxSize has arrived, so with 158720
	 * the read stops past 79360 bytes.
	 */
	static private byte[] ReadBufferOfUnknownLength(InputStream is,
			long maxSize) throws IOException {
		byte[] buffer = new byte[10000];
		int ix = 0;
		while (true) {
			int k = buffer.length - ix;
			k = is.read(buffer, ix, k);
			if (k == -1) {
				return realloc(buffer, ix);
			}
			ix += k;
			if (ix * 2 > maxSize) {
				throw new IOException("Bitmap is too large.");
			}
			if (ix == buffer.length) {
				buffer = realloc(buffer, buffer.length * 2);
			}

		}
	}

	/**
	 * Copies the first min(old, new) bytes, so it serves both to grow a buffer and to trim it.
	 */
	static private byte[] realloc(byte[] b, int newSize) {
		byte[] newBuffer = new byte[newSize];
		for (int i = 0, n = newSize; i < n && i < b.length; i++) {
			newBuffer[i] = b[i];
		}
		b = newBuffer;
		return b;
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(byte[] b) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, o);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			int originalWidth = o.outWidth;
			int originalHeight = o.outHeight;
			int scale = 1;
			int minsize = MAX_IMAGE_SIZE;
			if (originalWidth > minsize) {
				scale = (originalWidth + minsize - 1) / minsize;
			}
			if (originalHeight > minsize * scale) {
				scale = (originalHeight + minsize - 1) / minsize;
			}

			if (scale != 1) {
				// BitmapFactory rounds inSampleSize down to a power of two, so a scale of 5
				// decodes at one quarter size.
				o2.inSampleSize = scale;
				o2.inScaled = true;
			}

			return BitmapFactory.decodeStream(
					new ByteArrayInputStream(b), null, o2);
		} catch (Exception e) {
			return null;
		}
	}

	public void stopThread() {
		// Interrupting makes a pending threadSignal.wait throw, which ends the worker's run loop.
		artworkLoaderThread.interrupt();
	}

	// stores list of images to download
	class PhotosQueue {
		/**
		 * A stack, so the most recently requested image is loaded first.
		 */
		private Stack<ImageToLoad> imagesToLoad = new Stack<ImageToLoad>();

		/**
		 * A request equal to one already queued only adds its listener to that entry, so the image
		 * is fetched once for all its listeners.
		 */
		public void Add(Context context, ImageLoaderRequest request,
				ImageLoadedListener callback) {
			ImageToLoad p;
			synchronized (imagesToLoad) {
				p = null;
				for (ImageToLoad i : imagesToLoad) {
					if (i.request.equals(request)) {
						p = i;
						break;
					}
				}
				if (p != null) {
					p.addView(callback);
				} else {
					p = new ImageToLoad(request, callback);
					imagesToLoad.push(p);
				}
			}
			kickWorkerThread();
		}

		/**
		 * Listeners are matched by identity. The index advances only when no entry was removed at
		 * it, so the entry shifted into that index is still checked.
		 */
		public void Clean(ImageLoadedListener callback) {
			synchronized (imagesToLoad) {
				for (int j = 0; j < imagesToLoad.size();) {
					ImageToLoad photoToLoad = imagesToLoad.get(j);
					boolean removeRequest = false;
					for (int k = 0; k < photoToLoad.listeners.size(); k++) {
						if (photoToLoad.listeners.get(k) == callback) {
							photoToLoad.listeners.remove(k);
							if (photoToLoad.listeners.size() == 0) {
								removeRequest = true;
							}
							break;
						}
					}
					if (removeRequest) {
						imagesToLoad.remove(j);
					} else {
						j++;
					}
				}
			}
		}
	}

	public interface ImageLoadedListener {
		void onImageLoaded(ImageLoaderRequest request, Bitmap b);
	}

	private void kickWorkerThread() {
		synchronized (threadSignal) {
			// notify wakes a single waiter, and only the worker thread waits on this monitor.
			threadSignal.notify();
		}
	}

	// Album image scavenging is not implemented, so there is never a next
	// album image.
	private ImageToLoad getNextAlbumImage() {
		synchronized (scavengerLock) {
			if (scavengerTask == null) {
				return null;
			}
		}

		return null;
	}

	private ImageToLoad getNextQueuedImageRequest() {
		ImageToLoad p = null;
		synchronized (imageRequestQueue.imagesToLoad) {
			if (imageRequestQueue.imagesToLoad.size() != 0) {
				p = imageRequestQueue.imagesToLoad.pop();
			}
		}
		return p;
	}

	/**
	 * Runs on the worker thread. Failures, including an indirect request with no artwork URL, are
	 * logged and the listeners are not called; a download that yields no bitmap still notifies
	 * them with null.
	 */
	private void processPhoto(ImageToLoad photoToLoad) {
		try {
			ImageLoaderRequest r = photoToLoad.request;
			Bitmap b = null;

			// The cached value is not used; the image is always reloaded.
			this.cache.get(r);

			if (b == null) {
				// Indirect requests look up the artwork URL in the content
				// directory first.
				if (r.getIsIndirectRequest()) {
					findAlbumArtworkUrl(r);
				}

				// Load bitmap from the database or url.
				b = getBitmap(r.getDeviceUniqueName(), r.cacheKey, r.getURL());

				// Scale the bitmap to fit the requested size.
				if (b != null
						&& (r.getWidth() != 0 || r.getHeight() != 0)) {
					int finalWidth, finalHeight;
					// The bitmap is fit inside the requested box keeping its aspect ratio. For a
					// 200x100 bitmap and a 100x100 request the trial height is 50, giving 100x50;
					// for a 100x20 request the trial height of 50 is too tall, so it becomes
					// 40x20.
					int trialHeight = (b.getHeight() * r.getWidth())
							/ b.getWidth();
					if (trialHeight <= r.getHeight()) {
						finalWidth = r.getWidth();
						finalHeight = (b.getHeight() * r.getWidth())
								/ b.getWidth();
					} else {
						finalHeight = r.getHeight();
						finalWidth = (b.getWidth() * r.getHeight())
								/ b.getHeight();
					}
					b = Bitmap.createScaledBitmap(b, finalWidth, finalHeight,
							true);
				}

				if (b != null) {
					// Both caches are keyed by the request, so later LoadImageInBackground calls
					// for the same request find the scaled result.
					this.cache.put(photoToLoad.request, b);
					this.writeImageToCacheFile(r, b);
				}
			}

			// Notify the listeners on the handler's thread.
			final ImageToLoad myPhotoToLoad = photoToLoad;
			final Bitmap myBitmap = b;
			Handler h = photoToLoad.handler;
			if (h != null) {
				// Listeners run on the Handler's thread, normally the thread that queued the
				// request.
				h.post(new Runnable() {
					public void run() {
						if (myPhotoToLoad.listeners.size()>1){
						}
						for (ImageLoadedListener l : myPhotoToLoad.listeners) {
							Log.debug("Notifying for "
									+ myPhotoToLoad.request.cacheKey);
							l.onImageLoaded(myPhotoToLoad.request, myBitmap);
						}
					}
				});
			}
		} catch (Throwable e) {
			Log.error("Error reading album artwork.", e);
		}
	}

	/**
	 * Shows the bitmap in every view, falling back to the stub drawable when the bitmap is null.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		List<ImageView> imageViews;

		public BitmapDisplayer(Bitmap b, List<ImageView> i) {
			bitmap = b;
			imageViews = i;
		}

		public void run() {
			for (ImageView imageView : imageViews){
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(stub_id);
				}
			}
		}
	}

	/**
	 * Fills in the request's URL from the provider, changing the request object shared with the
	 * queue entry. Throws when the provider returns no URI.
	 */
	private void findAlbumArtworkUrl(ImageLoaderRequest request)
			throws Exception {
		IContentDirectory provider;
		provider = request.getProvider();
		String url = provider.getAlbumArtworkURI(2, request.getNodeID());
		if (url == null) {
			throw new Exception("No album artwork.");
		}
		request.setURL(new URL(url));
	}

	private class ImageToLoad {
		ImageLoaderRequest request;
		public Vector<ImageLoadedListener> listeners;
		/**
		 * Created in the constructor, so it is bound to the looper of the thread that called Add.
		 */
		public Handler handler = new Handler();

		public ImageToLoad(ImageLoaderRequest request, ImageLoadedListener listener) {
			this.request = request;
			listeners = new Vector<ImageLoadedListener>();
			listeners.add(listener);
		}
		
		public void addView(ImageLoadedListener listener){
			listeners.add(listener);
		}
	}

	class ArtworkLoaderThread extends Thread {

		@Override
		public void run() {
			try {
				// Waits only when the queue is empty, then drains queued requests until none
				// remain or the thread is interrupted, and repeats.
				do {
					if (imageRequestQueue.imagesToLoad.size() == 0) {
						synchronized (threadSignal) {
							threadSignal.wait();
						}
					}

					// isInterrupted() keeps the flag set so the outer loop
					// also sees the interruption.
					while (!isInterrupted()) {
						ImageToLoad photoToLoad = getNextQueuedImageRequest();
						if (photoToLoad == null) {
							photoToLoad = getNextAlbumImage();
						}
						if (photoToLoad == null) {
							break;
						}

						processPhoto(photoToLoad);
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
	}

	// Placeholder for album image scavenging; it does nothing yet.
	private class ImageScavengerTask {
		/**
		 * Ignores its arguments; the task holds no state.
		 */
		public ImageScavengerTask(Context context, UpnpDevice upnp) {
			
		}

		public void onDestroy() {
		}
	}
}
