/*
 * Checks two asset-backed WebView screens through Robolectric's WebView shadow, which records the
 * last URL loaded and the JavaScript interfaces added. For help, it checks the start page, that
 * every page listed in help/siteMap.xml opens with content, and that after the page reports the
 * contents URL, back is disabled and forward loads the site map's second node. For legal notices,
 * it calls the page object's writeLicenses directly and checks the returned HTML.
 */
package com.daltevo.netplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.daltevo.common.SiteMap;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.HelpActivity;
import com.daltevo.netplayer.LegalNoticesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** The help pages and the legal notices open from their assets. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLegalNoticesTest {

    @Test
    public void helpOpensTheContentsAndStepsThroughTheSiteMap() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // The shadow returns the URL passed to loadUrl; no page is rendered.
        assertEquals("file:///android_asset/help/index.htm", shadowOf(webView).getLastLoadedUrl());

        // every page the site map lists is there
        SiteMap siteMap = new SiteMap(activity, "help/siteMap.xml");
        // At least two nodes are needed because forward later loads node 1.
        assertTrue(siteMap.getChildCount() > 1);
        for (int i = 0; i < siteMap.getChildCount(); i++) {
            try (InputStream page = activity.getAssets().open("help/" + siteMap.getNode(i).getUrl())) {
                // read() returning a byte rather than -1 shows the asset is not empty.
                assertTrue(page.read() != -1);
            }
        }

        // the page reports itself when loaded; forward then goes to the next page of the site map
        HelpActivity.JsObject host = (HelpActivity.JsObject) shadowOf(webView).getJavascriptInterface("twoPlayerHost");
        // Calls the registered interface directly, as the loaded page's script would, reporting
        // the contents page.
        host.updateNavButtons("file:///android_asset/help/index.htm");
        // Drains the main looper so any update posted by the interface call has run before
        // isEnabled is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.browse_back).isEnabled());
        activity.findViewById(R.id.browse_forward).performClick();
        assertEquals("file:///android_asset/help/" + siteMap.getNode(1).getUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void legalNoticesListTheComponentsWithTheirLicenses() {
        LegalNoticesActivity activity = Robolectric.buildActivity(LegalNoticesActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/licenseTemplate.html", shadowOf(webView).getLastLoadedUrl());

        LegalNoticesActivity.JsObject page = (LegalNoticesActivity.JsObject) shadowOf(webView).getJavascriptInterface("netCaster");
        String html = page.writeLicenses(null);
        // The whole HTML is the assertion message, so a failure shows what was produced.
        assertFalse(html, html.contains("#Error") || html.contains("#JsonError"));
        // the ExoPlayer modules are folded into one entry, and Apache-licensed groups carry the text
        assertTrue(html.contains("Google ExoPlayer"));
        // Equal first and last index means the name appears exactly once.
        assertEquals(html.indexOf("Google ExoPlayer"), html.lastIndexOf("Google ExoPlayer"));
        assertTrue(html.contains("TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION"));
        assertTrue(html.contains("Android Software Development Kit License"));
    }
}
