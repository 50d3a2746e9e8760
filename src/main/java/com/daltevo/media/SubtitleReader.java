/*
 * Lists and converts the subtitle tracks of a media container to WebVTT text. MediaExtractor
 * exposes the container's tracks, and only tracks whose MIME type is a supported subtitle format
 * are counted. A subtitle track number is therefore its position among those tracks, and listing
 * and conversion use the same numbering. Conversion selects that track, feeds its samples to an
 * ExoPlayer SubtitleDecoder chosen by MIME type, collects the decoded cue events as TimedCue
 * objects, and writes them as VTT cues to a Writer or file. Every public entry point releases the
 * extractor it creates.
 */
package com.daltevo.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.pgs.PgsDecoder;
import com.google.android.exoplayer2.text.ssa.SsaDecoder;
import com.google.android.exoplayer2.text.subrip.SubripDecoder;
import com.google.android.exoplayer2.text.ttml.TtmlDecoder;
import com.google.android.exoplayer2.text.tx3g.Tx3gDecoder;
import com.google.android.exoplayer2.text.webvtt.Mp4WebvttDecoder;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;
import com.google.android.exoplayer2.util.MimeTypes;
import com.daltevo.twoplayerservice.SubtitleTrackType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SubtitleReader {
    @SuppressWarnings("unused")
    private static final String TAG = "SubtitleReader";

    private static long MAX_SUBTITLE_INTERVAL = 10000L;
    private static final String MIME_TYPE_3GPP_TT = "text/3gpp-tt";

    /**
     * If setDataSource fails, the extractor is released and the IOException is rethrown. If the
     * file opens but reading its track formats fails, the method returns null instead of throwing.
     * The finally block releases the extractor on every later path, including the successful
     * return.
     */
    public static List<SubtitleTrack> getSubtitleTracks(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(file.toString());
        } catch(IOException ex) {
            extractor.release();
            throw ex;
        }

        try {
            return getSubtitleTracks(extractor);
        } catch(Exception ex) {
            // Unreadable tracks are reported as null.
        } finally {
            extractor.release();
        }

        return null;
    }

    /**
     * Builds one Embedded SubtitleTrack per supported subtitle track, skipping tracks with no MIME
     * type or one outside text/ and application/. For a container whose tracks are video, audio,
     * SubRip, then TTML, the result holds track numbers 0 and 1, which are the numbers
     * getSubtitles expects.
     */
    private static List<SubtitleTrack> getSubtitleTracks(MediaExtractor extractor) throws IOException {
        ArrayList<SubtitleTrack> tracks = new ArrayList<>();

        int trackCount = extractor.getTrackCount();

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime == null)
                continue;

            if (!mime.startsWith("text/") && !mime.startsWith("application/"))
                continue;

            if (!supportsSubtitleFormat(mime)) {
                continue;
            }

            // A missing language arrives as null, and the SubtitleTrack constructor replaces it
            // with the undefined-language code.
            String language = format.getString(MediaFormat.KEY_LANGUAGE);
            // Stores the position among supported subtitle tracks as the track number, with
            // selection flags 0 and duration -1.
            SubtitleTrack subtitleTrack = new SubtitleTrack(SubtitleTrackType.Embedded, tracks.size(), language, mime,0,-1);
            tracks.add(subtitleTrack);
        }

        return tracks;
    }

    /**
     * Writes the given subtitle track of a file to outputFile as VTT. If decoding or writing
     * throws, the partial output file is closed and deleted before the error propagates, and
     * IOExceptions are also logged. The track number counts only supported subtitle tracks, as in
     * getSubtitleTracks.
     */
    public static void convertSubtitleStream(File file, int track, File outputFile) throws IOException, SubtitleDecoderException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();

        try {
            // Attempt to set data source.  If we can't then we can't do anything.
            extractor.setDataSource(file.toString());

            FileWriter writer = new FileWriter(outputFile);
            try {
                processSubtitleStream(extractor, track, writer);
            } catch(Throwable ex) {
                writer.close();
                outputFile.delete();
                throw ex;
            }
            writer.close();
        } catch(IOException ex) {
            Log.e(TAG, "Failed to parse subtitles.", ex);
            throw ex;
        } finally {
            extractor.release();
        }
    }

    /*
        Write subtitles to the given writer in vtt format.
     */
    public static void convertSubtitleStream(File file, int track, Writer writer) throws IOException {
        // The caller owns the writer, which is neither flushed nor closed here. Any failure,
        // checked or not, reaches the caller as an IOException.
        MediaExtractor extractor = new MediaExtractor();

        try {
            // Attempt to set data source.  If we can't then we can't do anything.
            extractor.setDataSource(file.toString());

            processSubtitleStream(extractor, track, writer);
        } catch(Throwable ex) {
            Log.e("TEST", "Failed to parse subtitles.", ex);
            throw new IOException("Failed to read subtitles", ex);
        } finally {
            extractor.release();
        }
    }

    /**
     * Performs the same conversion for content addressed by a Uri and resolved through the
     * Context. Unlike the File overload, every failure, including decoder errors, is logged and
     * wrapped in an IOException, and the partial output file is deleted if it was already created.
     */
    public static void convertSubtitleStream(Context context, Uri uri, int track, File outputFile) throws IOException {
        MediaExtractor extractor = new MediaExtractor();

        try {
            // Attempt to set data source.  If we can't then we can't do anything.
            extractor.setDataSource(context, uri, null);

            FileWriter writer = new FileWriter(outputFile);
            try {
                processSubtitleStream(extractor, track, writer);
            } catch(Throwable ex) {
                writer.close();
                outputFile.delete();
                throw ex;
            }
            writer.close();
        } catch(Throwable ex) {
            Log.e(TAG, "Failed to read subtitle stream.", ex);
            throw new IOException("Failed to read subtitles", ex);
        } finally {
            extractor.release();
        }
    }

    /*
        Process the subtitle stream from the given MediaExtractor and write it out to the
        given vtt sink.
     */
    private static void processSubtitleStream(MediaExtractor extractor, int track, Writer writer) throws SubtitleDecoderException, InterruptedException, IOException {
        // The whole track is decoded into memory before anything is written, so a decoding failure
        // leaves the writer untouched.
        List<TimedCue> timedCues = getSubtitles(extractor, track);
        writeVtt(writer, timedCues);
    }

    /**
     * On any failure the partly written file is deleted and the exception rethrown.
     */
    public static void writeVtt(File dest, List<TimedCue> timedCues) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dest)) {
            // We use an OutputStreamWriter here to explicitly set the UTF-8 character set.
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            writeVtt(writer, timedCues);
            // The try-with-resources closes only the stream, so this flush pushes text still
            // buffered in the OutputStreamWriter out first; without it the end of the file could
            // be lost.
            writer.flush();
        } catch (Exception ex) {
            // Try to delete the file on failure.
            dest.delete();
            throw ex;
        }
    }

    public static void writeVtt(Writer w, List<TimedCue> timedCues) throws IOException {
        // The header and a blank line are followed by one block per TimedCue in list order, though
        // writeCues may drop some.
        w.write("WEBVTT\n\n");

        for(int i = 0; i < timedCues.size(); i++) {
            TimedCue timedCue = timedCues.get(i);
            writeCues(w, timedCue.getTime(), timedCue.getEndTime(), timedCue.getCues());
        }
    }

    private static void writeCues(Writer w, long offset, long endOffset, List<Cue> cues) throws IOException {
        // Only events with exactly one cue are written. Events with several cues are logged and
        // dropped, and empty ones or ones without text are skipped.
        if (cues.size() > 1) {
            Log.e(TAG, "Subtitle with more than one cue found.");
        } else if(cues.size() == 1 && cues.get(0).text != null) {
            Cue cue = cues.get(0);

            w.write(formatTime(offset));
            w.write(" --> ");
            w.write(formatTime(endOffset));
            w.write("\n");
            // Trailing NUL characters from the decoded text are removed so they do not end up
            // inside the VTT cue payload.
            w.append(stripTrailingZeros(cues.get(0).text));
            w.write("\n\n");
        }
    }

    /**
     * Returns cs itself when it has no trailing '\0' characters, otherwise the prefix before them.
     * For example, "Hi\0\0" gives "Hi", and a text made only of NULs gives an empty sequence.
     */
    private static CharSequence stripTrailingZeros(CharSequence cs) {
        int endIndex = cs.length();
        while(endIndex >= 1 && cs.charAt(endIndex-1) == 0)
            endIndex --;
        if(cs.length() == endIndex)
            return cs;
        return cs.subSequence(0, endIndex);
    }

    // Formats a time in microseconds as a vtt timestamp.
    private static String formatTime(long time) {
        // Splits microseconds into hours, minutes, seconds and milliseconds by integer division,
        // then reduces each to its remainder. For 3,723,456,000 us: ms=3,723,456, s=3,723, m=62,
        // h=1, then ms=456, s=3, m=2, giving "1:02:03.456". Hours are printed unpadded and only
        // when nonzero, so 65,500,000 us gives "01:05.500".
        StringBuilder builder = new StringBuilder(15);

        long ms = time / 1000;
        long s = ms / 1000;
        long m = s / 60;
        long h = m / 60;

        ms = ms - s * 1000;
        s = s - m * 60;
        m = m - h * 60;

        if(h != 0) {
            builder.append(h);
            builder.append(":");
        }

        // For a non-negative time, m and s are below 60 and ms below 1000 after the reductions, so
        // each computed character stays in '0' to '9'.
        builder.append((char) (m / 10 + '0'));
        builder.append((char) (m % 10 + '0'));
        builder.append(':');
        builder.append((char) (s / 10 + '0'));
        builder.append((char) (s % 10 + '0'));
        builder.append('.');
        builder.append((char) (ms / 100 + '0'));
        builder.append((char) ((ms / 10) % 10 + '0'));
        builder.append((char) (ms % 10 + '0'));

        return builder.toString();
    }

    /*
        Parse subtitle data from the MediaExtractor and return the sequence
        of subtitles.
     */
    private static List<TimedCue> getSubtitles(MediaExtractor extractor, int trackNumber) throws SubtitleDecoderException, InterruptedException {
        // Returns an empty list when no supported subtitle track has the requested number. The
        // counting loop applies the same filters as getSubtitleTracks so that track numbers agree
        // between listing and conversion.
        List<TimedCue> subtitles = new ArrayList<>();
        SubtitleDecoder decoder = null;

        int trackCount = extractor.getTrackCount();

        int subtitleCount = 0;
        boolean trackFound = false;

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime == null)
                continue;

            // Only examine text and application types.
            if (!mime.startsWith("text/") && !mime.startsWith("application/"))
                continue;

            if (!supportsSubtitleFormat(mime)) {
                continue;
            }


            // Only the matching track is selected, so every sample read below belongs to it.
            if(subtitleCount == trackNumber) {
                decoder = createDecoder(mime);
                extractor.selectTrack(i);
                trackFound = true;
                break;
            }

            subtitleCount ++;
        }

        try {
        if(trackFound) {
            // A fixed 16 KiB staging buffer is reused for every sample, and readSampleData fills
            // it from offset 0 each time.
            ByteBuffer sampleData = ByteBuffer.allocate(16384);
            boolean decoderDone = false;
            TimedCue lastSubtitle = null;

            boolean extractorDone = false;
            // Each pass feeds at most one sample to the decoder and drains at most one output
            // buffer. The loop ends only when the decoder returns its end-of-stream buffer, which
            // follows the end-of-stream input queued once the extractor runs out of samples.
            while (!decoderDone) {
                boolean madeProgress = false;

                if(!extractorDone) {
                    int sampleSize = extractor.readSampleData(sampleData, 0);

                    @SuppressWarnings("unused")
                    int trackIndex = extractor.getSampleTrackIndex();
                    long presentationTime = extractor.getSampleTime();

                    // Polls every 10 ms until the decoder offers a free input buffer.
                    SubtitleInputBuffer inputBuffer = decoder.dequeueInputBuffer();
                    while (inputBuffer == null) {
                        Thread.sleep(10);
                        inputBuffer = decoder.dequeueInputBuffer();
                    }

                    // The sample's presentation time in microseconds is used both as the decoder
                    // position and as the buffer's subsample offset.
                    decoder.setPositionUs(presentationTime);
                    inputBuffer.subsampleOffsetUs = presentationTime;

                    // A negative size means the extractor has no more samples, so an empty buffer
                    // flagged end-of-stream is queued instead to let the decoder finish.
                    if (sampleSize < 0) {
                        inputBuffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);

                        extractorDone = true;
                    } else {
                        // Copies the sample into the decoder's buffer and flips it so the decoder
                        // reads from position 0 up to sampleSize.
                        inputBuffer.ensureSpaceForWrite(sampleSize);
                        inputBuffer.data.put(sampleData.array(), 0, sampleSize);
                        inputBuffer.flip();
                    }

                    decoder.queueInputBuffer(inputBuffer);

                    extractor.advance();

                    madeProgress = true;
                }

                SubtitleOutputBuffer outputBuffer = decoder.dequeueOutputBuffer();
                if(outputBuffer != null) {
                    if (outputBuffer.isEndOfStream()) {
                        decoderDone = true;
                    } else {
                        // Each event time starts a new TimedCue and sets the previous one's end
                        // time, so a cue ends when the next event begins. An event with no cues
                        // still becomes lastSubtitle and closes the prior cue, but it is not
                        // stored. Example: events at 1 s with "Hi", 3 s with nothing and 4 s with
                        // "Bye" give "Hi" from 1 s to 3 s and "Bye" starting at 4 s.
                        for (int i = 0; i < outputBuffer.getEventTimeCount(); i++) {
                            long eventTime = outputBuffer.getEventTime(i);

                            if (lastSubtitle != null) {
                                lastSubtitle.setEndTime(eventTime);
                            }

                            List<Cue> cues = outputBuffer.getCues(eventTime);

                            lastSubtitle = new TimedCue(eventTime, cues);

                            if (cues.size() != 0) {
                                subtitles.add(lastSubtitle);
                            }
                        }
                    }

                    // Output buffers are returned to the decoder after their events are read,
                    // including the end-of-stream buffer.
                    outputBuffer.release();
                    madeProgress = true;
                }

                // Sleeps 10 ms when neither input nor output advanced, so the loop does not spin
                // while the decoder works.
                if(!madeProgress) {
                    Thread.sleep(10);
                }
            }
        }
        } finally {
            // The decoder is released even when decoding throws.
            if (decoder != null)
                decoder.release();
        }

        extractor.release();

        return subtitles;
    }

    /**
     * Accepts exactly the eight MIME types createDecoder handles. The two must change together, or
     * an accepted track would make createDecoder throw.
     */
    private static boolean supportsSubtitleFormat(String mimeType) {
        return MimeTypes.TEXT_VTT.equals(mimeType)
                || MimeTypes.TEXT_SSA.equals(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(mimeType)
                || MimeTypes.APPLICATION_TX3G.equals(mimeType)
                || MimeTypes.APPLICATION_PGS.equals(mimeType)
                || MIME_TYPE_3GPP_TT.equals(mimeType);
    }

    private static SubtitleDecoder createDecoder(String mimeType) {
        switch (mimeType) {
            case MimeTypes.TEXT_VTT:
                return new WebvttDecoder();
            case MimeTypes.TEXT_SSA:
                return new SsaDecoder(null);
            case MimeTypes.APPLICATION_MP4VTT:
                return new Mp4WebvttDecoder();
            case MimeTypes.APPLICATION_TTML:
                return new TtmlDecoder();
            case MimeTypes.APPLICATION_SUBRIP:
                return new SubripDecoder();
            // 3GPP timed text is handled by the same TX3G decoder.
            case MIME_TYPE_3GPP_TT:
                // Fall through.
            case MimeTypes.APPLICATION_TX3G:
                return new Tx3gDecoder(null);
            case MimeTypes.APPLICATION_PGS:
                return new PgsDecoder();
            default:
                throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
        }
    }

    /**
     * Holds one decoded subtitle event: its start time in microseconds and the cues shown from
     * then on. endTime stays 0 until the next event calls setEndTime.
     */
    public static class TimedCue {
        private final long time;
        private final List<Cue> cues;
        private long endTime;

        public TimedCue(long time, List<Cue> cues) {
            this.time = time;
            this.cues = cues;
        }
        public long getTime() { return time; }
        public List<Cue> getCues() { return cues; }
        public void setEndTime(long endTime) { this.endTime = endTime; }
        public long getEndTime() { return endTime; }
    }

}
