/*
 * Presents SMB file shares as a tree of media items that the app can browse, search and play from.
 * Node IDs are SmbPath strings and device IDs are "smb:" plus a UUID. The root node lists the
 * known SMB devices; other folders are listed through SmbProvider and each visible entry becomes a
 * MediaItem typed by its MIME type. A folder of numbered audio files with album art is returned
 * instead as one album, with track titles and numbers parsed from the file names. Search walks
 * folders recursively, scoring names, posting throttled interim results to a listener and
 * returning results sorted by score; the search state lives in instance fields, so each search
 * must start with startInterrimResultTimer.
 */
package com.daltevo.media.providers;

import android.content.Context;
import android.os.SystemClock;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.MimeTypes;
import com.daltevo.common.SearchMatcher;
import com.daltevo.common.StringReader;
import com.daltevo.common.WildcardMatch;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaItemSortOrder;
import com.daltevo.media.MediaResource;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbFileInfo;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;
import com.daltevo.twoplayerservice.SmbDeviceInfo;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SmbMediaItemProvider implements IMediaItemProvider {

    /**
     * Prefix shared by device IDs, the root item ID and the URLs that makeUrl builds;
     * isSmbDeviceId and getUuidFromDeviceId test for it.
     */
    public static final String DEVICE_ID_PREFIX = "smb:";

    private final Context context;
    private final String deviceId;

    /**
     * Set by cancel and checked by searchInner before each entry and each subfolder, so a running
     * search returns with whatever results it has gathered so far.
     */
    private boolean cancelled;

    private static final int FILE_BUFFER_SIZE   = 65536;

    /**
     * Device ID of the synthetic root item; isRootContainer compares a MediaItem's device ID
     * against it.
     */
    public static final String SMB_ROOT_ITEM_ID = DEVICE_ID_PREFIX + "$root$";
    /**
     * MIME type given to the album container item that getWindowsAlbumFolder builds.
     */
    private static String MIME_TYPE_DIR = "vnd.android.document/directory";

    /**
     * isHiddenArtFile treats a name as matching when any one of these patterns matches it.
     */
    private static final WildcardMatch[] HIDDEN_ART_FILES_PATTERNS = {
            new WildcardMatch("*cover.jpg", true),
            new WildcardMatch("*back.jpg", true),
            new WildcardMatch("*front.jpg", true),
            new WildcardMatch("Folder.jpg")
    };

    /**
     * isHiddenAlbumDirectory treats a name as matching when this pattern matches it.
     */
    private static final WildcardMatch[] HIDDEN_DIRECTORY_PATTERNS = {
            new WildcardMatch("Artwork", true),
    };

    /**
     * Listed in priority order: getIcon and both getLargeIcon methods try the patterns in array
     * order and stop at the first pattern that finds a file, so AlbumArt_*_Large.jpg beats
     * cover.jpg in the same folder. isAlbumArtFile also uses this list to recognise art.
     */
    private static WildcardMatch[] LARGE_ICON_PATTERNS = {
            new WildcardMatch("AlbumArt_*_Large.jpg"),
            new WildcardMatch("AlbumArtLarge.jpg"),
            new WildcardMatch("AlbumArt.jpg", true),
            new WildcardMatch("AlbumArt.png", true),
            new WildcardMatch("AlbumArtwork.jpg", true),
            new WildcardMatch("cover.jpg", true)
    };

    /**
     * Patterns for the small icon set on the album item and on each track; isAlbumArtFile also
     * accepts them as art.
     */
    private static WildcardMatch[] SMALL_ICON_PATTERNS = {
            new WildcardMatch("AlbumArt_*_Small.jpg"),
            new WildcardMatch("AlbumArtSmall.jpg")
    };

    /**
     * Ordering used by makeMediaItemList for both interim and final search results.
     */
    private Comparator<SearchResult> searchResultComparator = makeComparator();

    /**
     * Receives interim search results. searchInner also polls its isCancelled flag, so a cancelled
     * listener stops the search.
     */
    private IMediaItemProvider.InterimResultsListener interrimResultListener;
    /**
     * True once a result has been added since the last interim post; postInterrimResult does
     * nothing while it is false.
     */
    private boolean hasInterrimResult;
    /**
     * Uptime in milliseconds before which no interim result is posted; startInterrimResultTimer
     * sets it, and so does each post.
     */
    private long interrimResultTime;
    private static final long INTERRIM_RESULT_DELAY = 1000;
    private static final int INTERRIM_RESULT_SPIN_COUNT = 10;
    /**
     * Counts calls to postInterrimResult so that the clock is read only on every eleventh call.
     */
    private int interrimResultSpinner = 0;

    /**
     * Orders by higher score first (5 before 3). On equal scores, files come before folders
     * because Boolean.compare puts false first. Titles are then compared with a PRIMARY-strength
     * collator, which ignores differences of case and accent.
     */
    private static Comparator<SearchResult> makeComparator() {
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult a, SearchResult b) {
                int res = -Long.compare(a.getScore(), b.getScore());
                if (res != 0) return res;
                res = Boolean.compare(a.getItem().isContainer(), b.getItem().isContainer());
                if (res != 0) return res;
                return collator.compare(a.getItem().getTitle(), b.getItem().getTitle());
            }
        };
    }

    /**
     * Returns a one-element array that holds the synthetic SMB root item.
     */
    public static MediaItem[] getSmbLocationsRootLocation(Context context) {
        return new MediaItem[] { makeRootItem(context) };
    }

    /**
     * Builds the root item with an empty node ID and a container content type. getMediaItemList
     * recognises it as the root because its node ID parses to a root SmbPath.
     */
    private static MediaItem makeRootItem(Context context) {
        return new MediaItem(
                MediaItem.METADATA_REQUEST_ALL,
                SMB_ROOT_ITEM_ID,
                context.getString(R.string.smb_root_node_title),
                ResourceIconUrls.IC_SMB_ROOT_DEVICE,
                "",
                "object.container"
        );
    }

    /**
     * Returns false for null instead of throwing.
     */
    public static boolean isSmbDeviceId(String deviceID) {
        return deviceID != null && deviceID.startsWith(DEVICE_ID_PREFIX);
    }

    /**
     * Local file system variant: the outer loop runs over the patterns, so priority comes from the
     * patterns and then from the order of names in files. A matching name that is not a regular
     * file, such as a folder, is skipped. Returns null when nothing qualifies.
     */
    public static File getLargeIcon(File folder, String[] files) {
        for (int i=0; i < LARGE_ICON_PATTERNS.length; ++i) {
            WildcardMatch pattern = LARGE_ICON_PATTERNS[i];
            for (int j=0; j < files.length; ++j) {
                if (pattern.matches(files[j])) {
                    File file = new File(folder, files[j]);
                    if (file.isFile()) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true only for the item built by makeRootItem; a null item gives false.
     */
    public static boolean isRootContainer(MediaItem mediaItem) {
        if (mediaItem == null) return false;
        return SMB_ROOT_ITEM_ID.equals(mediaItem.getDeviceID());
    }

    /**
     * The node ID is the device's SmbPath string, which getSmbPath parses when the device is
     * opened. Static entries get a content type with a $smbStaticDevice$ suffix so they can be
     * told apart from other devices.
     */
    public static MediaItem createDeviceMediaItem(SmbDeviceInfo deviceInfo) {
        MediaItem item = new MediaItem(
            deviceInfo.getDeviceId(),
            deviceInfo.getDisplayName(),
            ResourceIconUrls.IC_SMB_SERVER,
            deviceInfo.getSmbPath().toString(),
            deviceInfo.isStaticEntry() ? "object.container.$smbStaticDevice$" : "object.container");
        item.setArtworkResource(ResourceIconUrls.IC_SMB_SERVER);
        return item;
    }

    /**
     * Inverse of getUuidFromDeviceId: the result always carries DEVICE_ID_PREFIX.
     */
    public static String deviceIdFromUuid(UUID deviceUuid) {
        return DEVICE_ID_PREFIX + deviceUuid.toString();
    }

    /**
     * Strips the four-character "smb:" prefix and parses the rest. An ID without the prefix throws
     * IllegalArgumentException, and UUID.fromString also throws when the remainder is not a UUID.
     */
    public static UUID getUuidFromDeviceId(String deviceID) {
        if (!deviceID.startsWith(DEVICE_ID_PREFIX)) {
            throw new IllegalArgumentException("Not an SMB DeviceID.");
        }
        return UUID.fromString(deviceID.substring(DEVICE_ID_PREFIX.length()));
    }

    /**
     * All SMB listing, file info lookups and non-audio track metadata go through this provider.
     */
    private final SmbProvider smbProvider;

    /**
     * The SmbProvider is looked up with the caller's context, but only the application context is
     * kept.
     */
    public SmbMediaItemProvider(Context context, String deviceId) {
        super();
        this.smbProvider = SmbProvider.getCurrentInstance(context);
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
    }

    @Override
    public MediaItem getMediaItem(Context context, String deviceID, String nodeID, int options) throws Exception {
        SmbPath smbPath = getSmbPath(nodeID);

        SmbFileInfo fileInfo = smbProvider.getFileInfo(smbPath);
        return createMediaItem(deviceID, smbPath, fileInfo);
    }

    @Override
    public void setInterimResultsListener(InterimResultsListener listener) {
        this.interrimResultListener = listener;
    }

    @Override
    public MediaItemList getMediaItemList(Context context, MediaItem container, int options) throws Exception {
        return getMediaItemList(context, container, options, MediaItemSortOrder.NameAscending);
    }

    @Override
    public MediaItemList getMediaItemList(Context context, MediaItem container, int options, MediaItemSortOrder sortOrder) throws Exception {
        SmbPath containerPath = getSmbPath(container);

        // The root is not an SMB location, so the device list comes from the app's data model
        // rather than from the network.
        if (containerPath.isRoot()) {
            DataModelFragment dataModel = DataModelFragment.getInstance(context);
            List<SmbDeviceInfo> smbDevices = dataModel.getAvailableContentDevices().getSmbDevices();

            MediaItemList list = new MediaItemList(container);
            for (SmbDeviceInfo device : smbDevices) {
                list.add(createDeviceMediaItem(device));
            }
            return list;
        }

        List<SmbFileInfo> fileList = smbProvider.list(containerPath);
        // Album detection runs before the generic listing. The album list's container is a new
        // album item, not the container passed in.
        if (isWindowsAlbumFolder(containerPath, fileList)) {
            return getWindowsAlbumFolder(context, containerPath, container, fileList);
        }

        MediaItemList list = new MediaItemList(container);
        for (int i=0; i < fileList.size(); ++i) {
            SmbFileInfo fileInfo = fileList.get(i);
            // Invisible entries are left out of the list.
            if (fileInfo.isVisible()) {
                SmbPath filePath = new SmbPath(containerPath, fileInfo.getName());
                MediaItem item = createMediaItem(container.getDeviceID(), filePath, fileInfo);
                // createMediaItem returns null for files that are not media, and those are
                // skipped.
                if (item != null) list.add(item);
            }
        }
        sort(list, sortOrder);
        return list;
    }

    /**
     * Splits the folder name at its first dash, so "Artist - Album" gives artist "Artist" and
     * title "Album", while "A-ha - Live" gives artist "A" and title "ha - Live". With no dash, the
     * parent folder name becomes the artist: "Greatest Hits" inside "Band" gives artist "Band".
     */
    private MediaItemList getWindowsAlbumFolder(Context context, SmbPath containerPath, MediaItem containerItem, List<SmbFileInfo> fileList) {

        String name = containerPath.getName();
        String nodeID = containerPath.toString();

        String albumArtist;
        String albumTitle;
        int p = name.indexOf("-");
        if (p != -1) {
            albumArtist = name.substring(0, p).trim();
            albumTitle = name.substring(p+1).trim();
        }
        else {
            albumArtist = containerPath.getParent().getName();
            albumTitle = name;
        }

        // Either icon is null when no file matches its patterns. The large icon becomes the
        // artwork of the album and of every track, and the small icon becomes their icon.
        ArtworkResource largeIcon = getIcon(containerPath, fileList, LARGE_ICON_PATTERNS, ArtworkResource.Type.Large);
        ArtworkResource smallIcon = getIcon(containerPath, fileList, SMALL_ICON_PATTERNS, ArtworkResource.Type.Small);

        // The album item keeps the folder path as its node ID, which each track then records
        // through setAlbumNodeID.
        MediaItem item = new MediaItem(
                containerItem.getDeviceID(),
                albumTitle,
                smallIcon,
                containerPath.toString(),
                "object.container.album.musicAlbum"
        );
        item.setMimeType(MIME_TYPE_DIR);
        item.setArtworkResource(largeIcon);
        item.setAlbumArtist(albumArtist);

        MediaItemList list = new MediaItemList(item);
        for (SmbFileInfo fileInfo : fileList) {
            // Only visible audio files that are not M3U playlists become tracks; images and other
            // files in the folder are dropped.
            if (fileInfo.isVisible() && fileInfo.getMimeType().startsWith("audio/") && !MimeTypes.isM3u(fileInfo.getMimeType())) {
                MediaItem track = makeTrackItem(containerItem.getDeviceID(), containerPath, fileInfo);
                track.setArtworkResource(largeIcon);
                track.setIconResource(smallIcon);
                track.setAlbum(albumTitle);
                track.setAlbumNodeID(nodeID);
                track.setAlbumArtist(albumArtist);
                list.add(track);
            }
        }
        // Sorts by the combined number side*1000+track, so "A3" (1003) comes before "B1" (2001).
        // Collections.sort is stable, so tracks with equal numbers, such as the 0 of unparsed
        // names, keep their listing order.
        Collections.sort(list, (a,b) -> Integer.compare(a.getTrackNumber(), b.getTrackNumber()));
        return list;
    }

    /**
     * The title comes from TrackInfo: the name without its number prefix and extension, or the
     * full file name when the name does not parse. The icon is left null here because the caller
     * sets icons and artwork.
     */
    private MediaItem makeTrackItem(String deviceID, SmbPath containerPath, SmbFileInfo fileInfo) {
        SmbPath trackPath = new SmbPath(containerPath, fileInfo.getName());
        TrackInfo trackInfo = new TrackInfo(fileInfo.getName());
        MediaItem item = new MediaItem(
                MediaItem.METADATA_REQUEST_ALL,
                deviceID,
                trackInfo.title,
                null,
                trackPath.toString(),
                "object.item.audioItem"
        );
        item.setMimeType(fileInfo.getMimeType());
        item.setFileSize(fileInfo.getSize());
        item.setLastModifiedDate(fileInfo.getLastModified());
        item.setTrackNumber(trackInfo.track);
        return item;
    }

    private String makeUrl(SmbPath smbPath) {
        if (smbPath == null) return null;
        return DEVICE_ID_PREFIX + smbPath.toString().replace('\\','/');
    }

    /**
     * Public access to large-icon selection for a folder listing that has already been fetched.
     */
    public static ArtworkResource getLargeIcon(SmbPath containerPath, List<SmbFileInfo> fileList) {
        return getIcon(containerPath, fileList, LARGE_ICON_PATTERNS, ArtworkResource.Type.Large);
    }

    /**
     * Within the first pattern that matches anything, the file with the newest modification time
     * wins. On equal times the earlier list entry is kept, because the comparison is strict.
     * Returns null when no pattern matches any name. Otherwise the URI comes from the icon's
     * SmbPath inside containerPath.
     */
    private static ArtworkResource getIcon(SmbPath containerPath, List<SmbFileInfo> fileList, WildcardMatch[] patterns, ArtworkResource.Type type) {

        // Get the newest file that matches our patterns.
        long newestDate = 0;
        SmbFileInfo newest = null;

        for (int i=0; i < patterns.length; ++i) {
            WildcardMatch pattern = patterns[i];
            for (SmbFileInfo fileInfo : fileList) {
                if (pattern.matches(fileInfo.getName())) {
                    if (newest == null) {
                        newest = fileInfo;
                        newestDate = fileInfo.getLastModified();
                    }
                    else if (fileInfo.getLastModified() > newestDate) {
                        newest = fileInfo;
                        newestDate = fileInfo.getLastModified();
                    }
                }
            }
            // Stopping here keeps lower-priority patterns from overriding a match on a better
            // pattern, even when their file is newer.
            if (newest != null) break;
        }

        if (newest == null) return null;

        SmbPath iconPath = new SmbPath(containerPath, newest.getName());
        String mimeType = newest.getMimeType();
        long fileSize = newest.getSize();
        String uri = iconPath.toUri().toString();
        return new ArtworkResource(uri, mimeType, fileSize, type);
    }

    /**
     * True when the file name matches any one pattern; an empty pattern array gives false.
     */
    private static boolean matches(SmbFileInfo fileInfo, WildcardMatch[] patterns) {
        String name = fileInfo.getName();
        for (int i=0; i < patterns.length; ++i) {
            if (patterns[i].matches(name)) return true;
        }
        return false;
    }

    /**
     * Folders inside the folder are ignored. Every non-playlist audio file must carry a track
     * number, art must be present, and every other visible file must be text or octet-stream. For
     * example, "Artist - Album" holding "01 Song.mp3" and "AlbumArt.jpg" qualifies, and adding
     * "clip.mp4" would rule it out.
     */
    private boolean isWindowsAlbumFolder(SmbPath containerPath, List<SmbFileInfo> fileList) {
        boolean found_art = false;
        boolean found_audio = false;

        for (int i=0; i < fileList.size(); ++i) {
            SmbFileInfo fileInfo = fileList.get(i);
            String mimeType = fileInfo.getMimeType();
            if (fileInfo.isDirectory()) continue;

            if (mimeType.startsWith("audio/")) {
                if (!MimeTypes.isM3u(mimeType)) {
                    // A single audio file without a track number rules out the whole folder.
                    if (!hasTrackNumberInName(fileInfo.getName())) return false;
                    found_audio = true;
                }
            }
            else if (mimeType.startsWith("image/")) {
                if (isAlbumArtFile(fileInfo)) {
                    found_art = true;
                }
            }
            else if (fileInfo.isVisible() && !fileInfo.getMimeType().startsWith("text/") && !"application/octet-stream".equals(fileInfo.getMimeType())) {
                 return false;
            }
        }

        if (!found_art) return false;
        if (!found_audio) return false;
        // An artist is needed, taken either from a dash in the folder name or from a parent that
        // has a path.
        if (containerPath.getName().contains("-")) return true;
        if (containerPath.getParent().getPath() != null) return true;
        return false;
    }

    private boolean isHiddenAlbumDirectory(SmbFileInfo fileInfo) {
        return matches(fileInfo, HIDDEN_DIRECTORY_PATTERNS);
    }

    private boolean isHiddenArtFile(SmbFileInfo fileInfo) {
        return matches(fileInfo, HIDDEN_ART_FILES_PATTERNS);
    }

    private boolean isAlbumArtFile(SmbFileInfo fileInfo) {
        String mimeType = fileInfo.getMimeType();
        if (!mimeType.startsWith("image/")) return false;
        return matches(fileInfo, LARGE_ICON_PATTERNS) || matches(fileInfo, SMALL_ICON_PATTERNS);
    }

    /**
     * Accepts an optional side letter, 1 to 6 digits across one or two numbers, a separator and
     * then a non-empty title. "A1 Intro.mp3" and "1-01 Song.mp3" (3 digits) pass; "12Song.mp3",
     * "07." and "2019-2020 Live.mp3" (8 digits) fail.
     */
    private boolean hasTrackNumberInName(String trackName) {
        StringReader stringReader = new StringReader(trackName);

        // Special case: disk sides in album where first char of each track name is side name (e.g. "A1 ...")
        if ((stringReader.peek() >= 'A') && (stringReader.peek() <= 'M')) {
            // The letter is consumed even when it begins a word, so "Beat It.mp3" then fails the
            // digit test below.
            stringReader.read();
        }

        if ((stringReader.peek() < '0') || (stringReader.peek() > '9')) return false;

        int nameLength = 0;

        while ((stringReader.peek() >= '0') && (stringReader.peek() <= '9')) {
            stringReader.read();
            ++nameLength;
        }

        // The number must be followed by '.', '/', '-' or a space; end of input gives -1, which
        // indexOf never finds, so it fails too.
        if ("./- ".indexOf(stringReader.peek()) == -1) return false;

        // An optional second number after a separator (e.g. "1-01 ...")
        if ((stringReader.peek() == '.') || (stringReader.peek() == '/') || (stringReader.peek() == '-')) {
            stringReader.read();
            while ((stringReader.peek() >= '0') && (stringReader.peek() <= '9')) {
                stringReader.read();
                ++nameLength;
            }
            if (stringReader.peek() == '.') {
                stringReader.read();
            }
        }

        while (stringReader.peek() == ' ') stringReader.read();
        if (stringReader.peek() == '-') {
            stringReader.read();
            while (stringReader.peek() == ' ') stringReader.read();
        }
        // A number with nothing after it, once spaces and a dash are skipped, is not accepted as a
        // track name.
        if (stringReader.peek() == -1) return false;
        // Digits from both numbers count toward the length limit.
        return (nameLength >= 1) && (nameLength <= 6);
    }

    /**
     * Parses a file name into a title and a track number. When parsing fails at any check, title
     * stays the full file name and track stays 0.
     */
    private static class TrackInfo {
        String title;
        int track;
        public TrackInfo(String trackName) {
            this.title = trackName;
            this.track = 0;

            StringReader stringReader = new StringReader(trackName);
            // Records whether the separator read after the first number was a dash, so that a
            // second dash before the title is not skipped. Reading a second number clears it.
            boolean dashConsumed = true;
            int side;

            // Special case: disk sides in album where first char of each track name is side name (e.g. "A1 ...")
            if ((stringReader.peek() >= 'A') && (stringReader.peek() <= 'M')) {
                // Maps 'A' to 1 through 'M' to 13.
                side = stringReader.read() - 'A' + 1;
            }
            else {
                side = 0;
            }

            if ((stringReader.peek() < '0') || (stringReader.peek() > '9')) {
                return;
            }
            int track = 0;
            int nameLength = 0;

            while ((stringReader.peek() >= '0') && (stringReader.peek() <= '9')) {
                track = track * 10 + (stringReader.read() - '0');
                ++nameLength;
            }

            if ((stringReader.peek() != '.') && (stringReader.peek() != '-') && (stringReader.peek() != '/')) {
                dashConsumed = false;
            }
            else {
                // read consumes the separator whichever of the three it is.
                if (stringReader.read() != '-') {
                    dashConsumed = false;
                }
                // A second number follows: the first one was the side (e.g. "1-01 ...")
                if ((stringReader.peek() >= '0') && (stringReader.peek() <= '9')) {
                    int secondNumber = 0;
                    while ((stringReader.peek() >= '0') && (stringReader.peek() <= '9')) {
                        secondNumber = secondNumber*10 + (stringReader.read() - '0');
                        ++nameLength;
                    }
                    if (stringReader.peek() == '.') {
                      stringReader.read();
                    }
                    dashConsumed = false;
                    side = track;
                    track = secondNumber;
                }
            }

            // Limit checks: over 8 digits, a side above 20 (as in "25-01") or a track of 20000 or
            // more leaves the full name and track 0.
            if (nameLength > 8) return;
            if (side > 20) return;
            if (track >= 20000) return;

            while (stringReader.peek() == ' ') stringReader.read();

            // Skip a dash between the number and the title, unless one was already read.
            if (!dashConsumed && stringReader.peek() == '-') {
                stringReader.read();
                while (stringReader.peek() == ' ') stringReader.read();
            }

            // Nothing left after the number means no usable title, so the full name is kept.
            if (stringReader.peek() == -1) return;

            this.title = stringReader.readRemaining();
            int periodPos = this.title.lastIndexOf('.');
            // The text is cut at the last period only when that period falls within the last 7
            // characters, so "Song.mp3" and "Song.flac" both give "Song".
            if ((periodPos != -1) && periodPos >= this.title.length() - 7) {
                this.title = this.title.substring(0, periodPos);
            }
            // "A3 Song.mp3" gives side 1 and track 3, so 1003; with no side the value is just the
            // track.
            this.track = side*1000 + track;
        }
    }

    /**
     * The name orders put folders first, while the date and size orders put files first and
     * folders last. Ties break on title ascending even in the descending orders. Any unlisted
     * order falls back to name ascending.
     */
    private static void sort(MediaItemList list, MediaItemSortOrder sortOrder) {
        final Collator coll = Collator.getInstance(Locale.getDefault());
        coll.setStrength(Collator.PRIMARY);

        Comparator<MediaItem> comparator;
        switch (sortOrder) {
            case NameAscending:
            default:
                comparator = (a, b) -> {
                    // The negated Boolean.compare puts containers (true) before files.
                    int res = -Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    return coll.compare(a.getTitle(), b.getTitle());
                };
                break;
            case NameDescending:
                comparator = (a, b) -> {
                    int res = -Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    return coll.compare(b.getTitle(), a.getTitle());
                };
                break;
            case LastModifiedAscending:
                comparator = (a, b)-> {
                    // Without negation, files (false) sort before containers.
                    int res = Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    res = Long.compare(a.getLastModifiedDate(), b.getLastModifiedDate());
                    if (res != 0) return res;
                    return coll.compare(a.getTitle(), b.getTitle());
                };
                break;
            case LastModifiedDescending:
                comparator = (a, b) -> {
                    int res = Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    res = -Long.compare(a.getLastModifiedDate(), b.getLastModifiedDate());
                    if (res != 0) return res;
                    return coll.compare(a.getTitle(), b.getTitle());
                };
                break;
            case SizeAscending:
                comparator = (a, b) -> {
                    int res = Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    res = Long.compare(a.getFileSize(), b.getFileSize());
                    if (res != 0) return res;
                    return coll.compare(a.getTitle(), b.getTitle());
                };
                break;
            case SizeDescending:
                comparator = (a, b) -> {
                    int res = Boolean.compare(a.isContainer(), b.isContainer());
                    if (res != 0) return res;
                    res = -Long.compare(a.getFileSize(), b.getFileSize());
                    if (res != 0) return res;
                    return coll.compare(a.getTitle(), b.getTitle());
                };
                break;
        }
        Collections.sort(list, comparator);
    }

    /**
     * Builds the item by SMB entry type; the default branch covers plain files. Returns null when
     * a file's MIME type is not audio, video or image, because it then has no content type.
     */
    private MediaItem createMediaItem(String deviceId, SmbPath objectPath, SmbFileInfo fileInfo) {
        String title = null;
        ArtworkResource iconResource = null;
        String id = objectPath.toString();
        boolean searchable = false;
        boolean sortable = false;
        long fileSize = 0L;

        String contentType;
        switch (fileInfo.getFileType()) {
            default:
                title = fileInfo.getName();
                contentType = getContentTypeFromMimeType(fileInfo.getMimeType());
                fileSize = fileInfo.getSize();
                break;
            case Server:
                // A server has no name of its own here, so its full path string is used as its
                // title.
                title = objectPath.toString();
                iconResource = ResourceIconUrls.IC_SMB_SERVER;
                contentType = "object.container";
                break;
            case Share:
                title = fileInfo.getName();
                iconResource = ResourceIconUrls.IC_SMB_SHARE;
                // Shares and folders can be searched and sorted; servers and files cannot.
                searchable = true;
                sortable = true;
                contentType = "object.container";
                break;
            case Folder:
                title = fileInfo.getName();
                searchable = true;
                sortable = true;
                contentType = "object.container";
                break;
        }

        if (contentType == null) return null;

        MediaItem item = new MediaItem(
            MediaItem.METADATA_REQUEST_ALL,
            deviceId,
            title,
            iconResource,
            id,
            contentType
        );
        item.setMimeType(fileInfo.getMimeType());
        // Audio outside album folders takes its parent folder as the album, with that folder's
        // path as the album node ID.
        if (item.getMimeType().startsWith("audio/")) {
            item.setAlbum(objectPath.getParent().getName());
            item.setAlbumNodeID(objectPath.getParent().toString());
        }
        item.setLastModifiedDate(fileInfo.getLastModified());
        // Stays 0 for servers, shares and folders, since only the default branch reads the size.
        item.setFileSize(fileSize);
        item.setSearchable(searchable);
        item.setSortable(sortable);
        return item;
    }

    /**
     * Returns null for any other MIME type, which createMediaItem uses to drop the file.
     */
    private static String getContentTypeFromMimeType(String mimeType) {
        if (mimeType.startsWith("audio/")) return "object.item.audioItem";
        if (mimeType.startsWith("video/")) return "object.item.videoItem";
        if (mimeType.startsWith("image/")) return "object.item.imageItem";
        return null;
    }

    private static SmbPath getSmbPath(MediaItem mediaItem) {
        return getSmbPath(mediaItem.getNodeID());
    }

    /**
     * Any parse failure is reported as IllegalArgumentException, so callers see one exception type
     * for bad IDs.
     */
    private static SmbPath getSmbPath(String nodeID) {
        try {
            return SmbPath.parse(nodeID);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid node ID");
        }
    }

    @Override
    public MediaItemList getMediaItemList(Context context, String deviceID, String containerID, int maxRecords) throws Exception {
        MediaItem item = new MediaItem(deviceID, "", ResourceIconUrls.BLANK_ICON, containerID, "object.container");
        return getMediaItemList(context, item, maxRecords);
    }

    @Override
    public MediaItemList search(Context context, MediaItem containerItem, String query) throws Exception {
        query = query.trim();
        if (query.length() == 0) return new MediaItemList(containerItem);

        SmbPath rootPath = SmbPath.parse(containerItem.getNodeID());
        SearchParameters searchParameters = new SearchParameters(context, containerItem, query);
        List<SearchResult> resultList = new ArrayList<>();

        // Must run before searchInner so the interim state starts clear and no interim result is
        // posted within the first second.
        startInterrimResultTimer();

        searchInner(resultList, searchParameters, rootPath);

        return makeMediaItemList(containerItem, resultList);
    }

    private void startInterrimResultTimer() {
        hasInterrimResult = false;
        interrimResultTime = SystemClock.uptimeMillis() + INTERRIM_RESULT_DELAY;
    }

    /**
     * Collections.sort reorders resultList in place, so an interim post also reorders the shared
     * list; the final call sorts it again, so the returned order always follows the comparator.
     */
    private MediaItemList makeMediaItemList(MediaItem containerItem, List<SearchResult> resultList) {
        Collections.sort(resultList, searchResultComparator);
        MediaItemList list = new MediaItemList(containerItem);
        for (SearchResult result : resultList) {
            list.add(result.getItem());
        }
        return list;
    }

    /**
     * Scores every entry of one folder before recursing into its subfolders, depth first. An
     * exception in a folder ends the search of that folder and its subtree, but results already
     * added stay in resultList.
     */
    private void searchInner(List<SearchResult> resultList, SearchParameters searchParameters, SmbPath rootPath) {
        try {
            List<SmbFileInfo> entries = smbProvider.list(rootPath);
            for (SmbFileInfo fileInfo : entries) {
                if (cancelled) return;
                if (interrimResultListener != null) {
                    if (interrimResultListener.isCancelled()) return;
                }
                // A score above zero counts as a match. Matching files that are not media produce
                // no item and are not added.
                long score = searchParameters.score(fileInfo.getName());
                if (score > 0) {
                    MediaItem item = createMediaItem(deviceId, new SmbPath(rootPath, fileInfo.getName()), fileInfo);
                    if (item != null) {
                        resultList.add(new SearchResult(score, item));
                        hasInterrimResult = true;
                    }
                }
                // Called after every entry, match or not, so the throttle counter keeps advancing
                // while the search runs.
                postInterrimResult(searchParameters.getRootItem(), resultList);
            }
            for (SmbFileInfo fileInfo : entries) {
                if (fileInfo.isDirectory()) {
                    if (cancelled) return;
                    if (interrimResultListener != null) {
                        if (interrimResultListener.isCancelled()) return;
                    }
                    searchInner(resultList, searchParameters, new SmbPath(rootPath, fileInfo.getName()));
                }
            }
            // Gives results from the folder's last entries a chance to be posted before returning.
            postInterrimResult(searchParameters.getRootItem(), resultList);
        }
        catch (Exception e) {
        }
    }

    /**
     * Posts only when a new result exists, more than 10 calls have passed since the last clock
     * check, and the deadline has passed. With results pending, calls 1 to 10 return early, and
     * the 11th resets the counter and reads the clock.
     */
    private void postInterrimResult(MediaItem containerItem, List<SearchResult> resultList) {
        if (!hasInterrimResult) return;
        if (++interrimResultSpinner <= INTERRIM_RESULT_SPIN_COUNT) return;

        interrimResultSpinner = 0;
        // The counter is reset before the time test, so a too-early check still costs another 11
        // calls.
        if (SystemClock.uptimeMillis() <= interrimResultTime) return;

        if (interrimResultListener != null) {
            MediaItemList interrimResultList = makeMediaItemList(containerItem, resultList);
            if (!interrimResultListener.isCancelled()) {
                interrimResultListener.onInterimResults(interrimResultList);
            }
        }
        // The deadline and the flag are reset even when no listener is set.
        interrimResultTime = SystemClock.uptimeMillis() + INTERRIM_RESULT_DELAY;
        hasInterrimResult = false;
    }

    @Override
    public void getTrackMetadata(Context context, String nodeID, TrackMetadataCallback callback) {
        ThreadPool.execute(new AsyncOperation() {
            TrackMetadata metadata;

            @Override
            public void run() throws Exception {
                metadata = getTrackMetadata(context, nodeID);
            }

            @Override
            public void onComplete(Exception err) {
                callback.onGetTrackMetadata(err, metadata);
            }
        });
    }

    @Override
    public TrackMetadata getTrackMetadata(Context context, String nodeID) throws Exception {
        SmbPath smbPath = getSmbPath(nodeID);
        String mimeType = SmbFileInfo.getMimeTypeFromExtension(smbPath.getPath());
        if (!mimeType.startsWith("audio/")) {
            return smbProvider.getTrackMetadata(deviceId, smbPath);
        }
        return getAlbumTrackMetdata(context, deviceId, nodeID);
    }

    /**
     * Re-lists the parent folder and copies the fields of the item whose node ID equals nodeID.
     * Returns null when no listed item matches, for example an invisible file.
     */
    private TrackMetadata getAlbumTrackMetdata(Context context, String deviceID, String nodeID) throws Exception {
        SmbPath trackPath = SmbPath.parse(nodeID);
        SmbPath albumPath = trackPath.getParent();

        // This overload passes METADATA_REQUEST_ALL on as the options. Album detection runs here
        // too, so a track in an album folder gets its parsed title and album fields.
        MediaItemList trackList = getMediaItemList(context, deviceID, albumPath.toString(), MediaItem.METADATA_REQUEST_ALL);
        MediaItem item = null;
        for (int i=0; i < trackList.size(); ++i) {
            if (trackList.get(i).getNodeID().equals(nodeID)) {
                item = trackList.get(i);
                break;
            }
        }
        if (item == null) return null;

        TrackMetadata metadata = new TrackMetadata();
        metadata.setDeviceID(deviceID);
        metadata.setNodeID(nodeID);
        metadata.setTitle(item.getTitle());
        metadata.setAlbum(item.getAlbum());
        metadata.setAlbumID(item.getAlbumNodeID());
        metadata.setAlbumArtist(item.getAlbumArtist());
        metadata.setIconResource(item.getIconResource());
        metadata.setUpnpClass(item.getContentType());

        SmbPath smbPath = SmbPath.parse(nodeID);
        // The playable URL is the node path rewritten by makeUrl.
        metadata.addResource(new MediaResource(makeUrl(smbPath), item.getMimeType(), item.getDuration(), item.getLastModifiedDate()));
        metadata.setOriginalTrackNumber(item.getTrackNumber());
        metadata.setArtworkResource(item.getArtworkResource());
        metadata.setMediaItemId(item.getID());
        return metadata;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * Adds the searched container to SearchMatcher so that interim lists can be built with it as
     * their container.
     */
    private static class SearchParameters extends SearchMatcher {
        private final MediaItem rootItem;

        public SearchParameters(Context context, MediaItem rootItem, String query) {
            super(context, query);
            this.rootItem = rootItem;
        }

        public MediaItem getRootItem() {
            return rootItem;
        }
    }

    /**
     * Pairs a match score with its item for sorting by searchResultComparator.
     */
    private static class SearchResult {
        private final long score;
        private final MediaItem item;

        public SearchResult(long score, MediaItem item) {
            this.score = score;
            this.item = item;
        }

        public long getScore() {
            return score;
        }

        public MediaItem getItem() {
            return item;
        }
    }

    /**
     * Returns true for any item, including null, without contacting the server.
     */
    public static boolean isDeviceOnline(MediaItem item) {
        return true;
    }

}
