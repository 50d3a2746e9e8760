package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.load.HttpException;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.opensubs.OpenSubtitles;
import com.daltevo.opensubs.OpenSubtitlesQuery;
import com.daltevo.twoplayerservice.PlayerMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * View model for searching OpenSubtitles using the item title, fetching search
 * results and downloading a selected Subtitle.  The view model can be associated with
 * an optional Observer.  The model state can be saved and later restored into a new
 * instance of the model.
 */
class DownloadSubtitlesViewModel
{
    private static final String TAG = "OpenSubtitles";

    private static final String OPENSUBTITLES_USER_AGENT = "NetCaster v1.0";
    private static final String CREDENTIALS_FILE_NAME = "OpenSubtitlesCredentials.txt";
    /**
     * Key passed to executeSerially by every task here except getSubLanguages, which uses
     * execute().
     */
    private static final String STAG = DownloadSubtitlesViewModel.class.getName();

    // dependencies
    private final Context context;

    // members
    private ViewModelObserver observer;
    private LoginState loginState = LoginState.Idle;
    private boolean disposed;
    private boolean queryPending;
    private String searchQuery;
    private PlayerMetadata metadata;
    private boolean metadataProcessed;
    private String statusMessage;
    private OpenSubtitles.SubtitleResponse result[];
    private AsyncIoTask searchTask;
    private boolean loginCredentialsChanged;

    private OpenSubtitles openSubtitles;
    String errorMessage;
    String userId = "";
    String password = "";
    boolean rememberPassword = true;
    private boolean hasValidCredentials;
    private String subtitleLanguageCode = "eng";

    /**
     * Model initialization.
     * @param context - used for creating dependencies.
     */
    public DownloadSubtitlesViewModel(Context context, String subtitleLanguageCode, PlayerMetadata metadata) {
        // The application context is kept because the background tasks may finish after the
        // caller's screen is gone.
        this.context = context.getApplicationContext();
        this.subtitleLanguageCode = subtitleLanguageCode;
        openSubtitles = new OpenSubtitles(this.context);
        // loginState already starts as Idle, so this emits nothing.
        setLoginState(LoginState.Idle);
        // This runs on the calling thread and reads the credentials file.
        loadCredentials();
        this.metadata = metadata;
    }

    /**
     * Does the model have any valid credentials that can be used to log in?
     * @return true/false
     */
    public boolean hasSavedCredentials() {
        return hasValidCredentials;
    }

    /**
     * Attempt to login using previously saved credentials.
     */
    public void loginWithSavedCredentials() {
        login(userId, password, rememberPassword);
    }

    /**
     * Dispose the model.  Cancels any active search and logs out.
     */
    public void dispose() {
        // The guard makes repeated calls harmless. Logout failures are ignored.
        if (!disposed) {
            disposed = true;
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            final OpenSubtitles openSubtitles = this.openSubtitles;
            new AsyncIoTask() {
                @Override
                protected void doInBackground() throws Exception {
                    openSubtitles.logout();
                }

                @Override
                protected void onPostExecute() {
                }

                @Override
                protected void onPostExecuteException(Exception exception) {
                }
            }.executeSerially(STAG);
        }
    }

    /**
     * Search phrase.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Restore the model instance state from a previous instance of the model.
     * @param states - model state to restore.
     */
    public void restoreInstanceState(Bundle states) {
        Bundle bundle = states.getBundle("modelState");
        if (bundle != null) {
            // The state is restored by ordinal, so the LoginState declaration order must match
            // what saveInstanceState stored. Reordering the enum breaks restore. A missing key
            // gives 0, which is Idle.
            this.loginState = LoginState.values()[bundle.getInt("loginState", 0)];
            this.searchQuery = bundle.getString("search");
            this.queryPending = bundle.getBoolean("queryPending");
            this.metadata = bundle.getParcelable("metadata");
            this.metadataProcessed = bundle.getBoolean("metadataProcessed", false);
            this.userId = bundle.getString("userId");
            this.password = bundle.getString("password");
            this.rememberPassword = bundle.getBoolean("rememberPassword", rememberPassword);
            this.hasValidCredentials = bundle.getBoolean("hasValidCredentials", hasValidCredentials);

            //---------------------------
            //  finish initialization
            //---------------------------
            if (loginState != LoginState.Idle && loginState != LoginState.PromptingForCredentials) {
                // The result array is not saved. A completed or running search is marked pending
                // so it runs again once the new login succeeds.
                if (loginState == LoginState.SearchComplete || loginState == LoginState.Searching) {
                    queryPending = true;
                }
                login(userId, password, rememberPassword);
            }
        }
    }

    /**
     * Save instance state to restore later.
     * @param state - state to store.
     */
    public void saveInstanceState(Bundle state) {
        Bundle bundle = new Bundle();
        bundle.putInt("loginState", loginState.ordinal());
        bundle.putBoolean("queryPending", queryPending);
        bundle.putString("search", searchQuery);
        bundle.putParcelable("metadata", metadata);
        bundle.putBoolean("metadataProcessed", metadataProcessed);
        bundle.putString("userId", userId);
        bundle.putString("password", password);
        bundle.putBoolean("rememberPassword", rememberPassword);
        bundle.putBoolean("hasValidCredentials", hasValidCredentials);
        state.putBundle("modelState", bundle);
    }

    /**
     * Set and save the search query.
     * @param query - search query.
     */
    private void setSearchQuery(String query) {
        searchQuery = query;
    }

    /**
     * Submit the saved query.
     */
    public void submitPendingQuery() {
        if (queryPending) {
            // The flag is cleared before submitting, because submitQuery sets it again if the
            // model is not logged in.
            queryPending = false;
            submitQuery(searchQuery);
        }
    }

    /**
     * Set the subtitle language code and re-run the last query, if the subtitle language
     * has changed.
     * @param subtitleLanguageCode - new subtitle language code.
     */
    public void setSubtitleLanguageCode(String subtitleLanguageCode) {
        if (!Utility.compareStrings(this.subtitleLanguageCode, subtitleLanguageCode)) {
            this.subtitleLanguageCode = subtitleLanguageCode;
            submitQuery(searchQuery);
        }
    }

    /**
     * Query for subtitle candidates using the searchText.
     * @param searchText - query text.
     */
    public void submitQuery(String searchText) {
        setSearchQuery(searchText);
        // A running search is cancelled and the state drops to LoggedIn, so startSearch can begin
        // a fresh one.
        if (loginState == LoginState.Searching) {
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            setLoginState(LoginState.LoggedIn);
        }
        if (loginState == LoginState.SearchComplete || loginState == LoginState.LoggedIn || loginState == LoginState.Searching) {
            startSearch(searchText);
        } else {
            // The query is held until LoggedIn or SearchComplete is reached. setLoginState then
            // runs it.
            queryPending = true;
        }
    }

    private void startSearch(final String searchText) {
        setLoginState(LoginState.Searching);
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new AsyncIoTask() {
            // The task keeps its own copy. The model's field is set only in showResult, on the UI
            // callback.
            private OpenSubtitles.SubtitleResponse result[];
            @Override
            protected void doInBackground() throws Exception {
                final OpenSubtitlesQuery.Builder builder = new OpenSubtitlesQuery.Builder();
                builder.setQuery(searchText);
                builder.setSublanguageId(subtitleLanguageCode);
                OpenSubtitlesQuery query[] = builder.build();
                int count = 0;
                // Only HTTP 503 is retried: up to 5 retries 500 ms apart, so at most 6 attempts
                // and 2.5 s of sleeping. Any other status is rethrown to onPostExecuteException.
                // After a sixth 503 the loop exits with result still null, which showResult
                // reports as not found.
                do {
                    try {
                        result = openSubtitles.searchSubtitles(query);
                        break;
                    } catch (HttpException error) {
                        if (error.getStatusCode() != 503) {
                            throw error;
                        }
                        if (count++ < 5) {
                            Thread.sleep(500);
                            continue;
                        }
                    }
                    break;
                } while (true);
            }

            @Override
            protected void onPostExecute() {
                searchTask = null;
                showResult(result);
            }

            @Override
            protected void onPostExecuteException(Exception exception) {
                searchTask = null;
                // A failure still moves to SearchComplete, which runs any pending query.
                setLoginState(LoginState.SearchComplete);
                showError(exception);
            }
        };
        searchTask.executeSerially(STAG);
    }

    public OpenSubtitles.SubtitleResponse[] getSearchResult() {
        return result;
    }

    private void showResult(final OpenSubtitles.SubtitleResponse result[]) {
        // A query queued while this search ran takes precedence. These results are dropped and the
        // queued query runs instead.
        if (queryPending) {
            submitPendingQuery();
        } else {
            this.result = result;
            setLoginState(LoginState.SearchComplete);
            // Without an observer, only the result is kept (see getSearchResult), and
            // statusMessage is left unchanged.
            if (observer != null) {
                if (result == null || result.length == 0) {
                    showStatus(context.getString(R.string.search_not_found_status));
                } else {
                    showStatus(null);
                    observer.showSearchResult(result);
                }
            }
        }
    }

    private void showError(Exception exception) {
        // An interrupted sleep in the search retry loop is not shown as an error.
        if (!(exception instanceof InterruptedException)) {
            showStatus(Utility.getExceptionMessage(exception));
        }
    }

    private void showStatus(String message) {
        statusMessage = message;
        if (observer != null) {
            observer.showSearchStatus(message);
        }
    }

    public String getSearchStatus() {
        return statusMessage;
    }

    /**
     * Download the subtitle to a random file in the local cache.
     */
    public void downloadSubtitle(final OpenSubtitles.SubtitleResponse item) {
        new AsyncIoTask() {
            private File fileName;
            private Exception exception;

            @Override
            protected void doInBackground() {
                // Errors are caught here and reported through onDownloadError, and only when an
                // observer is set. onPostExecuteException therefore stays empty.
                try {
                    fileName = getRandomFileName();
                    openSubtitles.downloadSubtitleFile(fileName, item);
                } catch (Exception error) {
                    exception = error;
                }
            }

            @Override
            protected void onPostExecute() {
                if (observer != null) {
                    if (exception != null) {
                        observer.onDownloadError(exception);
                    } else {
                        observer.onDownloadComplete(item, fileName);
                    }
                }
            }

            @Override
            protected void onPostExecuteException(Exception exception) {
            }

            // Each time we download, we generate a new subtitle file name.
            private File getRandomFileName() {
                File dir = new File(context.getCacheDir(), "subs");
                dir.mkdirs();
                Random rnd = new Random();
                while (true) {
                    // The name is "s" plus the random long in hex, padded to at least 8 digits,
                    // plus ".vtt". For example, 0x1A gives s0000001A.vtt, and a full long gives 16
                    // digits.
                    String name = String.format("s%08X.%s", rnd.nextLong(), "vtt");
                    File file = new File(dir, name);
                    // The loop repeats until it finds a name not already in the directory, so
                    // earlier downloads are never overwritten.
                    if (!file.exists()) {
                        return file;
                    }
                }
            }
        }.executeSerially(STAG);
    }

    /**
     * Logs out and resets the credentials.
     */
    public void logOut() {
        new AsyncIoTask() {
            @Override
            protected void doInBackground() {
                openSubtitles.logout();
            }

            @Override
            protected void onPostExecute() {
                // Credentials are cleared only after logout completes without throwing. A failed
                // logout keeps them.
                userId = null;
                password = null;
                hasValidCredentials = false;
                deleteSavedCredentials();
                setLoginState(LoginState.Idle);
                // With the state now Idle, this only marks the query pending for the next login.
                if (!Utility.isNullOrEmpty(searchQuery)) {
                    submitQuery(searchQuery);
                }
            }

            @Override
            protected void onPostExecuteException(Exception exception) {
            }
        }.executeSerially(STAG);
    }

    /**
     * Retrieve a list of all languages known to OpenSubtitles
     * @param result - result receiver
     */
    public void getSubLanguages(final SubLanguagesResult result) {
        // getSubLanguages uses execute() rather than the shared serial key.
        new AsyncIoTask() {
            private OpenSubtitles.SubLanguage subLanguages[];

            @Override
            protected void doInBackground() throws Exception {
                subLanguages = openSubtitles.getSubLanguages();
            }

            @Override
            protected void onPostExecute() {
                result.onResult(subLanguages);
            }

            @Override
            protected void onPostExecuteException(Exception exception) {
                result.onError(exception);
            }
        }.execute();
    }

    //==========================//
    //       ViewModelObserver
    //==========================//

    /**
     * Set an observer.  When an observer is assigned, any progress reported by the
     * background services is reported to the observer.
     * @param observer - ViewModelObserver to assign.
     */
    public void setObserver(ViewModelObserver observer) {
        this.observer = observer;
    }

    /**
     * Called to set the current login state, update the status message and notify the observer.
     */
    public void setLoginState(LoginState state) {
        // An unchanged state is a no-op, with no status update and no notification.
        if (loginState != state) {
            loginState = state;
            switch (loginState) {
                case LoggedIn:
                    showStatus("");
                    // Entering LoggedIn or SearchComplete runs any queued query. That can change
                    // the state again, to Searching, before the notification below. The
                    // notification reads the field, so the observer gets the latest state.
                    submitPendingQuery();
                    break;
                case Idle:
                    showStatus("");
                    break;
                case LoggingIn:
                case PromptingForCredentials:
                    showStatus(context.getString(R.string.logging_in_status));
                    break;
                case SearchComplete:
                    showStatus(null);
                    submitPendingQuery();
                    break;
                case Searching:
                    showStatus(context.getString(R.string.searching_status));
                    break;
            }
            if (observer != null) {
                //---------------------------
                // notify
                //---------------------------
                observer.onLoginStateChanged(loginState);
            }
        }
    }

    /**
     * UI login step 1 - save the user id and password information in the model.
     * @param userId - user id.
     * @param password - password.
     * @param remember - whether the password should be remembered.
     */
    public void saveLoginInfo(String userId, String password, boolean remember) {
        this.userId = userId;
        this.password = password;
        this.rememberPassword = remember;
        // Credentials stay unverified until a login succeeds.
        this.hasValidCredentials = false;
    }


    /**
     * UI login step 2 - login to the network using the userid, password, etc.
     */
    public void login(String userId, String password, boolean remember) {
        setLoginState(LoginState.LoggingIn);
        // This is accumulated with |=, comparing against the values held before they are
        // overwritten. Once true, it stays true until saveCredentials completes a write.
        loginCredentialsChanged |= !Utility.compareStrings(this.userId, userId) || !Utility.compareStrings(this.password, password);
        this.userId = userId;
        this.password = password;
        this.rememberPassword = remember;
        this.errorMessage = null;
        // onPostExecute sets this back to true only when errorMessage is still null.
        this.hasValidCredentials = false;
        new AsyncIoTask() {
            @Override
            protected void doInBackground() {
                processMetadata();
                int count = 0;
                // A busy server is retried 3 times, 500 ms apart, so there are at most 4 attempts.
                // Login rejections, other OpenSubtitles errors and I/O errors each end the loop
                // with errorMessage set. A clean login leaves errorMessage null.
                do {
                    try {
                        try {
                            openSubtitles.login(userId, password, context.getString(R.string.opensubtitles_locale), OPENSUBTITLES_USER_AGENT);
                        } catch (Exception error) {
                            // Every failed attempt is logged, then rethrown for the catch clauses
                            // below to classify.
                            Log.e(TAG, "Login failed. ", error);
                            throw error;
                        }
                        break;
                    } catch (OpenSubtitles.OpenSubtitlesLoginException error) {
                        errorMessage = error.getMessage();
                        break;
                    } catch (OpenSubtitles.OpenSubtitlesTooBusyException error) {
                        if (count == 3) {
                            errorMessage = error.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        count++;
                    } catch (OpenSubtitles.OpenSubtitlesException error) {
                        errorMessage = error.getMessage();
                        break;
                    } catch (IOException error) {
                        // The localized message is preferred, with a fallback to getMessage.
                        String msg = error.getLocalizedMessage();
                        if (msg == null) {
                            msg = error.getMessage();
                        }
                        errorMessage = String.format(context.getString(R.string.os_login_failed), msg);
                        break;
                    }
                } while (true);
                // The file is rewritten only when the credentials differ from those last saved, or
                // when none could be loaded. The password is kept only on success with remember
                // set. Otherwise the user id is stored with a blank password and isValid is 0.
                if (loginCredentialsChanged) {
                    if (errorMessage == null && remember) {
                        saveCredentials(userId, password, true, true);
                    } else {
                        saveCredentials(userId, "", remember, false);
                        loginCredentialsChanged |= errorMessage != null;
                    }
                }
            }

            /**
             * Use the item title as the search query, unless the metadata has already been processed.
             */
            private void processMetadata() {
                if (!metadataProcessed) {
                    searchQuery = metadata.getTitle();
                }
            }

            @Override
            protected void onPostExecute() {
                // The title query is finalized on the first login completion, whether it succeeded
                // or failed. It is submitted only when an observer is set. While the state is
                // still LoggingIn, submitQuery only marks the query pending, and the LoggedIn
                // transition below runs it.
                if (!metadataProcessed) {
                    metadataProcessed = true;
                    if (observer != null) {
                        observer.onMetadataTranslated(searchQuery);
                        submitQuery(searchQuery);
                    }
                }
                if (errorMessage == null) {
                    hasValidCredentials = true;
                    //--------------------------------------------
                    // Process the post-login transition state
                    //--------------------------------------------
                    setLoginState(LoginState.LoggedIn);
                    // This is needed when the state was already LoggedIn. In that case
                    // setLoginState returned early and did not run the pending query.
                    submitPendingQuery();
                } else {
                    if (hasValidCredentials) {
                        // cached credentials are not valid -- clear them
                        hasValidCredentials = false;
                        errorMessage = null;
                    }
                    // On failure, errorMessage is left set for the UI to read while the state is
                    // Idle.
                    setLoginState(LoginState.Idle);
                }
            }

            @Override
            protected void onPostExecuteException(Exception e) {
            }
        }.executeSerially(STAG);
    }

    /**
     * Returns the current login state.  If the state is currently Idle, a message describing
     * the problem can be retrieved.
     * @return login state.
     */
    public LoginState getLoginState() {
        return loginState;
    }

    // ------------------------------- //
    //      Private  Utilities
    // ------------------------------- //

    private void deleteSavedCredentials() {
        context.deleteFile(CREDENTIALS_FILE_NAME);
    }

    private void saveCredentials(String userId, String password, boolean rememberPassword, boolean isValid) {
        try {
            try (FileOutputStream fos = context.openFileOutput(CREDENTIALS_FILE_NAME,
                    Context.MODE_PRIVATE)) {
                Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                // The file holds four lines in order: user id, password, remember flag as 1/0,
                // valid flag as 1/0. loadCredentials reads them in the same order. A null userId
                // or password throws here, which is caught below, and loginCredentialsChanged
                // stays true.
                writer.write(userId);
                writer.write("\n");
                writer.write(password);
                writer.write("\n");
                writer.write(rememberPassword ? "1" : "0");
                writer.write("\n");
                writer.write(isValid ? "1" : "0");
                writer.write("\n");
                // The writer is never closed, only the stream beneath it. Without this flush,
                // buffered characters would be lost.
                writer.flush();
                // The flag is cleared only after a complete write.
                loginCredentialsChanged = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to cache credentials", e);
        }
    }

    private void loadCredentials() {
        // These are the defaults when the file is missing or unreadable: no credentials, and the
        // changed flag set so that the next login writes the file.
        userId = null;
        password = null;
        hasValidCredentials = false;
        loginCredentialsChanged = true;
        try (FileInputStream fis = context.openFileInput(CREDENTIALS_FILE_NAME)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String userId = reader.readLine();
            String password = reader.readLine();
            // A missing line reads as null, which counts as 0.
            boolean rememberPassword = "1".equals(reader.readLine());
            boolean isValid = "1".equals(reader.readLine());
            this.userId = userId;
            this.password = password;
            this.rememberPassword = rememberPassword;
            this.hasValidCredentials = isValid;
            this.loginCredentialsChanged = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Model events.  All events are delivered on the UI thread.
     */
    public interface ViewModelObserver {
        /**
         * Notify the observer that the state has changed.
         * @param loginState - new login state.
         */
        void onLoginStateChanged(LoginState loginState);

        /**
         * Show the search result.
         * @param result - candidate subtitles files.
         */
        void showSearchResult(OpenSubtitles.SubtitleResponse[] result);

        /**
         * Show a search status message.
         * @param text - text to show, null if not applicable.
         */
        void showSearchStatus(String text);

        /**
         * A subtitle candidate has been downloaded.
         * @param item - subtitle source.
         * @param subtitleFile - downloaded subtitle file.
         */
        void onDownloadComplete(OpenSubtitles.SubtitleResponse item, File subtitleFile);

        /**
         * The download failed.
         * @param exception - cause of the failure.
         */
        void onDownloadError(Exception exception);


        /**
         * This is called once, after the first login completes, with the title used as the search
         * query.
         */
        void onMetadataTranslated(String searchQuery);
    }

    /**
     * Each request gets exactly one of these two calls.
     */
    public interface SubLanguagesResult {
        void onResult(OpenSubtitles.SubLanguage languages[]);
        void onError(Exception exception);
    }

    /**
     * Describes the view model login state.  Call setLoginState to set the current state.
     */
    public enum LoginState {

        /**
         * Idle -- not logged in.
         */
        Idle,

        /**
         * Prompting for login credentials.
         */
        PromptingForCredentials,

        /**
         * Login in progress.
         */
        LoggingIn,

        /**
         * Logged in and ready to search.
         */
        LoggedIn,

        /**
         * Actively searching for subtitles. During this state, if a second search is initiated,
         * the current active search is cancelled.
         */
        Searching,

        /**
         * Search completed.  May be either success or failure.
         */
        SearchComplete,
    }
}
