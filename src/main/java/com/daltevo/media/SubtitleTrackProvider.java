/*
 * Finds, caches and auto-selects subtitle tracks for a media item described by TrackMetadata. For
 * local items it looks for a sidecar subtitle file next to the media. getMediaSubtitleTracks
 * returns tracks already in SubtitleCacheManager and can also probe the media for embedded tracks.
 * cacheSubtitle writes every subtitle track of the first media resource to its own UTF-8 cache
 * file and registers the files with SubtitleCacheManager. Matroska input tries MkvReader first and
 * falls back to ExoSubtitleExtractor, which is used directly for other types.
 * getAutoSelectedSubtitleTrack scores a track list against the user's preferences and returns the
 * chosen index.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.daltevo.common.Log;
import com.daltevo.common.MimeTypes;
import com.daltevo.common.Utility;
import com.daltevo.mkv.MkvReader;
import com.daltevo.twoplayerservice.ServicePreferences;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleCacheManager;
import com.daltevo.twoplayerservice.SubtitleTrackType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubtitleTrackProvider
{
    /**
     * Only local items are checked. The .vtt file is tried before the .srt file, so when both
     * exist the .vtt wins. Returns null for non-local items, when the media file can't be
     * resolved, or when neither sidecar exists.
     */
    public static File getVideoSubtitleFile(Context context, TrackMetadata trackMetadata)
    {
        if (trackMetadata.isLocalDevice())
        {
            File mediaFile = LocalMediaItemProvider.getFile(context, trackMetadata.getNodeID());
            if (mediaFile == null) return null;
            File vttFile = Utility.setFileExtension(mediaFile, ".vtt");
            if ( vttFile.exists())
                return vttFile;

            File srtFile = Utility.setFileExtension(mediaFile, ".srt");
            if ( srtFile.exists())
                return srtFile;
        }
        return null;
    }

    /**
     * Cached entries of every type are added first. When includeNonCached is set, extractor tracks
     * are appended after them, so cached tracks always come first in the list.
     */
    public static List<SubtitleTrack> getMediaSubtitleTracks(Context context, TrackMetadata trackMetadata, boolean includeNonCached)
    {
        List<SubtitleTrack> tracks = new ArrayList<>();
        boolean hasCached = false;
        for (SubtitleCacheDatabase.SubtitleCacheEntry entry : SubtitleCacheManager.getInstance(context).getAllCachedSubtitles(trackMetadata.getDeviceID(), trackMetadata.getNodeID()))
        {
            if ( entry.getSubtitleTrackType() == SubtitleTrackType.Embedded)
                hasCached = true;
            tracks.add(new SubtitleTrack(entry));
        }

        // One cached Embedded entry is taken to mean the embedded tracks were already extracted,
        // so the media is not probed again and no duplicates are added.
        if ( hasCached )
            return tracks;

        ExoSubtitleExtractor extractor = null;
        String mimeType = trackMetadata.getResources().get(0).getMimeType();
        if ( includeNonCached )
        {
            if ( trackMetadata.isLocalDevice())
            {
                File file = LocalMediaItemProvider.getFile(context, trackMetadata.getNodeID());
                extractor = new ExoSubtitleExtractor(context, file);
            }
            else
            {
                String url = trackMetadata.getResources().get(0).getUrl();
                extractor = new ExoSubtitleExtractor(context, Uri.parse(url));
            }

            // Any probing failure is swallowed, so an unreadable or unreachable file still yields
            // the cached entries. The finally block closes the extractor on every path.
            try
            {
                List<SubtitleTrack> embeddedTracks = extractor.getSubtitleTracks();
                for (int i = 0; i < embeddedTracks.size(); i++)
                    tracks.add(embeddedTracks.get(i));
            }
            catch( Exception ignore )
            {
            }
            finally
            {
                try
                {
                    extractor.close();
                }
                catch( Exception ignore )
                {
                }
            }
        }

        return tracks;
    }

    /**
     * Any exception from the private overload is logged and turned into false. That includes an
     * empty resource list, which makes get(0) throw.
     */
    public static boolean cacheSubtitle(Context context, TrackMetadata trackMetadata, SubtitleProgressCallback progressCallback)
    {
        try
        {
            // only the first media resource is used
            MediaResource resource = trackMetadata.resources.get(0);
            Uri subtitleUri = Uri.parse(resource.getUrl());
            return cacheSubtitle(context, trackMetadata.getDeviceID(), trackMetadata.getNodeID(), subtitleUri, resource.getMimeType(), progressCallback);
        }
        catch( Exception ex )
        {
            Log.error("Failed to cache subtitle", ex );
            return false;
        }
    }

    private static boolean cacheSubtitle(Context context, String deviceId, String nodeId, Uri subtitleUri, String mimeType, SubtitleProgressCallback progressCallback) throws IOException, SubtitleDecoderException, InterruptedException
    {
        SubtitleCacheManager manager = SubtitleCacheManager.getInstance(context);
        subtitleUri = resolveContentUri(context, subtitleUri);
        if ( MimeTypes.isMatroskaFile(mimeType) && extractSubtitlesWithFastParser(context, deviceId, nodeId, subtitleUri, progressCallback, manager))
            return true;

        return extractSubtitlesWithExoParser(context, deviceId, nodeId, subtitleUri, progressCallback, manager);
    }

    private static boolean extractSubtitlesWithFastParser(Context context, String deviceId, String nodeId, Uri subtitleUri, SubtitleProgressCallback progressCallback, SubtitleCacheManager manager) throws InterruptedException, IOException, SubtitleDecoderException
    {
        // Never throws from inside the inner try. No tracks, cancellation or any exception all
        // return false, so the caller can fall back. Each entry is recorded before its file is
        // written, so the catch can delete partly written files. The database is updated only
        // after every track is written, so a failure leaves no cache entries.
        try( MkvReader reader = new MkvReader(context))
        {
            List<SubtitleCacheManager.SubtitleTrackEntry> cachedTracks = new ArrayList<>();
            try
            {
                reader.prepareFile(subtitleUri);
                SubtitleTrack[] tracks = reader.getSubtitleTracks();
                if ( tracks == null || tracks.length == 0 || progressCallback.isCancelled())
                    return false;

                // All cues are read once, with progress reported to the callback, before the loop
                // writes each track by its track number.
                reader.readSubtitles(progressCallback);
                for( int i = 0; i < tracks.length; ++i )
                {
                    File f = SubtitleCacheManager.allocateFile(context);
                    cachedTracks.add(new SubtitleCacheManager.SubtitleTrackEntry(f.toString(), tracks[i]));

                    // The writer is flushed but never closed. Without the flush, characters it
                    // still buffers would be lost when try-with-resources closes the underlying
                    // stream.
                    try( OutputStream ostream = new FileOutputStream(f, true))
                    {
                        Writer writer = new OutputStreamWriter( ostream, StandardCharsets.UTF_8 );
                        reader.writeSubtitleTrack(tracks[i].getTrackNumber(), writer);
                        writer.flush();
                    }
                }

                manager.addSubtitleTracks(deviceId, nodeId, cachedTracks);
                return true;
            }
            catch (Exception ex)
            {
                for( SubtitleCacheManager.SubtitleTrackEntry stale : cachedTracks )
                    new File(stale.getFileName()).delete();

                // fast subtitle conversion failed; caller falls back to the ExoPlayer parser
                Log.warning("Fast subtitle decode failed. ", ex);
                return false;
            }
        }
    }

    /**
     * A null result or cancellation returns false before any file is created. A failure while
     * writing deletes the files already created and rethrows, and the public cacheSubtitle logs it
     * and returns false.
     */
    private static boolean extractSubtitlesWithExoParser(Context context, String deviceId, String nodeId, Uri subtitleUri, SubtitleProgressCallback progressCallback, SubtitleCacheManager manager) throws IOException, InterruptedException, SubtitleDecoderException
    {
        try( ExoSubtitleExtractor extractor = new ExoSubtitleExtractor(context, subtitleUri))
        {
            ExoSubtitleExtractor.SubtitleCues[] subtitlesList = extractor.readSubtitles(progressCallback);
            if (subtitlesList == null || progressCallback.isCancelled())
                return false;

            List<SubtitleCacheManager.SubtitleTrackEntry> cachedTracks = new ArrayList<>();
            try
            {
                for (int i = 0; i < subtitlesList.length; i++)
                {
                    ExoSubtitleExtractor.SubtitleCues subtitles = subtitlesList[i];
                    File f = SubtitleCacheManager.allocateFile(context);
                    cachedTracks.add(new SubtitleCacheManager.SubtitleTrackEntry(f.toString(), subtitles.getSubtitleTrack()));
                    try( OutputStream ostream = new FileOutputStream(f, true))
                    {
                        Writer writer = new OutputStreamWriter( ostream, StandardCharsets.UTF_8 );
                        SubtitleReader.writeVtt(writer, subtitles.getSubtitles());
                        writer.flush();
                    }
                }

                manager.addSubtitleTracks(deviceId, nodeId, cachedTracks);
                return true;
            }
            catch (Exception ex)
            {
                for( SubtitleCacheManager.SubtitleTrackEntry entry : cachedTracks )
                    new File(entry.getFileName()).delete();

                // Rethrown after cleanup because this is the last parser, with no further fallback
                // to return false to.
                throw ex;
            }
        }
    }

    /**
     * Only content-scheme URIs are changed; any other scheme is returned as is. Throws
     * FileNotFoundException when no file can be found for the content URI.
     */
    private static Uri resolveContentUri(Context context, Uri subtitleUri) throws FileNotFoundException
    {
        if (ContentResolver.SCHEME_CONTENT.equals(subtitleUri.getScheme()))
        {
            File file = LocalMediaItemProvider.getFileFromContentUri(context, subtitleUri);
            if ( file == null )
                throw new FileNotFoundException("File not found.");

            subtitleUri = Uri.fromFile(file);
        }
        return subtitleUri;
    }

    /**
     * The only member called in this class is isCancelled, which is checked after reading. The
     * callback is passed on to MkvReader and ExoSubtitleExtractor.
     */
    public interface SubtitleProgressCallback
    {
        void onStartSubtitleConversion();
        void onStopSubtitleConversion();
        boolean onSubtitleProgress(long startTimeMs, long position, long total);
        void onSubtitleConversionError(String message);
        boolean isCancelled();

    }

    /**
     * Reads the three subtitle preferences and hands them to the overload below.
     */
    public static int getAutoSelectedSubtitleTrack(ServicePreferences prefs, List<SubtitleTrack> result, boolean placeHolderOnly)
    {
        boolean autoSelect = prefs.getAutoselectSubtitles();
        String preferredLanguage = prefs.getPreferredSubtitleLanguage();
        SubtitleTrackType preferredSubtitleRole = prefs.getPreferredSubtitleTrackType();
        return getAutoSelectedSubtitleTrack(autoSelect, preferredLanguage, preferredSubtitleRole, result, placeHolderOnly);
    }

    /**
     * Without auto-select, returns the first forced track, or -1 if there is none. With
     * auto-select, each weight is larger than the sum of all lower ones (64 > 32+16+8+4+2+1 = 63),
     * so the criteria rank strictly: preferred role, preferred language, not forced, default,
     * auto-select flag, system language, downloaded or selected file. For example, a forced track
     * of the preferred role (64) beats a non-forced default track in the preferred language
     * (32+16+8=56). On equal scores the earliest index wins because the test is strict.
     */
    public static int getAutoSelectedSubtitleTrack(boolean autoSelect, String preferredLanguage, SubtitleTrackType preferredSubtitleRole, List<SubtitleTrack> result, boolean placeHolderOnly)
    {
        if ( !autoSelect)
        {
            for( int i = 0; i < result.size(); ++i )
                if ( result.get(i).isForced())
                    return i;

            return -1;
        }

        // The preferred language and each track's language are both turned into US English display
        // names, so they are compared by name rather than by raw code. A missing or empty
        // preference becomes null and matches no track.
        if ( !Utility.isNullOrEmpty(preferredLanguage))
        {
            Locale loc = new Locale(preferredLanguage);
            preferredLanguage = loc.getDisplayLanguage(Locale.US);
        }
        if ( Utility.isNullOrEmpty(preferredLanguage))
            preferredLanguage = null;

        String defaultLanguage = Locale.getDefault().getDisplayLanguage(Locale.US);
        // Scores are never negative, so the first track always beats MIN_VALUE. A non-empty list
        // therefore yields an index here, and only the placeholder check can turn it back into -1.
        int bestScore = Integer.MIN_VALUE;
        int besttrack = -1;
        for( int i = 0; i < result.size(); ++i )
        {
            SubtitleTrack track = result.get(i);
            String trackLanguage = track.getLanguage();
            SubtitleTrackType subtitleType = track.getSubtitleTrackType();
            // Undefined-language tracks keep the literal code "und" instead of a display name.
            if ( track.isUndefinedLanguage())
                trackLanguage = "und";
            else {
                Locale loc = new Locale(trackLanguage);
                trackLanguage = loc.getDisplayLanguage(Locale.US);
            }

            int score = 0;
            if ( subtitleType == preferredSubtitleRole)
                score += 64;

            if ( trackLanguage != null && trackLanguage.equals(preferredLanguage))
                score += 32;

            if ( !track.isForced())
                score += 16;

            if ( track.isDefault())
                score += 8;

            if ( track.isAutoSelect())
                score += 4;

            if ( trackLanguage != null && trackLanguage.equals(defaultLanguage))
                score += 2;

            if ( subtitleType == SubtitleTrackType.SelectedFile || subtitleType == SubtitleTrackType.Downloaded)
                score += 1;

            if ( score > bestScore )
            {
                besttrack = i;
                bestScore = score;
            }
        }

        // if only placeholder is available, in that case we need to report that no track is selected
        if (placeHolderOnly && besttrack != -1)
        {
            SubtitleTrack selectedTrack = result.get(besttrack);
            if ( selectedTrack.getSubtitleTrackType() == SubtitleTrackType.Embedded && selectedTrack.getCachedSubtitleId() == -1)
                besttrack = -1;
        }
        return besttrack;
    }

    /**
     * Adds listener registration and cancellation to the progress callback.
     */
    public interface SubtitleProgressOperation extends SubtitleProgressCallback
    {
        void setListener(SubtitleProgressCallback listener);
        void cancel();
    }

}
