/*
 * Shows the help pages bundled in the app's assets inside a WebView, with back, home and forward
 * buttons that step through the pages in site-map order. The page's script calls JsObject on a
 * WebView thread, and JsObject posts each request to the main-thread handler. updateNavButtons
 * stores the current page name in currentUrl, and the forward, back and Up actions use that name
 * to look up site-map indices. Links are routed by the WebViewClient: asset pages stay in the
 * view, a special intent link opens the legal notices, and other links open in an external app.
 */
package com.daltevo.netplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daltevo.common.SiteMap;
import com.daltevo.netcaster.R;

public class HelpActivity extends AppCompatActivity
{

    private WebView mWebView;
    private ImageButton mBrowseHome;
    private ImageButton mBrowseBack;

    private ImageButton mBrowseForward;
    private SiteMap siteMap;

    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The site map gives each help page an index and a parent, which the buttons and the Up
        // action use.
        siteMap = new SiteMap(this, "help/siteMap.xml");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
            CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);


        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mBrowseBack = (ImageButton) findViewById(R.id.browse_back);
        mBrowseHome = (ImageButton) findViewById(R.id.browse_home);
        mBrowseForward = (ImageButton) findViewById(R.id.browse_forward);

        mBrowseBack.setOnClickListener(v -> onBrowseBack());
        mBrowseForward.setOnClickListener(v -> onBrowseForward());
        mBrowseHome.setOnClickListener(v -> onBrowseHome());

        // All three buttons stay disabled until the first page reports its address through
        // updateNavButtons.
        enableButton(mBrowseBack, false);
        enableButton(mBrowseHome, false);
        enableButton(mBrowseForward, false);

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDatabaseEnabled(true);

        final int apiVersion = Build.VERSION.SDK_INT;
        // Lets script on the asset pages read other file URLs, on the API levels that have this
        // setting.
        if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN)
            webSettings.setAllowFileAccessFromFileURLs(true);

        // Exposes JsObject to the page's script under the name given here.
        mWebView.addJavascriptInterface(mJsObject, "twoPlayerHost");

        // A fresh start loads the index page; after recreation the WebView history saved in
        // onSaveInstanceState is restored instead.
        if (savedInstanceState == null)
        {
            mWebView.loadUrl("file:///android_asset/help/index.htm");
        }
        else
        {
            mWebView.restoreState(savedInstanceState);
        }
    }

    private void onBrowseHome()
    {
        navigateToPage(0);
    }

    private void navigateToPage(int index)
    {
        // When getNode returns null, nothing is loaded and the current page stays.
        SiteMap.SiteMapNode node = siteMap.getNode(index);

        if(node != null)
            mWebView.loadUrl("file:///android_asset/help/"  +  node.getUrl());
    }

    private void onBrowseForward()
    {
        // Uses the page name stored by updateNavButtons: if the current page is at index 3,
        // forward loads index 4.
        int index = siteMap.getIndex(currentUrl) + 1;

        navigateToPage(index);

    }

    private void onBrowseBack()
    {
        int index = siteMap.getIndex(currentUrl) - 1;

        navigateToPage(index);
    }

    private void enableButton(ImageButton button, boolean enable)
    {
        button.setEnabled(enable);

        // Enabled buttons are drawn at 80% opacity and disabled ones are dimmed to 20%.
        if(enable)
            button.setAlpha(0.80f);
        else
            button.setAlpha(.2f);
    }

    private WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            if(quitting)
                finish();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if(url.equals("intent:licenses"))
            {
                LegalNoticesActivity.launch(HelpActivity.this);
                return true;
            }

            // file: links are loaded in this same WebView, and returning true stops the default
            // handling from loading them a second time.
            if(url.startsWith("file:"))
            {
                view.loadUrl(url);
                return true;
            }

            // Returning false hands javascript: URLs back to the WebView to run.
            if(url.startsWith("javascript:"))
            {
                return false;
            }

            // Any other link goes to whichever installed app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // No installed app handles this link, so it is ignored.
            }

            return true;

        }
    };

    /**
     * Created during construction on the main thread, so posted work runs on the UI thread;
     * JavascriptInterface methods are called on a WebView background thread and must not touch
     * views directly.
     */
    private Handler handler = new Handler();
    private JsObject mJsObject = new JsObject();

    private boolean quitting;

    public class JsObject
    {
        @JavascriptInterface
        public void setTitle(String title)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });

        }


        @JavascriptInterface
        public void updateNavButtons(final String postUrl)
        {
            // The page passes its own URL, and the button update runs on the UI thread.
            handler.post(() -> HelpActivity.this.updateNavButtons(postUrl));
        }

        @JavascriptInterface
        public void goBack()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    HelpActivity.this.goBack();
                }
            });
        }

        @JavascriptInterface
        public void exit()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    HelpActivity.this.closeView();
                }
            });
        }

        @JavascriptInterface
        public boolean isOuya()
        {
            return false;
        }

        @JavascriptInterface
        public void onStateSaved()
        {
        }
    }


    private void updateNavButtons(String url)
    {
        Uri uri = Uri.parse(url);

        // The site map is keyed by the last path segment, so ".../help/play.htm" is looked up as
        // "play.htm".
        currentUrl = uri.getLastPathSegment();

        int index = siteMap.getIndex(currentUrl);

        // Back is disabled on the first page, and forward is disabled on the last: with 5 pages,
        // index 4 fails the test 4 < 4.
        enableButton(mBrowseBack, index != 0);
        enableButton(mBrowseHome, true);
        enableButton(mBrowseForward, index < siteMap.getChildCount() - 1);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Writes cookies set by the help pages to storage before the activity may be stopped or
        // killed.
        flushCookies();
    }

    private void flushCookies()
    {
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home)
        {
            // Up goes to the page's parent in the site map, not back through the WebView's
            // history.
            navigateUp();
            return true;
        }
        else
            if (id == R.id.help_contents_menu)
        {
            mWebView.loadUrl("file:///android_asset/help/index.htm");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp()
    {
        // Does nothing when the current page is not in the site map (index -1), and closes the
        // activity when the page has no parent.
        int index = siteMap.getIndex(currentUrl);

        if(index != -1)
        {
            int parent = siteMap.getParentIndex(index);

            if(parent == -1)
                finish();
            else
                navigateToPage(parent);
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    private void goBack()
    {
        // Back first walks the WebView's own history and closes the screen only when there is
        // nothing left to go back to.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            closeView();
    }

    private void closeView()
    {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the same bundle, which onCreate passes to restoreState.
        mWebView.saveState(outState);
    }
}
