/*
 * Lets the user search OpenSubtitles, pick a result and hand the downloaded subtitle back to the
 * calling activity. Login, search and download work is delegated to DownloadSubtitlesViewModel,
 * which reports back through the observer methods here, but only between onResume and onPause,
 * when this fragment registers itself. The search box belongs to the host activity and is reached
 * through OnFragmentInteractionListener, so query text is held in pendingDisplayQueryUpdate
 * whenever no SearchView is available. A finished download ends the activity with RESULT_OK, and
 * cancelling login ends it with RESULT_CANCELED.
 */
package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.opensubs.OpenSubtitles;
import com.daltevo.twoplayerservice.PlayerMetadata;

import java.io.File;

/**
 * A fragment that searches OpenSubtitles, downloads the selected subtitle and returns
 * the downloaded file, the metadata and the subtitle language as the activity result.
 */
public class DownloadSubtitlesFragment extends Fragment implements
        SubtitleLoginDialogFragment.InteractionListener,
        DownloadSubtitlesViewModel.ViewModelObserver
{

    /**
     * Keys for the saved-state bundle; onSaveInstanceState writes and restoreInstanceState reads
     * back under these same keys.
     */
    private static final String METADATA_ARG = "com.daltevo.netplayer.Metadata";
    private static final String SEARCH_ARG = "com.daltevo.netplayer.DisplaySearchArg";


    /**
     * Host activity, cast in onAttach and cleared in onDetach; while it is null getSearchView
     * returns null.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Created once in onAttach and reused while non-null, so reattaching keeps the same login and
     * search state; disposed in onDestroy.
     */
    private DownloadSubtitlesViewModel viewModel;
    //region Fields initialized by onAttach

    private NetPlayerPreferences preferences;

    //endregion

    //region Views

    private TextView errorView;
    private RecyclerView resultView;
    private LinearLayoutManager layoutManager;
    private MyAdapter myAdapter;

    //endregion

    private boolean downloadPending;

    /**
     * Query text waiting for a SearchView; setDisplayQuery stores it when the host has none, and
     * updatePendingDisplayQuery applies it and clears it.
     */
    private String pendingDisplayQueryUpdate;
    /**
     * Echoed back in the download result, saved across instance state and passed to the view model
     * when it is created.
     */
    private PlayerMetadata metadata;

    /**
     * Only submission starts a search; text changes are consumed without issuing a request.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            onSubmitQuery(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }
    };

    public DownloadSubtitlesFragment() {
    }

    /**
     * When the framework recreates the fragment it uses the no-argument constructor, so metadata
     * then comes only from restoreInstanceState.
     */
    public DownloadSubtitlesFragment(PlayerMetadata metadata) {
        this.metadata = metadata;
    }

    private void onSubmitQuery(String query) {
        viewModel.submitQuery(query);
        getSearchView().clearFocus();
    }


    /**
     * Leaves metadata null and the arguments bundle empty.
     */
    public static DownloadSubtitlesFragment newInstance() {
        DownloadSubtitlesFragment fragment = new DownloadSubtitlesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Should be called once we have a SearchView, and savedInstanceState is non-null
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        getSearchView(); //Make sure that the App Bar has expanded the search view
        setDisplayQuery(savedInstanceState.getString(SEARCH_ARG));

        // Runs from onCreateView, after onAttach has already built the view model, so the restored
        // metadata reaches the result intent but not the view model constructor.
        metadata = savedInstanceState.getParcelable(METADATA_ARG);

        viewModel.restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SEARCH_ARG, getSearchView().getQuery().toString());
        savedInstanceState.putParcelable(METADATA_ARG, metadata);

        viewModel.saveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCancelLogin() {

        // Declining to log in abandons the whole subtitle search.
        doCancelResult();
    }

    /**
     * This method is used when cancelling the SubtitleLoginDialogFragment.
     */
    private void doCancelResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }


    @Override
    public void onLogin(String userId, String password, boolean rememberPassword) {
        viewModel.login(userId, password, rememberPassword);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.dispose(); //Cancel any pending search request.
    }

    @Override
    public void onCreateAccount(String userId, String password,
            boolean rememberPassword) {
        viewModel.saveLoginInfo(userId, password, rememberPassword);
        // Credentials are stored before the staging dialog opens, so the view model still holds
        // them if the dialog leads back to promptForLogin.
        CreateAccountStagingDialog.show(DownloadSubtitlesFragment.this);
    }

    public void onStagingDialogCancelled() {
        promptForLogin();
    }

    public void showOpenSubtitlesWebPage() {
        // The login prompt is shown again right after the browser is launched, so it is waiting
        // when the user returns from creating the account.
        Uri url = Uri.parse(getString(R.string.opensubtitles_create_account_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);

        promptForLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to add the language and log-out items.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_download_subtitles, container, false);

        errorView = (TextView) rootView.findViewById(R.id.error_text);

        resultView = (RecyclerView) rootView.findViewById(R.id.result_frame);
        resultView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultView.setLayoutManager(layoutManager);
        myAdapter = new MyAdapter(getContext());
        resultView.setAdapter(myAdapter);

        // A fresh fragment prompts for login only from the Idle state; a recreated one restores
        // the view model's state instead of prompting.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            if (viewModel.getLoginState() == DownloadSubtitlesViewModel.LoginState.Idle) {
                promptForLogin();
            }
        }

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created before the view model below, which takes its starting language from these
        // preferences.
        preferences = new NetPlayerPreferences(getContext());
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Applies a query that was set while no SearchView was reachable, now that the host
        // listener is set.
        updatePendingDisplayQuery();
        if (viewModel == null) {
            viewModel = new DownloadSubtitlesViewModel(context, preferences.getOpenSubtitlesLanguage(), metadata);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void updatePendingDisplayQuery() {
        if (pendingDisplayQueryUpdate != null) {
            SearchView sv = getSearchView();
            if (sv != null) {
                sv.setQuery(pendingDisplayQueryUpdate, false);
                pendingDisplayQueryUpdate = null;
            }
        }
    }

    public void setDisplayQuery(String query) {
        SearchView sv = getSearchView();
        if (sv != null) {
            pendingDisplayQueryUpdate = null;
            sv.setQuery(query, false);
        } else {
            pendingDisplayQueryUpdate = query;
        }
    }

    /**
     * Returns only a query still waiting for a SearchView; once applied it is null.
     */
    public String getDisplayQuery() {
        return pendingDisplayQueryUpdate;
    }

    //region Language Selection

    //region Language Selection Callback

    public void onLanguageSelected(String languageCode) {

        // Persisted so later view models start with this language, and pushed to the current view
        // model for its next requests.
        preferences.setOpensubtitlesLanguage(languageCode);
        viewModel.setSubtitleLanguageCode(languageCode);
    }

    //endregion

    //endregion

    //region MyAdapter Methods


    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private final Context context;

        /**
         * Null until the first result arrives; getItemCount treats null as an empty list.
         */
        private OpenSubtitles.SubtitleResponse[] data;

        public MyAdapter(Context context) {
            this.context = context;
        }


        @Override
        public int getItemCount() {
            return data == null ? 0 : data.length;
        }

        public void setData(OpenSubtitles.SubtitleResponse[] data) {
            this.data = data;
            // The whole array is replaced, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View rootView = getLayoutInflater().inflate(R.layout.item_opensubtitle_search_result, parent, false);
            return new MyViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.bindItem(getItem(position));
        }

        private OpenSubtitles.SubtitleResponse getItem(int position) {
            return data[position];
        }

    }

    //endregion

    //region MyViewHolder

    private class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final TextView textView;
        private final TextView languageView;
        /**
         * Remembered so a click knows which subtitle was chosen; null before the first bind, in
         * which case a click does nothing.
         */
        private OpenSubtitles.SubtitleResponse item;


        //region Constructor
        public MyViewHolder(View rootView) {
            super(rootView);
            textView = (TextView) rootView.findViewById(androidx.media.R.id.text);
            languageView = (TextView) rootView.findViewById(R.id.language);

            rootView.setOnClickListener(this);
        }


        //endregion

        public void bindItem(OpenSubtitles.SubtitleResponse item) {
            this.item = item;
            textView.setText(item.getSubFileName());
            languageView.setText(item.getLanguageName());
        }

        @Override
        public void onClick(View v) {
            if (item != null) {
                onSubtitleSelected(item);
            }
        }
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // Callbacks reach the views only while resumed; the current state is replayed here so
        // results produced while paused are shown.
        viewModel.setObserver(this);

        switch (viewModel.getLoginState()) {
            case SearchComplete:
                showSearchResult(viewModel.getSearchResult());
                break;

            case Idle:
                break;
        }
        // Runs after showSearchResult, which hides the status; a non-null status here switches
        // back to the text and hides the list, while null leaves the list visible.
        showSearchStatus(viewModel.getSearchStatus());

        getSearchView().setOnQueryTextListener(queryListener);
    }

    @Override
    public void onLoginStateChanged(DownloadSubtitlesViewModel.LoginState newState) {
        // Only a return to Idle reacts, by starting the login flow again.
        switch (newState)
        {
            case Idle:
                promptForLogin();
                break;
            default:
                break;
        }
    }

    private SearchView getSearchView() {
        if (mListener != null) {
            return mListener.getSearchView();
        }
        else {
            return null;
        }
    }

    @Override
    public void showSearchResult(OpenSubtitles.SubtitleResponse[] response) {
        showSearchStatus(null);
        myAdapter.setData(response);
    }

    @Override
    public void showSearchStatus(String status) {
        // Status text and result list are exclusive: a non-null status shows the text and hides
        // the list, null does the reverse.
        if (status != null) {
            errorView.setText(status);
            errorView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        } else {
            resultView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMetadataTranslated(String translatedQuery) {
        setDisplayQuery(translatedQuery);
    }

    @Override
    public void onDownloadComplete(OpenSubtitles.SubtitleResponse subtitle, File result) {
        // Result extras carry the downloaded file's path as a string, the metadata, and the
        // subtitle's ISO 639 language code.
        downloadPending = false;
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("com.daltevo.netplayer.FILENAME_RESULT", result.toString());
            intent.putExtra("com.daltevo.netplayer.METADATA_RESULT", metadata);
            intent.putExtra("com.daltevo.netplayer.LANGUAGE_CODE_RESULT", subtitle.getIso639());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();


        // The language item falls through to the superclass result, while log-out consumes the
        // event.
        if (id == R.id.select_language) {
            onSelectLanguage();
        } else if (id == R.id.log_out) {
            onLogOut();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onLogOut() {
        viewModel.logOut();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.download_subtitles_menu, menu);
    }

    @Override
    public void onDownloadError(Exception error) {
        // Clearing the flag lets the user choose another subtitle after a failed download.
        downloadPending = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Utility.showErrorDialog(((AppCompatActivity) activity).getSupportFragmentManager(), error);
        }
    }

    @Override
    public void onPause() {
        // Observer and listener are detached before super.onPause, mirroring their registration in
        // onResume.
        viewModel.setObserver(null);
        getSearchView().setOnQueryTextListener(null);
        super.onPause();
    }


    private void promptForLogin()
    {
        // Saved credentials log in without any dialog; otherwise the dialog is prefilled with the
        // view model's last user, password, remember flag and error message, and the state records
        // that credentials are being prompted for.
        if (viewModel.hasSavedCredentials()) {
            viewModel.loginWithSavedCredentials();
        }
        else {
            SubtitleLoginDialogFragment.show(this,
                    viewModel.userId,
                    viewModel.password,
                    viewModel.rememberPassword,
                    viewModel.errorMessage);

            viewModel.setLoginState(DownloadSubtitlesViewModel.LoginState.PromptingForCredentials);
        }

    }



    private void onSubtitleSelected(OpenSubtitles.SubtitleResponse item) {
        // Ignore further selections while a download is in progress.
        if (!downloadPending)
        {
            // The flag is cleared again only by onDownloadComplete or onDownloadError.
            downloadPending = true;
            viewModel.downloadSubtitle(item);
        }
    }

    private void onSelectLanguage() {

        // The dialog preselects the language stored in preferences; its choice arrives through
        // onLanguageSelected.
        viewModel.getSubLanguages(new DownloadSubtitlesViewModel.SubLanguagesResult() {
            @Override
            public void onResult(OpenSubtitles.SubLanguage[] languages) {
                SelectOpenSubtitlesLanguageDialogFragment.show(DownloadSubtitlesFragment.this,
                        languages,  preferences.getOpenSubtitlesLanguage());
            }

            @Override
            public void onError(Exception e) {
                // Uses the child fragment manager, whereas download errors go through the
                // activity's manager.
                Utility.showErrorDialog(getChildFragmentManager(), e);
            }
        });
    }


    /**
     * Must be implemented by the host activity or onAttach throws; it supplies the SearchView that
     * all query text goes through.
     */
    public interface OnFragmentInteractionListener {

        SearchView getSearchView();

    }
}
