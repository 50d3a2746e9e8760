/*
 * Maps a media item to a stable light colour. A name is picked from the item and hashed, the hash
 * selects an entry of the album_colors resource array, and that entry is lightened toward white.
 * Items that yield the same name get the same colour.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Color;

import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbPath;

public class AlbumColors
{
    /**
     * Loaded from the first context passed in and reused by every later call.
     */
    private static int[] albumColors;

    public static int getHashColor(Context context, String name)
    {
        int hash = 1;
        if (name != null)
        {
            for (int i = 0; i < name.length(); i++)
            {
                // Polynomial hash that wraps on int overflow; a null name skips the loop and
                // leaves 1. For "A": 1*1065873+65 = 1065938.
                hash = (hash * 1065873) + name.charAt(i);
            }
        }

        if (albumColors == null)
        {
            albumColors = context.getResources().getIntArray(R.array.album_colors);
        }

        // The mask clears the sign bit, so the modulo result is a valid non-negative index; e.g.
        // 1065938 with a 10-entry palette picks index 8.
        return lightenColor(albumColors[(hash & 0x7FFFFFF) % albumColors.length]);
    }

    private static int lightenColor(int color)
    {
        // Each channel becomes c*128/255 + 127 (32385 = 127*255), halfway to white: 0 maps to 127
        // and 255 stays 255. Alpha is dropped and the result is opaque.
        return Color.rgb(
            (Color.red(color) * 128 + 32385) / 255,
            (Color.green(color) * 128 + 32385) / 255,
            (Color.blue(color) * 128 + 32385) / 255
        );
    }

    public static int darkenColor(int color, int percent)
    {
        // Scales each channel by percent/255: 255 keeps the colour and 128 turns a channel of 200
        // into 100. The result is opaque.
        return Color.rgb(
            Color.red(color) * percent / 255,
            Color.green(color) * percent / 255,
            Color.blue(color) * percent / 255
        );
    }

    public static int getAlbumColor(Context context, TrackMetadata trackMetadata)
    {
        // SMB audio is coloured by its parent folder name, other audio by album, falling back to
        // title when album is null or empty, and non-audio by title.
        if (trackMetadata.isAudioTrack())
        {
            if (trackMetadata.isSmbDevice())
            {
                return AlbumColors.getHashColor(context, getSmbParentName(trackMetadata.getNodeID()));
            }
            else
            {
                String album = trackMetadata.getAlbum();
                return AlbumColors.getHashColor(context, Utility.isNullOrEmpty(album) ? trackMetadata.getTitle() : album);
            }
        }
        else
        {
            return AlbumColors.getHashColor(context, trackMetadata.getTitle());
        }
    }

    public static int getAlbumColor(Context context, MediaItem mediaItem)
    {
        if (mediaItem.isAudioTrack())
        {
            if (mediaItem.isSmbDevice())
            {
                return AlbumColors.getHashColor(context, getSmbParentName(mediaItem.getNodeID()));
            }
            else
            {
                String album = mediaItem.getAlbum();
                return AlbumColors.getHashColor(context, Utility.isNullOrEmpty(album) ? mediaItem.getTitle() : album);
            }
        }
        else
        {
            return AlbumColors.getHashColor(context, mediaItem.getTitle());
        }
    }

    private static String getSmbParentName(String nodeId)
    {
        try
        {
            // Any failure to parse the id or to find a parent yields an empty name, so all such
            // items share one colour.
            return SmbPath.parse(nodeId).getParent().getName();
        }
        catch(Throwable t)
        {
            return "";
        }
    }
}
