/*
 * Answers yes/no questions about MIME type strings by exact, case-sensitive comparison against
 * fixed constants, and exposes a few public constants for image, subtitle and unknown types. A
 * null argument makes every check return false, since the constants are always the receivers of
 * equals.
 */
package com.daltevo.common;

public class MimeTypes {
    private static final String VIDEO_MATROSKA = "video/x-matroska";
    private static String[] AVI_MIME_TYPES = new String[] {
        "video/avi",
        "video/msvideo",
        "video/x-msvideo",
        "video/x-ms-wmv",
    };
    private static String M3U_MIME_TYPE = "audio/x-mpegurl";
    private static String FLASH_MIME_TYPE = "video/x-flv";
    public static final String UNKNOWN_MIME_TYPE = "application/x-unknown";
    public static final String PNG_MIME_TYPE = "image/png";
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    public static final String FAST_ICON_IMAGE_TYPE = "image/x.vnd.com.daltevo.fasticon";
    public static final String SRT_MIME_TYPE = "application/x-subrip";
    public static final String VTT_MIME_TYPE = "text/vtt";

    public static boolean isFlashVideo(String mimeType) {
        return FLASH_MIME_TYPE.equals(mimeType);
    }

    public static boolean isAviFile(String mimeType) {
        return contains(AVI_MIME_TYPES, mimeType);
    }

    /**
     * Linear scan in which each array element is the receiver of equals, so a null type returns
     * false rather than throwing.
     */
    private static boolean contains(String[] arr, String type) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(type)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isM3u(String mimeType) {
        return M3U_MIME_TYPE.equals(mimeType);
    }

    public static boolean isMatroskaFile(String mimeType) {
        return VIDEO_MATROSKA.equals(mimeType);
    }
}
