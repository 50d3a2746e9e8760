/*
 * Streams 16-bit PCM audio from an HTTP URL to an Android AudioTrack through two worker threads
 * linked by two bounded queues. The HTTP thread reads rate and channels from the resource's MIME
 * parameters and creates the track and the service thread. It then fills arrays taken from
 * freeBuffers, swaps their byte order and puts them on writeQueue, ending with a zero-length
 * marker. The service thread writes each queued array to the track, advances position and returns
 * the array to freeBuffers. Status changes are posted to the Handler, and a one-shot internal
 * listener takes precedence over the public one, driving beginPlay, beginSeek and beginStop.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;

import com.daltevo.common.Log;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.media.MediaResource;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.DlnaProtocolInfo;
import com.daltevo.upnp.ResponseContentRange;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
The PCM Player plays uncompressed 16-bit PCM audio (audio/L16) from HTTP streams.
Sample rate and channel count are taken from the parameters of the protocol info MIME type.
*/

// resumeState selects whether the service task starts playing (STATUS_PREPARED) or waits paused
public class PcmPlayer {
	/**
	 * Receives errors, status changes and seek completion; the same type serves as the one-shot
	 * internal listener registered by beginPlay and beginStop.
	 */
	public interface PcmStatusListener {
		void onError(Exception error);
		void onStatusChanged(int newStatus);
		void onSeekComplete();
	}

	boolean canByteSeek; // http byte seek is supported
	/**
	 * Set by the HTTP thread once the response headers are accepted; cleared by cleanUp.
	 */
	boolean isPrepared;
	/**
	 * Bytes per frame of 16-bit samples: 2 for mono, 4 for stereo.
	 */
	int frameSize;
	/**
	 * Passed to AudioTrack as its buffer size; each pooled array holds bufferSize * frameSize
	 * bytes.
	 */
	int bufferSize;
	int sampleRate = 44100;
	/**
	 * STATUS_PREPARED makes ServiceTask start the track at once; any other value parks it paused
	 * until play().
	 */
	int resumeState;
	byte[] readBuffer;
	byte[] buffer1;
	byte[] buffer2;

	/**
	 * Consumer side: drains writeQueue into the AudioTrack on the thread started by initialize.
	 */
	class ServiceTask implements Runnable {
		@Override
		public void run() {
			// Declared outside the try so an array still held when the loop exits can be returned
			// to the pool.
			byte[] buffer = null;

			try {
				// Blocks until the HTTP thread queues the first full array, so the track never
				// starts before data exists.
				buffer = writeQueue.take();
				if (resumeState == STATUS_PREPARED)  {
					audioTrack.play();
					Log.debug("PCM play started.");
					setForegroundStatus(STATUS_PLAYING);
				} else {
					// A fresh lock per wait. play() clears pauseLock and then notifies, and the
					// loop re-checks the field, so a clear that lands before wait() is still seen.
					Object pl = new Object();
					pauseLock = pl;
					setForegroundStatus(STATUS_PAUSED);
					// wait on pausing lock  until not paused (set by play/resume)
					synchronized (pl) {
						while (pauseLock == pl) {
							pl.wait();
						}
					}
					// unpause play and continue
					audioTrack.play();
				}
				// Leaves only on the zero-length end marker, an interrupt or an error.
				while (true) {
					if (buffer.length == 0) {
						audioTrack.flush();
						setForegroundStatus(STATUS_END_OF_STREAM);
						break;
					}
					// write to audio track
					int writePos = 0;
					int written;
					while ( true) {
						// A return of 0 counts as a pause while the status is paused or lost
						// focus, polled every 200 ms; in any other status it ends the task like an
						// interrupt.
						written = audioTrack.write( buffer, writePos, buffer.length - writePos);
						if ( written == 0) {
							if ((getStatus() == STATUS_PAUSED) || (getStatus() == STATUS_LOST_FOCUS)) {
								Thread.sleep(200);
							} else {
								throw new InterruptedException();
							}
						} else if ( written < 0) {
							throw new Exception("PCM Player error " + Integer.toString(written) + ".");
						}
						// position counts bytes handed to the track, starting from the offset set
						// by processTimeSeekRange or processContentRange.
						position += written;
						writePos += written;
						// whole buffer written, move on to the next one
						if ( writePos >= buffer.length) {
							break;
						}
					}
					// Hands the emptied array back for HttpTask to refill.
					freeBuffers.put( buffer);
					// get next buffer
					buffer = writeQueue.take();
				}
			} catch( InterruptedException ex) {
				// Reached when cleanUp or quit interrupts a blocking take, wait or sleep.
				Log.debug("Pcm writer interrupted.", ex);
			} catch( Throwable ex) {
				Log.debug("Pcm writer error.", ex);
			}
			// if there is an unwritten buffer, release it
			if ( (buffer != null) && (buffer.length > 0)) {
				// The zero-length marker is excluded because it never came from the pool.
				try { freeBuffers.put( buffer); } catch( InterruptedException ex) { }
			}
			Log.debug("PCM play terminated.");
		}

		/**
		 * Posts to the Handler so setStatus and the listeners run on the handler's thread, not
		 * this worker.
		 */
		private void setForegroundStatus( final int myStatus) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					setStatus( myStatus);
				}
			});
		}

		/**
		 * Interrupting sends run() out through its InterruptedException path.
		 */
		public void quit() {
			serviceThread.interrupt();
		}
	};

	/**
	 * Producer side: fetches the stream and fills pooled arrays for ServiceTask.
	 */
	private class HttpTask implements Runnable {
		private boolean isCancelled;

		/**
		 * Moving queued arrays back to freeBuffers lets a producer blocked on writeQueue.put or
		 * freeBuffers.take continue and see isCancelled. The join then waits for run() to exit
		 * before the fields are cleared, so start() sees no task.
		 */
		public void cancel() {
			isCancelled = true;
			// wake up any waiting read task
			byte[] buf;
			while(true) {
				buf = writeQueue.poll();
				if ( buf == null) { break; }
				freeBuffers.add( buf);
			}
			httpThread.interrupt();
			try {
				httpThread.join();
				httpThread = null;
				httpTask = null;
			} catch(Exception ex) {}
		}

		@Override
		public void run() {
			OkHttpClient client = OkHttpClientInstance.getInstance();
			Request.Builder builder = new Request.Builder()
					.url(resource.getUrl());
			builder
					.addHeader("User-Agent", OkHttpClientInstance.getUserAgentString( context))
					.addHeader("transferMode.dlna.org", "Streaming"); // always Streaming for audio

			// The OP bits parsed here decide which seek header addSeekRequestHeader may send.
			DlnaProtocolInfo pinfo = new DlnaProtocolInfo(resource.getMimeType(), resource.getDlnaFlags());
			supportedDlnaSeekOperations = pinfo.getOP();

			try {
				// Creates the track and starts the service thread before the request is sent; that
				// thread waits on writeQueue until data arrives.
				initializeStream(pinfo.getMimeType());
				Log.debug("PCM stream initialized.");
				// A position of 0 adds no header, so playing from the start sends a plain request.
				if (seekRequestPosition > 0) {
					addSeekRequestHeader(builder, seekRequestPosition);
					seekRequestPosition = -1;
				}
				boolean streamComplete = false;
				byte[] buffer;
				Log.debug("Requesting PCM http data.");
				try (Response response = client.newCall(builder.build()).execute()){
					// 206 is the partial-content answer to a Range request.
					if (response.code() != 200 && response.code() != 206) {
						Log.debug(String.format(Locale.US, context.getString(R.string.audio_http_error_1httperrorcode_2errorDescription), response.code(), response.message()));
						throw new HttpErrorException(response.code(), response.message());
					}

					Log.debug("PCM http connection Establishing .");
					String contentType = response.header("Content-Type");
					// Only the type prefix is checked here; rate and channels come from the
					// resource's protocol info, not from this header.
					if ( (contentType == null) || (!contentType.startsWith("audio/L16"))) {
						throw new Exception(context.getString(R.string.unsupported_pcm_media_type_error));
					}

					// The order matters: a TimeSeekRange header replaces the seek range set from
					// X-AvailableSeekRange, and Content-Range runs last, so its start overrides
					// the position taken from the time range.
					processAcceptRangeHeader ( response);
					processAvailableSeekRangeHeader( response);
					processTimeSeekRange( response );
					processContentRange( response );

					isPrepared = true;

					ResponseBody body = response.body();
					if (body == null) {
						throw new Exception("Null entity returned.");
					}
					InputStream HttpDataStream = OkHttpClientInstance.wrapInputStream(body, body.byteStream());
					int bytesRead = 0;
					while ((!streamComplete) && (!isCancelled)) {
						buffer = freeBuffers.take();
						int bufCount = 0;
						while (true) {
							// read may return fewer bytes than asked, so the inner loop repeats
							// until the array is full or the stream ends.
							bytesRead = HttpDataStream.read(buffer, bufCount, buffer.length - bufCount);
							// cancelled or EOF reached: pad the rest of the buffer with silence
							if (isCancelled || (bytesRead == -1)) {
								for (int pos = bufCount; pos < buffer.length; pos++) {
									buffer[pos] = 0;
								}
								streamComplete = true;
								// Forces the completion branch below, so a partial last array is
								// queued padded with silence.
								bufCount = buffer.length;
							} else {
								bufCount += bytesRead;
							}
							if (bufCount == buffer.length) {
								// An array filled after cancellation is not queued.
								if (!isCancelled) {
									flipBytes(buffer);
									writeQueue.put(buffer);
								}
								break;
							}
						}
					}
					// Queues one full array of silence ahead of the zero-length end marker.
					buffer = freeBuffers.take();
					for (int pos = 0; pos < buffer.length; pos++) {
						buffer[pos] = 0;
					}
					if (!isCancelled) {
						writeQueue.put(buffer);
					}
					writeQueue.put(new byte[0]);
					Log.debug("End of PCM Stream.");
				}
			} catch (Exception ex) {
				// Errors raised after cancel() are logged but not reported.
				Log.error("PCM Stream aborted.", ex);
				if (!isCancelled) {
					fireBackgroundError(new Exception("PCM stream aborted." ,ex));
				}
			} catch (Throwable ex) {
				Log.error("PCM Stream aborted.", ex);
				// Non-Exception throwables are also dropped while cleanUp has the abort flag set.
				if (!getAbortFlag() && !isCancelled) {
					fireBackgroundError(new Exception("PCM stream aborted." ,ex));
				}
			}
		}
	}

	/**
	 * One-shot: setStatus and fireError clear it before calling it, so a handler that wants more
	 * events must register itself again.
	 */
	PcmStatusListener internalListener;
	ServiceTask serviceTask;
	Context context;
	boolean running;
	boolean forceTransitioning;
	/**
	 * While true, getPositionInMilliseconds reports the seek target rather than the stale byte
	 * position.
	 */
	boolean seekOutstanding;
	boolean stereo;
	int channels = 2;
	Object positionLock = new Object();
	long duration;
	Handler handler;
	Thread serviceThread;
	int status;
	MediaResource resource;
	long position;
	PcmStatusListener listener;
	PowerManager.WakeLock wakeLock;
	/**
	 * Set from X-AvailableSeekRange or TimeSeekRange; when present it takes priority for the
	 * duration.
	 */
	NptSeekRange seekRange;
	/**
	 * Milliseconds to request on the next connection; -1 means none. HttpTask resets it after use.
	 */
	private long seekRequestPosition = -1;
	private long seekTargetPosition = -1;
	/**
	 * -1 until a response arrives; processAcceptRangeHeader sets 0 when Content-Length is absent
	 * or unparsable.
	 */
	long contentLength = -1;
	private ResponseContentRange contentRange;
	/**
	 * True only while cleanUp runs; its synchronized accessors let the worker threads read it.
	 */
	boolean abortFlag;
	/**
	 * Bit 1 allows byte-range seeks and bit 2 allows time-range seeks.
	 */
	int supportedDlnaSeekOperations;

	private AudioTrack audioTrack;
	/**
	 * Non-null only while ServiceTask is parked waiting for the first play().
	 */
	private Object pauseLock;

	public static final int STATUS_STOPPED        = 0x00;   // playback has stopped
	public static final int STATUS_TRANSITIONING  = 0x01;   // seek or start in progress
	public static final int STATUS_PLAYING        = 0x02;   // playing
	public static final int STATUS_END_OF_STREAM  = 0x03;   // stream complete
	public static final int STATUS_PAUSED         = 0x04;   // paused by user
	public static final int STATUS_LOST_FOCUS     = 0x05;   // Audiofocus released momentarily
	public static final int STATUS_PREPARING      = 0x06;
	public static final int STATUS_PREPARED       = 0x07;   // resume state: start playing once data is queued

	/**
	 * Number of pooled arrays, each holding about BUFFER_SIZE_IN_SECONDS of audio.
	 */
	static final int BUFFERS = 5;
	static final int BUFFER_SIZE_IN_SECONDS = 1;
	static final int NOTIFICATION_PERIOD_IN_MILLISECONDS = 500;

	/**
	 * The BUFFERS arrays circulate between freeBuffers (empty, for HttpTask) and writeQueue
	 * (filled, for ServiceTask); each queue can hold the whole set.
	 */
	ArrayBlockingQueue<byte[]> freeBuffers = new ArrayBlockingQueue<byte[]>(BUFFERS);
	ArrayBlockingQueue<byte[]> writeQueue  = new ArrayBlockingQueue<byte[]>(BUFFERS);
	HttpTask httpTask;
	Thread httpThread;

	public PcmPlayer(Context context)
	{
		this.context = context.getApplicationContext();
		// new Handler() binds to the calling thread's Looper, so the player must be created on a
		// thread that has one; posted status changes run there.
		this.handler = new Handler();
		this.status  = STATUS_STOPPED;
	}

	private void initialize( int sampleRate, boolean isStereo) throws Exception {
		this.sampleRate = sampleRate;
		stereo = isStereo;
		frameSize = stereo ? 4 : 2;

		int minSize = AudioTrack.getMinBufferSize(sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
		if ( minSize <= 0) {
			throw new Exception( "Unsupported PCM sample rate.");
		}
		// set buffer size to be an integral number of hardware buffers
		bufferSize = minSize * ((sampleRate * BUFFER_SIZE_IN_SECONDS * frameSize + minSize - 1) / minSize);
		// convert bytes to samples
		bufferSize /= frameSize;
		// Worked example: if getMinBufferSize returned 10000 for 44100 Hz stereo, the 176400 bytes
		// of one second round up to 180000, divided by 4 gives 45000, so each pooled array holds
		// 180000 bytes.
		if( bufferSize < minSize) {
			bufferSize = minSize;
		}

		audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM );

		if ( audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			throw new Exception( "Can't start audio track.");
		}
		// pre-allocate buffers
		freeBuffers.clear();
		// Clearing both queues drops arrays from an earlier stream, whose size may differ for
		// another rate or channel count.
		writeQueue.clear();
		for ( int i = 0; i < BUFFERS; i++) {
			freeBuffers.add( new byte[bufferSize * frameSize]);
		}
		audioTrack.setPlaybackRate( sampleRate);

		// start writing queued buffers to the audio track
		serviceTask = new ServiceTask();
		serviceThread = new Thread( serviceTask);
		// The consumer thread runs one priority step above the HTTP thread.
		serviceThread.setPriority(Thread.NORM_PRIORITY + 2);
		serviceThread.setName("PcmPlayerReader");
		serviceThread.start();
	}

	/**
	 * Stops the worker threads, releases the audio track and sets the
	 * status to stopped.
	 */
	public void close() {
		// Cleared first so the STOPPED status goes to the public listener rather than a pending
		// one-shot.
		internalListener = null;
		cleanUp();
		// set state to just created
		setStatus(STATUS_STOPPED);
	}

	private synchronized void setAbortFlag(boolean flag) { abortFlag = flag;}
	private synchronized boolean getAbortFlag() { return abortFlag; }

	/**
	 * Raises the abort flag so errors from the dying threads are not reported, stops the service
	 * and HTTP threads, and only then releases the track, so no worker touches a released track.
	 */
	private void cleanUp() {
		Log.debug("PcmPlayer cleanup started.");
		setAbortFlag(true);
		isPrepared = false;
		position = 0;
		// first stop the worker threads
		if ( serviceThread != null) {
			serviceThread.interrupt();
			try {
				serviceThread.join();
			} catch( Exception ex) {}
			serviceThread = null;
		}
		if ( httpThread != null) {
			httpTask.cancel();
			httpThread = null;
		}
		if( audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		setAbortFlag(false);
		Log.debug("PcmPlayer cleanup complete.");
	}

	/**
	 * Return the playback position in milliseconds.
	 * <P>
	 * The position takes account of the value set by seek().
	 *
	 * @return Playback position in milliseconds, including seek offset.
	 */
	public long getPositionInMilliseconds()
	{
		// During a seek the requested target is reported until onSeekComplete.
		if (seekOutstanding) {
			return seekTargetPosition;
		}
		return bytesToMilliseconds(position);
	}

	/**
	 * Return the playback total duration in milliseconds.
	 *
	 * @return Duration in milliseconds.
	 */
	public long getDurationInMilliseconds()
	{
		// processTimeSeekRange zeroes the start, so a range taken from a TimeSeekRange response
		// reports its end time as the duration.
		if (seekRange != null) {
			return seekRange.endMilliseconds - seekRange.startMilliseconds;
		} else if (contentLength != -1) {
			// A contentLength of 0 from a missing header yields 0, which makes canSeek false.
			return  bytesToMilliseconds(contentLength);
		}
		return -1;
	}

	public boolean canSeek() {
		// Needs a DLNA seek operation and a known positive duration.
		return ((supportedDlnaSeekOperations != 0) && (getDurationInMilliseconds() > 0));
	}

	/**
	 * Set the playback position in milliseconds.
	 * <P>
	 * The PCM stream changes position by disconnecting and
	 * reconnecting to the stream via HTTP. Completion is reported
	 * through onSeekComplete().
	 *
	 * @param milliseconds Position to seek to in milliseconds.
	 */
	public void seek( long milliseconds ) {
		seekRequestPosition = milliseconds;
		seekTargetPosition = milliseconds;
		seekOutstanding = true;
		// Success and failure both clear seekOutstanding before notifying the public listener.
		beginSeek( milliseconds, new EndSeek() {
			@Override
			public void onError(Exception error) {
				seekOutstanding = false;
				fireOnSeekComplete();
			}

			@Override
			public void endSeek() {
				seekOutstanding = false;
				fireOnSeekComplete();
			}
		});
	}

	public void beginSeek( long milliseconds, final EndSeek myEndSeek) {
		// Keeps playing after the seek only if it was playing; 8 is not STATUS_PREPARED, so
		// ServiceTask waits paused instead.
		int seekResumeState = ((status == STATUS_PLAYING) ? STATUS_PREPARED : 8);

		// Tears down both threads and the track; beginPlay then reconnects at the requested
		// position.
		cleanUp();
		beginPlay( seekResumeState, milliseconds, new EndPlay(){
			@Override
			public void onError(Exception error) {
				Log.error("PCM Seek fail.", error);
				// A failed reconnect still ends the seek, so seekOutstanding does not stay set.
				myEndSeek.endSeek();
			}

			@Override
			public void onPrepared(int status) {
				myEndSeek.endSeek();
			}
		});
	}

	public boolean isTransitioning() {
		if ( forceTransitioning) {
			return true;
		}
		return ( status == STATUS_TRANSITIONING);
	}

	public boolean canPause() {
		return ( status == STATUS_PLAYING);
	}

	/**
	 * Pauses playback of media.
	 */
	public void pause() {
		// Status is set before the track pauses, so a write returning 0 in ServiceTask sees the
		// paused state and sleeps instead of ending the thread.
		setStatus(STATUS_PAUSED);
		audioTrack.pause();
	}

	/**
	 * Used by Audio Focus routines to indicate that playback needs to be
	 * temporarily paused.
	 */
	public void pauseForFocusLoss() {
		// Same ordering as pause(), with the lost-focus status that ServiceTask also treats as a
		// pause.
		setStatus( STATUS_LOST_FOCUS);
		audioTrack.pause();
	}

	/**
	 * Stops playback.
	 */
	public void stop() {
		if ( audioTrack != null) {
			// The worker threads are left running; a later play() from STOPPED calls start(),
			// which cleans them up first.
			audioTrack.stop();
		}
		setStatus(STATUS_STOPPED);
	}


	/**
	 * Stops playback without changing the status.
	 */
	public void stopNoStatusChange() {
		// Requires an existing track, as it is not null-checked.
		audioTrack.stop();
	}

	/**
	 * Returns true if playback is stopped, paused or lost audio focus,
	 * and no transition is in progress.
	 *
	 * @return true if play() can be called, false if not.
	 */
	public boolean canPlay() {
		if ( isTransitioning() ) {
			return false;
		}
		if ((status == STATUS_STOPPED) || (status == STATUS_PAUSED) || (status == STATUS_LOST_FOCUS) ) {
			return true;
		}
		return false;
	}

	/**
	 * Starts playback when stopped, or continues playback when paused
	 * or after audio focus was lost.
	 */
	public void play()
	{
		// if last stopped, have to reissue killed resources
		if ( status == STATUS_STOPPED) {
			// start() launches a new connection, and ServiceTask then follows the resumeState left
			// by the last beginPlay.
			start();
			setStatus(STATUS_PLAYING);
		} else if ( (status == STATUS_PAUSED) | (status == STATUS_LOST_FOCUS) ) {
			// A non-null pauseLock means ServiceTask is parked before its first play; clearing it
			// and notifying wakes the thread, which starts the track itself.
			if( pauseLock != null) {
				// restart from waiting on pause lock
				Object pl = pauseLock;
				pauseLock = null;
				synchronized( pl) {
					pl.notify();
				}
				setStatus( STATUS_PLAYING);
			} else {
				// continue from player pause
				audioTrack.play();
				setStatus(STATUS_PLAYING);
			}
			// all other status values are no op for this method
		}
	}

	public boolean canStop() {
		if ( isTransitioning() ) { return false; }
		return ( status == STATUS_PLAYING) || ( status == STATUS_PAUSED) || ( status == STATUS_LOST_FOCUS);
	}

	public void beginStop( final EndStop myCallback) {
		// Nothing to tear down, so the callback runs at once.
		if ( status == STATUS_STOPPED) { // already stopped
			myCallback.onStop();
		} else {
			try {
				// one-shot listener, re-registered until the stopped status arrives
				setInternalListener( new PcmStatusListener () {
					@Override
					public void onError(Exception error) {
						myCallback.onError( error);
					}

					@Override
					public void onStatusChanged( int newStatus) {
						if ( newStatus == STATUS_STOPPED) {
							myCallback.onStop();
						} else {
							try {
								// Re-registers because setStatus cleared it before this call.
								setInternalListener( this);
							} catch( Exception ex) {
								myCallback.onError( ex);
							}
						}
					}

					@Override
					public void onSeekComplete() {
					}
				});
				cleanUp();
				setStatus(STATUS_STOPPED);
			} catch( Exception ex) {
				myCallback.onError( ex);
			}
		}
	}

	private long bytesToMilliseconds( long offset) {
		// Worked example: at 44100 Hz stereo (frameSize 4), 176400 bytes gives 176400000 / 176400
		// = 1000 ms.
		return ( offset * 1000) / ( sampleRate * frameSize);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Acquires the wake lock for PLAYING and releases it for paused, lost focus and stopped; other
	 * statuses leave it as is. A pending internal listener receives the change instead of the
	 * public listener.
	 */
	public void setStatus( int value) {
		if(status != value) {
			if ( value == STATUS_PLAYING) {
				aquireWakeLock();
			} else if ( ( value == STATUS_PAUSED) || ( value == STATUS_LOST_FOCUS) ) {
				releaseWakeLock();
			} else if ( value == STATUS_STOPPED) {
				releaseWakeLock();
			}
			status = value;
			if (internalListener != null) {
				PcmStatusListener tempListener = internalListener;
				internalListener = null;
				tempListener.onStatusChanged(value);
			} else if ( listener != null) {
				listener.onStatusChanged(value);
			}
		}
	}

	/**
	 * Allows only one pending operation; a second caller fails until the first listener is
	 * consumed.
	 */
	private void setInternalListener ( PcmStatusListener myListener) throws Exception {
		if ( internalListener !=  null)  {
			throw new Exception ( "Illegal state. Operation already in progress.");
		}
		internalListener = myListener;
	}

	public void setListener( PcmStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Same precedence as setStatus: a pending one-shot listener takes the error instead of the
	 * public listener.
	 */
	private void fireError( Exception error) {
		if (internalListener != null) {
			PcmStatusListener tempListener = internalListener;
			internalListener = null;
			tempListener.onError(error);
		} else if ( listener != null) {
			listener.onError( error);
		}
	}

	/**
	 * Posts to the Handler so the error reaches listeners on its thread; dropped while cleanUp has
	 * the abort flag set.
	 */
	private void fireBackgroundError( final Exception exception)  {
		if ( getAbortFlag()) { return; }
		handler.post(new Runnable() {
			public void run() {
				fireError(exception);
			}
		});
	}

	protected void fireOnSeekComplete() {
		if (listener != null) {
			listener.onSeekComplete();
		}
	}

	/**
	 * The MIME type before the first ';' has no '=' and is ignored; channels equal to 2 selects
	 * stereo, and any other accepted value plays as mono.
	 */
	private void initializeStream( String contentType ) throws Exception
	{
		processParameters(contentType.split(";")); // separate parameters
		if ((channels == 0) || (channels > 2)) {
			throw new Exception( context.getString( R.string.number_of_audio_channels_not_supported_error));
		}
		initialize( sampleRate, channels == 2);
	}

	// swap byte order of 16-bit samples (big-endian stream to little-endian output)
	private void flipBytes( byte[] buf) {
		// Full arrays are always an even length because their size is a multiple of frameSize, so
		// the pairwise swap never runs past the end.
		for ( int i = 0; i < buf.length; i += 2) {
			byte hold = buf[i];
			buf[i] = buf[i + 1];
			buf[i + 1] = hold;
		}
	}

	private void processParameters( String[] parameters) throws Exception {
		// Defaults to 44100 Hz stereo when the parameters are absent; for example
		// "audio/L16;rate=48000;channels=1" gives 48000 Hz mono.
		sampleRate = 44100;
		channels = 2;
		for ( String parameter : parameters) {
			int equalsPos = parameter.indexOf('=');
			if ( equalsPos != -1) {
				String name = parameter.substring( 0, equalsPos).trim();
				String value = parameter.substring( equalsPos + 1).trim();
				if ( name.equals("rate")) {
					try {
						int rate = Integer.parseInt(value);
						// A non-positive rate fails with the same error as unparsable text.
						if ( rate <= 0) { throw new NumberFormatException(); }
						sampleRate = rate;
					} catch( Exception ex) { throw new  Exception( "Invalid rate value in MIME header."); }
				} else if ( name.equals("channels")) {
					try { channels = Integer.parseInt(value);  } catch( Exception ex ) { throw new  Exception("Invalid channels value in MIME header."); }
				}
			}
		}
	}

	protected void addSeekRequestHeader(Request.Builder builder, long requestPosition) {
		if (requestPosition != -1) {
			// bit 1: byte range seek, bit 2: time range seek
			if ((supportedDlnaSeekOperations & 1) != 0) {
				// Frames are computed before multiplying, keeping the offset on a frame boundary:
				// 10000 ms at 44100 Hz stereo gives 441000 frames, sent as "bytes=1764000-".
				long requestPositionBytes = (((requestPosition * sampleRate) / 1000) * frameSize);
				builder.addHeader( "Range", "bytes=" + Long.toString(requestPositionBytes) + "-");
			} else if ((supportedDlnaSeekOperations & 2) != 0) {
				double seconds = requestPosition * 0.001;
				builder.addHeader( "TimeSeekRange.dlna.org", "npt=" + String.format( Locale.US, "%.3f", seconds)  + "-");
			}
		}
	}

	// set start offset; seek range position is numeric, so need to convert to common time base (i.e. bytes)
	protected void processTimeSeekRange( Response response) {
		String rangeHeader = response.header("TimeSeekRange.dlna.org");
		if (rangeHeader != null) {
			NptSeekRange npt = NptSeekRange.parse(rangeHeader);
			if (npt != null) {
				// Converts the start time to bytes to match position: 30000 ms at 44100 Hz stereo
				// is 1323000 frames, or 5292000 bytes.
				position = (npt.startMilliseconds * sampleRate / 1000) * frameSize;
				npt.startMilliseconds = 0;
				seekRange = npt;
			}
		}
	}

	protected void processContentRange( Response response) {
		String range = response.header("Content-Range");
		if (range != null) {
			contentRange = ResponseContentRange.parse(range);
			if (contentRange != null) {
				// Content-Range already counts bytes, so its start is used as the position
				// directly.
				position = contentRange.getRangeStart(0);
			}
		}
	}

	protected void processAvailableSeekRangeHeader(Response response) {
		try {
			// Cleared first so a range from an earlier connection does not carry over.
			seekRange = null;
			String rangeHeader = response.header("X-AvailableSeekRange");
			if (rangeHeader != null) {
				int space = rangeHeader.indexOf(' ');
				if (space != -1) {
					// Drops the text up to the first space, then uses the first comma-separated
					// entry that parses.
					rangeHeader = rangeHeader.substring(space + 1);
					for (String value : rangeHeader.split(",")) {
						if (value.length() != 0) {
							NptSeekRange npt = NptSeekRange.parse(value);
							if (npt != null) {
								seekRange = npt;
								break;
							}
						}
					}
				}
			}
		} catch ( Throwable ex) {
			// ignore malformed header
		}
	}

	protected void processAcceptRangeHeader( Response response) {
		canByteSeek = "bytes".equals(response.header("Accept-Ranges"));
		String valueString = response.header("Content-Length");
		// Long.parseLong throws on a null header, so a missing Content-Length leaves 0 rather than
		// -1.
		contentLength = 0;
		try {
			contentLength = Long.parseLong(valueString);
		} catch( Exception ex ) {
			Log.error( "PCMSTream Invalid Content-Length header");
		}

	}

	public interface EndPlay {
		void onPrepared(int state);
		void onError(Exception error);
	}

	// on UI thread
	public void beginPlay( MediaResource aResource, int resumeState, int seekPosition, final EndPlay myCallback) {
		setStatus( STATUS_TRANSITIONING);
		resource = aResource;
		beginPlay( resumeState, seekPosition, myCallback );
	}

	/**
	 * Holds at most one lock per player; it is acquired once and released once, so reference
	 * counting stays balanced.
	 */
	private void aquireWakeLock() {
		if(wakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) (context.getSystemService( Context.POWER_SERVICE));
		wakeLock =  pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.NetCaster:PCM player") ;
		wakeLock.setReferenceCounted( true );
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if(wakeLock == null) { return; }
		wakeLock.release();
		wakeLock = null;
	}

	/**
	 * Registers a one-shot listener that waits through intermediate statuses and reports PAUSED as
	 * prepared-but-waiting (8) and PLAYING as STATUS_PREPARED. Errors from the HTTP thread arrive
	 * through its onError.
	 */
	private void beginPlay( int aResumeState, long seekPosition, final EndPlay myCallback) {
		resumeState = aResumeState;
		seekRequestPosition = seekPosition;
		// Held during preparation so the device stays awake while the stream connects.
		aquireWakeLock();
		try {
			setInternalListener( new PcmStatusListener () {
				@Override
				public void onError(Exception error) {
					myCallback.onError( error);
				}

				@Override
				public void onStatusChanged( int newStatus) {
					if (newStatus == STATUS_PAUSED) { // prepared, but waiting for local play event
						myCallback.onPrepared( 8);
					} else if (newStatus == STATUS_PLAYING) {
						myCallback.onPrepared( STATUS_PREPARED);
					} else {
						try{
							setInternalListener( this);
						} catch(Exception ex) {}
					}
				}
				@Override
				public void onSeekComplete() {}
			});

			start();
		} catch( Exception ex) {
			myCallback.onError(ex);
		}
	}

	/**
	 * A previous HTTP task means old threads and a track still exist, so cleanUp tears them down
	 * before the new connection starts.
	 */
	private void start() {
		setStatus( STATUS_TRANSITIONING);
		if ( httpTask != null) {
			cleanUp();
		}
		httpTask = new HttpTask();
		httpThread = new Thread( httpTask);
		httpThread.setName("PcmPlayerWriter");
		httpThread.setPriority( Thread.NORM_PRIORITY + 1);
		httpThread.start();
	}


	public boolean getIsPrepared() {
		return isPrepared;
	}

	public void shutdown() {
		// Same teardown as close().
		close();
	}

	public interface EndSeek {
		void endSeek();
		void onError( Exception error);
	}

	public interface EndStop {
		void onStop();
		void onError(Exception error);
	}
}
