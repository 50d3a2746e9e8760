/*
 * Builds a Matroska file in memory with Ebml, holding one track and a single subtitle block, and
 * writes it to the cache directory. It checks that MkvReader finds the track with its MIME type
 * and language and writes its block as a WebVTT cue. The calls run in order: prepareFile,
 * getSubtitleTracks, readSubtitles, then writeSubtitleTrack with the found track's number. The
 * reader is closed by try-with-resources.
 */
package com.daltevo.mkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.daltevo.mkv.Ebml.*;

import android.content.Context;
import android.net.Uri;

import com.daltevo.media.SubtitleTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/** A small Matroska file with one SSA/ASS subtitle track, converted to WebVTT by MkvReader. */
@RunWith(RobolectricTestRunner.class)
public class MkvReaderTest {

    @Test
    public void ssaTrackIsFoundAndWrittenAsVtt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(ctx.getCacheDir(), "ssa" + System.nanoTime() + ".mkv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(makeMkv());
        }
        try (MkvReader reader = new MkvReader(ctx)) {
            reader.prepareFile(Uri.fromFile(file));
            SubtitleTrack[] tracks = reader.getSubtitleTracks();
            assertEquals(1, tracks.length);
            assertEquals("text/x-ssa", tracks[0].getMimeType());
            assertEquals("eng", tracks[0].getLanguage());

            reader.readSubtitles(null);
            StringWriter vtt = new StringWriter();
            reader.writeSubtitleTrack(tracks[0].getTrackNumber(), vtt);
            assertTrue(vtt.toString(), vtt.toString().startsWith("WEBVTT\n"));
            // Timing from cluster 1000 ms + BlockDuration 2000 ms; the text is the 9th field,
            // without override tags, \N as a line break and escaped for VTT.
            assertTrue(vtt.toString(), vtt.toString().contains("00:00:01.000 --> 00:00:03.000\nHello, you &amp; me\nWorld\n\n"));
        }
    }

    private static byte[] makeMkv() {
        byte[] info = el(0x1549A966, uint(0x2AD7B1, 1000000));
        byte[] tracks = el(0x1654AE6B, el(0xAE, uint(0xD7, 1), uint(0x83, 0x11), str(0x86, "S_TEXT/ASS"),
                str(0x22B59C, "eng"), el(0x63A2, "[Script Info]\nScriptType: v4.00+\n".getBytes(StandardCharsets.UTF_8))));
        // The fields are 0, 0, Default, empty, 0, 0, 0, empty, then the text, which itself holds a
        // comma; so the rest of the line after the eighth comma must be taken as one field.
        byte[] text = "0,0,Default,,0,0,0,,{\\i1}Hello, you & me{\\i0}\\NWorld".getBytes(StandardCharsets.UTF_8);
        byte[] block = concat(new byte[] {(byte) 0x81, 0, 0, 0}, text);
        byte[] cluster = el(0x1F43B675, uint(0xE7, 1000), el(0xA0, el(0xA1, block), uint(0x9B, 2000)));
        // Built with zero positions only to learn its length: el and uint always use eight-byte
        // sizes and values, so the real seek head is just as long.
        int seekHeadLength = seekHead(0, 0, 0).length;
        // Positions count from the start of the segment's payload, where the seek head sits, so
        // the first element after it starts at seekHeadLength.
        long infoPos = seekHeadLength;
        long tracksPos = infoPos + info.length;
        long clusterPos = tracksPos + tracks.length;
        long cuesPos = clusterPos + cluster.length;
        // The cue points at the cluster's position, computed the same way as the seek entries.
        byte[] cues = el(0x1C53BB6B, el(0xBB, uint(0xB3, 1000), el(0xB7, uint(0xF7, 1), uint(0xF1, clusterPos))));
        byte[] segment = el(0x18538067, seekHead(infoPos, tracksPos, cuesPos), info, tracks, cluster, cues);
        return concat(header(), segment);
    }

    private static byte[] seekHead(long infoPos, long tracksPos, long cuesPos) {
        return el(0x114D9B74, seek(0x1549A966, infoPos), seek(0x1654AE6B, tracksPos), seek(0x1C53BB6B, cuesPos));
    }

    private static byte[] seek(int id, long position) {
        return el(0x4DBB, el(0x53AB, id(id)), uint(0x53AC, position));
    }
}
