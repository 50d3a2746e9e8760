/*
 * Serves local media to UPnP/DLNA clients over HTTP. handleGet picks a handler from the first path
 * segment, and most handlers take a MediaStore row id from the second segment. Artwork, thumbnails
 * and icons are rendered or fetched as bitmaps and returned as compressed in-memory bytes, with
 * drawn default artwork when no bitmap is found. Audio, video and image files go through
 * FileDataReader and getDlnaEntity, which handle byte ranges, DLNA time seeks and DLNA headers;
 * L16 audio is instead transcoded by an L16Stream. Static builders make URIs in the same path
 * layout that handleGet parses.
 */
package com.daltevo.upnp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.common.images.WebImage;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.BasicHttpEntity;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.httpserver.ProtocolVersion;
import com.daltevo.media.MusicUtils;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.netplayer.controls.AlbumColors;
import com.daltevo.twoplayerservice.NptSeekRange;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpnpContentServer {
	private static final String AUDIO_SEGMENT = "audio";
	private static final String VIDEO_SEGMENT = "video";
	private static final String IMAGE_SEGMENT = "image";
	private static final String ALBUM_ART_SEGMENT = "albumArt";
	private static final String VIDEO_THUMBNAIL_SEGMENT = "videoThumbnail";
	private static final String IMAGE_THUMBNAIL_SEGMENT = "imageThumbnail";
	private static final String ICONS_SEGMENT = "icons";
	
	private static final String PROXY_SEGMENT = "wrap";
	private static final String REMOTE_ARTWORK_SEGMENT = "ra";
	/**
	 * Query parameter for the default artwork's background color, written as a signed decimal ARGB
	 * int; opaque colors are negative, since their alpha byte sets the sign bit.
	 */
	private static final String ALBUM_ART_TINT_COLOR_PARAM = "c";
	/** The largest side a client may request, that of DLNA's largest image profile, JPEG_LRG. */
	private static final int MAX_REQUESTED_IMAGE_SIZE = 4096;
	
	private Context context;

	/**
	 * Starts false, so handleGet answers nothing until setDeviceEnabled(true) is called.
	 */
	private boolean deviceEnabled;

    public static final boolean SUPPORT_REMOTE_SUBTITLES = true;
    private static final boolean USE_CACHE_FILES = true;

	public UpnpContentServer(Context ctx) {
		this.context = ctx;
	}
	
	private Context getContext() {
		return context;
	}

    private static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
    
	/**
	 * Returns null both while the device is disabled and for an unrecognized first segment, so the
	 * caller gets the same result in both cases. A path with no segments makes segments.get(0)
	 * throw IndexOutOfBoundsException.
	 */
	public HttpEntity handleGet(String pathAndQuery, HttpConnection conn, HttpRequest req, HttpResponse resp) throws HttpErrorException {
		if (!deviceEnabled) {
			return null;
		}
		Uri reqUri = Uri.parse(pathAndQuery);
		Log.debug("Content request: "+reqUri.toString());
		List<String> segments = reqUri.getPathSegments();
		String firstSegment = segments.get(0);

		if (ALBUM_ART_SEGMENT.equals(firstSegment)) {
			return getArtworkEntity(reqUri);
		}
		else if (VIDEO_THUMBNAIL_SEGMENT.equals(firstSegment)) {
			return getVideoThumbnailEntity(reqUri);
		}
		else if (AUDIO_SEGMENT.equals(firstSegment)) {
			return getAudioEntity(reqUri, conn, req, resp);
		}
		else if (VIDEO_SEGMENT.equals(firstSegment)) {
			return getVideoEntity(reqUri, req, resp);
		}
		else if (IMAGE_SEGMENT.equals(firstSegment)) {
			return getImageEntity(reqUri, req, resp);
		}
		else if (IMAGE_THUMBNAIL_SEGMENT.equals(firstSegment)) {
			return getImageThumbnailEntity(reqUri);
		}
		else if (ICONS_SEGMENT.equals(firstSegment)) {
			return getGenericIconEntity(reqUri);
		}
		return null;
	}
	
	
	
	/**
	 * Relays the request to the reservation's URI through the shared OkHttp client and streams the
	 * upstream body back to the client with the upstream status code.
	 */
	private HttpEntity getWebProxyEntity(HttpRequest httpRequest, HttpResponse clientResponse, ContentReservations.Reservation res) throws HttpErrorException {
		try {
			OkHttpClient client = OkHttpClientInstance.getInstance();
			
			Request.Builder proxyReqBuilder = new Request.Builder();
			boolean headRequest = false;
			
			proxyReqBuilder.url(res.getUri());
			// HEAD is carried over to the upstream request and marks the response as bodiless; any
			// other method becomes OkHttp's default GET.
			if ("head".equalsIgnoreCase(httpRequest.getRequestLine().getMethod())) {
				proxyReqBuilder.head();
				headRequest = true;
			}
			Header[] headers = httpRequest.getAllHeaders();
			for (Header hdr : headers) {
				proxyReqBuilder.addHeader(hdr.getName(), hdr.getValue());
			}
			Request proxyRequest = proxyReqBuilder.build();

			Response response = client.newCall(proxyRequest).execute();
			final int code = response.code();
			// Only 200 and 206 are passed through; any other upstream status is closed and
			// reported to the client with the upstream code and message.
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
				response.close();
				throw new HttpErrorException(response.code(), response.message());
			}
			Headers proxyResponseHeaders = response.headers();
			// Upstream Access-Control-Allow-Origin values are dropped, so the addCorsHeader call
			// below finds none and adds its own "*".
			for (int i=0; i<proxyResponseHeaders.size(); i++) {
				if (!ACCESS_CONTROL_ALLOW_ORIGIN_HEADER.equals(proxyResponseHeaders.name(i))) {
					clientResponse.addHeader(proxyResponseHeaders.name(i), proxyResponseHeaders.value(i));
				}
			}
			addCorsHeader(httpRequest, clientResponse);
			BasicHttpEntity entity;
			// For HEAD, or when there is no upstream body, an empty entity is returned with the
			// upstream headers and status.
			if (!headRequest && response.body() != null) {
				
				InputStream responseStream = response.body().byteStream();
				InputStream wrappedStream = OkHttpClientInstance.wrapInputStream(response.body(), responseStream);
				
				entity = new BasicHttpEntity();
				entity.setContent(wrappedStream);
				entity.setContentType(response.header("Content-Type"));

				long contentLength = response.body().contentLength();
				String contentRangeHeader = response.header("Content-Range");
				if (contentRangeHeader != null) {
					ResponseContentRange rng = ResponseContentRange.parse(contentRangeHeader);
					contentLength = rng.getTotalLength();
				}
				if (entity.getContentLength() != contentLength) {
					entity.setContentLength(contentLength);
				}
			}
			else {
				entity = new BasicHttpEntity();
			}
			clientResponse.setStatusCode(code);
			return entity;
		}
		catch (IOException exc) { }
		// Reached only when an IOException was caught above; an HttpErrorException thrown inside
		// the try is not an IOException and leaves with its own status.
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}

	private void throwNotFoundException() throws HttpErrorException {
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}
	
	/**
	 * Album id 0 skips the MediaStore lookup and goes straight to the tinted default artwork,
	 * which is the form makeDefaultAlbumArtworkWebImage builds. A non-numeric id throws
	 * NumberFormatException.
	 */
	private HttpEntity getArtworkEntity(Uri reqUri) {
		Size size = getRequestedImageSize(reqUri);
		List<String> segments = reqUri.getPathSegments();
		String albumIdString = segments.get(1);
		long albumId = Long.parseLong(albumIdString);
		Bitmap artwork = null;
		if (albumId != 0) {
			artwork=MusicUtils.getArtworkQuick(context, (int) albumId, size.getWidth(), size.getHeight());
		}
		if (artwork == null) {
			// Default is opaque light grey; a "c" value that does not parse as an int keeps it.
			int color = 0xffc0c0c0;
			String colorStr = reqUri.getQueryParameter(ALBUM_ART_TINT_COLOR_PARAM);
			if (colorStr != null) {
				try {
					color = Integer.parseInt(colorStr);
				} catch (NumberFormatException e) {
				}
			}
			artwork = makeDefaultArtwork(size, color, R.drawable.ic_default_album_art);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// JPEG at quality 70; the whole image is held in memory and served as a byte array entity.
		artwork.compress(CompressFormat.JPEG, 70, os);
		byte[] data = os.toByteArray();
		
		ByteArrayEntity entity = new ByteArrayEntity(data); 
		entity.setContentType("image/jpeg");
		return entity;	
	}
	
	/**
	 * Center-crops the source to the target aspect ratio. Example: an 800x600 bitmap to 360x360
	 * gives newWidth = 600*360/360 = 600, which fits in 800, so the source rect is
	 * (100,0)-(700,600). When the width is too narrow, the height is cropped instead.
	 */
	private Bitmap resizeBitmap(Size size, Bitmap bmp) {
		Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getWidth(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Rect rect;
		int newWidth = bmp.getHeight()*size.getWidth()/size.getHeight();
		if (newWidth <= bmp.getWidth()) {
			int left = (bmp.getWidth()-newWidth)/2;
			rect = new Rect(left, 0, left+newWidth, bmp.getHeight());
		}
		else {
			int newHeight = bmp.getWidth()*size.getHeight()/size.getWidth();
			int top = (bmp.getHeight()-newHeight)/2;
			rect = new Rect(0, top, bmp.getWidth(), top+newHeight);
		}
		RectF desc = new RectF(0, 0, size.getWidth(), size.getHeight());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bmp, rect, desc, paint);
		return bitmap;
	}
	
	/**
	 * Draws the drawable as a centered square whose side is the smaller of the requested width and
	 * height; for the 96x96 icon size it fills the bitmap from (0,0) to (96,96).
	 */
	private Bitmap makeIconBitmap(Size size, int resID) {
		Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getWidth(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Drawable d = getContext().getResources().getDrawable(resID);
		int top;
		int bottom;
		int left;
		int right;
		if (size.getWidth() < size.getHeight()) {
			left = 0;
			right = size.getWidth();
			top = (size.getHeight() - size.getWidth())/2;
			bottom = top + size.getWidth();
		}
		else {
			top = 0;
			bottom = size.getHeight();
			left = (size.getWidth() - size.getHeight())/2;
			right = left + size.getHeight();
		}
		d.setBounds(new Rect(left, top, right, bottom));
		d.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Fills the whole bitmap with the tint color, then draws the drawable as a centered square of
	 * side min(width, height). Example: 480x360 gives left = (480-360)/2 = 60 and bounds
	 * (60,0)-(420,360). RGB_565 has no alpha channel, so the alpha of the tint is not kept.
	 */
	private Bitmap makeDefaultArtwork(Size size, int color, int resID) {
		Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Style.FILL);
		canvas.drawRect(0, 0, size.getWidth(), size.getHeight(), p);
		
		Drawable d = getContext().getResources().getDrawable(resID);
		int top;
		int bottom;
		int left;
		int right;
		if (size.getWidth() < size.getHeight()) {
			left = 0;
			right = size.getWidth();
			top = (size.getHeight() - size.getWidth())/2;
			bottom = top + size.getWidth();
		}
		else {
			top = 0;
			bottom = size.getHeight();
			left = (size.getWidth() - size.getHeight())/2;
			right = left + size.getHeight();
		}
		d.setBounds(new Rect(left, top, right, bottom));
		d.draw(canvas);
		return bitmap;
	}

	/**
	 * A known DLNA "format" profile takes precedence over width and height. Both width and height
	 * must be present to be used; otherwise the size is 360x360. A non-numeric width or height
	 * throws NumberFormatException out of this method.
	 */
	private Size getRequestedImageSize(Uri reqUri) {
		String format = reqUri.getQueryParameter("format");
		if (format != null) {
			// An unknown format value falls through to the width and height checks.
			switch (format) {
				case "JPEG_SM":
					return new Size(480, 480); 
				case "JPEG_TN":
					return new Size(160, 160);
				case "JPEG_LRG_ICO":
					return new Size(120, 120);
			}
		}

		String widthStr = reqUri.getQueryParameter("width");
		String heightStr = reqUri.getQueryParameter("height");
		if (widthStr != null && heightStr != null) {
			// Kept within 1..MAX_REQUESTED_IMAGE_SIZE, as the bitmaps are allocated at this size.
			return new Size(Math.max(1, Math.min(Integer.parseInt(widthStr), MAX_REQUESTED_IMAGE_SIZE)),
					Math.max(1, Math.min(Integer.parseInt(heightStr), MAX_REQUESTED_IMAGE_SIZE)));
		}
		return new Size(360, 360);
		
	}

	private HttpEntity getVideoThumbnailEntity(Uri reqUri) {
		List<String> segments = reqUri.getPathSegments();
		String videoIdString = segments.get(1);
		int kind;
		Size size = getRequestedImageSize(reqUri);
		long videoId = Long.parseLong(videoIdString);

		// Both sides 96 or under select the smaller MICRO_KIND thumbnail; anything larger selects
		// MINI_KIND.
		if (size.getWidth() <= 96 && size.getHeight() <= 96) {
            kind = MediaStore.Video.Thumbnails.MICRO_KIND;
        } else {
            kind = MediaStore.Video.Thumbnails.MINI_KIND;
        }
		Options opt = new Options();
		Bitmap artwork = null;
		// Id 0 skips the thumbnail query and falls back to the video-icon default artwork.
		if (videoId != 0) {
			artwork = MediaStore.Video.Thumbnails.getThumbnail(
		            context.getContentResolver(), videoId, kind, opt);
		}
		try {
			if (artwork == null) {
				int color = 0xffc0c0c0;
				String colorStr = reqUri.getQueryParameter(ALBUM_ART_TINT_COLOR_PARAM);
				if (colorStr != null) {
					try {
						color = Integer.parseInt(colorStr);
					} catch (NumberFormatException e) {
					}
				}
				artwork = makeDefaultArtwork(size, color, R.drawable.ic_video);
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			artwork.compress(CompressFormat.JPEG, 70, os);
			byte[] data = os.toByteArray();
			
			ByteArrayEntity entity = new ByteArrayEntity(data); 
			entity.setContentType("image/jpeg");
			return entity;	
		} finally {
			// The JPEG bytes are already copied out, so the bitmap can be recycled here; this also
			// runs when compression throws.
			if (artwork != null) {
				artwork.recycle();
			}
		}
	}

	/**
	 * Uses the same MICRO/MINI threshold as video thumbnails, but there is no default artwork: a
	 * missing thumbnail is reported as not found.
	 */
	private HttpEntity getImageThumbnailEntity(Uri reqUri) throws HttpErrorException {
		List<String> segments = reqUri.getPathSegments();
		String imageIdString = segments.get(1);
		int kind;
		Size size = getRequestedImageSize(reqUri);
		long imageId = Long.parseLong(imageIdString);

		if (size.getWidth() <= 96 && size.getHeight() <= 96) {
            kind = MediaStore.Images.Thumbnails.MICRO_KIND;
        } else {
            kind = MediaStore.Images.Thumbnails.MINI_KIND;
        }
		Options opt = new Options();
		Bitmap image = MediaStore.Images.Thumbnails.getThumbnail(
	            context.getContentResolver(), imageId, kind, opt);
		if (image == null) {
			throwNotFoundException();
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		image.compress(CompressFormat.JPEG, 70, os);
		byte[] data = os.toByteArray();
		
		ByteArrayEntity entity = new ByteArrayEntity(data); 
		entity.setContentType("image/jpeg");
		return entity;	
	}

	/**
	 * Looks up the file path, MIME type and duration for the MediaStore audio id. It serves either
	 * the file itself or an L16 transcode of it.
	 */
	private HttpEntity getAudioEntity(Uri reqUri, HttpConnection conn, HttpRequest httpRequest, HttpResponse resp) throws HttpErrorException {
		List<String> segments = reqUri.getPathSegments();
		String nodeId = segments.get(1);

		String format = reqUri.getQueryParameter("format");
		// Only the exact value "L16" selects transcoding; any other format value serves the
		// original file.
		boolean convertToL16Stream = "L16".equals(format);
		
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] columns = new String[]{
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.DURATION
			};
			// The id is bound as a selection argument rather than concatenated, so a non-numeric
			// id just matches no row.
			Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					columns,
					MediaStore.Audio.Media._ID+" = ?",
					new String[]{nodeId},
					null);
			try {
				if (cursor.moveToNext()) {
					String path = cursor.getString(0);
					String mime = cursor.getString(1);
					long duration = cursor.getLong(2);
					File file = new File(path);
					if (convertToL16Stream) {
						return getL16Entity(mime, file, httpRequest, resp);
					}
					else {
						return getFileEntity(Utility.fixMimeType(mime), file, httpRequest, resp, duration);
					}
				}
				throwNotFoundException();
			} finally {
				cursor.close();
			}
		}
		catch (Exception exc) {
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR, "Not found.");
		}
		return null; // won't happen
	}		

	/**
	 * The returned entity is the L16Stream itself, so the caller takes ownership of it on success.
	 * On failure it is closed here before the 404.
	 */
	private HttpEntity getL16Entity(String mime, File file, HttpRequest httpRequest, HttpResponse resp) throws HttpErrorException {
		L16Stream stream = null;
		try {
			if (!file.isFile()) {
				throw new Exception("file not found.");
			}
			addDateHeaders(resp, file);
			
			stream = new L16Stream(getContext());
			stream.open(file.toString(), mime, 0);

			int dur = stream.getDuration();
			// Formats milliseconds as seconds with exactly three decimals without locale
			// formatting. Example: 123456 ms gives "123" + "." + '4' + '5' + '6' = "123.456".
			String durStr = (dur / 1000) + "." + ((char) (((dur / 100) % 10) + '0' )) + ((char) (((dur / 10) % 10) + '0' )) + ((char) ((dur % 10) + '0'));
			resp.setHeader("X-AvailableSeekRange", "1 npt=0.000-" + durStr);
            resp.setHeader("Accept-Ranges", "bytes");
			resp.addHeader("TransferMode.DLNA.ORG", "Streaming");

			RequestRange rng = null;
			Header rangeHeader = httpRequest.getFirstHeader("Range");
			if (rangeHeader != null) {
				try {
					RequestRange r = new RequestRange();
					// Byte ranges refer to the transcoded stream length, not to the source file. A
					// range that fails to parse, or that holds more than one range, is ignored.
					r.parse(rangeHeader.getValue(), stream.getContentLength());
					
					if (r.getNumberOfRanges() == 1) {
						rng = r;
					}
				}
				catch (Exception exc) {
					rng = null;
				}
			}
			NptSeekRange timeRng = null;
			// A DLNA time seek is only looked at when there is no usable byte range. Header names
			// match case-insensitively in HTTP, so the differing capitalization of the request and
			// response names does not matter.
			if (rng == null) {
				rangeHeader = httpRequest.getFirstHeader("TimeSeekRange.DLNA.ORG");
				if (rangeHeader != null) {
					String value = rangeHeader.getValue().trim();
					if (value.startsWith("npt=")) {
						timeRng = NptSeekRange.parse(value);
					}
				}
			}
			resp.addHeader("Vary", "TimeSeekRange.dlna.org");
			
			if (rng != null) {
				stream.setByteRange(rng.getRangeStart(0), rng.getRangeEnd(0));
				resp.addHeader("Content-Range", rng.getContentRangeDescription(0));
				resp.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			}
			else if (timeRng != null) {
				// An open-ended seek such as "npt=30-" comes back with end -1 and is closed at the
				// stream duration before the range is applied and echoed.
				if (timeRng.endMilliseconds == -1) {
					timeRng.endMilliseconds = stream.getDuration();
				}
				timeRng.totalMilliseconds = stream.getDuration();
				stream.setRange(timeRng.startMilliseconds, timeRng.endMilliseconds);
				String totalNpt = nptFormat(timeRng.totalMilliseconds);
				resp.addHeader("TimeSeekRange.dlna.org", "npt=" + nptFormat(timeRng.startMilliseconds) + "-" + nptFormat(timeRng.endMilliseconds) + "/" + totalNpt);
			}

    		// DLNA headers
	    	Header getContentFeatures = httpRequest.getFirstHeader("GetContentFeatures.DLNA.ORG");
	    	if (getContentFeatures != null) {
	    		String features = UpnpContentDirectoryServer.getDlnaFeatureInfo("audio/L16");
	    		if (features != null) {
	    			resp.addHeader("ContentFeatures.DLNA.ORG", features);
	    		}
	    	}
	    	
	    	Header getDuration = httpRequest.getFirstHeader("getMediaInfo.sec");
	    	if (getDuration != null) {
	    		String sec_duration = String.format(Locale.US, "SEC_Duration=%d", dur);
    			resp.addHeader("MediaInfo.sec", sec_duration);
	    	}
	    	return stream;	
		}
		catch (Exception e) {
			Log.error("Error transcoding audio file.", e);
			if (stream != null)
				stream.close();
			throwNotFoundException();
		} 
		return null; // won't happen
	}

	/**
	 * Returns null for a non-numeric id, which handleGet passes on like an unknown path.
	 */
	private HttpEntity getVideoEntity(Uri reqUri, HttpRequest req, HttpResponse resp) throws HttpErrorException {
		List<String> segments = reqUri.getPathSegments();
		String nodeId = segments.get(1);
		
		if (!ensureLong(nodeId)) {
			return null;
		}
		
		reqUri.getQueryParameter("CC");
		
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] columns = new String[]{
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.DURATION
			};
			Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					columns,
					MediaStore.Video.Media._ID+" = ?",
					new String[]{nodeId},
					null);
			try {
				if (cursor.moveToNext()) {
					String path = cursor.getString(0);
					String mime = cursor.getString(1);
					long duration = cursor.getLong(2);
					File file = new File(path);
					return getFileEntity(mime, file, req, resp, duration);
				}
				throwNotFoundException();
			} finally {
				cursor.close();
			}
		}
		catch (HttpErrorException e) {
			throw e;
		}
		catch (Exception e) {
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR, "Not found.");
		} 
		return null; // won't happen
	}
	
	public void setDeviceEnabled(boolean val) {
		deviceEnabled = val;
	}

	public void shutdown() {
	}

	/**
	 * Only "upnpDevice" is recognized; any other name is a 404. A missing second segment throws
	 * IndexOutOfBoundsException.
	 */
	private HttpEntity getGenericIconEntity(Uri reqUri) throws HttpErrorException {
		List<String> segments = reqUri.getPathSegments();
		int typeNum = 0;
		{	String s = segments.get(1);
			switch (s) {
				case "upnpDevice":
					typeNum = 0;
					break;
				default:
					throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
			}
		}
		Size size = new Size(96, 96);
		int resID = 0;
		switch (typeNum) {
			case 0:
				resID = R.drawable.ic_upnp_device;
				break;
		}
		Bitmap bitmap = makeIconBitmap(size, resID);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect and the icon's transparent
		// corners are kept.
		bitmap.compress(CompressFormat.PNG, 70, os);
		byte[] data = os.toByteArray();

		ByteArrayEntity entity = new ByteArrayEntity(data); 
		entity.setContentType("image/png");
		return entity;	
	}

	/**
	 * Images pass a duration of -1, which makes getDlnaEntity skip DLNA time seeks for them.
	 */
	private HttpEntity getImageEntity(Uri reqUri, HttpRequest req, HttpResponse resp) throws HttpErrorException {
		List<String> segments = reqUri.getPathSegments();
		String nodeId = segments.get(1);
		
		if (!ensureLong(nodeId)) {
			return null;
		}
		
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] columns = new String[]{
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.MIME_TYPE
			};
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns,
					MediaStore.Images.Media._ID+" = ?",
					new String[]{nodeId},
					null);
			try {
				if (cursor.moveToNext()) {
					String path = cursor.getString(0);
					String mime = cursor.getString(1);
					
					File file = new File(path);
					return getFileEntity(mime, file, req, resp, -1);
				}
				throwNotFoundException();
			} finally {
				cursor.close();
			}
		}
		catch (HttpErrorException exc) {
			throw exc;
		}
		catch (Exception exc) {
			Log.error("Image request failed. ", exc);
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR, "Not found.");
		}
		return null; // won't happen
	}

	/**
	 * True only when Long.parseLong accepts the whole string; null, empty and out-of-range values
	 * fail.
	 */
	private static boolean ensureLong(String string) {
		try {
			Long.parseLong(string);
		}
		catch (NumberFormatException exc) {
			return false;
		}
		return true;
	}
	
	/**
	 * FileDataReader throws a 404 from its constructor when the path is not a regular file.
	 */
	private HttpEntity getFileEntity(String mime, File file, HttpRequest req, HttpResponse resp, long durationMillis) throws HttpErrorException {
		FileDataReader reader = new FileDataReader(file, mime, durationMillis);
		return getDlnaEntity(reader, req, resp);
	}

	/**
	 * A length-known, seekable source for getDlnaEntity. getDurationMs returns -1 when the
	 * duration is unknown, and lastModified returns 0 when there is no modification time.
	 */
	public interface DataReader extends Closeable {
		String getMimeType();
		long getLength();
		InputStream getWrappedStream(long offset, long length) throws IOException;
		long lastModified();
		long getDurationMs();
	}

	/**
	 * Length and modification time are read once at construction, so later changes to the file are
	 * not reflected in the headers or range math.
	 */
	private static class FileDataReader implements DataReader {
		private File file;
		private final long length;
		private long lastModified;
		private final String mimeType;
		private final long durationMs;

		public FileDataReader(File file, String mimeType, long durationMs) throws HttpErrorException {
			this.file = file;
			this.length = file.length();
			this.lastModified = file.lastModified();
			this.mimeType = mimeType;
			this.durationMs = durationMs;
			// File.length() returns 0 for a missing path, so this check rejects such files before
			// any size is used.
			if (!file.isFile()) {
				throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
			}
		}
		@Override
		public String getMimeType() {
			return mimeType;
		}
		@Override
		public long getLength() {
			return length;
		}
		@Override
		public InputStream getWrappedStream(long offset, final long length) throws IOException {
			FileInputStream fis = new FileInputStream(file);
			fis.skip(offset);
			// The stream ends after length bytes, so a range sends no more than its Content-Length.
			return new FilterInputStream(fis) {
				private long remaining = length;
				@Override
				public int read() throws IOException {
					if (remaining <= 0) {
						return -1;
					}
					remaining--;
					return super.read();
				}
				@Override
				public int read(byte[] buffer, int bufferOffset, int count) throws IOException {
					if (remaining <= 0) {
						return -1;
					}
					// Caps each read at the bytes still owed, and counts down only on a positive
					// result so that -1 from the file does not change the count.
					int bytesRead = super.read(buffer, bufferOffset, (int) Math.min(count, remaining));
					if (bytesRead > 0) {
						remaining -= bytesRead;
					}
					return bytesRead;
				}
			};
		}
		/**
		 * Opens nothing itself; each stream it hands out wraps its own FileInputStream.
		 */
		@Override
		public void close() throws IOException {
		}
		@Override
		public long lastModified() {
			return lastModified;
		}
		@Override
		public long getDurationMs() {
			return durationMs;
		}
	}

	/**
	 * Adds the header only when absent, so repeated calls, or a value already copied in, never
	 * produce two values.
	 */
	public static void addCorsHeader(HttpRequest req, HttpResponse resp) {
        if (resp.getFirstHeader(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER) == null) {
            resp.addHeader(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, "*");
        }
	}

    /**
     * Date is the current time; Last-Modified is sent only for a nonzero modification time.
     */
    public static void addDateHeaders(HttpResponse resp, DataReader reader) {
        long lastModified = reader.lastModified();
        Date date = new Date();
        resp.addHeader("Date", HttpDateFormatter.format(date));
        if (lastModified != 0L) {
            date = new Date(lastModified);
            resp.addHeader("Last-Modified", HttpDateFormatter.format(date));
        }
    }
	
	/**
	 * File.lastModified() returns 0 when the file is missing or unreadable, and in that case no
	 * Last-Modified header is sent.
	 */
	private void addDateHeaders(HttpResponse resp, File file) {
        long lastModified = file.lastModified();
		Date date = new Date();
		resp.addHeader("Date", HttpDateFormatter.format(date));
        if (lastModified != 0L) {
            date = new Date(lastModified);
            resp.addHeader("Last-Modified", HttpDateFormatter.format(date));
        }
	}

	/**
	 * Builds the response for a DataReader: a single byte range gives 206 with Content-Range, a
	 * time seek at or beyond the end gives an empty 206, and anything else sends the whole body
	 * with 200. Any failure closes the reader and becomes a 404.
	 */
	private HttpEntity getDlnaEntity(DataReader reader, HttpRequest req, HttpResponse resp) throws HttpErrorException {

		RequestRange rng = null;
		
		int status = HttpStatus.SC_OK;
		
		try {
			Header rangeHeader = req.getFirstHeader("Range");

			if (rangeHeader != null) {
				try {
					RequestRange r = new RequestRange();
					r.parse(rangeHeader.getValue(), reader.getLength());
					// Multi-range requests and unparsable Range values are ignored, which sends
					// the full body instead.
					if (r.getNumberOfRanges() == 1) {
						rng = r;
					}
				}
				catch (Exception exc) {
					rng = null;
				}
			}
		
	    	addCorsHeader(req, resp);

	        addDateHeaders(resp, reader);
	        
			resp.addHeader("TransferMode.DLNA.ORG", "Streaming");
	        resp.addHeader("Accept-Ranges", "bytes");
	        
	    	// DLNA headers
	    	Header getContentFeatures = req.getFirstHeader("GetContentFeatures.DLNA.ORG");
	    	if (getContentFeatures != null) {
	    		String features = UpnpContentDirectoryServer.getDlnaFeatureInfo(reader.getMimeType());
	    		if (features != null) {
	    			resp.addHeader(new Header("ContentFeatures.DLNA.ORG", features));
	    		}
	    	}
	    	
	    	Header getDuration = req.getFirstHeader("getMediaInfo.sec");
	    	if (getDuration != null) {
	    		String sec_duration = String.format(Locale.US, "SEC_Duration=%d", reader.getDurationMs());
    			resp.addHeader(new Header("MediaInfo.sec", sec_duration));
	    	}
	    	
			long duration = reader.getDurationMs();
			
	    	Header tsRange = req.getFirstHeader("TimeSeekRange.dlna.org");

			// Only a time seek whose start is at or past the duration is handled here; a seek
			// inside the duration falls through to a full-body 200.
			if (duration != -1 && rng == null && tsRange != null) {
	    		NptSeekRange range = NptSeekRange.parse(tsRange.getValue());
	    		// A seek at or beyond the end gets an empty partial response.
	    		if (duration != -1 && range.startMilliseconds >= duration && (range.endMilliseconds == -1 || range.endMilliseconds >= duration)) {

	    			// Example: duration 60000 and "npt=75-" gives start 75000 clamped to 60000 and
	    			// end 60000, so the header is "npt=60.000-60.000/60.000" with a zero-length
	    			// body.
	    			if (range.endMilliseconds == -1) {
	    				range.endMilliseconds = duration;
	    			}
	    			range.totalMilliseconds = duration;
	                if (range.startMilliseconds > duration) {
	                	range.startMilliseconds = duration;
	                }
	                if (range.endMilliseconds > duration) {
	                	range.endMilliseconds = duration;
	                }
	    			String totalNpt = nptFormat(range.totalMilliseconds);
	    			resp.addHeader("TimeSeekRange.dlna.org", "npt=" + nptFormat(range.startMilliseconds) + "-" + nptFormat(range.endMilliseconds) + "/" + totalNpt);
	    			String features = UpnpContentDirectoryServer.getDlnaFeatureInfo(reader.getMimeType());
	    			if (features != null) {
	    				resp.addHeader(new Header("ContentFeatures.DLNA.ORG", features));
	    			}
	    			ByteArrayEntity entity = new ByteArrayEntity(new byte[0]);
	            	entity.setContentType(reader.getMimeType());
	            	status = HttpStatus.SC_PARTIAL_CONTENT;
	    			resp.setStatusCode(status);
	    			resp.setStatusLine(ProtocolVersion.HTTP_1_1, HttpStatus.SC_PARTIAL_CONTENT, "Partial content.");
	    			return entity;
	    		}
	    	}
			
			InputStream stream;

			BasicHttpEntity entity = new BasicHttpEntity();
			
			// The stream and the Content-Length both cover only the requested bytes, so the two
			// agree.
			if (rng != null) {
				stream = reader.getWrappedStream(rng.getRangeStart(0), rng.getRangeLength(0));
				resp.addHeader(new Header("Content-Range", rng.getContentRangeDescription(0)));
	        	status = HttpStatus.SC_PARTIAL_CONTENT;
	        	resp.setStatusCode(status);
            	resp.setStatusLine(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_PARTIAL_CONTENT, "Partial content.");
            	entity.setContentLength(rng.getRangeLength(0));
			}
			else {
				stream = reader.getWrappedStream(0, reader.getLength());
				entity.setContentLength(reader.getLength());
			}
			entity.setContentType(reader.getMimeType());
			entity.setContent(stream);
			return entity;
		} catch (Exception e) {
			try {
				reader.close();
			} catch (IOException exc) { }
		}
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}

	/**
	 * Milliseconds to NPT seconds with three decimals in the US locale, so the separator is always
	 * a dot. Example: 1500 gives "1.500".
	 */
	public static String nptFormat(long millis) {
		return String.format(Locale.US, "%.3f", millis*.001);
	}

	/**
	 * Points at album id 0 so the server draws default artwork, tinted with a color derived from
	 * the album name and passed as a decimal int that getArtworkEntity parses back.
	 */
	private static WebImage makeDefaultAlbumArtworkWebImage(Context context, String serverUrl, TrackMetadata md, int width, int height) {
		Uri artworkUri = new Uri.Builder()
			.scheme("http")
			.encodedAuthority(serverUrl)
			.appendPath(ALBUM_ART_SEGMENT)
			.appendPath("0")
			.appendQueryParameter("width", Integer.toString(width))
			.appendQueryParameter("height", Integer.toString(height))
			.appendQueryParameter(ALBUM_ART_TINT_COLOR_PARAM, Integer.toString(AlbumColors.getHashColor(context, md.getAlbum())))
			.build();

		return new WebImage(artworkUri, width, height);
	}

    /**
     * Only tracks whose device id is exactly "$localDevice$" can be served. The path is "audio/"
     * plus the last node id component, which getAudioEntity looks up as a MediaStore id.
     */
    public static Uri makeAudioContentUri(Context context, String authority, TrackMetadata md) {
    	if (!md.getDeviceID().equals("$localDevice$")) {
    		throw new IllegalArgumentException("Only local sources.");
    	}
		return new Uri.Builder()
			.scheme("http")
			.encodedAuthority(authority)
			.appendPath(AUDIO_SEGMENT)
			.appendPath(getNodeNumber(md.getNodeID()))
			.build();
    }

    /**
     * CC=1 is added to the query only when includeCCParm is set.
     */
    public static Uri makeVideoContentUri(Context context, String authority, TrackMetadata md, boolean includeCCParm, boolean includeStreamParms) {
    	if (!md.isLocalDevice()) {
    		throw new IllegalArgumentException("Only local sources.");
    	}

		Uri.Builder builder = new Uri.Builder()
			.scheme("http")
			.encodedAuthority(authority)
			.appendPath(VIDEO_SEGMENT);

		builder.appendPath(getNodeNumber(md.getNodeID()));

		if (includeCCParm) {
			builder.appendQueryParameter("CC", "1");
		}
		return builder.build();
    }

    public static Uri makeImageContentUri(Context context, String authority, TrackMetadata md) {
    	if (!md.isLocalDevice()) {
    		throw new IllegalArgumentException("Only local sources.");
    	}
		return new Uri.Builder()
			.scheme("http")
			.encodedAuthority(authority)
			.appendPath(IMAGE_SEGMENT)
			.appendPath(getNodeNumber(md.getNodeID()))
			.build();
    }

	/**
	 * Returns the text after the last '/'. Example: "music/albums/42" gives "42"; an id with no
	 * '/' is returned whole, because lastIndexOf gives -1 and -1 + 1 is 0.
	 */
	private static String getNodeNumber(String nodeID) {
		return nodeID.substring(nodeID.lastIndexOf('/') + 1);
	}

	public static class UriFormatException extends Exception {
		public UriFormatException(String detailMessage) {
			super(detailMessage);
		}
		public UriFormatException(String detailMessage, Throwable e) {
			super(detailMessage, e);
		}
	}

	/**
	 * The public constructor takes its message from a string resource; the private one takes a
	 * literal message.
	 */
	public static class ReservationExpiredException extends Exception {
		private ReservationExpiredException(String detailMessage) {
			super(detailMessage);
		}

		public ReservationExpiredException(Context context) {
			this(context.getString(R.string.reserveration_expired));
		}
	}
}
