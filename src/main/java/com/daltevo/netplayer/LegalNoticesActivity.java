/*
 * Shows the app's open-source license notices in a WebView. The activity loads an HTML template
 * from assets and exposes a JavaScript bridge named "netCaster", through which the page asks for
 * the license report as one HTML string. The report is built from a dependency list read from a
 * JSON asset, with entries replaced by those in a fixups asset. Related AndroidX, Play Services,
 * ExoPlayer and Glide entries are then collapsed into one entry per group, and dependencies with
 * identical license lists are merged so each license is written once. Bridge calls that touch the
 * UI are posted to a Handler, and closing loads a blank page and finishes when that load
 * completes.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegalNoticesActivity extends AppCompatActivity
{
    /**
     * Template page in the app's assets; it is loaded only on a fresh start, not when restoring
     * saved WebView state.
     */
    private static final String LICENSE_TEMPLATE_URL=
        "file:///android_asset/licenseTemplate.html";
    private static final String LICENSE_JSON_NAME="open_source_licenses.json";
    private static final String LICENSE_FIXUPS_JSON_NAME="open_source_license_fixups.json";
    /**
     * Canonical Apache name. Name mapping, the AndroidX and ExoPlayer gathering, and the
     * substitution of the bundled full text all compare against this exact string.
     */
    public static final String THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0 =
            "The Apache Software License, Version 2.0";
    private static final String MBASSADOR_LICENSE = "mbassador-license";
    private static final String SLF4J_LICENSE = "slf4j_license";

    /**
     * Maps alternative spellings found in the JSON to one canonical name, so equal licenses
     * compare equal when dependencies are grouped; for example "Apache 2.0" becomes the canonical
     * Apache string. Lookups are exact and case-sensitive.
     */
    private static Map<String,String> LICENSE_NAME_MAP=makeLicenseNameMap();

    private static Map<String, String> makeLicenseNameMap() {
        Map<String,String> map=new HashMap<String, String>();

        map.put("MIT license", "MIT License");
        map.put("Apache 2.0", THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0);
        map.put("Apache License 2.0", THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0);
        map.put("Apache License, Version 2.0", THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0);
        return map;
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity,LegalNoticesActivity.class));
    }


    /**
     * Methods called by the page's script. JavaScript interface calls arrive on a WebView
     * background thread, so the ones that change activity state post their work to the handler.
     */
    public class JsObject
    {

        @JavascriptInterface
        public boolean isOuya()
        {
            return false;
        }

        @JavascriptInterface
        public void setTitle(final String title)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LegalNoticesActivity.this.setTitle(title);
                }
            });
        }

        /**
         * Builds the whole report synchronously on the calling bridge thread and returns the HTML
         * to the script.
         */
        @JavascriptInterface
        public String writeLicenses(Object callback)
        {
            return generateLicenseReport(callback);
        }

        @JavascriptInterface
        public void goBack()
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LegalNoticesActivity.this.goBack();
                }
            });

        }

        /**
         * Starts the blank-page-then-finish sequence from closeView on the UI thread.
         */
        @JavascriptInterface
        public void exit()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    closeView();
                }
            });


        }

        @JavascriptInterface
        public void onStateSaved()
        {

        }

    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * posted bridge work runs there.
     */
    private Handler handler=new Handler();
    private JsObject mJsObject=new JsObject();
    /**
     * Set by closeView and read in onPageFinished, which finishes the activity once the blank page
     * has loaded.
     */
    private boolean quitting;

    /**
     * Order matters here. Fixups are applied while loading, so the gathering steps see corrected
     * licenses, and gathering happens before grouping so each collapsed entry joins the right
     * license group. Any IO or JSON failure yields a short error paragraph instead of an exception
     * reaching the script.
     */
    private String generateLicenseReport(Object callback) {
        try {
            List<Dependency> dependencies = loadDependencies();

            gatherAndroidXDependencies( dependencies);
            gatherPlayServicesDependencies( dependencies);
            gatherExoplayerDependencies(dependencies);
            gatherGlideDependencies(dependencies);

            // Look for multiple references to the same license.
            // If there are more than one, join them.
            List<DependenciesByLicense> byLicenses=gatherByLicense(dependencies);

            StringWriter stringWriter =new StringWriter();

            // Puts a horizontal rule between groups but not before the first one.
            boolean first=true;
            int n=1;
            for (DependenciesByLicense entry: byLicenses)
            {
                if (!first)
                {
                    stringWriter.write(" <hr/>\n");
                }
                first=false;
                // Tags are 1-based in group order, e.g. three groups get License1, License2 and
                // License3; LicenseArray uses the tag as an anchor name.
                entry.setTag(n++);
                entry.writeHtml(stringWriter);
            }
            return stringWriter.toString();
        } catch (IOException e)
        {
            return "<p>#Error</p>";
        } catch (JSONException e) {
            return "<p>#JsonError</p>";
        }
    }

    /**
     * Groups dependencies by their full license list and keeps groups in the order first seen. The
     * map lookup relies on LicenseArray equality, which compares license names in order. For
     * example, A(MIT), B(Apache), C(MIT) give two groups, [MIT: A, C] then [Apache: B], while
     * [MIT, Apache] and [Apache, MIT] would stay separate.
     */
    private List<DependenciesByLicense> gatherByLicense(List<Dependency> dependencies) {
        List<DependenciesByLicense> byLicenses=new ArrayList<>();
        Map<LicenseArray,Integer> indexMap=new HashMap<>();
        for (Dependency dependency: dependencies)
        {
            LicenseArray licenses=dependency.getLicenses();
            Integer index=indexMap.get(dependency.getLicenses());
            DependenciesByLicense byLicense;
            if (index == null)
            {
                byLicense=new DependenciesByLicense(licenses);
                indexMap.put(licenses,byLicenses.size());
                byLicenses.add(byLicense);
            }
            else
            {
                byLicense= byLicenses.get(index);
            }
            byLicense.add(dependency);
        }
        return byLicenses;
    }

    /**
     * One license list and every dependency that shares it; the list is rendered once after all
     * their headings.
     */
    private class DependenciesByLicense
    {
        private final LicenseArray licenses;
        private List<Dependency> dependencies=new ArrayList<Dependency>();
        private String tag;

        public DependenciesByLicense(LicenseArray license)
        {
            this.licenses = license;
        }

        public void add(Dependency dependency)
        {
            dependencies.add(dependency);
        }
        public LicenseArray getLicenses()
        {
            return licenses;
        }
        public List<Dependency> getDependencies(){
            return dependencies;
        }
        /**
         * Writes each dependency's heading, then the license once. A single known license is
         * written as its full bundled text; otherwise the names and links are listed.
         */
        public void writeHtml(StringWriter stringWriter) throws IOException
        {
            for (Dependency dependency: dependencies)
            {
                dependency.writeHtml(stringWriter,tag);
            }
            if (!writeKnownLicense(stringWriter,licenses))
            {
                licenses.writeHtml(stringWriter,tag);
            }
        }

        public void setTag(int n)
        {
            this.tag="License"+n;
        }
    }

    private void gatherPlayServicesDependencies(List<Dependency> dependencies) {
        gatherDependendencies(dependencies,"com.google.android.gms:",
                "Android Software Development Kit License",
                "Google Play Services");
    }

    /**
     * A null license makes every "com.github.bumptech.glide:" entry match, whatever its license.
     */
    private void gatherGlideDependencies(List<Dependency> dependencies) {
        gatherDependendencies(dependencies,"com.github.bumptech.glide:",
                null,
                "Glide");
    }

    private void gatherAndroidXDependencies(List<Dependency> dependencies) {
        gatherDependendencies(dependencies,"androidx.",
                THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0,
                "The Android Open Source Project");
    }

    /**
     * ExoPlayer gets a fixed year and author instead of a year range computed from its entries.
     */
    private void gatherExoplayerDependencies(List<Dependency> dependencies) {
        gatherDependendencies(dependencies,"com.google.android.exoplayer:",
                THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0,
                "Google ExoPlayer",2016,"The Android Open Source Project");
    }


    private void gatherDependendencies(List<Dependency> dependencies, String dependencyPrefix,
                                       String license,String projectName)
    {
        gatherDependendencies(dependencies,dependencyPrefix,license,projectName,0,null);
    }

    /**
     * Removes every matching entry and re-adds one representative, the last match, carrying a new
     * project name and an empty version. A fixed non-zero year wins; otherwise parsed years give a
     * "first-last" range, e.g. 2019, 2017 and 2018 give "2017-2018", and a lone 2019 gives
     * "2019-2019". Years that fail to parse, including null, are skipped; if none parse, the
     * representative keeps its own year. Nothing is added when nothing matches.
     */
    private void gatherDependendencies(List<Dependency> dependencies, String dependencyPrefix,
                                       String license, String projectName, int year, String author)
    {
        Dependency dependency=null;
        int firstYear=Integer.MAX_VALUE;
        int lastYear=Integer.MIN_VALUE;
        for (int i=0;i<dependencies.size();i++)
        {
            Dependency gatheringDependency= dependencies.get(i);
            if (isMatchingDependency(gatheringDependency,dependencyPrefix,license))
            {
                // Decrementing after the removal makes the next pass re-examine the element that
                // shifted into slot i, so adjacent matches are not skipped.
                dependencies.remove(i);
                i--;
                String gYear= gatheringDependency.getYear();
                try
                {
                    int iYear=Integer.parseInt(gYear);
                    if (iYear < firstYear)
                    {
                        firstYear =iYear;
                    }
                    if (iYear > lastYear)
                    {
                        lastYear =iYear;
                    }
                }
                catch (Exception ex)
                {

                }
                // Each later match overwrites this, so the last matching entry supplies the URL,
                // licenses and developers that are kept.
                dependency= gatheringDependency;
            }

        }
        if (dependency != null)
        {
            dependency.setProject(projectName);
            dependency.setVersion("");
            if (year != 0)
            {
                dependency.setYear(Integer.toString(year));
            }
            else if (firstYear != Integer.MAX_VALUE)
            {
                String gYear= firstYear +"-"+ lastYear;
                dependency.setYear(gYear);
            }
            if (author != null)
            {
                dependency.setDeveloper(author);
            }
            // Appended at the end, so the collapsed entry follows all ungathered entries, and its
            // license group is created or joined from that position.
            dependencies.add(dependency);
        }
    }

    /**
     * The coordinate prefix is always required. A null license accepts any license list; otherwise
     * the entry must have exactly one license whose mapped name equals the given one, so an entry
     * with two licenses never matches.
     */
    private boolean isMatchingDependency(Dependency gatheringDependency,
                                         String dependencyPrefix, String license) {
        if (!gatheringDependency.getDependency().startsWith(dependencyPrefix))
        {
            return false;
        }
        if (license == null)
        {
            return true;
        }
        if (gatheringDependency.getLicenses().size() != 1)
        {
            return false;
        }
        return license.equals(gatheringDependency.getLicenses().get(0).getLicense());
    }

    private List<Dependency> loadDependencies(
    ) throws IOException, JSONException {
        List<Dependency> dependencies= loadDependencies(LICENSE_JSON_NAME);
        applyFixups(dependencies);
        return dependencies;
    }

    /**
     * Fixups are keyed by dependency coordinate, and a later duplicate key overwrites an earlier
     * one. A matching entry is replaced whole rather than merged, and fixups that match no entry
     * are ignored.
     */
    private void applyFixups(List<Dependency> dependencies)
            throws IOException, JSONException {

        List<Dependency> fixups= loadDependencies(LICENSE_FIXUPS_JSON_NAME);
        Map<String,Dependency> map=new HashMap<String, Dependency>();
        for (Dependency fixup: fixups)
        {
            map.put(fixup.getDependency(),fixup);
        }
        for (int i=0; i < dependencies.size(); i++)
        {
            Dependency dependency= dependencies.get(i);
            dependency= map.get(dependency.getDependency());
            if (dependency != null)
            {
                dependencies.set(i,dependency);
            }
        }

    }

    /**
     * Reads the whole asset into a string and parses it as a top-level JSON array of dependency
     * objects; the asset stream is closed by the try-with-resources block.
     */
    private List<Dependency> loadDependencies(String fileName)
            throws IOException, JSONException {
        try (InputStream in= new BufferedInputStream(getResources().getAssets().open(fileName)))
        {
            String json=Utility.getStringFromStream(in);
            return Dependency.parseList(new JSONArray(json));
        }
    }

    /**
     * JavaScript and DOM storage are enabled because the template is driven by script. File access
     * from file URLs is allowed on Jelly Bean and later so the asset page can reach other asset
     * files.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mWebView=findViewById(R.id.web_view);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(
                mWebViewClient
        );

        WebSettings settings = mWebView.getSettings();
        settings.setDatabaseEnabled(true);

        int sdkVersion= Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
        {
            settings.setAllowFileAccessFromFileURLs(true);
        }

        // Registered before any page loads, so page scripts can reach the bridge as "netCaster"
        // from their first run.
        mWebView.addJavascriptInterface(mJsObject,"netCaster");

        // On recreation, restoreState brings back the WebView history saved in onSaveInstanceState
        // instead of reloading the template.
        if (savedInstanceState == null) {
            mWebView.loadUrl(LICENSE_TEMPLATE_URL);
        } else {
            mWebView.restoreState(savedInstanceState);
        }

    }

    /**
     * One dependency record from the license JSON; gathering rewrites project, version, year and
     * developers in place.
     */
    private static class Dependency
    {
        private  String project;
        private  String description;
        private  String dependency;
        private  String version;
        private  String[] developers;
        private  String url;
        private  String year;
        private  LicenseArray licenses;

        public String getDependency() {
            return dependency;
        }

        /**
         * "developers" and "licenses" are required, so getJSONArray throws JSONException when
         * either is missing; the other keys are optional and become null. The url and year pass
         * through fixNull because optString returns the text "null" for a JSON null value.
         */
        public Dependency(JSONObject js) throws JSONException
        {
            project=js.optString("project",null);
            description=js.optString("description",null);
            version=js.optString("version",null);
            JSONArray developers=js.getJSONArray("developers");
            this.developers=getStringArray(developers);
            url=fixNull(js.optString("url",null));
            year=fixNull(js.optString("year",null));
            JSONArray licensesJn=js.getJSONArray("licenses");
            licenses=LicenseArray.parse(licensesJn);
            dependency=js.optString("dependency",null);
        }


        private String[] getStringArray(JSONArray array) throws JSONException {
            String[] result=new String[array.length()];
            for (int i=0; i < array.length(); i++)
            {
                Object value= array.get(i);
                result[i]=(String) value;
            }
            return result;
        }

        /**
         * Each array element must be a JSON object; elements become Dependency records in the same
         * order.
         */
        static List<Dependency> parseList(JSONArray jsonArray) throws JSONException {
            List<Dependency> dependencies=new ArrayList<>(jsonArray.length());
            for (int i=0; i < jsonArray.length(); i++)
            {
                JSONObject obj=(JSONObject) jsonArray.get(i);
                dependencies.add(new Dependency(obj));
            }
            return dependencies;
        }
        static Dependency[] parseArray(JSONArray jsonArray) throws JSONException {
            Dependency[] dependencies=new Dependency[jsonArray.length()];
            for (int i=0; i < jsonArray.length(); i++)
            {
                JSONObject obj=(JSONObject) jsonArray.get(i);
                dependencies[i]=new Dependency(obj);
            }
            return dependencies;
        }

        public String getProject() {
            return project;
        }

        public String getDescription() {
            return description;
        }

        public String getVersion() {
            return version;
        }

        public String[] getDevelopers() {
            return developers;
        }

        public String getUrl() {
            return url;
        }

        public String getYear() {
            return year;
        }

        public LicenseArray getLicenses() {
            return licenses;
        }

        public void setProject(String project) {
            this.project = project;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setYear(String year) {
            this.year = year;
        }

        /**
         * Writes the heading paragraph. The label is the project plus the version in parentheses
         * when the version is non-empty, e.g. "Foo" with "1.2" gives "Foo (1.2)", while gathered
         * entries show only the project. The label is wrapped in a link when a URL exists, and all
         * text is HTML-encoded.
         */
        public void writeHtml(StringWriter stringWriter,String licenseTag)
        {
            stringWriter.write("<p class=\"packageName\">");
            if (url != null)
            {
                stringWriter.write("<a href=\""+ TextUtils.htmlEncode(url)+"\">");
            }
            String label=this.project;
            if (!Utility.isNullOrEmpty(version))
            {
                label+=" ("+version+")";
            }
            stringWriter.write(TextUtils.htmlEncode(label));
            if (url != null)
            {
                stringWriter.write("</a>");
            }

            if (developers.length != 0 || getYear() != null)
            {
                if (developers.length == 1)
                {
                    stringWriter.write("<br/>");
                    stringWriter.write(
                            TextUtils.htmlEncode(
                            "Copyright \u00A9 "+(getYear() != null? getYear(): "")+ " "+developers[0]
                            ));
                }
                else
                {
                    stringWriter.write("\n<br/>\n");
                    stringWriter.write(
                            TextUtils.htmlEncode(
                                    "Copyright \u00A9 "+(getYear() != null? getYear(): "")));
                    stringWriter.write("\n");
                    stringWriter.write("\n<br/>\n");
                    stringWriter.write("<span class=\"developers\">");
                    for (int i=0;i<developers.length;i++)
                    {
                        if (i != 0)
                        {
                            stringWriter.write(", ");
                        }
                        stringWriter.write(TextUtils.htmlEncode(developers[i]));
                    }
                    stringWriter.write("</span>");
                    stringWriter.write("\n");
                }
            }
            stringWriter.write("</p>");
        }

        /**
         * Replaces the whole developer list with this single name.
         */
        public void setDeveloper(String developerName) {
            developers=new String[]{developerName};
        }
    }
    /**
     * Turns the text "null", which optString gives for JSON null, back into a real null so the url
     * and year checks treat it as absent.
     */
    private static String fixNull(String value)
    {
        if ("null".equals(value))
        {
            return null;
        }
        return value;
    }

    private boolean writeKnownLicense(Writer stringWriter, LicenseArray licenses) throws IOException {
        if (licenses != null && licenses.size() == 1)
        {
            String license= licenses.get(0).getLicense();
            if (license.startsWith("@"))
            {
                addPreformattedAsset(stringWriter,license.substring(1));
                return true;
            }
            else if (THE_APACHE_SOFTWARE_LICENSE_VERSION_2_0.equals(license)) {
                addPreformattedAsset(stringWriter, "apache_license_20.txt");
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the asset as UTF-8 in chunks of up to 1024 chars straight into the output without
     * HTML-encoding, so the asset's content becomes part of the page markup as written.
     */
    private void addPreformattedAsset(Writer stringWriter,String resourceName) throws IOException {
        stringWriter.write("<p class=\"licensePrompt\">License:</p>");
        stringWriter.write("<div class='licensePre'>");
        try (InputStream in= new BufferedInputStream(getResources().getAssets().open(resourceName)))
        {
            Reader reader = new InputStreamReader(in,"UTF-8");
            char[] buffer=new char[1024];
            for (;;)
            {
                int cb=reader.read(buffer);
                if (cb == -1)
                {
                    break;
                }
                stringWriter.write(buffer,0,cb);
            }
        }
        stringWriter.write("</div>\n");
    }

    /**
     * A value type for an ordered license list, used as the grouping key in gatherByLicense.
     */
    private static class LicenseArray {
        private List<License> licenses;

        public LicenseArray()
        {

        }

        /**
         * Wraps the parsed array in a fixed-size list view.
         */
        public static LicenseArray parse(JSONArray array) throws JSONException {
            List<License> licenses=Arrays.asList(License.getArray(array));
            LicenseArray licenseArray=new LicenseArray();
            licenseArray.licenses=licenses;
            return licenseArray;
        }
        public int size() {
            return licenses.size();
        }

        public License get(int i) {
            return licenses.get(i);
        }

        /**
         * Combines the name hashes in order with multiplier 39, e.g. two licenses give
         * 39*(39+h1)+h2. It agrees with equals because License hashes only its name.
         */
        @Override
        public int hashCode()
        {
            int n=1;
            for (int i=0; i < licenses.size(); i++) {
                n = 39*n+licenses.get(i).hashCode();
            }
            return n;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof LicenseArray))
            {
                return false;
            }
            LicenseArray other=(LicenseArray)obj;
            if (licenses.size() != other.licenses.size())
            {
                return false;
            }
            for (int i=0; i < licenses.size(); i++)
            {
                if (!licenses.get(i).equals(other.licenses.get(i)))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes an anchor named by the group tag, then each license name, linked when it has a
         * URL.
         */
        public void writeHtml(Writer stringWriter,String licenseTag) throws IOException {
            stringWriter.write("<a name=\""+licenseTag+"\"></a>\n");
            stringWriter.write("<p class=\"licensePrompt\">License:</p>");
            stringWriter.write("<div class=\"license\">");
            for (int i=0;i<licenses.size();i++)
            {
                License license=licenses.get(i);
                stringWriter.write("<p =class=\"licenseName\">");
                if (license.getUrl() != null)
                {
                    stringWriter.write("<a href=\""+TextUtils.htmlEncode(license.getUrl())+"\">");
                    stringWriter.write(TextUtils.htmlEncode(license.getLicense()));
                    stringWriter.write("</a>");
                }
                else
                {
                    stringWriter.write(TextUtils.htmlEncode(license.getLicense()));
                }
                stringWriter.write("</p>\n");
                stringWriter.write("</p>\n");
            }
            stringWriter.write("</div>\n");
        }
    }

    /**
     * One license entry: the name is mapped to its canonical spelling, and the URL is optional.
     */
    private static class License
    {
        private String license;
        private String url;

        public License(JSONObject obj) throws JSONException {
            license=mapLicenseNames(obj.optString("license",null));
            url=fixNull(obj.optString("license_url",null));
        }

        /**
         * Looks the name up exactly; unknown names are returned unchanged, so only the listed
         * variants are rewritten.
         */
        private String mapLicenseNames(String license) {
            if (license == null)
            {
                return null;
            }

            String mapped= LICENSE_NAME_MAP.get(license);

            if (mapped != null)
            {
                return mapped;
            }

            return license;
        }

        /**
         * Each array element must be a JSON object; licenses keep the array's order.
         */
        public static License[] getArray(JSONArray array) throws JSONException
        {
            if (array == null)
            {
                return null;
            }
            License[] result=new License[array.length()];
            for (int i=0; i < array.length(); i++)
            {
                result[i]=new License(array.getJSONObject(i));
            }
            return result;
        }

        public String getLicense() {
            return license;
        }
        public String getUrl() {  return url; }

        /**
         * Compares names only and ignores URLs, so the same license with different URLs still
         * groups together. The group shows the URLs of the first dependency that created it.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof License))
            {
                return false;
            }
            License other=(License)obj;
            return license.equals(other.license);
        }

        @Override
        public int hashCode() {
            return license.hashCode();
        }
    }

    private WebViewClient mWebViewClient=new WebViewClient()
    {
        // While closing, the finish of the blank page load ends the activity.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (quitting)
            {
                finish();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        // file: URLs stay in this WebView and javascript: URLs are left to the WebView. Anything
        // else goes to another app through ACTION_VIEW, and returning true stops the WebView from
        // navigating there too.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:"))
            {
                view.loadUrl(url);
                return true;
            }
            else if (url.startsWith("javascript:"))
            {
                return false;
            }
            Intent intent = new Intent(
                    Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try
            {
                LegalNoticesActivity.this.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // No installed app handles this link, so it is ignored.
            }

            return true;

        }
    };

    private WebView mWebView;

    /**
     * Writes pending WebView cookies to persistent storage before the activity may be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        flushCookies();
    }

    private void flushCookies() {
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back first walks the WebView's page history and closes only when there is none left.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
        }
        else
        {
            closeView();
        }
    }

    /**
     * Closing does not finish at once: it sets the flag and loads a blank page, and onPageFinished
     * calls finish after that load.
     */
    private void closeView() {
        quitting =true;
        mWebView.loadUrl("about:blank");
    }

    /**
     * Saves the WebView history into the bundle that onCreate passes to restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mWebView.saveState(outState);
    }

}
