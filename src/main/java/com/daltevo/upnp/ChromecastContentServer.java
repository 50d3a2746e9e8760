/*
 * Serves artwork, subtitle and proxied media content to Cast receivers over HTTP, and builds the
 * URLs that point back at it. Static builder methods register track metadata in the single shared
 * ContentReservations table and encode the reservation id, plus subtitle or size parameters, into
 * a URL. handleGet later picks a handler by the URL's first path segment, looks the reservation up
 * again and turns it into an HTTP entity. makeDlnaEntity does the shared Range and DLNA header
 * work for artwork, subtitle files and plain proxied streams, while L16 transcoded audio uses its
 * own path that also supports time-based seeking.
 */
package com.daltevo.upnp;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.daltevo.common.GlideHost;
import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Log;
import com.daltevo.glide.ImageFetcher;
import com.daltevo.httpserver.BasicHttpEntity;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.httpserver.ProtocolVersion;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.AlbumColors;
import com.daltevo.readers.ByteStreamReader;
import com.daltevo.readers.FileByteStreamReader;
import com.daltevo.smb.AuthenticationRequiredException;
import com.daltevo.smb.SmbException;
import com.daltevo.twoplayerservice.NptSeekRange;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleCacheManager;
import com.daltevo.twoplayerservice.SubtitleTrackType;
import com.daltevo.twoplayerservice.mediaplayers.UpnpMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChromecastContentServer
{
    /**
     * Must be a Service: the constructor casts it to Service to build the GlideHost.
     */
    private final Context context;
    private final DataModelFragment dataModelFragment;
    private final GlideHost glideHost;

	/**
	 * Static, so reservations made by the static URL builders can be resolved by whichever
	 * instance serves the later request.
	 */
	private static ContentReservations contentReservations = new ContentReservations();

	public static ContentReservations getContentReservations() { return contentReservations; }

    /**
     * Throws ClassCastException if the context is not a Service. The theme gets AppTheme applied
     * so that images drawn through the GlideHost use the app's styling.
     */
    public ChromecastContentServer(Context context) {
        this.context = context;
        dataModelFragment = DataModelFragment.getInstance(context);
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(R.style.AppTheme, true);
        glideHost = new GlideHost((Service)context, theme, dataModelFragment);
    }


    private void throwNotFoundException() throws HttpErrorException {
        throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
    }

    /**
     * Query parameter names for subtitle URLs; makeXxxUri methods write them and ParsedSubtitleUri
     * reads them back, so both sides must change together.
     */
    private static final String SUBTITLE_FILE_PARAMETER = "sf";
    private static final String TRACK_NUMBER_PARAMETER = "t";
    private static final String SUBTITLE_CACHE_ID_PARAMETER = "c";
    private static final String RESERVATION_PARAMETER = "rsv";
    private static final String TRACK_TYPE_PARAMETER = "tt";
    private static final String DUMMY_PARAMETER = "x";

    /**
     * First path segments that handleGet dispatches on.
     */
    static final String REMOTE_ARTWORK_SEGMENT = "ra";
    static final String VIDEO_SUBTITLE_SEGMENT = "vst";
    static final String PROXY_SEGMENT = "wr";

    public static final String FORMAT_PARAMETER = "format";
    public static final String L_16_FORMAT = "L16";

    /**
     * Picks the target size first, then the artwork, then either streams the artwork or renders a
     * PNG. With "t", the size code gives a square: Small gives 160x160 and any other code gives
     * 800x800. Without "t", "width" and "height" are required, and a missing or non-numeric one
     * ends in 404. The reservation comes from the "r" parameter. Any exception, including an
     * expired reservation, is turned into NOT_FOUND by the outer catch.
     */
    private HttpEntity getRemoteAlbumArt(Uri uri, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException {
        try {
            int width, height;
            String sizeCodeStr = uri.getQueryParameter("t");
            ArtworkResource.Type sizeCode = ArtworkResource.Type.Large;
            if(sizeCodeStr != null) {
                try {
                    sizeCode = ArtworkResource.Type.fromInt(Integer.parseInt(sizeCodeStr));
                } catch(Exception ex) {
                    throwNotFoundException();
                    return null;
                }

                width = height = sizeCode == ArtworkResource.Type.Small ? 160 : 800;
            } else {
                try {
                    String widthStr = uri.getQueryParameter("width");
                    width = Integer.parseInt(widthStr);
                    String heightStr = uri.getQueryParameter("height");
                    height = Integer.parseInt(heightStr);

                } catch(Exception ex) {
                    throwNotFoundException();
                    return null;
                }
            }

            String reservationQP = uri.getQueryParameter("r");

            ReservationId reservationId = new ReservationId(reservationQP);
            ContentReservations.Reservation reservation = getContentReservations().getReservationInformation(reservationId);
            if(reservation == null) {
                throwNotFoundException();
            }

            TrackMetadata trackMetadata = reservation.getMetadata();

            ArtworkResource artwork = null;

            // Small requests of 160x160 or less prefer the icon and fall back to full artwork;
            // larger ones do the reverse. makeAlbumArtworkWebImage uses the same threshold.
            if (width <= 160 && height <= 160) {
                artwork = trackMetadata.getIconResource();
                if (artwork == null) {
                    artwork = trackMetadata.getArtworkResource();
                }

                if (artwork != null && artwork.getType() == ArtworkResource.Type.Large) {
                }
            } else {
                artwork = trackMetadata.getArtworkResource();
                if (artwork == null) {
                    artwork = trackMetadata.getIconResource();
                }
            }

            // Fast-path icons are resolved through UpnpMediaProvider into a resource that
            // getByteStreamReader can read.
            if (artwork != null && artwork.isFastPathIcon()) {
                artwork = UpnpMediaProvider.resolveFastIcon(this.context, artwork);
            }

            if (artwork == null) {
                // No artwork resource: render a bitmap for the track and serve it as PNG.
                Bitmap bitmap = fetchBitmap(reservation.getMetadata(), width, height, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The PNG is built fully in memory, so the entity has a fixed length.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                byte[] array = out.toByteArray();

                ByteArrayEntity entity = new ByteArrayEntity(array);
                entity.setContentType("image/png");
                return entity;

            }

            Size size = new Size(width, height);

            // The album colour is handed to the reader along with the size.
            int rgbColor = AlbumColors.getAlbumColor(this.context, trackMetadata);

            ByteStreamReader reader = artwork.getByteStreamReader(context, size, rgbColor);
            return makeDlnaEntity(reader, httpRequest, httpResponse);
        } catch(Exception ex) {
            throwNotFoundException();
        }
        return null;
    }

    /**
     * Turns the asynchronous ImageFetcher callback into a blocking call, so it must not run on the
     * thread that delivers the callback or it would wait forever. The done flag, not the bitmap,
     * ends the wait, so a null bitmap still returns null instead of hanging, and a callback that
     * fires before wait() starts is not missed.
     */
    private Bitmap fetchBitmap(TrackMetadata trackMetadata, int width, int height, boolean fromCache) throws InterruptedException {
        final Bitmap[] bitmapReference = new Bitmap[1];
        final boolean[] doneReference = new boolean[1];
        final Object sync = new Object();
        MediaItem mediaItem = new MediaItem(trackMetadata);

        Size size = new Size(width, height);

        ImageFetcher.fetchBitmap(glideHost, mediaItem, size, true, new ImageFetcher.BitmapReadyCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                synchronized(sync) {
                    doneReference[0] = true;
                    bitmapReference[0] = bitmap;
                    sync.notifyAll();
                }
            }
        });

        // Block until the fetcher delivers the bitmap.
        synchronized(sync) {
            // Looping on the flag also guards against spurious wakeups.
            while(!doneReference[0]) {
                sync.wait();
            }
        }

        return bitmapReference[0];
    }

    /**
     * Date is always the current time. Last-Modified is added only when the reader reports a
     * non-zero modification time.
     */
    public static void addDateHeaders(HttpResponse httpResponse, ByteStreamReader byteStreamReader) {
        long modifiedDate = byteStreamReader.getLastModifiedTime();
        httpResponse.addHeader("Date", HttpDateFormatter.format(new Date()));
        if(modifiedDate != 0) {
            httpResponse.addHeader("Last-Modified", HttpDateFormatter.format(new Date(modifiedDate)));
        }
    }

    /**
     * Honours a Range header only when it parses and names exactly one range. A multi-range or
     * unparsable header falls back to a full 200 response instead of an error. On any failure the
     * reader is closed before NOT_FOUND is thrown, because the caller never receives the entity
     * that would otherwise own and close it.
     */
    private HttpEntity makeDlnaEntity(ByteStreamReader reader, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException {
        try {
            InputStream inputStream;
            Header rangeHeader = httpRequest.getFirstHeader("Range");

            RequestRange requestRange = null;
            if (rangeHeader != null) {
                requestRange = new RequestRange();
                try {
                    // The range is resolved against the reader's full size, so open-ended forms
                    // such as "bytes=100-" get a concrete end.
                    requestRange.parse(rangeHeader.getValue(), reader.size());
                    if (requestRange.getNumberOfRanges() != 1) {
                        requestRange = null;
                    }
                } catch (Exception ex) {
                    requestRange = null;
                }
            }

            UpnpContentServer.addCorsHeader(httpRequest, httpResponse);
            addDateHeaders(httpResponse, reader);
            if (reader.getLastModifiedTime() != 0) {
                httpResponse.setHeader("Last-Modified", HttpDateFormatter.format(new Date(reader.getLastModifiedTime())));
            }

            httpResponse.addHeader("TransferMode.DLNA.ORG", "Streaming");
            httpResponse.addHeader("Accept-Ranges", "bytes");

            // The DLNA content-features header is sent only when the client asks for it and a
            // feature string exists for the MIME type.
            if (httpRequest.getFirstHeader("GetContentFeatures.DLNA.ORG") != null) {
                String dlnaFeatureInfo = UpnpContentDirectoryServer.getDlnaFeatureInfo(reader.getMimeType());
                if (dlnaFeatureInfo != null) {
                    Header additionalHeader = new Header("ContentFeatures.DLNA.ORG", dlnaFeatureInfo);
                    httpResponse.addHeader(additionalHeader);
                }
            }

            BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
            if (requestRange != null) {
                requestRange.getRangeStart(0);
                // For a range, the stream covers just that slice and Content-Length is the slice
                // length, which pairs with the 206 status and the Content-Range header.
                inputStream = reader.getWrappedInputStream(requestRange.getRangeStart(0), requestRange.getRangeLength(0));
                httpResponse.addHeader(new Header("Content-Range", requestRange.getContentRangeDescription(0)));
                httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                httpResponse.setStatusLine(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_PARTIAL_CONTENT, "Partial content.");
                basicHttpEntity.setContentLength(requestRange.getRangeLength(0));
            } else {
                httpResponse.setStatusCode(HttpStatus.SC_OK);
                httpResponse.setStatusLine(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_OK, "OK.");
                inputStream = reader.getWrappedInputStream(0, reader.size());
                basicHttpEntity.setContentLength(reader.size());
            }

            basicHttpEntity.setContentType(reader.getMimeType());
            basicHttpEntity.setContent(inputStream);

            return basicHttpEntity;
        } catch (Exception ex) {
            try { // close on error to prevent resource leak.
                reader.close();
            } catch(IOException ioException) {
                // unexpected.
            }
        }

        throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
    }

    /**
     * Opens the reservation's resource at the given index and serves it through makeDlnaEntity.
     * SMB and authentication failures become 404 without logging, while LocalizedIoException is
     * logged first.
     */
    private HttpEntity getProxyEntity(HttpRequest httpRequest, HttpResponse httpResponse, ContentReservations.Reservation reservation, int resourceNumber) throws HttpErrorException {
        try {
            reservation.getMetadata();

            ByteStreamReader reader = ByteStreamReader.open(context, reservation, resourceNumber);
            return makeDlnaEntity(reader, httpRequest, httpResponse);
        } catch(SmbException |AuthenticationRequiredException ex) {
            throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
        } catch(LocalizedIoException ex) {
            Log.error("GetProxyEntity failed.", ex);
            throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
        }
    }

	/**
	 * Handles "/wr/<reservationId>[?res=N][&format=L16]". Segment 1 holds the reservation id, and
	 * "res" selects the resource index, which defaults to 0. A non-numeric res gives 404.
	 */
	private HttpEntity getProxyEntity(Uri uri, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException {
    	try {
			List<String> segments = uri.getPathSegments();
			String reservationQP = segments.get(1);

			ReservationId reservationId = new ReservationId(reservationQP);

			ContentReservations.Reservation reservation = getContentReservations().getReservationInformation(reservationId);
			if(reservation == null) {
				throwNotFoundException();
			}

			int resourceNumber = 0;

			String resourceNumberQP = uri.getQueryParameter("res");
			if(resourceNumberQP != null) {
				try {
					resourceNumber = Integer.parseInt(resourceNumberQP);
				} catch(Exception ex) {
					throwNotFoundException();
				}
			}

			// "format=L16" routes to the transcoding path; any other format gives 404. When
			// DEBUG_L16_TRANSCODE is set, requests without a format are refused, so only the L16
			// path is served.
			String format = uri.getQueryParameter(FORMAT_PARAMETER);
			if(format != null) {
				if(L_16_FORMAT.equals(format)) {
					return getL16ProxyEntity(httpRequest, httpResponse, reservation, resourceNumber);
				} else {
					throwNotFoundException();
				}
			} else if(UpnpMediaPlayer.DEBUG_L16_TRANSCODE) {
				throwNotFoundException();
			}

			return getProxyEntity(httpRequest, httpResponse, reservation, resourceNumber);
    	}catch (HttpErrorException ex) {
    		throw ex;
		} catch (Exception e) {
			Log.error("Transcoding error.", e);
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
		}

	}

	/**
	 * Serves a reservation as raw L16 PCM through L16Stream, which is returned as the entity
	 * itself. Only metadata for which isLocalDevice() is true is accepted. A single valid byte
	 * Range takes precedence. Only when there is none is a DLNA TimeSeekRange beginning "npt="
	 * applied, and the stream is then cut by milliseconds.
	 */
	private HttpEntity getL16ProxyEntity(HttpRequest httpRequest, HttpResponse httpResponse, ContentReservations.Reservation reservation, int resourceNumber) throws HttpErrorException {
		if(!reservation.getMetadata().isLocalDevice()) {
			throwNotFoundException();
		}

		L16Stream l16Stream;
		int duration;

		try {
			l16Stream = new L16Stream(context, reservation.getMetadata(), 0);
			duration = l16Stream.getDuration();

			// Duration in seconds with three decimal places.
			int seconds = duration / 1000;
			String durationText = "" + seconds + "." +
					(char)('0' + ((duration / 100) % 10)) +
					(char)('0' + ((duration / 10) % 10)) +
					(char)('0' + ((duration) % 10));

			httpResponse.setHeader("X-AvailableSeekRange", "1 npt=0.000-" + durationText);

			httpResponse.setHeader("Accept-Ranges", "bytes");
			httpResponse.addHeader("TransferMode.DLNA.ORG", "Streaming");

			Header rangeHeader = httpRequest.getFirstHeader("Range");

			RequestRange requestRange = null;
			if (rangeHeader != null) {
				requestRange = new RequestRange();
				try {
					requestRange.parse(rangeHeader.getValue(), l16Stream.getContentLength());
					if (requestRange.getNumberOfRanges() != 1) {
						requestRange = null;
					}
				} catch (Exception ex) {
					requestRange = null;
				}
			}

			NptSeekRange seekRange = null;
			// A byte range that parsed as a single range wins, and the time-seek header is then
			// ignored.
			if(requestRange == null) {
				Header timeSeekRange = httpRequest.getFirstHeader("TimeSeekRange.DLNA.ORG");
				if(timeSeekRange != null) {
					String seekRangeStr = timeSeekRange.getValue().trim();

					if(seekRangeStr.startsWith("npt=")) {
						seekRange = NptSeekRange.parse(seekRangeStr);
					}

				}
			}

			httpResponse.addHeader("Vary", "TimeSeekRange.dlna.org");
			if(requestRange != null) {
				l16Stream.setByteRange(requestRange.getRangeStart(0), requestRange.getRangeEnd(0));
				httpResponse.addHeader("Content-Range", requestRange.getContentRangeDescription(0));
				httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			} else if(seekRange != null) {
				// An end of -1 marks an open range such as "npt=10.0-", which is filled in with
				// the full duration before the stream is cut.
				if(seekRange.endMilliseconds == -1) {
					seekRange.endMilliseconds = l16Stream.getDuration();
				}

				seekRange.totalMilliseconds = l16Stream.getDuration();

				l16Stream.setRange(seekRange.startMilliseconds, seekRange.endMilliseconds);

				String total = nptFormat(seekRange.totalMilliseconds);
				// Echoes the applied range back, for example "npt=10.000-123.456/123.456".
				httpResponse.addHeader("TimeSeekRange.dlna.org", "npt=" + nptFormat(seekRange.startMilliseconds) + "-" + nptFormat(seekRange.endMilliseconds) + "/" + total);
				httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			}

			if (httpRequest.getFirstHeader("GetContentFeatures.DLNA.ORG") != null) {
				String dlnaFeatureInfo = UpnpContentDirectoryServer.getDlnaFeatureInfo("audio/L16");
				if (dlnaFeatureInfo != null) {
					httpResponse.addHeader("ContentFeatures.DLNA.ORG", dlnaFeatureInfo);
				}
			}

			if(httpRequest.getFirstHeader("getMediaInfo.sec") != null) {
				// SEC_Duration carries the duration in milliseconds, as returned by getDuration.
				httpResponse.addHeader("MediaInfo.sec", String.format(Locale.US, "SEC_Duration=%d", duration));
			}


		}catch(Exception ex) {
			Log.error("Transcode request failed.", ex);
			throwNotFoundException();
			return null;
		}

		return l16Stream;
	}


	/**
	 * Locale.US keeps the decimal point a dot whatever the device locale is; 1500 gives "1.500".
	 */
	public static String nptFormat(long milliseconds) {
		double seconds = 0.001 * milliseconds;

		return String.format(Locale.US, "%.3f", seconds);
	}


	/**
	 * Decodes a "/vst/..." subtitle URL back into its parameters and reservation. Missing or
	 * malformed numeric parameters are stored as -1, which getFile and isCachedTrack treat as
	 * absent. Duration, MIME type and media URI come from the reservation's first resource.
	 */
	public static class ParsedSubtitleUri
    {
        private final SubtitleTrackType subtitleTrackType;
        private int trackNumber;
        private int subtitleFileId;
        private ContentReservations.Reservation reservation;
        private Uri uri;
        private String mimeType;
        private long duration;
        private long cachedSubtitleId;

        /**
         * Throws UriFormatException when the first segment is not "vst", and
         * ReservationExpiredException when "rsv" no longer resolves. Later path segments, such as
         * the "0" the builders add, are not read.
         */
        public ParsedSubtitleUri(Context context, Uri uri) throws UpnpContentServer.UriFormatException, UpnpContentServer.ReservationExpiredException {
            List<String> segments = uri.getPathSegments();
            if(!VIDEO_SUBTITLE_SEGMENT.equals(segments.get(0))) {
                throw new UpnpContentServer.UriFormatException("Invalid URI.");
            }

            trackNumber = getIntParameter(uri, TRACK_NUMBER_PARAMETER);
            subtitleFileId = getIntParameter(uri, SUBTITLE_FILE_PARAMETER);
            cachedSubtitleId = getLongParameter(uri, SUBTITLE_CACHE_ID_PARAMETER);
            subtitleTrackType = SubtitleTrackType.fromInt(getIntParameter(uri, TRACK_TYPE_PARAMETER));

            String reservationQP = uri.getQueryParameter(RESERVATION_PARAMETER);
            ReservationId reservationId = new ReservationId(reservationQP);
            reservation = getContentReservations().getReservationInformation(reservationId);
            if(reservation == null) {
                throw new UpnpContentServer.ReservationExpiredException(context);
            }

            MediaResource resource = reservation.getMetadata().getResources().get(0);

            duration = resource.getDuration();
            mimeType = resource.getMimeType();
            this.uri = Uri.parse(resource.getUrl());
        }

        /**
         * A MediaTrack's content id holds the subtitle URL built by one of the makeXxxUri methods,
         * so it is parsed the same way.
         */
        public ParsedSubtitleUri(Context context, MediaTrack mediaTrack) throws UpnpContentServer.ReservationExpiredException, UpnpContentServer.UriFormatException {
            this(context, Uri.parse(mediaTrack.getContentId()));
        }

        /**
         * Resolves the subtitle file path in a fixed order: a subtitle-cache id first, then an
         * index into the reservation's stored subtitle files, then an embedded track number
         * extracted through the reservation. If none is set, or the embedded track yields no file,
         * it throws NOT_FOUND.
         */
        public String getFile(Context context) throws HttpErrorException {
            SubtitleCacheManager subtitleCacheManager = SubtitleCacheManager.getInstance(context);

            if(cachedSubtitleId != -1) {
                SubtitleCacheDatabase.SubtitleCacheEntry cacheEntry = subtitleCacheManager.getSubtitle(cachedSubtitleId);
                return cacheEntry.getFileName();
            }

            if(subtitleFileId != -1) {
                return reservation.getSubtitleFile(subtitleFileId);
            }

            if(trackNumber == -1) {
                throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
            }

            String file = reservation.getCachedSubtitle(context, trackNumber);
            if(file == null) {
                throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
            }

            return file;
        }

        public long getDuration() { return duration; }

        /**
         * Uses the same order as getFile. A cache id or file index counts as cached without
         * checking further; an embedded track counts only if the reservation reports it already
         * cached.
         */
        public boolean isCachedTrack(Context context) {
            if(cachedSubtitleId != -1) {
                return true;
            }

            if(subtitleFileId != -1) {
                return true;
            }

            if(trackNumber != -1 && reservation != null && reservation.isEmbeddedTrackCached(context, trackNumber)) {
                return true;
            }
            return false;
        }

        public long getCachedSubtitleId() { return cachedSubtitleId; }

        public SubtitleTrackType getSubtitleTrackType() { return subtitleTrackType; }

        public boolean isDownloaded() { return subtitleTrackType == SubtitleTrackType.Downloaded; }

        public int getSelectionFlags() { return 0; }
        public int getTrackNumber() { return 0; }
        public String getName () { return null; }
    }


    /**
     * Resolves the file named by a "/vst" URL and serves it as UTF-8 WebVTT through
     * makeDlnaEntity, so subtitle requests also get Range support. A missing file gives 404, and
     * unexpected errors are logged and given a 404 with a "Not found." message.
     */
    private HttpEntity getVideoSubtitleEntity(Uri uri, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException {

        try {
            ParsedSubtitleUri parsedUri = new ParsedSubtitleUri(context, uri);

            String fileName = parsedUri.getFile(context);
            if (fileName == null) {
                throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
            }

            File file = new File(fileName);
            if (!file.exists()) {
                throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
            }

            ByteStreamReader reader = new FileByteStreamReader(context, Uri.fromFile(file), "text/vtt; charset=utf-8");

            return makeDlnaEntity(reader, httpRequest, httpResponse);

        } catch(HttpErrorException ee) {
            throw ee;
        } catch(Exception ex) {
            Log.error("Failed to convert subtitle.", ex);
            throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR, "Not found.");
        }
    }

    /**
     * Returns null for paths it does not own, including an empty path, so the caller can try other
     * handlers. Matched segments either produce an entity or throw HttpErrorException.
     */
    public HttpEntity handleGet(String pathAndQuery, HttpConnection httpConnection, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException {
        Uri uri = Uri.parse(pathAndQuery);
        Log.debug("Content request: " + uri.toString());

        if(uri.getPathSegments().size() < 1)
            return null; // unhandled.

        String firstSegment = uri.getPathSegments().get(0);

        if (REMOTE_ARTWORK_SEGMENT.equals(firstSegment)) {
            return getRemoteAlbumArt(uri, httpRequest, httpResponse);
        } else if (VIDEO_SUBTITLE_SEGMENT.equals(firstSegment)) {
            return getVideoSubtitleEntity(uri, httpRequest, httpResponse);
		} else if (PROXY_SEGMENT.equals(firstSegment)) {
    		return getProxyEntity(uri, httpRequest, httpResponse);
    	}

        return null; // unhandled.
    }

    /**
     * Returns the text after the last '/', for example "a/b/12" gives "12". With no slash,
     * lastIndexOf returns -1 and the whole string is returned.
     */
    private static String getNodeNumber(String objectId) {
        int index = objectId.lastIndexOf('/');
        return objectId.substring(index + 1);
    }


    /**
     * -1 means absent, empty or non-numeric. An explicit "-1" therefore reads the same as a
     * missing parameter.
     */
    private static int getIntParameter(Uri uri, String name) {
        String str = uri.getQueryParameter(name);
        if(str == null || str.length() == 0) {
            return -1;
        }

        try {
            return Integer.parseInt(str);
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Same -1 rule as getIntParameter, but for long values such as subtitle-cache ids.
     */
    private static long getLongParameter(Uri uri, String name) {
        String str = uri.getQueryParameter(name);
        if(str == null || str.length() == 0) {
            return -1;
        }

        try {
            return Long.parseLong(str);
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    public static Uri makeCachedSubtitleUri(String address, ContentReservations.Reservation reservation, SubtitleTrack sharedTrack) {

        if(sharedTrack.getCachedSubtitleId() == -1) {
            throw new RuntimeException("Invalid argument. Subtitle has not been cached.");
        }

        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("http")
                .encodedAuthority(address)
                .appendPath(VIDEO_SUBTITLE_SEGMENT)
                .appendPath("0")
                .appendQueryParameter(TRACK_TYPE_PARAMETER, Integer.toString(sharedTrack.getSubtitleTrackType().toInt()))
                .appendQueryParameter(RESERVATION_PARAMETER, reservation.getId().toString())
                .appendQueryParameter(SUBTITLE_CACHE_ID_PARAMETER, Long.toString(sharedTrack.getCachedSubtitleId()))
                .appendQueryParameter(DUMMY_PARAMETER, "x.vtt")
                .build();

    }

    /**
     * Unless forceProxy is set, points the receiver straight at the chosen artwork URL. That URL
     * must start with "http:" or "https", or IllegalArgumentException is thrown. If there is no
     * artwork, or forceProxy is set, a reservation is made and the receiver fetches the image
     * through the "ra" handler at the requested size.
     */
    public static WebImage makeAlbumArtworkWebImage(Context context, String address, TrackMetadata metadata, int width, int height, boolean forceProxy) {

        if(!forceProxy) {
            ArtworkResource artwork;
            if (width <= 160 && height <= 160) {
                artwork = metadata.getIconResource();
                if (artwork == null) {
                    artwork = metadata.getArtworkResource();
                }
            } else {
                artwork = metadata.getArtworkResource();
                if (artwork == null) {
                    artwork = metadata.getIconResource();
                }
            }

            if (artwork != null) {
                String url = artwork.getUrl();
                if (!url.startsWith("http:") && !url.startsWith("https")) {
                    throw new IllegalArgumentException("Artwork can't be proxied.");
                }

                Uri uri = Uri.parse(url);
                return new WebImage(uri, width, height);

            }
        }

        ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);
        Uri uri = reservation.makeArtworkUri(context, address, width, height);
        return new WebImage(uri, width, height);
    }

    /**
     * Video thumbnails use the same artwork logic as album art.
     */
    public static WebImage makeVideoThumbnail(Context context, String address, TrackMetadata metadata, int width, int height, boolean forceProxy) {
        return makeAlbumArtworkWebImage(context, address, metadata, width, height, forceProxy);
    }

    /**
     * Image thumbnails also use the same artwork logic as album art.
     */
    public static WebImage makeImageThumbnail(Context context, String address, TrackMetadata metadata, int width, int height, boolean forceProxy) {
        return makeAlbumArtworkWebImage(context, address, metadata, width, height, forceProxy);
    }

    /**
     * Makes a subtitle URL typed SelectedFile that refers to a subtitle-cache entry by its id
     * through the "c" parameter, so getFile resolves it through the cache first.
     */
    private static Uri makeSideBySideSubtitleUri(Context context, String address, TrackMetadata metadata, SubtitleCacheDatabase.SubtitleCacheEntry entry) {

        ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);

        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("http")
                .encodedAuthority(address)
                .appendPath(VIDEO_SUBTITLE_SEGMENT)
                .appendPath("0")
                .appendQueryParameter(TRACK_TYPE_PARAMETER, Integer.toString(SubtitleTrackType.SelectedFile.toInt()))
                .appendQueryParameter(RESERVATION_PARAMETER, reservation.getId().toString())
                .appendQueryParameter(SUBTITLE_CACHE_ID_PARAMETER, Long.toString(entry.getId()))
                .appendQueryParameter(DUMMY_PARAMETER, "x.vtt")
                .build();
    }

    /**
     * Stores the file path in the reservation and puts the returned index in "sf". The URL only
     * works while that reservation still exists.
     */
    private static Uri makeVideoSubtitleUri(Context context, String address, TrackMetadata metadata, File subtitleFile) {

        ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);
        int index = reservation.putSubtitleFile(subtitleFile.toString());

        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("http")
                .encodedAuthority(address)
                .appendPath(VIDEO_SUBTITLE_SEGMENT)
                .appendPath("0")
                .appendQueryParameter(TRACK_TYPE_PARAMETER, Integer.toString(SubtitleTrackType.SideBySide.toInt()))
                .appendQueryParameter(RESERVATION_PARAMETER, reservation.getId().toString())
                .appendQueryParameter(SUBTITLE_FILE_PARAMETER, Integer.toString(index))
                .appendQueryParameter(DUMMY_PARAMETER, "x.vtt")
                .build();
    }


    /**
     * Makes an Embedded-type URL carrying the track number in "t". getFile then asks the
     * reservation to extract or reuse a cached copy of that track.
     */
    private static Uri makeVideoSubtitleTrackUri(Context context, String address, TrackMetadata metadata, int trackNumber) {

        ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);
        Uri.Builder builder = new Uri.Builder();

        return builder.scheme("http")
                .encodedAuthority(address)
                .appendPath(VIDEO_SUBTITLE_SEGMENT)
                .appendPath("0")
                .appendQueryParameter(TRACK_TYPE_PARAMETER, Integer.toString(SubtitleTrackType.Embedded.toInt()))
                .appendQueryParameter(RESERVATION_PARAMETER, reservation.getId().toString())
                .appendQueryParameter(TRACK_NUMBER_PARAMETER, Integer.toString(trackNumber))
                .appendQueryParameter(DUMMY_PARAMETER, "x.vtt")
                .build();
    }

	/**
	 * With useProxy, the receiver is sent to a reservation-backed "wr" URL for resource 0. Without
	 * it, the receiver gets the first resource's own URL.
	 */
	public static Uri makeProxyUrl(Context context, String address, TrackMetadata metadata, boolean useProxy) {
        if(useProxy) {
            ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);

            return reservation.makeProxyUrl(address, 0);
        } else {
            return Uri.parse(metadata.getResources().get(0).getUrl());
        }
    }
}
