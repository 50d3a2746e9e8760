/*
 * Turns a Matroska codec ID string into the matching ExoPlayer MimeTypes constant with one switch.
 * Null input and any ID not listed both give null.
 */
package com.daltevo.mkv.codecs;

import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Maps Matroska codec IDs to the MIME types ExoPlayer gives the same tracks, so tracks found by
 * MkvReader match the ones the player reports.
 */
public class CodecToMimeType
{
    /**
     * Returns null for a codec ID without a known MIME type.
     */
    public static String codecToMimeType(String codecId)
    {
        // A switch on a null String would throw NullPointerException, so null is turned away
        // first.
        if (codecId == null)
            return null;
        switch (codecId)
        {
            case "S_TEXT/UTF8":
                return MimeTypes.APPLICATION_SUBRIP;
            case "S_TEXT/WEBVTT":
                return MimeTypes.TEXT_VTT;
            case "S_TEXT/ASS":
            // ASS and SSA both map to TEXT_SSA.
            case "S_TEXT/SSA":
                return MimeTypes.TEXT_SSA;
            case "S_VOBSUB":
                return MimeTypes.APPLICATION_VOBSUB;
            case "S_HDMV/PGS":
                return MimeTypes.APPLICATION_PGS;
            case "S_DVBSUB":
                return MimeTypes.APPLICATION_DVBSUBS;
            case "V_MPEG4/ISO/AVC":
                return MimeTypes.VIDEO_H264;
            case "V_MPEGH/ISO/HEVC":
                return MimeTypes.VIDEO_H265;
            case "V_VP8":
                return MimeTypes.VIDEO_VP8;
            case "V_VP9":
                return MimeTypes.VIDEO_VP9;
            case "V_AV1":
                return MimeTypes.VIDEO_AV1;
            case "V_MPEG2":
                return MimeTypes.VIDEO_MPEG2;
            // All three MPEG-4 Part 2 profile IDs map to the same VIDEO_MP4V.
            case "V_MPEG4/ISO/SP":
            case "V_MPEG4/ISO/ASP":
            case "V_MPEG4/ISO/AP":
                return MimeTypes.VIDEO_MP4V;
            case "A_AAC":
                return MimeTypes.AUDIO_AAC;
            case "A_MPEG/L2":
                return MimeTypes.AUDIO_MPEG_L2;
            case "A_MPEG/L3":
                // Layer 3 maps to the plain AUDIO_MPEG type, while Layer 2 above has its own
                // constant.
                return MimeTypes.AUDIO_MPEG;
            case "A_AC3":
                return MimeTypes.AUDIO_AC3;
            case "A_EAC3":
                return MimeTypes.AUDIO_E_AC3;
            case "A_TRUEHD":
                return MimeTypes.AUDIO_TRUEHD;
            case "A_DTS":
            // DTS Express is grouped with core DTS. Only A_DTS/LOSSLESS gives DTS_HD.
            case "A_DTS/EXPRESS":
                return MimeTypes.AUDIO_DTS;
            case "A_DTS/LOSSLESS":
                return MimeTypes.AUDIO_DTS_HD;
            case "A_VORBIS":
                return MimeTypes.AUDIO_VORBIS;
            case "A_OPUS":
                return MimeTypes.AUDIO_OPUS;
            case "A_FLAC":
                return MimeTypes.AUDIO_FLAC;
            // Integer and float PCM, little- or big-endian, all become AUDIO_RAW, so the sample
            // format cannot be recovered from the result.
            case "A_PCM/INT/LIT":
            case "A_PCM/INT/BIG":
            case "A_PCM/FLOAT/IEEE":
                return MimeTypes.AUDIO_RAW;
            // Matching is exact and case-sensitive: "a_aac" or "A_AAC " falls through to here and
            // gives null.
            default:
                return null;
        }
    }
}
