/*
 * Launcher activity that switches between the sources tree and a content frame. The content frame
 * holds a stack of list fragments that is kept in step with the levels of MediaItemsDataModel.
 * Level 0 is a fragment that is not on the back stack, and every deeper level is one back-stack
 * entry named "level". The album view is an entry named "album". onCreate builds the tree,
 * registers the device observer (onDestroy removes it), places the play bar in a hidden bottom
 * sheet, and opens the saved home path on a fresh start. Insets feed a status-bar height that the
 * listeners receive. Favourites, home and SMB servers are handled through dialog callbacks.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DeviceTreeViewItem;
import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemDataModel;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaItemSortOrder;
import com.daltevo.media.MediaItemsDataModel;
import com.daltevo.media.MenuTreeViewItem;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.RootTreeViewItem;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.ActionModeEx;
import com.daltevo.netplayer.controls.AlbumBottomSheetBehavior;
import com.daltevo.netplayer.fragments.AddFavoriteAnywayDialogFragment;
import com.daltevo.netplayer.fragments.AddSmbServerDlgFragment;
import com.daltevo.netplayer.fragments.AlbumPseudoActivityFragment;
import com.daltevo.netplayer.fragments.MediaItemViewFragment;
import com.daltevo.netplayer.fragments.MyLicenseChecker;
import com.daltevo.netplayer.fragments.MyTrialLicenseChecker;
import com.daltevo.netplayer.fragments.NavNotSetDialogFragment;
import com.daltevo.netplayer.fragments.PlayBarFragment;
import com.daltevo.netplayer.fragments.PromptForFavoriteNameDialogFragment;
import com.daltevo.netplayer.fragments.RenameFavoriteDialogFragment;
import com.daltevo.netplayer.fragments.SortDialogFragment;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.IntroductoryOverlay;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher. The sources tree (devices, media servers, playlists, favourites) is shown until
 * one is chosen; each opened container is a MediaItemViewFragment on the back stack, an audio
 * album opens the album view, and the play bar sits in a bottom sheet. The flavour's licence gate
 * runs on creation.
 */
public class MainActivity extends MediaActivity
        implements PlayBarFragment.HostInteractionListener,
        AlbumPseudoActivityFragment.AlbumHost,
        SortDialogFragment.Listener,
        AddSmbServerDlgFragment.Listener,
        RenameFavoriteDialogFragment.Listener,
        AddFavoriteAnywayDialogFragment.Listener
{
    /**
     * Read by DownloadSubtitlesDataModel: its re-check of the licensing answer runs only where
     * that check is the gate, in the paid flavours.
     */
    public static boolean enableDownloadSubtitlesDataModel = false;

    /**
     * Told the top window inset in pixels. addStatusBarHeightListener calls it once with the
     * current value, then again on each change.
     */
    public interface StatusBarHeightListener
    {
        void onStatusBarHeightChanged(int heightPx);
    }

    private static final int MAIN_INTENT_MANAGER_ID = 1838;
    /**
     * Preference key used both to save the home path in setAsHome and to read it back in onCreate
     * and the Home command.
     */
    private static final String HOME_NAME = "home";
    /**
     * Name of each back-stack entry above level 0. getLevelCount counts only entries with this
     * name.
     */
    private static final String LEVEL_ENTRY = "level";
    /**
     * Name given to the album view's back-stack entry, so popAlbumViewFragment can pop back to
     * just before it.
     */
    private static final String ALBUM_ENTRY = "album";
    private static final String CONTENT_SHOWN_KEY = "contentShown";

    private Toolbar mToolbar;
    private TreeView treeView;
    private View navPanel;
    private View contentFrame;
    private View mainBody;
    private View playbarFrame;
    private MenuTreeViewItem sourcesRoot;
    private RootTreeViewItem devicesRoot;
    private MenuTreeViewItem mediaServersItem;
    private MenuTreeViewItem smbSharesItem;
    private MenuTreeViewItem playlistsItem;
    private MenuTreeViewItem favoritesItem;
    private MenuItem searchMenuItem;
    /**
     * True while the content frame is visible and the nav panel is hidden. While it is false,
     * getLevelCount reports 0 whatever the back stack holds.
     */
    private boolean contentShown;
    /**
     * Last top inset received. It starts at 0 until the first insets arrive.
     */
    private int statusBarHeight;
    private final ArrayList<StatusBarHeightListener> statusBarHeightListeners = new ArrayList<>();
    /**
     * Only one of these two checkers is created, depending on the build flavour. onDestroy
     * releases whichever one exists.
     */
    private MyTrialLicenseChecker trialLicenseChecker;
    private MyLicenseChecker licenseChecker;

    public MainActivity()
    {
        super(MAIN_INTENT_MANAGER_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        setSupportActionBar(mToolbar);

        navPanel = findViewById(R.id.nav_panel);
        contentFrame = findViewById(R.id.content_frame);
        mainBody = findViewById(R.id.main_body);
        playbarFrame = findViewById(R.id.playbar_frame);

        // The insets are returned unconsumed, so the views below still receive them after the
        // height is recorded.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, insets) -> {
            setStatusBarHeight(insets.getSystemWindowInsetTop());
            return insets;
        });

        treeView = (TreeView) findViewById(R.id.source_tree);
        buildSourcesTree();
        // Keeps the devices branch of the tree current. The matching removal happens in onDestroy.
        getDataModel().addContentDirectoryDeviceObserver(deviceObserver);

        // Popping or pushing levels changes the up button only through refreshUpButton, which
        // reads contentShown.
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshUpButton);

        if (savedInstanceState == null)
        {
            // Fresh start only: the play bar sheet starts hidden, and its fragment is added once.
            // After a restore, the fragment manager brings back the play bar and content fragments
            // itself.
            BottomSheetBehavior.from(playbarFrame).setState(BottomSheetBehavior.STATE_HIDDEN);
            getSupportFragmentManager().beginTransaction().replace(R.id.playbar_frame, PlayBarFragment.newInstance()).commit();
            MediaItem[] home = mPreferences.getHomeLocation(HOME_NAME);
            // When no home is saved, or it is empty, the sources tree stays on screen.
            if (home != null && home.length > 0)
            {
                showStack(home);
            }
        }
        else if (savedInstanceState.getBoolean(CONTENT_SHOWN_KEY))
        {
            // Only the visibility is restored here. The data model and fragments are not rebuilt.
            setContentShown(true);
        }

        startLicenseGate();
    }

    /**
     * The gate the flavour calls for: the trial's billing dialogs, or the licensing check of the
     * paid flavours, which also switches on the subtitle model's re-check.
     */
    private void startLicenseGate()
    {
        if (FlavorConfiguration.getBuildFlavor(this) == FlavorConfiguration.BuildFlavor.TwoPlayerTrial)
        {
            trialLicenseChecker = new MyTrialLicenseChecker(this);
        }
        else
        {
            // The flag is set before the check runs, and nothing in this class sets it back to
            // false.
            enableDownloadSubtitlesDataModel = true;
            licenseChecker = new MyLicenseChecker(this, new MyLicenseChecker.LicenseCallback()
            {
                // The allowed case needs no action here: the activity carries on in the state
                // onCreate left.
                @Override
                public void licenseAllowed(Activity activity)
                {
                }
            });
            licenseChecker.checkLicense();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (trialLicenseChecker != null)
        {
            trialLicenseChecker.close();
            trialLicenseChecker = null;
        }
        if (licenseChecker != null)
        {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }
        // Guarded because getDataModel may return null here. The observer is removed before
        // super.onDestroy runs.
        if (getDataModel() != null)
        {
            getDataModel().removeContentDirectoryDeviceObserver(deviceObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONTENT_SHOWN_KEY, contentShown);
    }

    // ---------------------------------------------------------------------------------------
    // Sources tree
    // ---------------------------------------------------------------------------------------

    private void buildSourcesTree()
    {
        sourcesRoot = new MenuTreeViewItem(this, R.string.sources_title, null, null);
        // The devices branch is the data model's own root item. It is relabelled and shown first,
        // followed by media servers, playlists, favourites and SMB shares.
        devicesRoot = getDataModel().getRootTreeViewItem();
        devicesRoot.setText(getString(R.string.devices_title));
        sourcesRoot.addChild(devicesRoot);
        mediaServersItem = new MenuTreeViewItem(this, R.string.upnp_root_node_name, LocalMediaItemProvider.LOCAL_SERVICE_URL, LocalMediaItemProvider.UPNP_DEVICES_ROOT_NODE_ID);
        sourcesRoot.addChild(mediaServersItem);
        playlistsItem = new MenuTreeViewItem(this, R.string.playlists_node_name, null, null);
        sourcesRoot.addChild(playlistsItem);
        favoritesItem = new MenuTreeViewItem(this, R.string.favorite_locations, null, PlaylistMediaProvider.FAVORITE_LOCATIONS_CONTAINER_NODE_ID);
        sourcesRoot.addChild(favoritesItem);
        smbSharesItem = new MenuTreeViewItem(this, R.string.smb_root_node_title, null, null);
        sourcesRoot.addChild(smbSharesItem);

        treeView.setRootItem(sourcesRoot);
        // Only the devices branch starts expanded.
        devicesRoot.setIsExpanded(true);
        treeView.setOnSelectionChangedListener(new TreeView.OnSelectionChangedListener()
        {
            @Override
            public void onSelectionChanged(TreeViewItem item)
            {
                onSourceSelected(item);
            }
        });
    }

    private final AvailableDevices.DeviceListObserver deviceObserver = new AvailableDevices.SimpleDeviceListObserver()
    {
        @Override
        public void onUpnpDeviceAdded(String deviceId, ClientDeviceInfo device)
        {
            // Removing first means a device announced again with the same ID replaces its entry
            // instead of adding a second one.
            devicesRoot.removeDevice(deviceId);
            devicesRoot.addDevice(device);
        }

        @Override
        public void onUpnpDeviceRemoved(String deviceId)
        {
            devicesRoot.removeDevice(deviceId);
        }
    };

    /**
     * Opens the chosen source as the first level of the media stack.
     */
    private void onSourceSelected(TreeViewItem item)
    {
        // An item that matches no branch leaves stack null, so selecting it does nothing.
        MediaItem[] stack = null;
        if (item instanceof LocalDeviceTreeViewItem)
        {
            // Tested before DeviceTreeViewItem, so an item that passes both instanceof tests takes
            // this branch.
            stack = new MediaItem[] { LocalMediaItemProvider.getLocalMediaDeviceItem(this) };
        }
        else if (item instanceof DeviceTreeViewItem)
        {
            DeviceTreeViewItem deviceItem = (DeviceTreeViewItem) item;
            ClientDeviceInfo info = getDataModel().getContentDirectoryDeviceInfo(deviceItem.getDeviceID());
            // When the data model no longer knows the device, a MediaItem is built from the tree
            // item's own ID, text, icon and node.
            stack = new MediaItem[] { (info != null) ? new MediaItem(info)
                    : new MediaItem(deviceItem.getDeviceID(), deviceItem.getText(), deviceItem.getIconUrl(), deviceItem.getNodeID(), MediaItem.DEVICE_CONTENT_TYPE) };
        }
        else if (item == mediaServersItem)
        {
            stack = new MediaItem[] { LocalMediaItemProvider.UpnpMediaDevicesItem };
        }
        else if (item == playlistsItem)
        {
            stack = PlaylistMediaProvider.getPlaylistRootLocation();
        }
        else if (item == favoritesItem)
        {
            stack = PlaylistMediaProvider.getFavoriteLocationsRootLocation();
        }
        else if (item == smbSharesItem)
        {
            stack = SmbMediaItemProvider.getSmbLocationsRootLocation(this);
        }

        if (stack != null)
        {
            showStack(stack);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Media stack: level i of the MediaItemsDataModel is shown by the i-th list fragment.
    // ---------------------------------------------------------------------------------------

    private MediaItemsDataModel getMediaItems()
    {
        return getDataModel().getMediaItemsDataModel();
    }

    private int getLevelCount()
    {
        FragmentManager fm = getSupportFragmentManager();
        int count = 0;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++)
        {
            // Album entries are not counted, so opening an album does not raise the level count.
            if (LEVEL_ENTRY.equals(fm.getBackStackEntryAt(i).getName()))
            {
                count++;
            }
        }
        // Level 0 has no back-stack entry, hence the + 1. For example, two "level" entries while
        // content is shown means three levels, 0 to 2.
        return contentShown ? count + 1 : 0;
    }

    /**
     * Replaces whatever is shown with the given items as levels 0..n-1, the last one visible.
     */
    private void showStack(MediaItem[] items)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
        {
            // Empties the whole back stack synchronously, so the model can be replaced before any
            // fragment for the new stack exists.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The model is filled before the fragments are created, because each fragment is given a
        // level index into it.
        getMediaItems().setItems(items);
        setContentShown(true);
        // For three items: fragment 0 replaces the frame without a back-stack entry, then
        // fragments 1 and 2 each add a "level" entry, so getLevelCount gives 3 and the last item
        // is shown.
        fm.beginTransaction().replace(R.id.content_frame, MediaItemViewFragment.newInstance(0)).commit();
        for (int i = 1; i < items.length; i++)
        {
            fm.beginTransaction().replace(R.id.content_frame, MediaItemViewFragment.newInstance(i)).addToBackStack(LEVEL_ENTRY).commit();
        }
    }

    private void pushMediaItem(MediaItem mediaItem)
    {
        int level = getLevelCount();
        MediaItemsDataModel mediaItems = getMediaItems();
        // Cuts the model back to the levels actually on screen, dropping entries left by earlier
        // pops. For example, a model of size 4 with 2 visible levels becomes size 2, and the new
        // item lands at index 2.
        mediaItems.setSize(level);
        mediaItems.addStackItem(mediaItem);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MediaItemViewFragment.newInstance(mediaItems.size() - 1))
                .addToBackStack(LEVEL_ENTRY)
                .commit();
    }

    private void showAlbum(MediaItem album)
    {
        // The data model is given the album before its fragment is created, and
        // popAlbumViewFragment clears it again.
        getDataModel().setAlbumViewMediaItem(album);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, AlbumPseudoActivityFragment.create(album))
                .addToBackStack(ALBUM_ENTRY)
                .commit();
    }

    @Override
    public void popAlbumViewFragment()
    {
        getDataModel().setAlbumViewMediaItem(null);
        // Pops the album entry and anything pushed above it.
        getSupportFragmentManager().popBackStack(ALBUM_ENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void setContentShown(boolean shown)
    {
        contentShown = shown;
        contentFrame.setVisibility(shown ? View.VISIBLE : View.GONE);
        navPanel.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (!shown)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null)
            {
                // commitNow removes the fragment synchronously, before the model is cut to size 0
                // on the next line.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
            getMediaItems().setSize(0);
            treeView.setSelectedItem(null);
        }
        refreshUpButton();
    }

    private void refreshUpButton()
    {
        if (getSupportActionBar() != null)
        {
            // The up arrow shows on every content level, including level 0, because back from
            // level 0 returns to the sources tree.
            getSupportActionBar().setDisplayHomeAsUpEnabled(contentShown);
        }
    }

    @Override
    protected boolean handleOnBackPressed()
    {
        // MediaActivity's own back handling comes first. This class only acts when that returns
        // false.
        if (super.handleOnBackPressed())
        {
            return true;
        }
        // With no level left to pop, back returns from the first level to the sources.
        if (contentShown && getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            setContentShown(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMediaItemSelected(MediaItemList mediaItems, MediaItem mediaItem)
    {
        // Audio albums open the album view and are not counted as a level. Every other item
        // becomes a new level.
        if (mediaItem.isAudioAlbum())
        {
            showAlbum(mediaItem);
        }
        else
        {
            pushMediaItem(mediaItem);
        }
        // Always reports the selection as handled.
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Options menu
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submit and typing go to the same handler, told apart by the boolean.
                onSearchTextChanged(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                onSearchTextChanged(newText, false);
                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // Search runs over the list shown; with none there is nothing to search.
                MediaItem current = getCurrentMediaItem();
                // Returning false keeps the search view collapsed. With no level open, or with a
                // search level already on top, no search level is pushed.
                if (current == null || current.isSearch())
                {
                    return false;
                }
                pushMediaItem(MediaItem.makeSearchItem(current));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                MediaItem current = getCurrentMediaItem();
                // Collapsing pops a level only when the top one is the search level.
                if (current != null && current.isSearch())
                {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
        }
        else if (id == R.id.menu_sort)
        {
            MediaItemDataModel model = getCurrentItemModel();
            // With no level open, the dialog starts from NameAscending.
            SortDialogFragment.show(this, (model != null) ? model.getSortOrder() : MediaItemSortOrder.NameAscending);
        }
        else if (id == R.id.menu_home)
        {
            MediaItem[] home = mPreferences.getHomeLocation(HOME_NAME);
            if (home != null && home.length > 0)
            {
                showStack(home);
            }
            else if (!mPreferences.isHomeLocationSet())
            {
                NavNotSetDialogFragment.show(getSupportFragmentManager());
            }
        }
        else if (id == R.id.menu_add_smb_server)
        {
            AddSmbServerDlgFragment.showDialog(this);
        }
        else if (id == R.id.menu_introduction)
        {
            showIntroductoryOverlay();
        }
        else if (id == R.id.menu_settings)
        {
            NetPlayerPreferencesActivity.startActivity(this);
        }
        else if (id == R.id.menu_help)
        {
            startActivity(new Intent(this, HelpActivity.class));
        }
        else
        {
            // Unhandled IDs return the superclass result. Every branch above returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private MediaItemDataModel getCurrentItemModel()
    {
        int level = getLevelCount();
        // The current level is the last one, index level - 1. At the sources tree (level 0) there
        // is none, so this is null.
        return (level > 0) ? getMediaItems().getMediaItemModel(level - 1) : null;
    }

    private MediaItem getCurrentMediaItem()
    {
        MediaItemDataModel model = getCurrentItemModel();
        return (model != null) ? model.getMediaItem() : null;
    }

    @Override
    public void onSortSelected(MediaItemSortOrder sortOrder)
    {
        MediaItemDataModel model = getCurrentItemModel();
        if (model != null)
        {
            model.setSortOrder(sortOrder);
        }
    }

    private void showIntroductoryOverlay()
    {
        // Two pages, one pointing at the sources tree and one at the toolbar. Page changes and
        // completion are stored in the preferences.
        IntroductoryOverlay.Builder builder = new IntroductoryOverlay.Builder(this);
        IntroductoryOverlay.PageBuilder sourcesPage = new IntroductoryOverlay.PageBuilder(this);
        sourcesPage.setLayout(R.layout.intro_page_sources);
        sourcesPage.setView(treeView);
        builder.addPage(sourcesPage.build());
        IntroductoryOverlay.PageBuilder menuPage = new IntroductoryOverlay.PageBuilder(this);
        menuPage.setLayout(R.layout.intro_page_menu);
        menuPage.setView(mToolbar);
        builder.addPage(menuPage.build());
        builder.setOnDismissed(new IntroductoryOverlay.OnOverlayDismissedListener()
        {
            @Override
            public void onOverlayPageChanged(int page)
            {
                mPreferences.setIntroductionPage(page);
            }

            @Override
            public void onOverlaySequenceComplete()
            {
                mPreferences.setHasIntroductoryOverlayBeenShown(true);
            }
        });
        builder.build().show();
    }

    // ---------------------------------------------------------------------------------------
    // Item actions that NowPlayingActivity leaves unsupported
    // ---------------------------------------------------------------------------------------

    @Override
    public void addToFavorites(MediaItem mediaItem)
    {
        // The dialog starts with the item's icon, title and album artist, and the item itself as
        // the target.
        FavoriteLocationInfo info = new FavoriteLocationInfo(mediaItem.getIconResource(), mediaItem.getTitle(this), mediaItem.getAlbumArtist(), null, mediaItem);
        PromptForFavoriteNameDialogFragment.showDialog(getSupportFragmentManager(), info);
    }

    @Override
    public void onPromptForFavoriteNameResult(FavoriteLocationInfo info)
    {
        // A location that is already a favourite is added again only if the user says so.
        PlaylistMediaProvider provider = new PlaylistMediaProvider(this);
        MediaItem target = info.getTargetItem();
        try
        {
            // Checks every stored favourite. The first one whose target has the same node ID and
            // device ID opens the confirm dialog and stops the add. A failure while reading shows
            // an error and adds nothing.
            for (MediaItem favorite : provider.getMediaItemList(this, PlaylistMediaProvider.getFavoriteLocationsRootLocation()[0], 0))
            {
                MediaItem existing = provider.getFavoriteLocationTargetItem(favorite.getNodeID());
                if (existing != null && existing.getNodeID().equals(target.getNodeID()) && Utility.compareStrings(existing.getDeviceID(), target.getDeviceID()))
                {
                    AddFavoriteAnywayDialogFragment.showDialog(getSupportFragmentManager(), info);
                    return;
                }
            }
        }
        catch (Exception e)
        {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
            return;
        }
        addFavoriteLocation(info);
    }

    @Override
    public void onCreateFavoriteAnywayResult(boolean yes, FavoriteLocationInfo info)
    {
        if (yes)
        {
            addFavoriteLocation(info);
        }
    }

    private void addFavoriteLocation(FavoriteLocationInfo info)
    {
        try
        {
            new PlaylistMediaProvider(this).addFavoriteLocation(info);
        }
        catch (Exception e)
        {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    @Override
    public void renameFavoriteLocation(MediaItem mediaItem)
    {
        // The stored info is looked up by node ID so the rename dialog starts from the saved
        // values.
        FavoriteLocationInfo info = new PlaylistMediaProvider(this).getFavoriteLocationInfo(mediaItem.getNodeID());
        RenameFavoriteDialogFragment.showDialog(getSupportFragmentManager(), info, mediaItem);
    }

    @Override
    public void onRenameFavoriteResult(FavoriteLocationInfo info)
    {
        try
        {
            new PlaylistMediaProvider(this).renameFavoriteLocation(info);
        }
        catch (Exception e)
        {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    @Override
    public void removeFavoriteLocation(MediaItem mediaItem)
    {
        try
        {
            new PlaylistMediaProvider(this).removeFavoriteLocation(mediaItem);
        }
        catch (Exception e)
        {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    /**
     * Home is the path of open levels down to the item, so the Home command reopens it.
     */
    @Override
    public void setAsHome(MediaItem mediaItem)
    {
        int level = getLevelCount();
        ArrayList<MediaItem> path = new ArrayList<>();
        // The path holds the open levels minus any search level, then the item. For example,
        // levels [device, folder, search] and item X save [device, folder, X].
        for (int i = 0; i < level; i++)
        {
            MediaItem stackItem = getMediaItems().getStackItem(i);
            if (stackItem != null && !stackItem.isSearch())
            {
                path.add(stackItem);
            }
        }
        // A favourite location is saved as its target's proxy, so Home opens the real place rather
        // than the favourites entry.
        MediaItem target = mediaItem.isFavoriteLocation() ? PlaylistMediaProvider.getTargetMediaItemProxy(mediaItem) : mediaItem;
        path.add(target);
        mPreferences.setHomeLocation(HOME_NAME, path.toArray(new MediaItem[path.size()]));
    }

    @Override
    public void removeSmbLocation(MediaItem mediaItem)
    {
        getDataModel().removeSmbLocation(mediaItem);
    }

    @Override
    public void onAddSmbServer(String server)
    {
        // An empty entry reopens the dialog with the "required" message instead of trying to parse
        // it.
        if (server.isEmpty())
        {
            AddSmbServerDlgFragment.showDialog(this, server, getString(R.string.required_helper));
            return;
        }
        try
        {
            // A malformed server string makes parse throw IllegalArgumentException. The catch
            // below reopens the dialog with its message.
            SmbPath path = SmbPath.parse(server);
            // The discovery service lists the server only once it reports the GUID given here.
            new AsyncIoTask()
            {
                private UUID serverGuid;

                @Override
                protected void doInBackground() throws Exception
                {
                    // The GUID is fetched in the background, and the server is added to the data
                    // model only after it is known.
                    serverGuid = SmbProvider.getCurrentInstance(MainActivity.this).getServerGuid(path);
                }

                @Override
                protected void onPostExecute()
                {
                    getDataModel().addSmbServer(path, serverGuid);
                }

                @Override
                protected void onPostExecuteException(Exception e)
                {
                    // Skipped once the activity is destroyed, since no dialog can be shown then.
                    if (!isDestroyed())
                    {
                        AddSmbServerDlgFragment.showDialog(MainActivity.this, server, e.getMessage());
                    }
                }
            }.execute();
        }
        catch (IllegalArgumentException e)
        {
            AddSmbServerDlgFragment.showDialog(this, server, e.getMessage());
        }
    }

    /**
     * While a list is edited the play bar is switched off.
     */
    @Override
    public void setInEditMode(boolean isEditMode)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.playbar_frame);
        // instanceof is also false for null, so the call is skipped when no play bar fragment is
        // attached.
        if (fragment instanceof PlayBarFragment)
        {
            ((PlayBarFragment) fragment).setEnabled(!isEditMode);
        }
    }

    @Override
    public ActionModeEx startFragmentActionMode(ActionModeEx.Callback toolbarActionModeCallback)
    {
        // Fragment action modes are drawn over this activity's toolbar.
        return startActionModeEx(toolbarActionModeCallback, mToolbar);
    }

    @Override
    public void onPlayNowPlayingItemNow(View view, MediaItem mediaItem)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Passed on only when a list fragment is in the content frame. The album view or an empty
        // frame ignores it.
        if (fragment instanceof MediaItemViewFragment)
        {
            ((MediaItemViewFragment) fragment).onPlayNowPlayingItemNow(view, mediaItem);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Play bar host
    // ---------------------------------------------------------------------------------------

    public void addStatusBarHeightListener(StatusBarHeightListener listener)
    {
        statusBarHeightListeners.add(listener);
        // A new listener is given the current height at once, which is 0 before the first insets
        // arrive.
        listener.onStatusBarHeightChanged(statusBarHeight);
    }

    public void removeStatusBarHeightListener(StatusBarHeightListener listener)
    {
        statusBarHeightListeners.remove(listener);
    }

    private void setStatusBarHeight(int heightPx)
    {
        // Only a real change notifies. Iterating over a copy lets a listener remove itself during
        // the callback without breaking the loop.
        if (statusBarHeight != heightPx)
        {
            statusBarHeight = heightPx;
            for (StatusBarHeightListener listener : new ArrayList<>(statusBarHeightListeners))
            {
                listener.onStatusBarHeightChanged(heightPx);
            }
        }
    }

    @Override
    public boolean isPlaybarActive()
    {
        // The play bar counts as active until the activity starts finishing.
        return !isFinishing();
    }

    @Override
    public String getPlayerHostName()
    {
        // Gives "MainActivity".
        return getClass().getSimpleName();
    }

    @Override
    public HostType getPlayerHostType()
    {
        return HostType.App;
    }

    @Override
    public void onPlaybarStateSettled()
    {
    }

    @Override
    public AlbumBottomSheetBehavior getPlaybarFragmentBehaviour()
    {
        // Needs the layout to give playbar_frame an AlbumBottomSheetBehavior. Any other behaviour
        // makes this cast throw ClassCastException.
        return (AlbumBottomSheetBehavior) BottomSheetBehavior.from(playbarFrame);
    }

    /**
     * Keeps the end of the lists clear of the collapsed play bar.
     */
    @Override
    public void setReserveBottomSheetPeekSpace(int heightPixels)
    {
        // Sets only the bottom padding. Left, top and right are reset to 0.
        mainBody.setPadding(0, 0, 0, heightPixels);
    }

    @Override
    public void setStatusbarScrimAlpha(float value)
    {
    }
}
