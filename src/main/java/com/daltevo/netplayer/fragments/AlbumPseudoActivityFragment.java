/*
 * Shows one album, passed in as a parcelable argument, as a full-screen page. The page has a
 * header with the title, artist, cover, a parallax background and a track count, and a child list
 * fragment holds the tracks. The cover can only load once a GlideHost exists, which needs the
 * album's device to be local, SMB or a known content-directory device. Until then, and while the
 * host activity reports a layout animation, the item waits in deferredAlbumCoverItem and is
 * retried when a device is added or the animation ends. A Palette task turns the loaded cover
 * bitmap into the toolbar scrim colour. Observers added during view creation are removed in
 * onDestroyView.
 */
package com.daltevo.netplayer.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.palette.graphics.Palette;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Utility;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FragmentInteractionListener;
import com.daltevo.netplayer.NowPlayingActivity;
import com.daltevo.netplayer.controls.DragDismissActivityBehaviour;
import com.daltevo.netplayer.controls.MediaItemListView;
import com.daltevo.netplayer.controls.UrlImageView;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.FloatingToolbarLayout;

/**
 * The activity is cast to FragmentInteractionListener in onCreateView and to AlbumHost in
 * onBackPressed without checks, so it must implement both or a ClassCastException is thrown.
 */
public class AlbumPseudoActivityFragment extends Fragment
    implements MediaItemViewFragment.OnTrackCountListener,
    FragmentInteractionListener.LayoutAnimationListener
{
    /**
     * Implemented by the hosting activity, which owns the back stack this page is popped from.
     */
    public interface AlbumHost
    {
        void popAlbumViewFragment();
    }


    private static final String ITEM_ARG = "item";
    /**
     * Saving the id from registerMediaItem lets a recreated fragment look up its existing
     * registration instead of registering the album a second time.
     */
    private static final String ALBUM_MEDIA_ID_KEY = "albumMediaKey";
    private MediaItemViewFragment mMediaItemViewFragment;
    private int albumMediaId;
    private MediaItem mediaItem;
    /**
     * Captured from the coordinator view at creation and written back in onDestroyView, so any
     * system UI changes made while this page is shown do not outlive it.
     */
    private int savedUIVisibilityFlags;
    private static final String MEDIA_ITEM_VIEW_TAG = "com.daltevo.MEDIA_ITEM_FRAGMENT";
    private FloatingToolbarLayout mFloatingToolbarLayout;
    private NestedScrollView mScrollView;
    private View mContentFrame;
    private Toolbar mToolbar;
    private MenuItem mediaRouterMenuItem;
    private UrlImageView albumCoverView;
    private GlideHost glideHost;
    private UrlImageView parallaxBackground;
    private TextView albumTitleView;
    private TextView albumArtistView;
    private TextView trackCountView;
    /**
     * Cover item still waiting for a GlideHost or for the host's layout animation to finish; null
     * when nothing is pending, and a later item overwrites an earlier one.
     */
    private MediaItem deferredAlbumCoverItem;
    private int mBottomSheetPeekSpace;
    private DataModelFragment mDataModel;
    private FragmentInteractionListener fragmentInteractionListener;
    private DragDismissActivityBehaviour dragDismissBehaviour;
    /**
     * Only one colour extraction runs at a time: a newer bitmap cancels this task before starting
     * its own.
     */
    private AsyncTask<Bitmap,Void,Integer> getColorsTask;

    /**
     * The item goes into the arguments Bundle rather than a field so it survives fragment
     * recreation; onCreateView reads it back under the same key.
     */
    public static AlbumPseudoActivityFragment create(MediaItem item)
    {
        AlbumPseudoActivityFragment fragment = new AlbumPseudoActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(ITEM_ARG, item);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registering as a layout animation listener here has to come before setAlbumCover below,
        // which asks this listener whether a layout animation is running.
        setFragmentInteractionListener((FragmentInteractionListener)getActivity());

        // Setting the data model also registers the content-directory observer, so a device that
        // appears later can still create the GlideHost.
        setDataModel(DataModelFragment.getInstance(getContext()));

        mediaItem = getArguments().getParcelable(ITEM_ARG);

        View view = inflater.inflate(R.layout.pseudo_activity_album_view, container, false);

        mFloatingToolbarLayout = (FloatingToolbarLayout)view.findViewById(R.id.floating_toolbar_layout);
        mContentFrame = view.findViewById(R.id.content_frame);

        mScrollView = (NestedScrollView)view.findViewById(androidx.preference.R.id.scrollView);
        // Read before this fragment changes anything, so onDestroyView restores the coordinator's
        // original flags.
        savedUIVisibilityFlags = view.findViewById(R.id.coordinator_view).getSystemUiVisibility();

        mToolbar = (Toolbar) view.findViewById(R.id.album_toolbar);
        // Calls the private overload that inflates the menu straight into this standalone toolbar
        // and wires its clicks and media route item.
        onCreateOptionsMenu(mToolbar);

        albumTitleView = (TextView) view.findViewById(R.id.album_title_view);
        albumArtistView = (TextView) view.findViewById(R.id.album_artist_view);
        trackCountView = (TextView) view.findViewById(R.id.track_count_view);
        albumCoverView = (UrlImageView) view.findViewById(R.id.album_image_view);
        albumCoverView.setUseThumbnails(false);
        parallaxBackground = (UrlImageView) view.findViewById(R.id.parallax_background);
        if (parallaxBackground != null)
        {
            parallaxBackground.setUseThumbnails(false);
            mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    // The background moves at half the scroll rate, opposite to the scroll:
                    // scrollY 200 gives a translation of -100 px, which produces the parallax
                    // effect.
                    parallaxBackground.setTranslationY(- scrollY * 0.50f);
                }
            });
        }

        // Neutral grey scrim until a colour from the cover arrives through the palette task or the
        // tinted-image callback.
        setToolbarColor(0xff808080);


        FragmentManager childFm = getChildFragmentManager();

        // On first creation the album is registered with the media items data model to get a new
        // id; on recreation the saved id is reused with getRegisteredMediaItem.
        if (savedInstanceState == null)
        {
            albumMediaId = getDataModel().getMediaItemsDataModel().registerMediaItem(mediaItem);
        }
        else
        {
            albumMediaId = savedInstanceState.getInt(ALBUM_MEDIA_ID_KEY);
            getDataModel().getMediaItemsDataModel().getRegisteredMediaItem(albumMediaId, mediaItem);

        }

        // A new list fragment is built on every view creation and replaces whatever sits in the
        // container; commit() only schedules the transaction, so the listener set next is in place
        // before the child is attached.
        mMediaItemViewFragment = MediaItemViewFragment.newInstance(albumMediaId,true);
        childFm.beginTransaction().replace(R.id.media_list_fragment, mMediaItemViewFragment).commit();
        mMediaItemViewFragment.setTrackCountListener(this);

        if (mediaItem != null)
        {
            // deferredAlbumCoverItem is still null here, so creating the host loads nothing by
            // itself; setAlbumCover below either loads the cover or parks the item until a host
            // exists.
            addGlideHostIfRequired();
            albumTitleView.setText(mediaItem.getTitle());
            albumArtistView.setText(mediaItem.getAlbumArtist());
            setAlbumCover(mediaItem);
        }

        FloatingActionButton playFab = (FloatingActionButton)view.findViewById(R.id.play_fab);
        playFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The data model is set to null in onDestroyView, so a click arriving after that
                // does nothing.
                if (getDataModel() != null)
                {
                    getDataModel().playNow(mediaItem);
                }
            }
        });

        ImageButton moreButton = (ImageButton) view.findViewById(R.id.item_more_button);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the shared media item popup menu anchored on this button and acting on the
                // album item itself.
                MediaItemListView.onMediaItemPopupMenu(getContext(), moreButton, null, getFragmeInteractionListener(), mediaItem);
            }
        });

        getDataModel().addPlayerObserver(mPlayerObserver);
        // getPlaybarSlideOffset always returns 0, so the forced status bar scrim starts at alpha 0
        // until the host calls setPlaybarSlideOffset.
        mFloatingToolbarLayout.setForcedStatusBarScrimAlpha(getPlaybarSlideOffset());

        return view;
    }

    /**
     * Creates the GlideHost at most once, and only when the album's device can serve artwork: it
     * must be local, SMB, or a content-directory device the data model currently knows. On success
     * any parked cover is loaded. Runs from onCreateView and again from the device observer when a
     * UPnP device is added.
     */
    private void addGlideHostIfRequired()
    {
        if (glideHost == null)
        {
            if (mediaItem != null)
            {
                if (mediaItem.isLocalDevice() || mediaItem.isSmbDevice() || (getDataModel().getContentDirectoryDeviceInfo(mediaItem.getDeviceID()) != null))
                {
                    glideHost = new GlideHost(this, getDataModel());
                    deferredSetAlbumCover();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(ALBUM_MEDIA_ID_KEY, albumMediaId);
    }

    private DataModelFragment getDataModel()
    {
        return mDataModel;
    }

    /**
     * The field is cleared before setAlbumCover runs, so that method can park the item again if it
     * is still blocked.
     */
    private void deferredSetAlbumCover()
    {
        if (deferredAlbumCoverItem != null)
        {
            MediaItem temp = deferredAlbumCoverItem;
            deferredAlbumCoverItem = null;
            setAlbumCover(temp);
        }
    }

    @Override
    public void onLayoutAnimationStart()
    {

    }

    /**
     * Retries a cover parked during the animation; setAlbumCover clears the pending field itself.
     */
    @Override
    public void onLayoutAnimationEnd()
    {
        if (deferredAlbumCoverItem!=null)
        {
            setAlbumCover(deferredAlbumCoverItem);
        }
    }

    /**
     * Loads the cover and parallax background, or parks the item if there is no GlideHost yet or
     * the host is animating its layout. The parameter shadows the field of the same name.
     */
    private void setAlbumCover(MediaItem mediaItem)
    {
        deferredAlbumCoverItem = null;

        if (glideHost == null)
        {
            deferredAlbumCoverItem = mediaItem;
            return;
        }

        if (getFragmeInteractionListener().isLayoutAnimating() )
        {
            deferredAlbumCoverItem = mediaItem;
            return;
        }

        albumCoverView.setGlideHost(glideHost);
        // A full bitmap is sent to the palette task; a tinted image already supplies its colour,
        // which is applied straight to the scrim.
        albumCoverView.setOnBitmapReady(new UrlImageView.OnBitmapReadyListener()
            {
                @Override
                public void onImageBitmapReady(Bitmap bitmap)
                {
                    startGetBitmapColor(bitmap);
                }

                @Override
                public void onTintedImageLoaded(int color)
                {
                    setToolbarColor(color);
                }
            });
        albumCoverView.setMediaItem(mediaItem);
        if (parallaxBackground != null)
        {
            parallaxBackground.setGlideHost(glideHost);
            parallaxBackground.setMediaItem(mediaItem);
        }
    }

    /**
     * Moves the layout animation registration from the old listener to the new one; passing null,
     * as onDestroyView does, only unregisters.
     */
    private void setFragmentInteractionListener(FragmentInteractionListener fragmentInteractionListener)
    {
        if (this.fragmentInteractionListener != null)
        {
            this.fragmentInteractionListener.removeLayoutAnimationListener(this);
        }

        this.fragmentInteractionListener = fragmentInteractionListener;
        if (this.fragmentInteractionListener != null)
        {
            this.fragmentInteractionListener.addLayoutAnimationListener(this);
        }
    }

    private FragmentInteractionListener getFragmeInteractionListener()
    {
        return fragmentInteractionListener;
    }

    /**
     * Works out a dark vibrant colour from the bitmap on a background thread, skipping pure white
     * pixels, and applies it to the scrim on the main thread in onPostExecute. A task cancelled by
     * a newer bitmap does not reach onPostExecute, so an older colour cannot overwrite a newer
     * one.
     */
    private void startGetBitmapColor(Bitmap bitmap)
    {
        if (getColorsTask != null)
        {
            getColorsTask.cancel(true);
        }

        final Palette.Filter filter = new Palette.Filter()
        {
            @Override
            public boolean isAllowed(int rgb, float[] hsl)
            {
                // We don't want white...
                return ((rgb & 0xffffff) != 0xffffff);
            }
        };

        getColorsTask = new AsyncTask<Bitmap, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Bitmap... bitmaps)
            {
                Bitmap bitmap = bitmaps[0];
                Palette.Builder paletteBuilder = new Palette.Builder(bitmap);
                Palette.Builder filteredBuilder = paletteBuilder.addFilter(filter);
                Palette palette = filteredBuilder.generate();
                // Opaque black is the fallback when the palette finds no dark vibrant swatch among
                // the allowed pixels.
                return palette.getDarkVibrantColor(0xff000000);
            }

            @Override
            protected void onPostExecute(Integer color)
            {
                setToolbarColor(color);
            }
        };
        getColorsTask.execute(bitmap);
    }

    private void setToolbarColor(int color)
    {
        mFloatingToolbarLayout.setScrimColor(color);
    }


    /**
     * Undoes everything onCreateView set up, and runs before super.onDestroyView so that getView()
     * still returns the inflated view.
     */
    @Override
    public void onDestroyView()
    {
        setFragmentInteractionListener(null);
        if (mediaRouterMenuItem != null)
        {
            MediaRouteActionProvider.unprepare(mediaRouterMenuItem);
            mediaRouterMenuItem = null;
        }
        getDataModel().removePlayerObserver(mPlayerObserver);
        albumCoverView.setGlideHost(null);

        mMediaItemViewFragment.setTrackCountListener(null);

        View coordinatorView = getView().findViewById(R.id.coordinator_view);
        coordinatorView.setSystemUiVisibility(savedUIVisibilityFlags);

        // Also removes the content-directory observer, so a device arriving after the view is gone
        // cannot try to build a GlideHost.
        setDataModel(null);

        super.onDestroyView();
    }

    /**
     * Returns the first album from the local provider, or null when the device has no local
     * albums.
     */
    private MediaItem getFirstLocalAlbum()
    {
        LocalMediaItemProvider provider = new LocalMediaItemProvider();
        MediaItemList albums = provider.getAlbumList(getContext());

        return (albums.size() > 0) ?
            albums.get(0) :
            null;
    }

    /**
     * Called by the child list fragment whenever its count changes; the count picks the matching
     * wording from the track count format string array.
     */
    @Override
    public void onTrackCountChanged(int trackCount)
    {
        String trackCountString = Utility.formatCountString(getContext(),
            R.array.track_count_ordinal_format_strings, trackCount);

        trackCountView.setText(trackCountString);
    }

    private void setForcedStatusBarScrimAlpha(float slideOffset)
    {
        if (mFloatingToolbarLayout != null)
        {
            mFloatingToolbarLayout.setForcedStatusBarScrimAlpha(slideOffset);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Closing is left to the host activity, which pops this page; the navigation icon, the home
     * item and the delete observer all come through here.
     */
    public void onBackPressed()
    {
        ((AlbumHost)getActivity()).popAlbumViewFragment();
        return;
    }





    /**
     * Closes the page when a deleted item matches this album by both node id and device id; the
     * outer this is needed because the parameter shadows the field.
     */
    private final DataModelFragment.IPlayerObserver mPlayerObserver = new DataModelFragment.PlayerObserver()
    {
        @Override
        public void onMediaItemDeleted(MediaItem mediaItem, boolean succeeded)
        {
            if (mediaItem.getNodeID().equals(AlbumPseudoActivityFragment.this.mediaItem.getNodeID()) && mediaItem.getDeviceID().equals(AlbumPseudoActivityFragment.this.mediaItem.getDeviceID()))
            {
                onBackPressed();
            }
        }
    };

    /**
     * Each newly added UPnP device is another chance to create the GlideHost when the album's
     * device was not known at creation.
     */
    private final AvailableDevices.DeviceListObserver mContentDirectoryDeviceObserver = new AvailableDevices.SimpleDeviceListObserver()
    {
        @Override
        public void onUpnpDeviceAdded(String deviceID, ClientDeviceInfo deviceInfo)
        {
            addGlideHostIfRequired();
        }
    };

    /**
     * Same handling as the toolbar's own click listener; the now-playing case passes the toolbar's
     * view for that menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.now_playing)
        {
            View menuItem = mToolbar.findViewById(R.id.now_playing);
            NowPlayingActivity.startActivity(getActivity(), menuItem);
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any media route item from an earlier inflation is unprepared before the menu is inflated
     * again. Always returns true.
     */
    private boolean onCreateOptionsMenu(Toolbar toolbar)
    {
        if (mediaRouterMenuItem != null)
        {
            MediaRouteActionProvider.unprepare(mediaRouterMenuItem);
        }
        toolbar.inflateMenu(R.menu.activity_album);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        Menu menu = toolbar.getMenu();

        // The toolbar's own listener handles its items here; unhandled items return false.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.now_playing)
                {
                    View menuItem = mToolbar.findViewById(R.id.now_playing);
                    NowPlayingActivity.startActivity(getActivity(), menuItem);
                    return true;
                }
                else if (item.getItemId() == android.R.id.home)
                {
                    onBackPressed();
                    return true;
                }

                return false;
            }
        });

        mediaRouterMenuItem = menu.findItem(R.id.media_route_menu_item2);
        if (mediaRouterMenuItem != null)
        {
            MediaRouteActionProvider.prepare(mediaRouterMenuItem, this, toolbar.getContext().getTheme());
        }

        return true;
    }

    /**
     * Entry point the host uses to pass its playbar slide offset on as the forced status bar scrim
     * alpha.
     */
    public void setPlaybarSlideOffset(float slideOffset)
    {
        setForcedStatusBarScrimAlpha(slideOffset);
    }

    private float getPlaybarSlideOffset()
    {
        return 0.0f;
    }

    private void setPlayBar(LinearLayout linearLayout)
    {

    }

    /**
     * Moves the content-directory observer from the old data model to the new one; null only
     * unregisters.
     */
    protected void setDataModel(DataModelFragment dataModelFragment)
    {
        DataModelFragment oldDataModelFragment = this.mDataModel;
        if (oldDataModelFragment != null)
        {
            oldDataModelFragment.removeContentDirectoryDeviceObserver(mContentDirectoryDeviceObserver);
        }
        this.mDataModel = dataModelFragment;

        if (this.mDataModel != null)
        {
            this.mDataModel.addContentDirectoryDeviceObserver(mContentDirectoryDeviceObserver);
        }
    }


}
