/*
 * Hosts the app's settings screens and the static helpers that other code uses to read those
 * settings. makeFragment picks each screen, a PreferenceFragmentCompat, from the class name in
 * EXTRA_SHOW_FRAGMENT. Opening a sub-screen starts a fresh instance of this activity with that
 * name and a title, rather than swapping fragments in place. The activity binds to the caster
 * service and caches its media-server and network state in mMediaServerStarted and mConnected,
 * then hands that state to whichever MediaServerSettingsFragment has registered as listener.
 * Changes to server-related keys are pushed to the service through updateServicePreferences, which
 * holds the push as pending until the service is bound.
 */
package com.daltevo.netplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.daltevo.common.Log;
import com.daltevo.common.StorageHelper;
import com.daltevo.common.Utility;
import com.daltevo.glide.MyAppGlideModule;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.SelectDownloadLocationDialogFragment;
import com.daltevo.smb.SmbPasswordRegistry;
import com.daltevo.twoplayerservice.INetCasterService;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleCacheManager;

import java.io.File;

public class NetPlayerPreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {




    public static final String ACTION_MEDIA_SERVER_PREFS = "com.daltevo.twoplayer2.MEDIA_SERVER_PREFS";

    /**
     * Keys of the two subtitle conversion lists; their stored values are numeric strings that the
     * getters below parse to ints.
     */
    private static final String LOCAL_SUBTITLE_CONVERSION_KEY="local_subtitle_conversion";
    private static final String REMOTE_SUBTITLE_CONVERSION_KEY="remote_subtitle_conversion";

    public static final String EXTERNAL_VIDEO_PLAYER_KEY="externalVideoPlayer";
    public static final String DEFAULT_EXTERNAL_VIDEO_PLAYER ="";
    // Its own key: externalVideoPlayer holds the player's name as a string, and a boolean stored
    // under the same key would make either read throw ClassCastException.
    public static final String PROMPT_FOR_EXTERNAL_VIDEO_PLAYER_KEY ="promptForExternalVideoPlayer";
    public static final boolean DEFAULT_PROMPT_FOR_EXTERNAL_VIDEO_PLAYER =true;
    public static final String IMAGE_PLAYER_DELAY_KEY = "imagePlayerDelay";

    /**
     * Stored string values of the screen lock list; getScreenLockPreference maps them to the int
     * constants further down, and an unset key counts as the never value.
     */
    public static final String SCREEN_LOCK_KEY ="screenLock";
    public static final String SCREEN_LOCK_NEVER_KEY ="no_lock";
    public static final String SCREEN_LOCK_DEFAULT_KEY =SCREEN_LOCK_NEVER_KEY;
    public static final String SCREEN_LOCK_WHEN_PLUGGED_IN_KEY ="plugged_in";
    public static final String SCREEN_LOCK_ALWAYS_KEY = "always";

    public static final String MEDIA_SERVER_NAME_KEY ="MediaServerName";


    /**
     * Holds a string count of megabytes. The download screen writes "100" on its first visit if
     * the key is unset, and getMinimumDriveSpace converts the value to bytes.
     */
    public static final String MINIMUM_DISK_SPACE = "MinimumDiskSpace";

    /**
     * Results of getScreenLockPreference, one per stored string value above.
     */
    public static final int SCREEN_LOCK_NEVER =0;
    public static final int SCREEN_LOCK_WHEN_PLUGGED_IN =1;
    public static final int SCREEN_LOCK_ALWAYS =2;

    /**
     * No EXTRA_SHOW_FRAGMENT is added, so onCreate's makeFragment(null) shows RootSettingsFragment
     * and the action bar keeps its default title.
     */
    public static void startActivity(Context context){
        Intent intent=new Intent(context, NetPlayerPreferencesActivity.class);
        context.startActivity(intent);
    }

    /**
     * Yields the empty string when no player has been chosen.
     */
    public static String getExternalVideoPlayer(SharedPreferences prefs){
        return prefs.getString(EXTERNAL_VIDEO_PLAYER_KEY,DEFAULT_EXTERNAL_VIDEO_PLAYER);
    }

    public static boolean promptForExternalVideoPlayer(SharedPreferences prefs){
        return prefs.getBoolean(PROMPT_FOR_EXTERNAL_VIDEO_PLAYER_KEY,DEFAULT_PROMPT_FOR_EXTERNAL_VIDEO_PLAYER);
    }
    /**
     * Uses commit rather than apply, so the value is written to disk before the call returns.
     */
    public void setPromptForExternalVideoPlayer(SharedPreferences prefs, boolean value){
        prefs.edit().putBoolean(PROMPT_FOR_EXTERNAL_VIDEO_PLAYER_KEY,value).commit();
    }


    /**
     * Any stored value other than the two recognised strings gives SCREEN_LOCK_NEVER, and so does
     * a missing key. For example "plugged_in" gives 1, "always" gives 2, and "xyz" gives 0.
     */
    public static int getScreenLockPreference(SharedPreferences prefs){
        String lockBehavior=prefs.getString(SCREEN_LOCK_KEY,SCREEN_LOCK_DEFAULT_KEY);
        if(SCREEN_LOCK_WHEN_PLUGGED_IN_KEY.equals(lockBehavior)){
            return SCREEN_LOCK_WHEN_PLUGGED_IN;
        }
        else if(SCREEN_LOCK_ALWAYS_KEY.equals(lockBehavior)){
            return SCREEN_LOCK_ALWAYS;
        }
        return SCREEN_LOCK_NEVER;
    }

    /**
     * Falls back to "2" when unset. A stored value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getLocalSubtitleConversionBehaviour(SharedPreferences prefs){
        String s=prefs.getString(LOCAL_SUBTITLE_CONVERSION_KEY,"2");
        return Integer.parseInt(s);
    }

    /**
     * Same parsing as the local variant, under its own key, also defaulting to 2.
     */
    public static int getRemoteSubtitleConversionBehaviour(SharedPreferences prefs){
        String s=prefs.getString(REMOTE_SUBTITLE_CONVERSION_KEY,"2");
        return Integer.parseInt(s);
    }

    /**
     * Fills in the name only when the key is absent, using the device model. An existing value is
     * kept, even an empty one. apply updates the in-memory preferences at once and writes to disk
     * later.
     */
    public static void setDefaultServerName(SharedPreferences prefs){
        String s=prefs.getString(MEDIA_SERVER_NAME_KEY,null);
        if(s==null){
            s= Build.MODEL;
            prefs.edit().putString(MEDIA_SERVER_NAME_KEY,s).apply();
        }
    }

    /**
     * Channel the activity uses to push service state to the media server screen. The activity
     * holds at most one listener, and calls it at once with the current values when it is
     * registered.
     */
    private interface MediaServerEnabledListener{
        void onMediaServerStateChanged(boolean enabled);
        void onNetworkConnectionChanged(boolean networkConnected);
    }

    /**
     * Screen shown when no fragment name is given, for example when the activity is opened through
     * startActivity.
     */
    public static class RootSettingsFragment extends PreferenceFragmentCompat{

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The rootKey argument is ignored; passing null inflates the whole resource as this
            // screen.
            setPreferencesFromResource(R.xml.preference_root, (String) null);
        }
    }


    /**
     * Sets the list's summary to the display entry at the position of the stored value among the
     * entry values. The summary is left untouched when the list is missing, the key is unset, or
     * the stored value matches no entry. Example: with entry values
     * {"no_lock","plugged_in","always"} and "always" stored, ix becomes 2 and the third entry
     * becomes the summary.
     */
    private static void updateListPreferenceSummary(SharedPreferences prefs,ListPreference list){
        if(list==null)
            return;

        // Set summary to be the user-description for the selected value
        String currentValue = prefs.getString(list.getKey(), null);

        CharSequence[] entries=list.getEntries();
        CharSequence[] entryValues=list.getEntryValues();

        int ix=-1;
        // Uses exact string comparison. equals on a null currentValue returns false, so an unset
        // key ends the loop with ix still -1.
        for(int i=0;i<entryValues.length;i++){
            if(entryValues[i].equals(currentValue)){
                ix=i;
                break;
            }
        }
        if(ix<0)
            return;

        list.setSummary(entries[ix]);
    }
    /**
     * Same lookup, but the summary text comes from a separate string array indexed in parallel
     * with the entry values, so a longer description than the list's own entry can be shown. That
     * array needs at least as many items as there are entry values, or entries[ix] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void updateListPreferenceSummary(SharedPreferences prefs,ListPreference list,int stringArrayResourceId){
        if(list==null)
            return;

        // Set summary to be the user-description for the selected value
        String currentValue = prefs.getString(list.getKey(), null);

        CharSequence[] entries=list.getContext().getResources().getStringArray(stringArrayResourceId);
        CharSequence[] entryValues=list.getEntryValues();

        int ix=-1;
        for(int i=0;i<entryValues.length;i++){
            if(entryValues[i].equals(currentValue)){
                ix=i;
                break;
            }
        }
        if(ix<0)
            return;

        list.setSummary(entries[ix]);
    }
    /**
     * Instead of replacing the current fragment, opens a new instance of this activity that shows
     * the requested screen, so Back returns to the previous screen through the activity stack. For
     * names makeFragment does not know it returns false and leaves the click unhandled here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        String fragmentName=pref.getFragment();

        // The instance built here only checks that the name is known; the new activity builds its
        // own in onCreate.
        Fragment fragment = makeFragment(fragmentName);
        if(fragment!=null){
            Intent intent=new Intent(this,NetPlayerPreferencesActivity.class);
            intent.putExtra(EXTRA_SHOW_FRAGMENT, fragmentName);
            intent.putExtra(EXTRA_TITLE, pref.getTitle());
            startActivity(intent);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Maps a fragment class name to a new instance. A null name means the root screen. Any other
     * unknown name yields null, which makes onCreate finish the activity.
     */
    private Fragment makeFragment(String fragmentName) {
        if(fragmentName==null){
            return new RootSettingsFragment();
        }
        else if (MediaServerSettingsFragment.class.getName().equals(fragmentName)) {
            return new MediaServerSettingsFragment();
        } else if (SubtitleSettingsFragment.class.getName().equals(fragmentName)) {
            return new SubtitleSettingsFragment();
        } else if (GeneralOptionsFragment.class.getName().equals(fragmentName)) {
            return new GeneralOptionsFragment();
        } else if (DownloadAndSyncSettings.class.getName().equals(fragmentName)) {
            return new DownloadAndSyncSettings();
        }
        return null;
    }

    /**
     * Keeps the summaries of both subtitle conversion lists in step with their stored values,
     * using the long-description arrays rather than the lists' own entries.
     */
    public static class SubtitleSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
        private SharedPreferences sharedPrefs;
        NetPlayerPreferencesActivity activity;

        Handler handler=new Handler();
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.subtitle_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            // Registered here and unregistered in onDestroyView, so the listener lives only as
            // long as the view.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            // findPreference already works here because onCreatePreferences inflated the screen
            // before onCreateView is called.
            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(LOCAL_SUBTITLE_CONVERSION_KEY),R.array.local_subtitle_conversion_long_descriptions);
            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(REMOTE_SUBTITLE_CONVERSION_KEY),R.array.remote_subtitle_conversion_long_descriptions);


            return super.onCreateView(inflater, container, savedInstanceState);
        }


        @Override
        public void onDestroyView() {
            // Must mirror the registration in onCreateView. The fields are cleared after
            // super.onDestroyView so that a later callback cannot reach this fragment's stale
            // state.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
            sharedPrefs=null;
            activity=null;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(LOCAL_SUBTITLE_CONVERSION_KEY),R.array.local_subtitle_conversion_long_descriptions);
            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(REMOTE_SUBTITLE_CONVERSION_KEY),R.array.remote_subtitle_conversion_long_descriptions);
        }
    }

    /**
     * Screen for the server name, the enable switch and the two auto-start options. The enable
     * switch shows the service state pushed from the activity, and user toggles go to the
     * activity, which asks the service to start or stop.
     */
    public static class MediaServerSettingsFragment extends PreferenceFragmentCompat implements MediaServerEnabledListener{
        private SharedPreferences sharedPrefs;
        NetPlayerPreferencesActivity activity;
        private CheckBoxPreference enableMediaServerPreference;

        Handler handler=new Handler();
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.server_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            final String mediaServerNameKey =MEDIA_SERVER_NAME_KEY;
            String serverName=sharedPrefs.getString(mediaServerNameKey,null);


            final EditTextPreference pref = (EditTextPreference)super.findPreference(mediaServerNameKey);

            // The current name is shown as the title of the edit preference, not as its summary.
            pref.setTitle(serverName);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Example: entering "  Den  " sets the title "Den", commits "Den" itself and
                    // rejects the raw text. Entering only blanks stores Build.MODEL the same way.
                    // Entering exactly "Den" returns true, so the framework saves it unchanged.
                    String newServerName = (String) newValue;
                    String sCompare = newServerName.trim();
                    if (sCompare.length() == 0) {
                        sCompare = Build.MODEL;
                    }
                    pref.setTitle(sCompare);
                    if (newServerName.equals(sCompare))
                        return true;

                    // Store the trimmed (or default) name instead of the entered value.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(mediaServerNameKey, sCompare);
                    editor.commit();
                    pref.setDefaultValue(sCompare);
                    // Returning false stops the framework from saving the raw text, which would
                    // otherwise overwrite the trimmed value that was just committed.
                    return false;
                }
            });

            enableMediaServerPreference =(CheckBoxPreference)findPreference("EnableMediaServerIndicator");
            // The cast requires this fragment to be hosted by NetPlayerPreferencesActivity.
            // Registering triggers an immediate callback with the current server and network
            // state.
            activity =(NetPlayerPreferencesActivity)getActivity();
            activity.setMediaServerEnabledListener(this);
            enableMediaServerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The flag is true only while onMediaServerStateChanged sets the box itself,
                    // so a change arriving in that window is not forwarded as a start or stop
                    // request.
                    if(!mUpdatingMediaServerEnabled){
                        setMediaServerStarted((boolean)newValue);
                    }
                    return true;
                }
            });
            CheckBoxPreference wifiAutoStartPref=(CheckBoxPreference) findPreference("EnableServerWhenConnected");
            // A checked auto-start option is stored under its key and later pushed to the service
            // by the activity's updateServicePreferences.
            CheckBoxPreference powerAutoStartPref=(CheckBoxPreference)findPreference("EnableServerWhenPluggedIn");
            // The two auto-start options are mutually exclusive.
            wifiAutoStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning this option on while the other is checked clears the other. The
                    // clear is posted so that it runs after the current change has been applied,
                    // not inside the change callback. Turning an option off never touches the
                    // other.
                    if(((Boolean)newValue)&&powerAutoStartPref.isChecked()){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                powerAutoStartPref.setChecked(false);
                            }
                        });
                    }
                    return true;
                }
            });
            powerAutoStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(((Boolean)newValue)&&wifiAutoStartPref.isChecked()){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                wifiAutoStartPref.setChecked(false);
                            }
                        });

                    }
                    return true;
                }
            });
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Does nothing once onDestroyView has cleared activity.
         */
        private void setMediaServerStarted(boolean newState){
            if(activity!=null){
                activity.setMediaServerStarted(newState);
            }
        }

        @Override
        public void onDestroyView() {
            // Detaches from the activity before the view is torn down, so the activity stops
            // calling into this fragment's preferences.
            activity.setMediaServerEnabledListener(null);

            if(enableMediaServerPreference !=null) {
                enableMediaServerPreference.setOnPreferenceChangeListener(null);
            }
            super.onDestroyView();
            activity=null;
        }

        /**
         * Re-entrancy flag read by the enable switch's change listener.
         */
        boolean mUpdatingMediaServerEnabled;
        @Override
        public void onMediaServerStateChanged(boolean enabled) {
            if(enableMediaServerPreference !=null){
                if(enabled!= enableMediaServerPreference.isChecked()){
                    mUpdatingMediaServerEnabled=true;
                    enableMediaServerPreference.setChecked(enabled);
                    mUpdatingMediaServerEnabled=false;
                }
            }
        }

        @Override
        public void onNetworkConnectionChanged(boolean networkConnected) {
            if(enableMediaServerPreference !=null){
                if(networkConnected){
                    enableMediaServerPreference.setSummary(getActivity().getString(R.string.server_pref_enable_cb_summary));
                    enableMediaServerPreference.setEnabled(true);
                }
                else{
                    enableMediaServerPreference.setSummary(getActivity().getString(R.string.server_pref_enable_but_no_network_connection_cb_summary));
                    enableMediaServerPreference.setEnabled(false);
                }
            }
        }
    }



    /**
     * Keeps the summaries of the screen lock and image player delay lists in step with their
     * stored values.
     */
    public static class GeneralOptionsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences sharedPrefs;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.general_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(SCREEN_LOCK_KEY));
            updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(IMAGE_PLAYER_DELAY_KEY));
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each summary is refreshed only for its own key; other keys are ignored.
            if(key.equals(SCREEN_LOCK_KEY)){
                updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(SCREEN_LOCK_KEY));
            }
            if(key.equals(IMAGE_PLAYER_DELAY_KEY)){
                updateListPreferenceSummary(sharedPrefs,(ListPreference)findPreference(IMAGE_PLAYER_DELAY_KEY));
            }
        }

        @Override
        public void onDestroyView() {
            // Pairs with the registration in onCreateView.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }

    }

    /**
     * Manages the download location, the minimum free space and three caches: thumbnails,
     * subtitles and share credentials. Tapping a cache row opens a yes/cancel dialog. Its answer
     * arrives in onActivityResult under that row's request code and starts the matching delete,
     * after which refreshCachePreferences recomputes the summaries.
     */
    public static class DownloadAndSyncSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, SelectDownloadLocationDialogFragment.Listener {

        private static final int DOWNLOAD_LOCATION_REQUEST_CODE=18;
        private static final int REQUEST_CODE_DELETE_THUMBNAILS=19;
        /**
         * Codes 19, 20 and 21 are consecutive and all differ from the download location code 18,
         * so onActivityResult can tell the four results apart.
         */
        private static final int REQUEST_CODE_DELETE_SUBTITLES=REQUEST_CODE_DELETE_THUMBNAILS+1;
        private static final int REQUEST_CODE_DELETE_CREDENTIALS=REQUEST_CODE_DELETE_SUBTITLES+1;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.download_and_sync_preferences);
        }

        private static final CharSequence THUMBNAIL_CACHE_PREFERENCE ="ThumbnailCache";
        private static final CharSequence SUBTITLE_CACHE_PREFERENCE ="SubtitleCache";
        private static final CharSequence CREDENTIAL_CACHE_PREFERENCE = "CredentialCache";
        private NetPlayerPreferences sharedPrefs;

        private ListPreference minimumDiskSpace;
        private Preference downloadLocation;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // Wraps the default preferences; getSharedPreferences gives the underlying store used
            // for reads and edits below.
            sharedPrefs = new NetPlayerPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            // Seeds the minimum disk space with "100" on the first visit so the list summary has a
            // value to match. apply updates memory at once, so the updateListPreferenceSummary
            // call below already sees it.
            String currentValue = sharedPrefs.getSharedPreferences().getString(MINIMUM_DISK_SPACE, null);
            if(currentValue==null){
                sharedPrefs.getSharedPreferences().edit().putString(MINIMUM_DISK_SPACE,"100").apply();
            }
            subtitleCacheManager=SubtitleCacheManager.getInstance(getContext());

            minimumDiskSpace =(ListPreference)findPreference(MINIMUM_DISK_SPACE);
            downloadLocation =findPreference("DownloadLocation");
            downloadLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectDownloadDrive();
                    return true;
                }
            });
            thumbnailCachePreference=findPreference(THUMBNAIL_CACHE_PREFERENCE);
            subtitleCachePreference=findPreference(SUBTITLE_CACHE_PREFERENCE);
            credentialCachePreference=findPreference(CREDENTIAL_CACHE_PREFERENCE);


            thumbnailCachePreference.setOnPreferenceClickListener(preference -> {
                acceptDialog(R.string.delete_thumnails_prompt, REQUEST_CODE_DELETE_THUMBNAILS);
                return true;
            });

            subtitleCachePreference.setOnPreferenceClickListener(preference->{
                acceptDialog(R.string.delete_cached_subtitles_prompt, REQUEST_CODE_DELETE_SUBTITLES);
                return true;
            });

            // The lambda parameter shadows the field of the same name; the body uses neither.
            credentialCachePreference.setOnPreferenceClickListener(credentialCachePreference->{
                acceptDialog(R.string.delete_share_credentials_prompt, REQUEST_CODE_DELETE_CREDENTIALS);
                return true;
            });
            updateListPreferenceSummary(sharedPrefs.getSharedPreferences(), minimumDiskSpace);
            refreshDownloadLocationPreference();
            refreshCachePreferences();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        private SubtitleCacheManager subtitleCacheManager;

        private StorageHelper storageHelper;

        /**
         * Builds a new StorageHelper on every call, so the summary reflects the drive that is
         * preferred at that moment, for example right after a selection.
         */
        private void refreshDownloadLocationPreference(){

            storageHelper = new StorageHelper(getActivity());

            downloadLocation.setSummary(storageHelper.getPreferredDriveEntry().getDisplayName());
        }

        /**
         * Measures both cache folders off the main thread and then updates all three summaries.
         * Returns at once when getContext is null, as when the fragment is detached. The folders
         * and the application context are captured first, so the background work does not call
         * back into the fragment.
         */
        private void refreshCachePreferences(){
            if(this.getContext()==null) return;
            final File subtitleCache= SubtitleCacheDatabase.getFileStorageDirectory(this.getContext());
            final File glideCache= MyAppGlideModule.getDiskCacheDirectory(this.getContext());
            final Context applicationContext=this.getContext().getApplicationContext();
            new AsyncTask<Void, Void, Void>(){

                long subtitleCacheSize;
                long glideCacheSize;

                @Override
                protected Void doInBackground(Void... voids) {
                    subtitleCacheSize=getTotalFileSize(subtitleCache);
                    glideCacheSize=getTotalFileSize(glideCache);
                    return null;
                }

                // Recursive size of a folder, skipping hidden sub-folders.
                private long getTotalFileSize(File folder){
                    File[] files=folder.listFiles();
                    if(files==null)
                        return 0;

                    long total=0;
                    for(File file:files){
                        long size=0;
                        if(file.isDirectory()){
                            if(file.getName().startsWith("."))
                                continue;
                            size=getTotalFileSize(file);
                        }
                        else{
                            size=file.length();
                        }
                        total+=size;
                    }
                    return total;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after both sizes are known. The credential count is
                    // read here rather than in the background.
                    thumbnailCachePreference.setSummary(Utility.formatFileSize(applicationContext,glideCacheSize));
                    subtitleCachePreference.setSummary(Utility.formatFileSize(applicationContext,subtitleCacheSize));

                    int credentials=SmbPasswordRegistry.getInstance(applicationContext).getNumberOfPasswords();
                    credentialCachePreference.setSummary(Utility.formatCountString(applicationContext,R.array.credentials_items_ordinal_format_strings,credentials));
                }
            }.execute();
        }

        /**
         * Glide requires clearDiskCache to run off the main thread, hence the background task. The
         * summaries are refreshed once it finishes.
         */
        private void onDeleteThumbnails(){
            final Context applicationContext=this.getContext().getApplicationContext();
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    Glide.get(applicationContext).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    refreshCachePreferences();
                }
            }.execute();
        }

        /**
         * Deletes the subtitle cache in the background, then refreshes the summaries on the main
         * thread.
         */
        private void onDeleteSubtitles(){
            final SubtitleCacheManager cacheManager=SubtitleCacheManager.getInstance(this.getContext());
            final Context applicationContext=this.getContext().getApplicationContext();
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    cacheManager.deleteCache(applicationContext);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    refreshCachePreferences();
                }
            }.execute();
        }

        /**
         * Clears the saved passwords on the calling thread before refreshing, so the credential
         * count read afterwards reflects the clear.
         */
        private void onDeleteCredentials(){
            SmbPasswordRegistry.getInstance(this.getContext()).clearPasswords();
            refreshCachePreferences();
        }

        private Preference thumbnailCachePreference;
        private Preference subtitleCachePreference;
        private Preference credentialCachePreference;

        /**
         * The dialog reports back to this fragment through onActivityResult with the given request
         * code; only RESULT_OK starts a delete.
         */
        private void acceptDialog(int promptTextResId, int requestCode){
            Utility.YesCancelDialogFragment.show(this,promptTextResId,R.string.delete_button,requestCode);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the minimum disk space summary depends on a stored value; the location and
            // cache summaries are refreshed by their own paths.
            if(key.equals(MINIMUM_DISK_SPACE)){
                updateListPreferenceSummary(sharedPrefs.getSharedPreferences(), minimumDiskSpace);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A non-OK result, such as a cancelled dialog, and any code not handled below go to
            // the superclass.
            if (resultCode == RESULT_OK) {
                // For the download location, the chosen drive is applied first, and then the
                // summary is rebuilt from the new preferred drive.
                if (requestCode==DOWNLOAD_LOCATION_REQUEST_CODE) {
                    SelectDownloadLocationDialogFragment.onRequestCodeReceived(this, data);
                    refreshDownloadLocationPreference();
                    return;
                }
                else switch (requestCode){
                    case DOWNLOAD_LOCATION_REQUEST_CODE:{
                        SelectDownloadLocationDialogFragment.onRequestCodeReceived(this, data);
                        refreshDownloadLocationPreference();
                        return;
                    }
                    case REQUEST_CODE_DELETE_THUMBNAILS:{
                        onDeleteThumbnails();
                        return;
                    }
                    case REQUEST_CODE_DELETE_SUBTITLES:{
                        onDeleteSubtitles();
                        return;
                    }
                    case REQUEST_CODE_DELETE_CREDENTIALS:{
                        onDeleteCredentials();
                        return;
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * The selection comes back through onActivityResult with DOWNLOAD_LOCATION_REQUEST_CODE;
         * drive type changes also arrive through onDownloadDriveTypeChanged.
         */
        private void selectDownloadDrive(){
            SelectDownloadLocationDialogFragment.showDialog(this, DOWNLOAD_LOCATION_REQUEST_CODE);
        }

        @Override
        public void onDestroyView() {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }

        @Override
        public void onDownloadDriveTypeChanged() {
            refreshDownloadLocationPreference();
        }
    }


    /**
     * Intent extras that onCreate and setupActionBar read: the fragment class name to show and the
     * action bar title.
     */
    public static final String EXTRA_SHOW_FRAGMENT = "com.daltevo.settings.SHOW_FRAGMENT";
    public static final String EXTRA_TITLE = "com.daltevo.settings.TITLE";

    /**
     * Preference resources of the four sub-screens, without the root screen.
     */
    public static int[] DEFAULT_PREFERENCE_XML_FILES={
            R.xml.general_preferences,
            R.xml.server_preferences,
            R.xml.subtitle_preferences,
            R.xml.download_and_sync_preferences,
    };

    private CheckBoxPreference enableMediaServerPreference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();

        connectToTwoPlayerService();

        sharedPrefs = Utility.getDefaultSharedPreferences(NetPlayerPreferencesActivity.this);

        sharedPrefs.registerOnSharedPreferenceChangeListener(prefsChangedListener);

        Intent intent=getIntent();

        String fragmentName=intent.getStringExtra(EXTRA_SHOW_FRAGMENT);
        Fragment fragment = makeFragment(fragmentName);
        if(fragment==null) {
            finish();
        }
        else {

            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commit();

        }
    }

    /**
     * The title comes from the extra set in onPreferenceStartFragment; with no extra the default
     * title stays.
     */
    private void setupActionBar() {
        ActionBar bar=getSupportActionBar();
        if(bar!=null) {
            bar.setDisplayHomeAsUpEnabled(true);
            CharSequence title=getIntent().getStringExtra(EXTRA_TITLE);
            if(title!=null)
                bar.setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsChangedListener);
        disconnectFromTwoPlayerService();
        super.onDestroy();
    }

    protected INetCasterService twoPlayerService;

    private IBinder twoPlayerServiceBinder;
    /**
     * When the service process dies, the observer handle is dropped because it is no longer valid,
     * and the activity closes unless it is already tearing down.
     */
    private IBinder.DeathRecipient binderDeathRecipient=new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {


            mNetworkStatusObserverHandle=0;
            if(!disconnecting)
                NetPlayerPreferencesActivity.this.finish();
        }
    };

    private MediaServerEnabledListener mediaServerEnabledListener;

    /**
     * Registering replays the cached server and network state at once, so a new fragment shows the
     * right values without waiting for the next service callback. Passing null detaches the
     * current listener.
     */
    private void setMediaServerEnabledListener(MediaServerEnabledListener mediaServerEnabledListener){
        this.mediaServerEnabledListener=mediaServerEnabledListener;
        if(this.mediaServerEnabledListener!=null){
            this.mediaServerEnabledListener.onMediaServerStateChanged(mMediaServerStarted);
            this.mediaServerEnabledListener.onNetworkConnectionChanged(mConnected);
        }
    }

    boolean mConnected;
    /**
     * Notifies only on an actual change. mConnected starts false, so the enable switch stays
     * disabled until the service reports a connected status.
     */
    protected void setNetworkConnected(boolean connected){
        if(this.mConnected!=connected){
            this.mConnected =connected;
            if(this.mediaServerEnabledListener!=null){
                this.mediaServerEnabledListener.onNetworkConnectionChanged(this.mConnected);
            }
        }
    }

    /**
     * Path for toggles made in the user interface: the change is also sent to the service.
     */
    private void setMediaServerStarted(boolean serverStarted){
        setMediaServerStarted(serverStarted,true);
    }

    private boolean mMediaServerStarted;

    /**
     * Updates the cached state, notifies the listener and, when requestServiceChange is true and
     * the service is bound, asks the service to start or stop. Calls that originate from the
     * service pass false, so a state the service reported is not sent back to it. If the state is
     * unchanged, nothing happens.
     */
    private void setMediaServerStarted(boolean serverStarted,boolean requestServiceChange){

        if(this.mMediaServerStarted !=serverStarted){
            mMediaServerStarted =serverStarted;
            if(this.mediaServerEnabledListener!=null){
                this.mediaServerEnabledListener.onMediaServerStateChanged(mMediaServerStarted);
            }
            if(requestServiceChange && this.twoPlayerService!=null){
                try {
                    if (mMediaServerStarted) {
                        this.twoPlayerService.startMediaServer();
                    } else {
                        this.twoPlayerService.stopMediaServer();
                    }
                }
                catch(RemoteException e){

                }
            }
        }
    }

    private boolean getMediaServerStarted(){
        return mMediaServerStarted;
    }


    /**
     * Created with the activity on the main thread; the binder callbacks post their work to it.
     */
    Handler handler=new Handler();
    private int mNetworkStatusObserverHandle;


    /**
     * Binder callbacks arrive on a binder thread, so each one posts its work to the main-thread
     * handler before touching state or views.
     */
    private INetworkStatusObserver mNetworkStatusObserver=new INetworkStatusObserver.Stub() {
        @Override
        public void onNetworkStatusChanged(String ssid, final int status) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The network counts as connected when any bit of
                    // NetworkWatcher.CONNECTED_FLAGS is set in status.
                    boolean connected = (status & NetworkWatcher.CONNECTED_FLAGS) != 0;
                    NetPlayerPreferencesActivity.this.setNetworkConnected(connected);
                }
            });

        }

        @Override
        public void onWebServerAddressChanged(final String[] addressList) throws RemoteException {
        }

        @Override
        public void onMediaServerStarted(final boolean serverStarted) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NetPlayerPreferencesActivity.this.setMediaServerStarted(serverStarted, false);
                }
            });
        }
    };
    private boolean disconnecting;
    /**
     * Removes the observer and the death link only if a binder was received, ignoring errors so
     * that teardown continues. unbindService runs whether or not a connection arrived.
     */
    private void disconnectFromTwoPlayerService(){
        disconnecting=true;
        if(twoPlayerServiceBinder!=null ){
            if(mNetworkStatusObserverHandle !=0){
                try {
                    twoPlayerService.removeNetworkStatusObserver(mNetworkStatusObserverHandle);
                    mNetworkStatusObserverHandle =0;
                }
                catch(Exception e) {

                }
            }
            try {
                twoPlayerServiceBinder.unlinkToDeath(binderDeathRecipient, 0);
            }
            catch(Throwable t){
            }
            twoPlayerServiceBinder=null;
        }
        unbindService(serviceConnection);
    }

    private void connectToTwoPlayerService(){
        Intent intent=new Intent(this, NetCasterService.getServiceClass());
        // BIND_AUTO_CREATE starts the service if needed, and the binding lasts until
        // disconnectFromTwoPlayerService unbinds it.
        bindService(intent,serviceConnection, BIND_AUTO_CREATE |BIND_IMPORTANT);
    }
    private boolean servicePreferenceUdpatePending;

    ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                service.linkToDeath(binderDeathRecipient, 0);
                NetPlayerPreferencesActivity.this.twoPlayerServiceBinder=service;
            }
            catch(RemoteException e){
                NetPlayerPreferencesActivity.this.finish();
                return;
            }
            NetPlayerPreferencesActivity.this.twoPlayerService= INetCasterService.Stub.asInterface(service);
            try {
                mNetworkStatusObserverHandle =NetPlayerPreferencesActivity.this.twoPlayerService.addNetworkStatusObserver(mNetworkStatusObserver);
                boolean serverStarted=NetPlayerPreferencesActivity.this.twoPlayerService.getMediaServerStarted();
                NetPlayerPreferencesActivity.this.setMediaServerStarted(serverStarted, false);
            }
            catch(RemoteException e){

            }
            if(servicePreferenceUdpatePending)
                updateServicePreferences(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNetworkStatusObserverHandle =0;
            NetPlayerPreferencesActivity.this.twoPlayerServiceBinder=null;
            NetPlayerPreferencesActivity.this.twoPlayerService=null;
        }
    };

    private SharedPreferences sharedPrefs;


    /**
     * Returns bytes, counting a megabyte as 1,000,000. Example: "250" gives 250,000,000. A value
     * that fails to parse keeps the default of 100, which is 100,000,000 bytes; the long
     * arithmetic avoids int overflow for large values.
     */
    public static long getMinimumDriveSpace(Context context){
        SharedPreferences prefs=Utility.getDefaultSharedPreferences(context);
        String s=prefs.getString(MINIMUM_DISK_SPACE,"100");
        long megaBytes=100;
        try{
            megaBytes=Long.parseLong(s);
        }catch(Exception e){

        }
        return megaBytes*1000000;
    }

    /**
     * Activity-wide listener, separate from the fragments' own listeners, so settings reach the
     * service whichever screen is shown.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangedListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateServicePreferences(key);
        }
    };


    // Pushes the server-related preferences to the service; deferred until the service is connected.
    private void updateServicePreferences(String key) {
        if(twoPlayerService==null) {
            servicePreferenceUdpatePending=true;
            return;

        }

        SharedPreferences prefs=sharedPrefs;
        if(prefs==null){
            servicePreferenceUdpatePending=true;
            return;
        }

        // A pending push goes through whatever the key, since the missed change is not known.
        // Otherwise only the five server-related keys, or a null key, trigger it. Example: a
        // screenLock change while bound returns early; the same change while unbound sets the
        // pending flag, and the push follows on connect.
        boolean pendingChanged=servicePreferenceUdpatePending;
        servicePreferenceUdpatePending=false;
        if(!pendingChanged) {
            boolean changed=key==null ||
                    key.equals("AllowRemoteUpnpControl") ||
                    key.equals("EnableServerWhenConnected") ||
                    key.equals("EnableServerWhenPluggedIn") ||
                    key.equals(MEDIA_SERVER_NAME_KEY) ||
                    key.equals(IMAGE_PLAYER_DELAY_KEY);

            if(!changed) {
                return;
            }
        }

        // All five values are sent together even when only one changed. The defaults here apply
        // when a key is unset.
        boolean allowRemoteUpnp=prefs.getBoolean("AllowRemoteUpnpControl",true);
        boolean enableServerWhenConnected=prefs.getBoolean("EnableServerWhenConnected",false);
        boolean enableServerWhenPluggedIn=prefs.getBoolean("EnableServerWhenPluggedIn",false);
        String serverName = prefs.getString(MEDIA_SERVER_NAME_KEY,null);
        String imagePlayerDelay = prefs.getString(IMAGE_PLAYER_DELAY_KEY,"30");
        try{
            this.twoPlayerService.updatePreferences(allowRemoteUpnp,enableServerWhenConnected,enableServerWhenPluggedIn,serverName, imagePlayerDelay);
        }
        catch(RemoteException e){
            Log.error("Failed to udpate service preferences.");
        }

        // A special server name turns on extended log capture.
        if(serverName!=null && serverName.equals("19601112a")){
            Log.setCapture(this, true,true);
        }
        else{
            Log.setCapture(this, true,false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity; because each sub-screen is its own activity instance,
        // this returns to the previous screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
