/*
 * Displays one track row with a title, album, album icon and now-playing marker, inflating either
 * the draggable or the plain row layout. setTrackItem binds the view to a TrackMediaItem and
 * registers an Observer so any change to the item redraws the row through updateControls. Before
 * that, it drops the previous item's observer and any pending album-art request. When the item has
 * no album-art URI yet, the row queues a metadata request for upnp:albumArtURI and keeps its
 * handle so the request can be cancelled on rebind or detach. Attaching to and detaching from the
 * window add and remove the observer.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;

import java.util.Observable;
import java.util.Observer;

public class TrackMediaItemView extends LinearLayout
{
    /**
     * Handle of the outstanding album-art request; it is only assigned while contentDirectory is
     * non-null, which is why the cancel calls do not check contentDirectory.
     */
    UpnpContentDirectory.MetadataRequestHandle pendingAlbumArtUpdateHandle;
    TextView trackAlbumView;
    LazyImageView trackIconView;
    TextView trackTitleView;
    ImageView nowPlayingView;
    TrackMediaItem item;
    Observer itemObserver;
    /**
     * May be null, in which case no album-art request is queued.
     */
    IContentDirectory contentDirectory;
    
    public TrackMediaItemView(Context context, IContentDirectory contentDirectory, boolean isDraggable)
    {
        super(context);
        this.contentDirectory = contentDirectory;
        initialize(isDraggable);
    }

    private void initialize(boolean isDraggable)
    {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (isDraggable)
            vi.inflate(R.layout.track_edit_itemview, this, true);
        else
            vi.inflate(R.layout.track_itemview, this, true);

        trackTitleView = (TextView) findViewById(R.id.trackTitle);
        trackAlbumView = (TextView) findViewById(R.id.trackAlbum);
        trackIconView = (LazyImageView) findViewById(R.id.trackIcon);
        nowPlayingView = (ImageView) findViewById(R.id.nowPlayingIcon);
    }

    public void setTrackItem(TrackMediaItem value)
    {
        // Setting the same item again does nothing, so the row is not redrawn.
        if (item != value)
        {
            if (item != null)
            {
                item.deleteObserver(itemObserver);
            }

            // Cancelled so no request for the previous item stays outstanding.
            if (pendingAlbumArtUpdateHandle != null)
            {
                contentDirectory.cancelMetadataRequest(pendingAlbumArtUpdateHandle);
                pendingAlbumArtUpdateHandle = null;
            }

            item = value;

            if (item != null)
            {
                // One observer is created per view and reused across items.
                if (itemObserver == null)
                {
                    itemObserver = new Observer()
                    {
                        @Override
                        public void update(Observable observable, Object data)
                        {
                            updateControls();
                        }
                    };
                }

                // java.util.Observable ignores a second addObserver of the same observer, so the
                // re-add in onAttachedToWindow does not double the callbacks.
                item.addObserver(itemObserver);
                updateControls();
            }
        }
    }

    private void updateControls()
    {
        // Rows inside a folder get a numbered title.
        if (item.getIsTrackInFolder())
        {
            StringBuilder title = new StringBuilder();
            int trackNumber = item.getOriginalTrackNumber();
            // Track numbers encode the disc number in the thousands.
            int discNumber = trackNumber / 1000;
            // Disc 1 is left out: 2005 gives "2.5. Title", 1003 gives "3. Title", and 7 gives "7.
            // Title".
            if (discNumber > 1)
            {
                title.append(discNumber);
                title.append('.');
            }
            trackNumber = trackNumber % 1000;

            title.append(trackNumber);
            title.append(". ");
            title.append(item.getTitle());

            trackTitleView.setText(title.toString());
            trackAlbumView.setText(item.getAlbum());
            trackAlbumView.setVisibility(View.VISIBLE);
        }
        else
        {
            trackTitleView.setText(item.getTitle());
            trackAlbumView.setText(item.getAlbum());
            trackAlbumView.setVisibility(View.VISIBLE);
        }

        // Offline items are drawn in half-transparent white, online ones in opaque white.
        int textColor = 0xFFFFFFFF;
        int disabledTextColor = 0x80FFFFFF;

        textColor = item.getIsOnline() ? textColor : disabledTextColor;

        updateTextColor(trackTitleView, textColor);
        updateTextColor(trackAlbumView, textColor);

        if (trackIconView != null)
        {
            int disabledIconColor = 0x80FFFFFF;
            // The tint is 0 for online items and the same half-transparent white for offline ones.
            trackIconView.setTint(item.getIsOnline() ? 0 : disabledIconColor);

            String iconURI = item.getAlbumIconURI();
            // A null URI means the art location is not yet known and triggers a metadata request
            // below, while an empty URI means there is no art, so the icon is cleared. Otherwise
            // the icon loads the URI, keyed by the provider's device name and the item's cache
            // key.
            if (iconURI != null)
            {
                if (iconURI.length()==0)
                    trackIconView.clearURL();
                else
                    trackIconView.setURL(item.getProvider().getDeviceUniqueName(), item.getAlbumIconCacheKey(), iconURI);
            }
            else
            {
                trackIconView.clearURL();

                // Queue a metadata request for the album art URI.
                final UpnpContentDirectory.OnMetadataUpdated pendingAlbumArtUpdate = new UpnpContentDirectory.OnMetadataUpdated()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                    }

                    @Override
                    public void onMetadataReceived(MediaObject mediaObject)
                    {
                    }
                };

                // Any earlier request is cancelled first, so at most one is outstanding per row.
                if (contentDirectory != null)
                {
                    if (pendingAlbumArtUpdateHandle != null)
                        contentDirectory.cancelMetadataRequest(pendingAlbumArtUpdateHandle);
                    pendingAlbumArtUpdateHandle = contentDirectory.queueMetadataRequest(item, "upnp:albumArtURI", pendingAlbumArtUpdate);
                }
            }
        }

        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the track is
        // playing.
        nowPlayingView.setVisibility(item.getIsPlaying() ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the color only when the current default color differs, then re-reads it and throws a
     * RuntimeException if it still differs.
     */
    private void updateTextColor(TextView textView, int textColor)
    {
        ColorStateList colors = textView.getTextColors();
        int currentColor =  colors.getDefaultColor();
        if (currentColor != textColor)
            textView.setTextColor(textColor);

        if (textView.getTextColors().getDefaultColor() != textColor)
        {
            throw new RuntimeException("No. That wasn't it.");
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // itemObserver is null until an item has been set, so a view that never had an item
        // registers nothing.
        if (item != null && itemObserver != null)
        {
            item.addObserver(itemObserver);
            updateControls();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (item != null && itemObserver != null)
        {
            item.deleteObserver(itemObserver);
        }
        // updateControls queues the request again when the row is re-attached and the URI is still
        // unknown.
        if (pendingAlbumArtUpdateHandle != null)
        {
            contentDirectory.cancelMetadataRequest(pendingAlbumArtUpdateHandle);
            pendingAlbumArtUpdateHandle = null;
        }
    }
}
