/*
 * Shows one album or playlist as a flipping panel: one face holds the artwork and track list, the
 * other holds a player panel. setMediaList binds a MediaList to the panel: it fills the title
 * texts, attaches a track adapter, sends row clicks to the selection listener, loads artwork and
 * tracks the list's readiness. Tapping the artwork starts the first track unless this album is
 * already playing, then flips to the player face, and the player's artwork tap flips back. A
 * transport-service observer keeps playingMyAlbum in step with the album now on the renderer. In
 * playlists, dropped rows reorder the list, and remote playlists are flushed afterwards.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.RemotePlayList;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.imageloader.ImageLoader;
import com.daltevo.twoplayer.xcontrols.DragListView;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class AlbumPanel extends LinearLayout implements PanelWithStatusMessage, IFlippablePanel {
    /**
     * Index of the flipper child last chosen through flipToView; set to 1 when playback starts or
     * the artwork is tapped, and to 0 when the player panel's artwork is tapped.
     */
    int currentView;

    MediaList mediaList;
    String albumTitle;
    TrackListAdapter trackListAdapter;
    ListViewEx trackList;

    ImageView albumArtworkView;
    /**
     * Holds the first non-null artwork cache key that UpdateAlbumArt sees; later calls never
     * overwrite it.
     */
    String reverseAlbumArtworkCacheKey;
    /**
     * Guards only the local-file artwork path, so a local image is decoded once however often
     * UpdateAlbumArt runs; background loads are not guarded.
     */
    boolean isArtworkLoaded;
    AVTransportService transportService;
    /**
     * Passed unchanged to every listener callback so the receiver knows which navigation level
     * raised it.
     */
    int level;
    PlayerPanel playerPanel;
    IContentDirectory contentDirectory;
    /**
     * True while the renderer's current album title equals albumTitle; a tap on the artwork then
     * flips without restarting the first track.
     */
    boolean playingMyAlbum;
    /**
     * Starts false, matching the status state set in Initialize; setIsReady switches the status
     * view only when this value changes.
     */
    boolean isReady;
    StatusView statusView;

    ViewFlipperEx flipperView;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    Flip3dAnimation flipInAnimation;
    Flip3dAnimation flipOutAnimation;
    Flip3dAnimation flipInReverseAnimation;
    Flip3dAnimation flipOutReverseAnimation;
    AlbumMediaItemSelectedListener mediaItemSelectedListener;

    public AlbumPanel(Context context) {
        super(context);
        // Created from code, so the panel fills its parent here; the XML constructor takes its
        // size from layout attributes instead.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Initialize();
    }

    public AlbumPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    /**
     * Moves transportObserver from the old service to the new one, so it is registered with at
     * most one service; passing null only detaches it.
     */
    public void setAVTransportService(AVTransportService service) {
        if (playerPanel != null) {
            playerPanel.setAVTransportService(service);
        }

        if (transportService != null) {
            transportService.unobserve(transportObserver);
        }

        transportService = service;

        if (transportService != null) {
            transportService.observe(transportObserver);
        }
    }

    private void Initialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.album_panel, this, true);

        statusView = (StatusView) findViewById(R.id.statusMessageView);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        // All four flips share this duration in milliseconds. The rotation axis is chosen from the
        // screen orientation once, at construction, so a later rotation does not change it.
        int animationDuration = 525;
        boolean verticalAxisRotation = isLandscape();

        // forward animations
        flipInAnimation = new Flip3dAnimation(180.0, 0.0, animationDuration, verticalAxisRotation);
        // Forward pair: the incoming face turns 180→0 and the outgoing face 360→180, both moving
        // the same way. The reverse pair below mirrors this so the turn runs the opposite way.
        flipOutAnimation = new Flip3dAnimation(360.0, 180.0, animationDuration, verticalAxisRotation);

        // reverse animations
        flipInReverseAnimation = new Flip3dAnimation(180.0, 360.0, animationDuration, verticalAxisRotation);
        flipOutReverseAnimation = new Flip3dAnimation(0.0, 180.0, animationDuration, verticalAxisRotation);

        statusView.setInAnimation(fadeInAnimation);
        // Shows the not-ready status explicitly, because setIsReady(false) would do nothing while
        // isReady is still its default false.
        statusView.setStatus(null, true, false);
        flipperView = (ViewFlipperEx) findViewById(R.id.flipperView);
        albumArtworkView = (ImageView) findViewById(R.id.albumArtworkView);

        playerPanel = (PlayerPanel) findViewById(R.id.playerPanel);
        albumArtworkView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // playFirstTrack flips to the player itself if the listener accepts the track; the
                // second check flips a ready panel in any case, and flipToView ignores a flip to
                // the face already shown.
                if (getIsAlbum() && !playingMyAlbum) {
                    playFirstTrack();
                }
                if (getIsReady()) {
                    flipToView(1, true, true);
                }
            }
        });

        albumArtworkView.setLongClickable(true);
        albumArtworkView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only when the listener exists and returns true.
                return FireAlbumLongSelected();
            }
        });

        playerPanel.setOnAlbumArtworkClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flipToView(0, true, true);
            }
        });
    }

    private boolean isLandscape() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A square display counts as portrait here.
        return display.getWidth() > display.getHeight();
    }

    private void playFirstTrack() {
        // Any failure, such as an empty or missing list, is swallowed, so the tap then does
        // nothing beyond the flip check.
        try {
            FireItemSelected(mediaList.get(0));
        } catch (Throwable t) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TransportControlObserver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    TransportControlObserver transportObserver = new TransportControlObserver() {
        @Override
        public void onError(Exception ex) {
        }

        @Override
        public void onAlbumArtworkChanged(Drawable bitmap) {
        }

        @Override
        public void onSelectedDeviceChanged(String objectID) {
        }

        @Override
        public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
            // Only transport info changes are used; the other callbacks are deliberately empty.
            updateTransportInfo(transportInfo);
        }

        @Override
        public void onTransportStateChanged(AVTransportService.TransportState transportState) {
        }

        @Override
        public void onLocationChanged(String item, String title) {
        }
    };

    private void updateTransportInfo(AVTransportService.TransportInfo transportInfo) {
        // Only a ready album compares titles, so playlists and unloaded albums keep the previous
        // value. Example: transport album "Blue" and albumTitle "Blue" give true; a null album
        // gives false.
        if (getIsReady() && getIsAlbum()) {
            playingMyAlbum = albumTitle.equals(transportInfo.album);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // IFlippablePanel
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public int getCurrentFlipView() {
        return currentView;
    }

    public void flipToView(int viewIndex, boolean useAnimation, boolean forward) {
        // Does nothing when the flipper is missing or the target face is already shown;
        // currentView is not updated in that case.
        if (flipperView != null && viewIndex != flipperView.getDisplayedChild()) {
            currentView = viewIndex;

            // The in/out animations must be set before setDisplayedChild, because the flipper
            // plays whatever animations are set at the moment of the switch; clearing both makes
            // the switch instant.
            if (useAnimation) {
                if (forward) {
                    flipperView.setInAnimation(flipInAnimation);
                    flipperView.setOutAnimation(flipOutAnimation);
                } else {
                    flipperView.setInAnimation(flipInReverseAnimation);
                    flipperView.setOutAnimation(flipOutReverseAnimation);
                }
            } else {
                flipperView.setInAnimation(null);
                flipperView.setOutAnimation(null);
            }

            flipperView.setDisplayedChild(viewIndex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean getIsReady() {
        return isReady;
    }

    public void setIsReady(boolean value) {
        // Acts only on a real change: becoming ready clears the status message, becoming unready
        // restores the status set in Initialize.
        if (value != isReady) {
            isReady = value;

            if (isReady) {
                statusView.clearStatus();
            } else {
                statusView.setStatus(null, true, false);
            }
        }
    }

    public boolean getIsAlbum() {
        // Matches the UPnP class by prefix, so "object.container.album.musicAlbum" counts as an
        // album; a panel with no list is neither album nor playlist.
        return mediaList == null ? false : mediaList.getMediaClass().startsWith("object.container.album");
    }

    public boolean getIsPlaylist() {
        return mediaList == null ? false : mediaList.getMediaClass().startsWith("object.container.remotePlayList");
    }

    /**
     * Detaches the list's readiness listener and the adapter's data listener, after which the
     * adapter reports zero rows; the mediaList field itself is kept.
     */
    public void cleanUp() {
        if (mediaList != null) {
            mediaList.setIsReadyChangedListener(null);

            if (trackListAdapter != null) {
                trackListAdapter.cleanUp();
            }
        }
    }

    /**
     * mediaList must be non-null, as it is dereferenced at once. The readiness listener marks the
     * panel ready whatever flag it receives and reloads artwork, because the first track can
     * supply artwork once the list has loaded.
     */
    public void setMediaList(int level, IContentDirectory contentDirectory, MediaList mediaList) {
        this.contentDirectory = contentDirectory;
        this.level = level;
        this.mediaList = mediaList;

        mediaList.setIsReadyChangedListener(new MediaList.IsReadyChangedListener() {
            @Override
            public void onIsReadyChanged(MediaList list, boolean isReady) {
                setIsReady(true);
                UpdateAlbumArt();
            }
        });

        TextView albumTitleView = (TextView) findViewById(R.id.albumTitle);
        TextView albumArtistView = (TextView) findViewById(R.id.albumArtist);

        // Only album lists set albumTitle, which updateTransportInfo compares against; playlists
        // show their own title and fixed artist text.
        if (mediaList.getMediaClass().startsWith("object.container.album")) {
            AlbumMediaItem album = (AlbumMediaItem) mediaList.getParent();
            albumTitle = album.getTitle();

            albumTitleView.setText(album.getTitle());
            albumArtistView.setText(album.getArtist());
        } else {
            albumTitleView.setText(mediaList.getTitle());
            albumArtistView.setText("Playlist");
        }

        trackList = (ListViewEx) findViewById(R.id.trackPanelList);
        trackList.setLongClickable(true);
        // The adapter subscribes to the list's data-set changes, so the rows refresh as tracks
        // arrive.
        trackListAdapter = new TrackListAdapter(getContext(), R.layout.album_track_item, R.id.trackTitleTextView, mediaList);

        trackList.setAdapter(trackListAdapter);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MediaObject obj = (MediaObject) parent.getItemAtPosition(position);
                FireItemSelected(obj);
            }
        });

        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MediaObject obj = (MediaObject) parent.getItemAtPosition(position);
                return FireItemLongClick(obj);
            }
        });

        // Drag-and-drop reordering is enabled only for playlists; albums get no drop listener.
        if (getIsPlaylist()) {
            trackList.setDropListener(mDropListener);
        } else {
            trackList.setDropListener(null);
        }

        UpdateAlbumArt();

        // If the list is not ready yet, the readiness listener above marks the panel ready later.
        setIsReady(mediaList.getIsReady());
    }

    protected boolean FireItemLongClick(MediaObject item) {
        // Returns false without a listener, so the list does not treat the long press as handled.
        if (mediaItemSelectedListener != null) {
            return mediaItemSelectedListener.onAlbumMediaItemLongClick(level, mediaList, (TrackMediaItem) item);
        } else {
            return false;
        }
    }

    private void FireItemSelected(MediaObject item) {
        if (mediaItemSelectedListener != null) {
            boolean result = mediaItemSelectedListener.onAlbumMediaItemSelected(level, mediaList, item);

            // When the listener accepts the item, the panel flips to the player, and the player
            // panel waits for an update for this item's ID.
            if (result) {
                flipToView(1, true, true);

                if (playerPanel != null) {
                    playerPanel.waitForItemUpdate(item.getID());
                }
            }
        }
    }

    private boolean FireAlbumLongSelected() {
        // Without a listener the long press on the artwork is left unconsumed.
        if (mediaItemSelectedListener != null) {
            return mediaItemSelectedListener.onAlbumLongClick(level, mediaList);
        } else {
            return false;
        }
    }

    public void setOnAlbumMediaItemSelected(AlbumMediaItemSelectedListener l) {
        mediaItemSelectedListener = l;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Album artwork loading
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ImageLoader.ImageLoadedListener loaderListener = new ImageLoader.ImageLoadedListener() {
        // Runs when a background artwork load finishes and replaces whatever image the artwork
        // view showed.
        @Override
        public void onImageLoaded(ImageLoader.ImageLoaderRequest request, Bitmap bitmap) {
            if (albumArtworkView != null) {
                albumArtworkView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Picks the album's large artwork, else the first row's if that row is a track. A path
     * starting with "/" is decoded as a local file once; anything else is fetched in the
     * background under the album's device name and cache key. Lists without an album parent show
     * the playlist icon. Any exception, such as a malformed URL, is swallowed and the current
     * image stays.
     */
    private void UpdateAlbumArt() {
        String albumArtwork = null;
        String cacheKey = null;

        if (mediaList.getParent() instanceof AlbumMediaItem) {
            AlbumMediaItem album = (AlbumMediaItem) mediaList.getParent();

            if (album != null) {
                albumArtwork = album.getLargeAlbumArtwork();
                cacheKey = album.getLargeAlbumArtworkCacheKey();
            }

            if (albumArtwork == null) {
                // Falls back to the first track only when the list already has rows; an empty or
                // still-loading list leaves the artwork unset until the readiness listener calls
                // this again.
                if (mediaList.size() != 0 && mediaList.get(0) instanceof TrackMediaItem) {
                    TrackMediaItem track = (TrackMediaItem) mediaList.get(0);

                    albumArtwork = track.getLargeAlbumArtwork();
                    cacheKey = track.getLargeAlbumArtworkCacheKey();
                }
            }

            if (albumArtwork != null) {
                try {
                    if (reverseAlbumArtworkCacheKey == null) {
                        reverseAlbumArtworkCacheKey = cacheKey;
                    }

                    if (albumArtwork.startsWith("/")) {
                        // local file
                        if (!isArtworkLoaded) {
                            Drawable icon = new BitmapDrawable(getResources(), albumArtwork);
                            albumArtworkView.setImageDrawable(icon);
                            isArtworkLoaded = true;
                        }
                    } else {
                        ImageLoader.GetDefaultInstance(getContext()).LoadImageInBackground(getContext(), album.getDeviceUniqueName(), cacheKey, new URL(albumArtwork), 0, 0, loaderListener);
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            albumArtworkView.setImageResource(R.drawable.ic_playlist_large);
        }
    }

    /**
     * Exposes the MediaList to the ListView; after cleanUp it reports 0 rows, null items and id
     * -1, then invalidates the list.
     */
    private class TrackListAdapter extends BaseAdapter {
        MediaList mediaList;

        public TrackListAdapter(Context context, int resource, int textResourceId, MediaList mediaList) {
            this.mediaList = mediaList;

            mediaList.setOnDataSetChanged(new MediaList.DataSetChangedListener() {
                public void onDataSetChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        public void cleanUp() {
            if (mediaList != null) {
                mediaList.setOnDataSetChanged(null);
                mediaList = null;

                notifyDataSetInvalidated();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row type follows the panel's list: albums use TrackListItemView, and other lists
            // use TrackMediaItemView built with the content directory and the playlist flag. A
            // recycled convertView is reused whenever one is given.
            if (getIsAlbum()) {
                TrackListItemView view = (TrackListItemView) convertView;

                if (view == null) {
                    view = new TrackListItemView(getContext(), parent);
                }

                MediaObject mediaObject = (MediaObject) getItem(position);
                view.setItem(mediaObject);

                return view;
            } else {
                TrackMediaItemView view = (TrackMediaItemView) convertView;

                if (view == null) {
                    view = new TrackMediaItemView(getContext(), contentDirectory, getIsPlaylist());
                }

                MediaObject mediaObject = (MediaObject) getItem(position);
                view.setTrackItem((TrackMediaItem) mediaObject);

                return view;
            }
        }

        @Override
        public int getCount() {
            return mediaList == null ? 0 : mediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaList == null ? null : mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the media item's own ID rather than the row position.
            return mediaList == null ? -1 : mediaList.get(position).getItemID();
        }
    }

    /**
     * A single album row that observes its MediaObject and redraws its label and now-playing icon
     * whenever the item notifies.
     */
    private class TrackListItemView extends LinearLayout {
        TextView titleTextView;
        ImageView nowPlayingView;
        MediaObject item;

        public TrackListItemView(Context context, ViewGroup parent) {
            super(context);

            // Rows placed in a ListView need AbsListView layout params, full width and as tall as
            // their content.
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.album_track_item, this, false);
            addView(view);

            titleTextView = (TextView) findViewById(R.id.trackTitleTextView);

            nowPlayingView = (ImageView) findViewById(R.id.nowPlayingIcon);
        }

        /**
         * Builds "track. title (duration)". Numbers of 2000 or more are read as disc×1000+track:
         * 2005 gives "2.5. ", 1005 gives "5. " and 12 gives "12. ". A zero number is left out.
         */
        private void updateControls() {
            StringBuilder sb = new StringBuilder();

            if (item instanceof TrackMediaItem) {
                TrackMediaItem ti = (TrackMediaItem) item;

                int nTrack = ti.getOriginalTrackNumber();

                if (ti.getOriginalTrackNumber() != 0) {
                    if (nTrack >= 2000) {
                        sb.append(nTrack / 1000);
                        sb.append('.');
                    }

                    sb.append(nTrack % 1000);
                    sb.append(". ");
                }

                sb.append(ti.getTitle());

                // The duration is added only when it is present, in its shortened display form.
                if (!Utility.isNullOrEmpty(ti.getDuration())) {
                    sb.append(" (");
                    sb.append(trimDuration(ti.getDuration()));
                    sb.append(")");
                }

                if (nowPlayingView != null) {
                    // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
                    // whether or not a row is playing.
                    nowPlayingView.setVisibility(ti.getIsPlaying() ? VISIBLE : INVISIBLE);
                }
            } else {
                sb.append(item.getTitle());

                nowPlayingView.setVisibility(INVISIBLE);
            }

            titleTextView.setText(sb.toString());
        }

        private String trimDuration(String duration) {
            // Converts the duration to seconds and back into display form; if anything fails, the
            // raw string is shown unchanged.
            try {
                int seconds = Utility.durationToSeconds(duration);
                return Utility.secondsToDisplayDuration(seconds);
            } catch (Throwable t) {
                return duration;
            }
        }

        /**
         * Shared by this row for whichever item it currently shows; setItem moves it between
         * items.
         */
        Observer itemObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                updateControls();
            }
        };

        public void setItem(MediaObject value) {
            // When a recycled row gets a new item, the observer moves from the old item to the new
            // one, so updates for the old item no longer redraw this row. The same item does
            // nothing, and null detaches the row without redrawing.
            if (value != item) {
                if (item != null) {
                    item.deleteObserver(itemObserver);
                }

                item = value;

                if (item != null) {
                    item.addObserver(itemObserver);

                    updateControls();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DragListView Support
    ////////////////////////////////////////////////////////////////////////////////////////////////

    DragListView.DragListener mDragListener = new DragListView.DragListener() {
        public void drag(int from, int to) {
        }
    };

    DragListView.DropListener mDropListener = new DragListView.DropListener() {
        // Moves a row by removing it and inserting it again, so `to` indexes the shortened list:
        // from 1 to 3 turns [A,B,C,D] into [A,C,D,B]. Remote playlists are then flushed to save
        // the new order.
        public void drop(int from, int to) {
            if (mediaList != null) {
                MediaObject obj = mediaList.get(from);
                TrackMediaItem item = (TrackMediaItem) obj;

                mediaList.remove(from);
                mediaList.add(to, obj);

                if (mediaList instanceof RemotePlayList) {
                    RemotePlayList playlist = (RemotePlayList) mediaList;
                    playlist.flush();
                }
            }
        }
    };

    @Override
    public void clearStatusMessage() {
        setIsReady(true);
    }

    public void setWorkspaceChildrenDrawnWithCacheEnabled(boolean value) {
        // Sets the drawing cache for this panel's children on the underlying ViewGroup.
        super.setChildrenDrawingCacheEnabled(value);
    }

    public boolean isFastScrolling() {
        // This panel never reports fast scrolling.
        return false;
    }

    /**
     * Every callback receives the panel's level and list. Returning true from
     * onAlbumMediaItemSelected makes the panel flip to the player, and true from either long-click
     * callback consumes the press.
     */
    public interface AlbumMediaItemSelectedListener {
        boolean onAlbumMediaItemSelected(int level, MediaList parent, MediaObject item);

        boolean onAlbumMediaItemLongClick(int level, MediaList parent, TrackMediaItem item);

        boolean onAlbumLongClick(int level, MediaList parent);
    }
}
