/*
 * Plays a 16-bit linear PCM stream fetched over HTTP through an AudioTrack, using two worker
 * threads joined by a pair of blocking queues. The HTTP thread configures the track from the MIME
 * parameters, fills arrays taken from freeBuffers with response bytes, swaps each byte pair and
 * puts them on writeQueue. The service thread takes from writeQueue, writes to the track, advances
 * position and returns the array to freeBuffers; a zero-length array marks the end of data. Status
 * changes go through setStatus, which first fires a one-shot internal listener used by beginPlay,
 * beginSeek and beginStop. cleanUp stops both threads and releases the track before any restart.
 */
package com.daltevo.twoplayer.pcmplayer;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Upnp.DlnaProtocolInfo;
import com.daltevo.twoplayer.Utility;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Streams 16-bit PCM data from a http connection to the Android AudioTrack class. Supports mono and stereo playback.
 */
public class PcmPlayer {
    /**
     * The duration of AudioTrack output, in seconds, to hold in a memory buffer
     */
    static final int BUFFER_SIZE_IN_SECONDS = 1;

    /**
     * The number of internal memory audio buffers
     */
    static final int BUFFERS = 4;

    /**
     * Notification period, in milliseconds
     */
    static final int NOTIFICATION_PERIOD_IN_MILLISECONDS = 500;

    /**
     * Created in initialize on the HTTP thread and released and nulled by cleanUp; pause and play
     * call it directly, so they need a track to exist.
     */
    private AudioTrack audioTrack;
    ServiceTask serviceTask;
    Thread serviceThread;
    Object positionLock = new Object();

    /**
     * Defaults used when the MIME type omits rate or channels; processParameters overwrites them,
     * and the values carry over into later restarts of the same player.
     */
    int sampleRate = 44100;
    int channels = 1;
    /**
     * Counted in frames, not bytes; each pooled array holds bufferSize * frameSize bytes.
     */
    int bufferSize;
    /**
     * Bytes per frame, 2 for mono and 4 for stereo; it stays zero until initialize runs, which is
     * why bytesToMilliseconds guards against zero.
     */
    int frameSize;
    byte[] buffer1;
    byte[] buffer2;
    byte[] readBuffer;
    /**
     * The BUFFERS arrays circulate between these two queues: the HTTP thread takes from
     * freeBuffers and puts into writeQueue, the service thread does the reverse, so at most
     * BUFFERS filled chunks wait ahead of the track.
     */
    ArrayBlockingQueue<byte[]> freeBuffers = new ArrayBlockingQueue<byte[]>(BUFFERS);
    ArrayBlockingQueue<byte[]> writeQueue = new ArrayBlockingQueue<byte[]>(BUFFERS);
    boolean stereo;
    /**
     * Created on the thread that constructs the player; background status changes and errors are
     * posted here so listeners run on that thread.
     */
    Handler handler = new Handler();
    String url;
    HttpTask httpTask;
    Thread httpThread;
    String protocolInfo;
    PcmStatusListener listener;
    /**
     * Set only when an Accept-Ranges header is present, and true only for the exact value "bytes".
     */
    boolean canByteSeek;
    /**
     * -1 means the server sent no Content-Length; getDurationInMilliseconds then falls back to 0.
     */
    long contentLength = -1;
    /**
     * Bit 1 enables byte-range seeking and bit 2 time-range seeking in addSeekRequestHeader;
     * canSeek treats any nonzero value as seekable.
     */
    int supportedDlnaSeekOperations;
    /**
     * Byte offset of the audio handed to the track, written by the service thread and seeks, read
     * from other threads through getPositionInMilliseconds.
     */
    volatile long position;
    NptSeekRange seekRange;
    /**
     * Read and written only through the synchronized accessors; true while cleanUp tears down
     * threads, so errors they raise while dying are not reported.
     */
    boolean abortFlag;
    boolean isPrepared;
    boolean running;
    boolean forceTransitioning;
    /**
     * One-shot listener for a pending begin operation; setStatus and fireError clear it before
     * calling it, so it runs at most once unless it re-registers itself.
     */
    PcmStatusListener internalListener;
    long duration;

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_TRANSITIONING = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_END_OF_STREAM = 3;
    public static final int STATUS_PAUSED = 4;
    /**
     * Changed only through setStatus, so every change reaches the listeners.
     */
    int status = STATUS_STOPPED;
    /**
     * Requested start position in milliseconds, with -1 meaning none; HttpTask consumes it once
     * per request.
     */
    private long seekRequestPosition = -1;

    /**
     * All three values are in milliseconds; totalMilliseconds stays 0 when the range string has no
     * "/total" part.
     */
    private static class NptSeekRange {
        public long startMilliseconds;
        public long endMilliseconds;
        public long totalMilliseconds;
    }

    public interface PcmStatusListener {
        public void onStatusChanged(int newStatus);
        public void onError(Exception e);
    }

    public interface EndSeek {
        public void onError(Exception e);
        public void endSeek();
    }

    public interface EndStop {
        public void onError(Exception e);
        public void onStop();
    }

    public interface EndPlay {
        public void onError(Exception e);
        public void onPlay();
    }

    public PcmPlayer(String url, String protocolInfo) {
        this.url = url;
        this.protocolInfo = protocolInfo;
    }
    
    
    /**
     * Sizes each pooled array to one second of audio rounded up to a multiple of the track's
     * minimum buffer size. For example, at 44100 Hz mono frameSize is 2 and frameBufferSize 88200;
     * if the minimum were 4000, multiplier = (88200 + 3999) / 4000 = 23, giving 92000 bytes, or
     * 46000 frames in bufferSize. Runs on the HTTP thread, and any exception thrown here is
     * reported by HttpTask.run as a stream error.
     */
    @SuppressLint("InlinedApi")
    private void initialize(int sampleRate, boolean stereo) throws Exception {
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        
        frameSize = stereo ? 4 : 2;
        
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        int frameBufferSize = frameSize * sampleRate * BUFFER_SIZE_IN_SECONDS;
        
        int multiplier = (frameBufferSize + (minBufferSize - 1)) / minBufferSize;
        bufferSize = multiplier * minBufferSize;
        bufferSize /= frameSize;
                
        // The track's own internal buffer is three minimum sizes, independent of the larger queue
        // arrays that are written into it.
        int queueInitialBufferSize = minBufferSize * 3;
        
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                queueInitialBufferSize,
                AudioTrack.MODE_STREAM);
        
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new Exception("Can't start audio track.");
        }

        // create free buffers
        freeBuffers.clear();
        // Both queues are emptied before refilling so arrays sized for an earlier rate or channel
        // count leave the pool.
        writeQueue.clear();
        
        for (int i=0; i<BUFFERS; ++i) {
            freeBuffers.add(new byte[bufferSize * frameSize]);
        }
        
        audioTrack.setPlaybackRate(sampleRate);
        
        // The service thread starts now but blocks on writeQueue.take until the first chunk
        // arrives, so playback and the PLAYING status wait for data.
        serviceTask = new ServiceTask();
        serviceThread = new Thread(serviceTask);
        serviceThread.setPriority(Thread.MAX_PRIORITY - 3);
        serviceThread.start();
    }
    
    /**
     * internalListener is dropped first so a pending beginPlay or beginStop callback is not fired
     * by the STOPPED status that follows.
     */
    public void close() {
        internalListener = null;
        cleanUp();
        setStatus(STATUS_STOPPED);
    }
    
    private class HttpTask implements Runnable {
        private boolean isCancelled;
                
        /**
         * Queued chunks go back to freeBuffers before the interrupt, which breaks a blocking take
         * or put in run. The thread fields are nulled only if join returns normally.
         */
        public void cancel() {
            isCancelled = true;

            for (;;) {
                byte[] buffer = writeQueue.poll();
                if (buffer == null) {
                    break;
                }
                freeBuffers.add(buffer);
            }

            httpThread.interrupt();
            try {
                httpThread.join();
                httpThread = null;
                httpTask = null;
            } catch (Exception e) {
            }
        }
        
        @Override
        public void run() {
            // The track is set up from the DLNA protocol info's MIME type before the request is
            // sent, so the response's own Content-Type is only checked for the audio/L16 prefix
            // and its parameters are not read.
            HttpClient httpclient = TwoPlayerHttpClient.getInstance();
            HttpGet httpget = new HttpGet(url);
            httpget.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
            DlnaProtocolInfo dlnaProtocolInfo = new DlnaProtocolInfo(protocolInfo);
            supportedDlnaSeekOperations = dlnaProtocolInfo.getOP();
            
            try {
                initializeStream(dlnaProtocolInfo.getMimeType());
                
                Log.debug("PCM stream initialized.");

                // Reset right after use so a later restart without a seek requests the stream from
                // the beginning.
                if (seekRequestPosition != -1) {
                    addSeekRequestHeader(httpget, seekRequestPosition);
                    seekRequestPosition = -1;
                }
                
                Log.debug("Requesting PCM http data.");
                HttpResponse response = httpclient.execute(httpget);

                int statusCode = response.getStatusLine().getStatusCode();
                // 206 is accepted as well as 200 because a byte-range seek produces a partial
                // response.
                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                    Log.debug(String.format("Http error %d - %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
                    throw new Exception(String.format("Http error %d - %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
                }
                
                Log.debug("PCM http connection Establishing .");
                
                String mimeType = null;
                Header mimeTypeHeader = response.getFirstHeader("Content-Type");
                if (mimeTypeHeader != null) {
                    mimeType = mimeTypeHeader.getValue();
                }
                
                if (mimeType == null || !mimeType.startsWith("audio/L16")) {
                    throw new Exception("Unsupported media type.");
                }
        
                // The available-seek-range header is read before TimeSeekRange, so a TimeSeekRange
                // in the response replaces the seekRange it set.
                processAcceptRangeHeader(response);
                processAvailableSeekRangeHeader(response);
                processTimeSeekRange(response);
                
                isPrepared = true;
                
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new Exception("Null entity returned.");
                }
                
                InputStream inputStream = entity.getContent();
                            
                boolean endOfStream = false;
                // Each pass fills one whole array before queueing it; read may return fewer bytes
                // than asked, so the inner loop keeps reading until the array is full or the
                // stream ends.
                while (!endOfStream && !isCancelled) {
                    byte[] buffer = freeBuffers.take();
                    int offset = 0;
                    
                    do {
                        int nRead = inputStream.read(buffer, offset, buffer.length - offset);
                        // At end of stream or on cancellation the unfilled tail is zeroed, so the
                        // track plays silence instead of leftover samples from an earlier use of
                        // the array.
                        if (isCancelled || nRead == -1) {
                            endOfStream = true;
                            
                            // fill the rest of the buffer with silence
                            for (int i=offset; i<buffer.length; i+=2) {
                                buffer[i+1] = 0;
                                buffer[i] = 0;
                            }
                            
                            break;
                        }
                        
                        offset += nRead;
                    } while (offset != buffer.length);
                    
                    if (!isCancelled) {
                        // L16 carries big-endian samples, while the track is fed little-endian
                        // 16-bit PCM, so each byte pair is swapped before queueing.
                        flipBytes(buffer);
                        writeQueue.put(buffer);
                    }
                }
                
                // an empty buffer marks the end of the stream
                writeQueue.add(new byte[0]);
                
                httpget.abort();
                httpget = null;
            }
            catch (Exception e) {
                Log.error("PCM Stream aborted.", e);
                
                if (!isCancelled) {
                    fireBackgroundError(new Exception("PCM stream aborted.", e));
                }
            } catch (Throwable e) {
                Log.error("PCM Stream aborted.", e);
                
                if (!getAbortFlag() && !isCancelled) 
                    fireBackgroundError(new Exception("PCM stream aborted.", e));
            }
            
            // Reached with a live request only when an exception skipped the normal abort, so the
            // connection is released on that path too.
            if (httpget != null) {
                try {
                    httpget.abort();
                } catch (Exception e) {
                    
                }
            }
        }
    }

    /**
     * Synchronized so the flag set by cleanUp on the caller's thread is seen by the worker threads
     * that test it.
     */
    private synchronized void setAbortFlag(boolean value) {
        abortFlag = value;
    }

    private synchronized boolean getAbortFlag() {
        return abortFlag;
    }

    /**
     * Sets the abort flag first so errors from threads interrupted here are suppressed, stops the
     * service thread before cancelling the HTTP task, and releases the track only after both
     * threads have stopped, then clears the flag. position returns to 0.
     */
    private void cleanUp() {
        Log.debug("PcmPlayer cleanup started.");

        setAbortFlag(true);
        isPrepared = false;
        position = 0;
        
        if (serviceThread != null) {
            serviceThread.interrupt();
            try {
                serviceThread.join();
            } catch (Exception e) {
                
            }
            
            serviceThread = null;
        }
        
        if (httpThread != null) {
            httpTask.cancel();
            httpThread = null;
        }
        
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        setAbortFlag(false);

        Log.debug("PcmPlayer cleanup complete.");
    }
    
    class ServiceTask implements Runnable {
        @Override
        public void run() {
            byte[] buffer = null;
            try {
                buffer = writeQueue.take();
                    
                Log.debug("Starting PCM play.");
                audioTrack.play();
                Log.debug("PCM play started.");

                setForegroundStatus(STATUS_PLAYING);
                boolean done = false;
                while (!done) {
                    while (true) {
                        if (buffer.length == 0) {
                            done = true;
                            break;
                        }

                        int nWritten = audioTrack.write(buffer, 0, buffer.length);
                        if (nWritten != 0 && nWritten != AudioTrack.ERROR_INVALID_OPERATION) {
                            break;
                        }

                        // nothing written: wait only while paused
                        if (getStatus() != STATUS_PAUSED) {
                            throw new InterruptedException();
                        }
                        
                        Thread.sleep(200);
                    }

                    if (done) {
                        break;
                    }
                    
                    position += buffer.length;
                    
                    freeBuffers.put(buffer);
                    buffer = null;
                    buffer = writeQueue.take();
                }
                
                setForegroundStatus(STATUS_STOPPED);
            } catch (InterruptedException e) {
            } catch (Throwable e) {
                Log.debug("Pcm writer error.", e);
            }
            
            // The array held when the loop ends goes back to the pool so a restart finds all
            // buffers; the zero-length marker is never pooled.
            if (buffer != null && buffer.length != 0) {
                try {
                    freeBuffers.put(buffer);
                } catch (InterruptedException e) {
                }
            }
            
            Log.debug("PCM play terminated.");
        }
        
        /**
         * Posted through the handler so the status change and its listeners run on the handler's
         * thread rather than the audio thread.
         */
        private void setForegroundStatus(final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PcmPlayer.this.setStatus(status);
                }
            });
        }

        public void quit() {
            serviceThread.interrupt();
        }
    }
    
    public long getPositionInMilliseconds() {
        return bytesToMilliseconds(position);
    }
    
    /**
     * Prefers the span of a parsed seek range, then the byte length converted to time, else 0. For
     * example, a Content-Length of 1764000 bytes of 44100 Hz stereo gives 1000 * 1764000 / (4 *
     * 44100) = 10000 ms.
     */
    public long getDurationInMilliseconds() {
        return seekRange != null ? seekRange.endMilliseconds - seekRange.startMilliseconds
                : contentLength != -1 ? bytesToMilliseconds(contentLength) : 0;
    }
    
    public boolean canSeek() {
        return supportedDlnaSeekOperations != 0 && getDurationInMilliseconds() > 0;
    }
    
    /**
     * Sets TRANSITIONING before tearing down the current stream, then restarts at the new position
     * through beginPlay, adapting EndSeek to EndPlay so endSeek fires when PLAYING is reached.
     */
    public void beginSeek(long positionInMilliseconds, final EndSeek endSeek) {
        setStatus(STATUS_TRANSITIONING);
        cleanUp();
        
        final EndPlay myEndSeek = new EndPlay() {
            @Override
            public void onError(Exception e) {
                endSeek.onError(e);
            }
            @Override
            public void onPlay() {
                endSeek.endSeek();
            }
        };
        
        beginPlay(positionInMilliseconds, myEndSeek);
    }

    public boolean isTransitioning() {
        return forceTransitioning ? true : status == STATUS_TRANSITIONING;
    }
    
    public boolean canPause() {
        return status == STATUS_PLAYING;
    }
    
    /**
     * After the track pauses, its writes in the service thread return nothing, and the PAUSED
     * status makes that thread wait instead of ending.
     */
    public void pause() {
        setStatus(STATUS_PAUSED);
        audioTrack.pause();
    }
    
    public boolean canPlay() {
        return isTransitioning() ? false : status == STATUS_STOPPED || status == STATUS_PAUSED;
    }
    
    /**
     * From STOPPED a fresh stream is started; from PAUSED the existing track resumes. Other states
     * are ignored.
     */
    public void play() {
        if (status == STATUS_STOPPED) {
            start();
        } else if (status == STATUS_PAUSED) {
            audioTrack.play();
            setStatus(STATUS_PLAYING);
        } 
    }

    public boolean canStop() {
        return isTransitioning() ? false : status == STATUS_PLAYING;
    }
    
    
    
    /**
     * The internal listener re-registers itself for any status other than STOPPED, so it waits for
     * STOPPED; setStatus(STOPPED) then fires it synchronously. If another begin operation is
     * pending, setInternalListener throws and the callback gets onError.
     */
    public void beginStop(final EndStop callback) {
        if (status == STATUS_STOPPED) {
            callback.onStop();
        } else {
            try {
                setInternalListener(new PcmStatusListener() {
                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        if (status == PcmPlayer.STATUS_STOPPED) {
                            callback.onStop();
                        } else {
                            try {
                                setInternalListener(this);
                            } catch (Exception e) {
                                callback.onError(e);
                            }
                        }
                    }
                });
                
                cleanUp();
                setStatus(STATUS_STOPPED);
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }

    /**
     * The multiplication starts from 1000L so a large byte count is computed in long. For example,
     * 88200 bytes of 44100 Hz mono give 1000 * 88200 / (2 * 44100) = 1000 ms.
     */
    private long bytesToMilliseconds(long bytePosition) {
        if (frameSize == 0) {
            return 0;
        }
        return 1000L * bytePosition / (frameSize * sampleRate);
    }

    public int getStatus() {
        return status;
    }
    
    /**
     * Sets the playing status that we maintain. Has no impact on internals.
     */
    public void setStatus(int status) {
        // Repeating the current status fires nothing. The internal listener is cleared before it
        // is called so it can register itself again; the public listener is called after it.
        if (this.status != status) {
            this.status = status;
            
            if (internalListener != null) {
                PcmStatusListener t = internalListener;
                internalListener = null;
                t.onStatusChanged(status);
            }
            
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Only one begin operation may wait for a status at a time; a second one fails here.
     */
    private void setInternalListener(PcmStatusListener l) throws Exception {
        if (internalListener != null) {
            throw new Exception("Illegal state. Operation already in progress.");
        }
        
        internalListener = l;
    }

    public void setListener(PcmStatusListener l) {
        this.listener = l;
    }

    /**
     * A pending begin operation receives the error instead of the public listener, and the error
     * also ends that operation's wait.
     */
    private void fireError(Exception e) {
        if (internalListener != null) {
            PcmStatusListener t = internalListener;
            internalListener = null;
            t.onError(e);
        } else if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Used for errors that cancel a stream and occur in a thread other than the main thread. If we are currently aborting
     * the stream to start a second stream, these errors are ignored. These errors propagate to the main thread 
     * asynchronously, so if these errors are raised by the aborted stream, they will not arrive until later, when a new stream 
     * is in effect. 
     */
    private void fireBackgroundError(final Exception e) {
        // The flag is tested on the worker thread when posting, not on delivery, so an error
        // posted just before cleanUp sets the flag is still delivered.
        if (!getAbortFlag()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireError(e);
                }
            });
        }
    }

    /**
     * For example, "audio/L16;rate=48000;channels=2" gives 48000 Hz stereo; the first segment has
     * no '=' and is skipped.
     */
    private void initializeStream(String mimeType) throws Exception {
        String[] parameters = mimeType.split(";");
        processParameters(parameters);
        
        if (channels == 0 || channels > 2) {
            throw new Exception("Number of channels not supported.");
        }

        initialize(sampleRate, (channels == 2));
    }
    
    /**
     * Expects an even length, which holds for the pooled arrays since their size is a multiple of
     * frameSize.
     */
    private void flipBytes(byte[] buffer) {
        for (int i=0; i<buffer.length; i+=2) {
            byte t = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = t;
        }
    }
    
    /**
     * Names must match exactly after trimming; other parameters are ignored, and a missing one
     * leaves the earlier value in place.
     */
    private void processParameters(String[] parameters) throws Exception {
        // parameters can be: rate, channels
                    
        for (int i=0; i<parameters.length; i++) {
            String header = parameters[i];
            int pos = header.indexOf('=');
            
            if (pos == -1) {
                continue;
            }
            
            String name = header.substring(0, pos).trim();
            String value = header.substring(pos + 1).trim();
            
            if (name.equals("rate")) {
                try {
                    sampleRate = Integer.parseInt(value);
                } catch (Exception e) {
                    throw new Exception("Invalid rate value in MIME header.");
                }
            } else if (name.equals("channels")) {
                try {
                    channels = Integer.parseInt(value);
                } catch (Exception e) {
                    throw new Exception("Invalid channels value in MIME header.");
                }
            }
        }
    }
    
    /**
     * Adds the proper time or byte position header based on the byte or duration seek capability of the source.
     */
    protected void addSeekRequestHeader(HttpGet getRequest, long seekPositionInMilliseconds) {
        // Byte seeking wins when both bits are set. For 2500 ms at 44100 Hz stereo, frame = 110250
        // and the header is "bytes=441000-", with position set to 441000. The time form sends
        // "npt=2.500-", formatted with Locale.US to keep the decimal point, and leaves position to
        // processTimeSeekRange.
        if (seekPositionInMilliseconds != -1) {
            if ((supportedDlnaSeekOperations & 1) != 0) {
                // byte range seek
                long frame = sampleRate * seekPositionInMilliseconds / 1000;
                String strSamplePos = Long.toString(frame * frameSize);
                getRequest.addHeader("Range", "bytes=" + strSamplePos + "-");
                position = frame * frameSize;
            } else if ((supportedDlnaSeekOperations & 2) != 0) {
                // time range seek
                String seekPosition = String.format(Locale.US, "%.3f", seekPositionInMilliseconds * 0.001);
                getRequest.addHeader("TimeSeekRange.dlna.org", "npt=" + seekPosition + "-");
            }
        }        
    }
    
    /**
     * Processes a time seek range header to see if the server performed a requested seek and get the seek (or start) time.
     */
    protected void processTimeSeekRange(HttpResponse response) {
        // Converts the returned start to a byte position, e.g. 2500 ms at 44100 Hz stereo gives
        // 2500 * 44100 / 1000 * 4 = 441000. Zeroing the start makes getDurationInMilliseconds
        // report the range's end, matching the absolute position.
        Header h = response.getFirstHeader("TimeSeekRange.dlna.org");
        if (h != null) {
            NptSeekRange seekRange = parseNptSeekRange(h.getValue());
            
            if (seekRange != null) {
                position = seekRange.startMilliseconds * sampleRate / 1000 * frameSize;
                seekRange.startMilliseconds = 0;
                
                this.seekRange = seekRange;
            }
        }
    }

    
    /**
     * Processes the available seek range header to determine the duration of the content.
     */
    protected void processAvailableSeekRangeHeader(HttpResponse response) {
        // The value is expected as a number, a space, then comma-separated ranges; if the leading
        // number does not parse, the exception is swallowed and the header ignored. The first
        // parseable range wins, and if none parses seekRange is cleared.
        final Header h = response.getFirstHeader("X-AvailableSeekRange");
        try {
            if (h != null) {
                String value = h.getValue();
                int nPos = value.indexOf(' ');
                if (nPos != -1) {
                    Integer.parseInt(value.substring(0, nPos));
                    String strRanges = value.substring(nPos + 1);
                    String[] ranges = strRanges.split(",");
                    NptSeekRange seekRange = null;
                    for (String range : ranges) {
                        if (range.length() == 0) 
                            continue;
                        
                        seekRange = parseNptSeekRange(range);
                        if (seekRange != null) 
                            break;
                    }
                    
                    this.seekRange = seekRange;
                }
            }
        } catch (Throwable t) {
            
        }
    }

    /**
     * Parses an NpT (normal play time) seek range string
     * @param value the range in string format.
     * @return the seek range, if it could be parsed. Null otherwise.
     */
    private static NptSeekRange parseNptSeekRange(String value) {
        // For example, "npt=10.5-60/120" gives start 10500, end 60000 and total 120000. An open
        // range such as "npt=10-" splits into one element and yields null, and an unparseable
        // total leaves totalMilliseconds at 0.
        NptSeekRange result = null;
        
        if (value.startsWith("npt=")) {
            long totalMilliseconds = 0;

            value = value.substring(4);
            int pos = value.indexOf('/');
            if (pos != -1) {
                String strTotal = value.substring(pos + 1);
                value = value.substring(0, pos);
                try {
                    totalMilliseconds = parseNptValue(strTotal);
                } catch (Exception e) {
                    
                }
            }

            String[] startEnd = value.split("-");
            if (startEnd != null && startEnd.length == 2) {
                try {
                    result = new NptSeekRange();
                    result.startMilliseconds = parseNptValue(startEnd[0]);
                    result.endMilliseconds = parseNptValue(startEnd[1]);
                    result.totalMilliseconds = totalMilliseconds;
                } catch (Throwable t) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Parses an NpT (normal play time) value which is in the format HH:MM:SS[.FFF] or simply seconds[.fff]
     * @param value the value to parse.
     * @return the parsed value in milliseconds.
     */
    static long parseNptValue(String value) throws Exception {
        long result;
        
        // Colon forms go to Utility.durationToMilliseconds, whose -1 result is treated as failure.
        // Plain seconds are shifted three decimal places and truncated, so "2.5" gives 2500 and
        // "1.2345" gives 1234.
        if (value.indexOf(':') != -1) {
            result = Utility.durationToMilliseconds(value);
            if (result == -1) {
                throw new Exception("Invalid duration.");
            }
        } else {
            result = java.math.BigDecimal.valueOf(Double.parseDouble(value)).movePointRight(3).longValue();
        }
        
        return result;
    }

    protected void processAcceptRangeHeader(HttpResponse response) {
        Header header = response.getFirstHeader("Accept-Ranges");
        if (header != null) {
            canByteSeek = header.getValue().equals("bytes");            
        }

        // A non-numeric Content-Length throws out of HttpTask.run and is reported as a stream
        // error.
        Header contentLengthHeader = response.getFirstHeader("Content-Length");
        if (contentLengthHeader != null) {
            String strContentLength = contentLengthHeader.getValue();
            contentLength = Long.parseLong(strContentLength);
        }
    }

    public void beginPlay(final EndPlay callback) {
        beginPlay(-1, callback);
    }

    /**
     * A position of -1 starts from the beginning. The TRANSITIONING status is set before the
     * listener is registered, so the listener waits for the PLAYING status posted by the service
     * thread, re-registering itself on other statuses; background errors reach onError.
     */
    public void beginPlay(long seekPosition, final EndPlay callback) {
        seekRequestPosition = seekPosition;
        setStatus(STATUS_TRANSITIONING);
        
        try {
            setInternalListener(new PcmStatusListener() {
                @Override
                public void onStatusChanged(int newStatus) {
                    if (newStatus == STATUS_PLAYING) {
                        callback.onPlay();
                    } else {
                        try {
                            setInternalListener(this);
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });

            start();
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * An existing HTTP task means a previous stream, which is torn down first. The HTTP thread
     * runs one priority step below the service thread.
     */
    private void start() {
        setStatus(STATUS_TRANSITIONING);
        
        if (httpTask != null) {
            cleanUp();
        }
        
        httpTask = new HttpTask();
        httpThread = new Thread(httpTask);
        httpThread.setPriority(Thread.MAX_PRIORITY - 4);
        httpThread.start();
    }

    /**
     * Becomes true once the response has passed the status and Content-Type checks and its headers
     * are read; cleanUp resets it.
     */
    public boolean getIsPrepared() {
        return isPrepared;
    }
}
