/*
 * Lets the user search for and download subtitles for the item now playing. Two static launchers
 * read the current PlayerMetadata from the shared DataModelFragment, pass it as a parcelable
 * extra, and start this activity for a result. On first creation, onCreate hosts a
 * DownloadSubtitlesFragment built from that metadata. The fragment reaches the toolbar's
 * SearchView through getSearchView. The *_RESULT keys name the extras a caller can read from the
 * returned result.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.DownloadSubtitlesFragment;
import com.daltevo.twoplayerservice.PlayerMetadata;

public class DownloadSubtitleActivity
        extends AppCompatActivity
        implements DownloadSubtitlesFragment.OnFragmentInteractionListener
{
    public static final String FILENAME_RESULT = "com.daltevo.netplayer.FILENAME_RESULT";
    public static final String METADATA_RESULT = "com.daltevo.netplayer.METADATA_RESULT";
    public static final String LANGUAGE_CODE_RESULT = "com.daltevo.netplayer.LANGUAGE_CODE_RESULT";

    private static final String METADATA_ARG = "com.daltevo.netplayer.search";

    private Toolbar toolbar;
    private SearchView searchView;

    /**
     * Launches on behalf of a fragment, so the result comes back to that fragment's
     * onActivityResult.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode)
    {
        DataModelFragment dataModel = DataModelFragment.getInstance(fragment.getActivity());

        PlayerMetadata metadata = dataModel.getPlayerMetadata();

        // When nothing is playing there is nothing to search for, so nothing is started and the
        // caller never gets a result for requestCode.
        if(metadata == null)
            return;

        Intent intent = new Intent(fragment.getContext(), DownloadSubtitleActivity.class);

        intent.putExtra(METADATA_ARG, metadata);


        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the fragment launcher, but the result comes back to the activity.
     */
    public static void startActivityForResult(Activity activity, int requestCode)
    {
        DataModelFragment dataModel = DataModelFragment.getInstance(activity);

        PlayerMetadata metadata = dataModel.getPlayerMetadata();

        if(metadata == null)
            return;

        Intent intent = new Intent(activity, DownloadSubtitleActivity.class);

        intent.putExtra(METADATA_ARG, metadata);


        activity.startActivityForResult(intent, requestCode);
    }

    private static String getDefaultSearchArgument(PlayerMetadata data)
    {
        if(data == null)
            return null;

        String searchText = data.getTitle();

        if (!Utility.isNullOrEmpty(data.getYear()))
            searchText += " " + data.getYear();

        return searchText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_subtitle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager restores the fragment on its own, so adding it
        // again here would put two copies in the container.
        if(savedInstanceState == null)
        {
            PlayerMetadata metadata = getIntent().getParcelableExtra(METADATA_ARG);

            fm.beginTransaction()
                    .add(R.id.subtitles_fragment, new DownloadSubtitlesFragment(metadata))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The Up arrow simply closes this screen and returns to the caller.
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }

    }



    @Override
    public SearchView getSearchView()
    {
        return searchView;
    }
}
