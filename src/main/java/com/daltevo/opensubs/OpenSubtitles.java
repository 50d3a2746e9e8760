/*
 * Client for the subtitle service's XML-RPC API: login stores a session token and the endpoint the
 * server names for later calls, getSubLanguages and searchSubtitles use both, and logout or close
 * ends the session and resets the endpoint. The token and endpoint fields are shared state guarded
 * by syncLock, and login must succeed before either query or they throw
 * OpenSubtitlesLoginException. Search results become SubtitleResponse objects whose download link
 * feeds downloadSubtitleFile, which fetches gzip data over OkHttp, unpacks it into a cache temp
 * file and converts it from SRT to VTT. Server status strings and HTTP 503 replies are turned into
 * the nested exception types with localized messages.
 */
package com.daltevo.opensubs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.HttpException;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.VttFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OpenSubtitles implements AutoCloseable {
    /**
     * Handed to XmlRpc at construction and also sent as the User-Agent header on subtitle
     * downloads.
     */
    public static final String OPEN_SUBTITLES_USER_AGENT = "NetCaster/1.0";
    /**
     * The system property com.daltevo.opensubs.url points the client at another endpoint (runs
     * and tests use a loopback stand-in); without it the service's own endpoint is used.
     */
    private static final String OS_URL = System.getProperty("com.daltevo.opensubs.url", "https://api.opensubtitles.org:443/xml-rpc");
    /**
     * Result limit sent in the search options when the caller gives none.
     */
    private static final int DEFAULT_QUERY_LIMIT = 30;


    private final Context context;
    private XmlRpc xmlRpc;
    /**
     * Endpoint for calls after login: null until the first login or logout, set to OS_URL by both,
     * then replaced by the server-named location on a successful login.
     */
    private String apiUrl;
    /**
     * Session token from LogIn; null means logged out, which assertLoggedIn and close both check.
     */
    private String loginToken;
    /**
     * Serializes RPC calls and updates of loginToken and apiUrl across threads;
     * downloadSubtitleFile does not take it.
     */
    private final Object syncLock = new Object();


    public OpenSubtitles(Context context) {
        this.context = context;
        xmlRpc = new XmlRpc(context, OPEN_SUBTITLES_USER_AGENT, true);
    }

    /**
     * Extends IOException, so callers that catch IOException also catch these; checkError throws
     * it for non-200 statuses other than 401.
     */
    public static class OpenSubtitlesException extends IOException {
        public OpenSubtitlesException() { }
        public OpenSubtitlesException(String message) { super(message); }
        public OpenSubtitlesException(String message, Throwable cause) { super(message, cause); }
        public OpenSubtitlesException(Throwable cause) { super(cause); }
    }

    /**
     * Checked but not an IOException: thrown when LogIn returns no data struct, when a reply
     * carries status 401, or when a query runs without a token.
     */
    public static class OpenSubtitlesLoginException extends Exception {
        public OpenSubtitlesLoginException() { }
        public OpenSubtitlesLoginException(String message) { super(message); }
        public OpenSubtitlesLoginException(String message, Throwable cause) { super(message, cause); }
        public OpenSubtitlesLoginException(Throwable cause) { super(cause); }
    }

    /**
     * Thrown by the query methods when the RPC transport fails with HTTP 503.
     */
    public static class OpenSubtitlesTooBusyException extends Exception {
        public OpenSubtitlesTooBusyException() { }
        public OpenSubtitlesTooBusyException(String message) { super(message); }
        public OpenSubtitlesTooBusyException(String message, Throwable cause) { super(message, cause); }
        public OpenSubtitlesTooBusyException(Throwable cause) { super(cause); }
    }


    /**
     * Lets try-with-resources end the session; the null check runs outside the lock, and logout
     * reads and clears the token again under it.
     */
    @Override
    public void close() {
        if (loginToken != null)
            logout();
    }

    /**
     * Downloads the subtitle at the response's download link, which must serve gzip data, unpacks
     * it to a temp file in the cache dir and converts that to VTT at subtitleFile; the temp file
     * is removed whether the steps succeed or fail.
     */
    public void downloadSubtitleFile(File subtitleFile, SubtitleResponse subResponse) throws IOException {
        String subUrl = subResponse.getSubDownloadLink();
        File archiveFile = null;

        Call call = OkHttpClientInstance.getInstance().newCall(
                new Request.Builder()
                        .url(subUrl)
                        .addHeader("User-Agent", OPEN_SUBTITLES_USER_AGENT)
                        .build());

        try (Response response = call.execute()) {
            // Any code other than 200, including other 2xx codes, fails here before the temp file
            // exists, so the finally block has nothing to delete.
            if (response.code() != 200)
                throw new HttpException(response.code());

            archiveFile = createTempFile();

            try (InputStream responseStream = OkHttpClientInstance.wrapInputStream(
                    response.body(), response.body().byteStream())) {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip fails here with a ZipException.
                InputStream gis = new GZIPInputStream(responseStream);
                byte[] buff = new byte[4096];
                int count;

                // false truncates the fresh temp file rather than appending.
                try (FileOutputStream out = new FileOutputStream(archiveFile, false)) {
                    while ((count = gis.read(buff, 0, buff.length)) != -1)
                        out.write(buff, 0, count);
                }

                // A failed conversion deletes any partial VTT output before the exception is
                // rethrown, so callers never see a half-written subtitle file.
                try {
                    VttFile.convertSrtToVtt(archiveFile, subtitleFile);
                } catch (Exception e) {
                    subtitleFile.delete();
                    throw e;
                }
            }
        } finally {
            if (archiveFile != null)
                archiveFile.delete();
        }
    }

    /**
     * Creates a uniquely named empty file with prefix "tmp" and suffix "$$$" in the app's cache
     * dir.
     */
    private File createTempFile() throws IOException {
        File dir = context.getCacheDir();
        return File.createTempFile("tmp", "$$$", dir);
    }


    /**
     * Needs no login and always calls OS_URL rather than apiUrl; the reply is not passed through
     * checkError.
     */
    public ServerInfo getServerInfo() throws IOException {
        synchronized (syncLock) {
            Object params[] = xmlRpc.call(OS_URL, "ServerInfo");
            return new ServerInfo(params);
        }
    }

    /**
     * Resets apiUrl to OS_URL first, so a failed login leaves the default endpoint; on success it
     * stores the token and takes data's "Content-Location" as the endpoint, falling back to OS_URL
     * when absent. A reply without a data struct throws before the token is touched.
     */
    public void login(String user, String password, String language,
                      String userAgent)
            throws IOException, OpenSubtitlesLoginException, OpenSubtitlesTooBusyException {
        synchronized (syncLock) {
            apiUrl = OS_URL;

            RpcStruct struct = (RpcStruct) xmlRpc.call(OS_URL, "LogIn", user, password, language, userAgent)[0];
            RpcStruct data = (RpcStruct) struct.get("data");

            if (data == null)
                throw new OpenSubtitlesLoginException(context.getString(R.string.subtitles_unauthorized));

            loginToken = (String) struct.get("token");
            apiUrl = data.getString("Content-Location", OS_URL);
        }
    }

    public void logout() {
        String token;

        synchronized (syncLock) {
            token = loginToken;
            // The token is cleared before LogOut is sent, so a failed call still leaves the client
            // logged out and a second logout sends nothing.
            loginToken = null;
            if (token != null) {
                try {
                    xmlRpc.call(apiUrl, "LogOut", token);
                } catch (IOException e) {
                    // Ignore
                }
            }

            // Runs even without a token, so logout always restores the default endpoint.
            apiUrl = OS_URL;
        }
    }

    /**
     * Reads "status" from the first reply struct and parses its first space-separated word: "401
     * Unauthorized" gives 401 and a login exception, "200 OK" passes, and "abc" gives -1 and the
     * generic exception. An empty reply or one without a status is not checked at all.
     */
    private void checkError(Object[] params)
            throws OpenSubtitlesException, OpenSubtitlesLoginException {
        if (params.length < 1)
            return;
        RpcStruct result = (RpcStruct)params[0];
        String status = (String)result.get("status");
        if (status == null)
            return;

        int statusCode;
        String[] errorCodes = status.split(" ");
        try {
            statusCode = Integer.parseInt(errorCodes[0]);
        } catch (NumberFormatException e) {
            statusCode = -1;
        }

        if (statusCode != 200)  {
            if (statusCode == 401)
                throw new OpenSubtitlesLoginException(context.getString(R.string.subtitles_unauthorized));
            else if (statusCode == 407)
                throw new OpenSubtitlesException(context.getString(R.string.subtitles_download_limit_exceeded));
            else if (statusCode == 429)
                throw new OpenSubtitlesException(context.getString(R.string.subtitles_too_many_request));
            else if (statusCode == 503)
                throw new OpenSubtitlesException(context.getString(R.string.subtitles_server_busy));
            else if (statusCode == 505)
                throw new OpenSubtitlesException(context.getString(R.string.subtitles_server_maintainance));
            // Reached for every other non-200 code, including -1, with the raw status text in the
            // message.
            throw new OpenSubtitlesException(String.format("Unable to contact OpenSubtitles.org (%s)", status));
        }
    }

    /**
     * Requires a login, asks for language names in the locale held in the opensubtitles_locale
     * string resource, and turns each struct of the reply's data array into a SubLanguage in the
     * same order.
     */
    public SubLanguage[] getSubLanguages() throws OpenSubtitlesLoginException, OpenSubtitlesTooBusyException, IOException {
        synchronized (syncLock) {
            try {
                assertLoggedIn();

                RpcStruct options = new RpcStruct();
                options.put("language", context.getString(R.string.opensubtitles_locale));

                Object[] dataParams = xmlRpc.call(apiUrl, "GetSubLanguages", options);
                checkError(dataParams);

                Object[] subLanguageData = (Object[]) ((RpcStruct) dataParams[0]).get("data");
                SubLanguage[] languages = new SubLanguage[subLanguageData.length];
                for (int i = 0; i < subLanguageData.length; i++) {
                    RpcStruct struct = (RpcStruct) subLanguageData[i];
                    languages[i] = new SubLanguage(struct);
                }
                return languages;
            } catch (HttpException e) {
                // Only 503 becomes the busy exception; any other HTTP code is rethrown unchanged.
                if (e.getStatusCode() == 503)
                    throw new OpenSubtitlesTooBusyException(context.getString(R.string.subtitles_server_busy));
                throw e;
            }
        }
    }

    public SubtitleResponse[] searchSubtitles(OpenSubtitlesQuery[] query)
            throws OpenSubtitlesLoginException, IOException, OpenSubtitlesTooBusyException {
        return searchSubtitles(query, DEFAULT_QUERY_LIMIT);
    }

    /**
     * Sends the token, the query structs and a limit option to apiUrl, and maps each struct of the
     * reply's data array, in order, to a SubtitleResponse.
     */
    public SubtitleResponse[] searchSubtitles(OpenSubtitlesQuery[] query, int queryLimit)
            throws OpenSubtitlesLoginException, IOException, OpenSubtitlesTooBusyException {
        synchronized (syncLock) {
            try {
                assertLoggedIn();

                RpcStruct options = new RpcStruct();
                options.put("limit", queryLimit);

                Object[] dataParams = xmlRpc.call(apiUrl, "SearchSubtitles", loginToken, query, options);
                checkError(dataParams);

                Object[] subtitleData = (Object[]) ((RpcStruct) dataParams[0]).get("data");

                SubtitleResponse[] responses = new SubtitleResponse[subtitleData.length];
                for (int i = 0; i < subtitleData.length; i++) {
                    RpcStruct struct = (RpcStruct) subtitleData[i];
                    responses[i] = new SubtitleResponse(struct);
                }
                return responses;
            } catch (HttpException e) {
                if (e.getStatusCode() == 503)
                    throw new OpenSubtitlesTooBusyException(context.getString(R.string.subtitles_server_busy));
                throw e;
            }
        }
    }

    /**
     * Checks only that a token is held, not whether the server still accepts it; callers hold
     * syncLock while calling it.
     */
    private void assertLoggedIn() throws OpenSubtitlesLoginException {
        if (loginToken == null)
            throw new OpenSubtitlesLoginException("Not logged in.");
    }

    /**
     * Language entry that can travel in a Bundle or Intent as a Parcelable.
     */
    public static class SubLanguage implements Parcelable {

        private String languageCode;
        private String displayName;

        /**
         * A missing key leaves the field null.
         */
        SubLanguage(RpcStruct struct) {
            languageCode = struct.getString("SubLanguageID", null);
            displayName = struct.getString("LanguageName", null);
        }

        /**
         * Reads fields in the order writeToParcel writes them, code then name; changing one order
         * without the other breaks the round trip.
         */
        protected SubLanguage(Parcel in) {
            languageCode = in.readString();
            displayName = in.readString();
        }

        public static final Creator<SubLanguage> CREATOR = new Creator<SubLanguage>() {
            @Override
            public SubLanguage createFromParcel(Parcel in) {
                return new SubLanguage(in);
            }

            @Override
            public SubLanguage[] newArray(int size) {
                return new SubLanguage[size];
            }
        };

        public String getLanguageCode() { return languageCode; }
        public String getDisplayName() { return displayName; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(languageCode);
            dest.writeString(displayName);
        }
    }

    /**
     * Inner (non-static) class, so each instance keeps a reference to the OpenSubtitles that built
     * it; the private constructor limits creation to searchSubtitles.
     */
    public class SubtitleResponse {
        private final String matchedBy;
        private final long idSubMovieFile;
        private final long movieHash;
        private final long movieByteSize;
        private final long movieTimeMs;
        private final long idSubtitleFile;
        private final String subFileName;
        private final long subActualCD;
        private final long subSize;
        private final String subHash;
        private final String subLastTs;
        private final long idSubtitle;
        private final long userId;
        private final String sublanguageId;
        private final String subFormat;
        private final long subSumCD;
        private final String subAuthorComment;
        private final String subAddData;
        private final long subBad;
        private final float subRating;
        private final long subDownloadCount;
        private final String movieReleaseName;
        private final long idMovie;
        private final long idMovieImdb;
        private final String movieName;
        private final long movieYear;
        private final float movieImdbRating;
        private final String userNickname;
        private final String iso639;
        private final String languageName;
        private final String userRank;
        private final long seriesSeason;
        private final long seriesEpisode;
        private final String movieKind;
        private final long seriesImdbParent;
        private final String subEncoding;
        private final String subDownloadLink;
        private final String zipDownloadLink;
        private final String subtitlesLink;

        /**
         * Missing keys get defaults: null for strings, 0 for IDSubMovieFile, MovieHash,
         * MovieByteSize and MovieTimeMS, and -1 for the other numbers. A string that does not
         * parse also gives the default, while a value of an unexpected type makes the RpcStruct
         * getter throw.
         */
        private SubtitleResponse(RpcStruct struct) {
            this.matchedBy = struct.getString("MatchedBy", null);
            this.idSubMovieFile = struct.getLong("IDSubMovieFile", 0);
            // Read through getLong, so a string value that is not a decimal long yields 0.
            this.movieHash = struct.getLong("MovieHash", 0);
            this.movieByteSize = struct.getLong("MovieByteSize", 0);
            this.movieTimeMs = struct.getLong("MovieTimeMS", 0);
            this.idSubtitleFile = struct.getLong("IDSubtitleFile", -1);
            this.subFileName = struct.getString("SubFileName", null);
            // getInteger parses string values as int, so a value beyond int range also yields -1.
            this.subActualCD = struct.getInteger("SubActualCD", -1);
            this.subSize = struct.getLong("SubSize", -1);
            this.subHash = struct.getString("SubHash", null);
            this.subLastTs = struct.getString("SubLastTS", null);
            this.idSubtitle = struct.getLong("IDSubtitle", -1);
            this.userId = struct.getLong("UserID", -1);
            this.sublanguageId = struct.getString("SubLanguageID", null);
            this.subFormat = struct.getString("SubFormat", null);
            this.subSumCD = struct.getInteger("SubSumCD", -1);
            this.subAuthorComment = struct.getString("SubAuthorComment", null);
            this.subAddData = struct.getString("SubAddDate", null);
            this.subBad = struct.getInteger("SubBad", -1);
            this.subRating = struct.getFloat("SubRating", -1);
            this.subDownloadCount = struct.getLong("SubDownloadsCnt", -1);
            this.movieReleaseName = struct.getString("MovieReleaseName", null);
            this.idMovie = struct.getLong("IDMovie", -1);
            this.idMovieImdb = struct.getLong("IDMovieImdb", -1);
            this.movieName = struct.getString("MovieName", null);
            this.movieYear = struct.getInteger("MovieYear", -1);
            this.movieImdbRating = struct.getFloat("MovieImdbRating", -1);
            this.userNickname = struct.getString("UserNickName", null);
            this.iso639 = struct.getString("ISO639", null);
            this.languageName = struct.getString("LanguageName", null);
            this.userRank = struct.getString("UserRank", null);
            this.seriesSeason = struct.getInteger("SeriesSeason", -1);
            this.seriesEpisode = struct.getInteger("SeriesEpisode", -1);
            this.movieKind = struct.getString("MovieKind", null);
            this.seriesImdbParent = struct.getLong("SeriesIMDBParent", -1);
            this.subEncoding = struct.getString("SubEncoding", null);
            this.subDownloadLink = struct.getString("SubDownloadLink", null);
            this.zipDownloadLink = struct.getString("ZipDownloadLink", null);
            this.subtitlesLink = struct.getString("SubtitlesLink", null);
        }

        @Override
        public String toString() {
            // File name, ISO 639 code and hash, separated by spaces; missing strings print as
            // "null".
            return subFileName + " " + iso639 + " " + movieHash;
        }


        public String getMatchedBy() { return matchedBy; }
        public long getIdSubMovieFile() { return idSubMovieFile; }
        public long getMovieHash() { return movieHash; }
        public long getMovieByteSize() { return movieByteSize; }
        public long getMovieTimeMs() { return movieTimeMs; }
        public long getIdSubtitleFile() { return idSubtitleFile; }
        public String getSubFileName() { return subFileName; }
        public long getSubActualCD() { return subActualCD; }
        public long getSubSize() { return subSize; }
        public String getSubHash() { return subHash; }
        public String getSubLastTs() { return subLastTs; }
        public long getIdSubtitle() { return idSubtitle; }
        public long getUserId() { return userId; }
        public String getSublanguageId() { return sublanguageId; }
        public String getSubFormat() { return subFormat; }
        public long getSubSumCD() { return subSumCD; }
        public String getSubAuthorComment() { return subAuthorComment; }
        public String getSubAddData() { return subAddData; }
        public long getSubBad() { return subBad; }
        public float getSubRating() { return subRating; }
        public long getSubDownloadCount() { return subDownloadCount; }
        public String getMovieReleaseName() { return movieReleaseName; }
        public long getIdMovie() { return idMovie; }
        public long getIdMovieImdb() { return idMovieImdb; }
        public String getMovieName() { return movieName; }
        public long getMovieYear() { return movieYear; }
        public float getMovieImdbRating() { return movieImdbRating; }
        public String getUserNickname() { return userNickname; }
        public String getIso639() { return iso639; }
        public String getLanguageName() { return languageName; }
        public String getUserRank() { return userRank; }
        public long getSeriesSeason() { return seriesSeason; }
        public long getSeriesEpisode() { return seriesEpisode; }
        public String getMovieKind() { return movieKind; }
        public long getSeriesImdbParent() { return seriesImdbParent; }
        public String getSubEncoding() { return subEncoding; }
        public String getSubDownloadLink() { return subDownloadLink; }
        public String getZipDownloadLink() { return zipDownloadLink; }
        public String getSubtitlesLink() { return subtitlesLink; }
    }


    /**
     * Statistics built from the first struct of the ServerInfo reply.
     */
    public static class ServerInfo {
        private String xmlrpc_version;
        private String xmlrpc_url;
        private String application;
        private String contact;
        private String website_url;
        private int users_online_total;
        private int users_online_program;
        private int users_loggedin;
        private long users_max_alltime;
        private long users_registered;
        private long subs_downloads;
        private long subs_subtitle_files;
        private long movies_total;
        private long movies_aka;
        private long total_subtitles_languages;

        private ServerInfo(Object[] data) {
            RpcStruct struct = (RpcStruct)data[0];
            xmlrpc_version = (String)struct.get("xmlrpc_version");
            xmlrpc_url = (String)struct.get("xmlrpc_url");
            application = (String)struct.get("application");
            contact = (String)struct.get("contact");
            website_url = (String)struct.get("website_url");
            // The three user counts are cast straight to Integer, while the larger counts below go
            // through longVal, which also accepts strings.
            users_online_total = (Integer)struct.get("users_online_total");
            users_online_program = (Integer)struct.get("users_online_program");
            users_loggedin = (Integer)struct.get("users_loggedin");
            users_max_alltime = longVal(struct.get("users_max_alltime"));
            users_registered = longVal(struct.get("users_registered"));
            subs_downloads = longVal(struct.get("subs_downloads"));
            subs_subtitle_files = longVal(struct.get("subs_subtitle_files"));
            movies_total = longVal(struct.get("movies_total"));
            movies_aka = longVal(struct.get("movies_aka"));
            total_subtitles_languages = longVal(struct.get("total_subtitles_languages"));
        }

        /**
         * A String is parsed as a decimal long and a parse failure propagates, an Integer is
         * widened, and anything else, including null or a Long, gives -1: "12345" gives 12345 and
         * an absent key gives -1.
         */
        private static long longVal(Object o) {
            if (o instanceof String)
                return Long.parseLong((String)o);
            if (o instanceof Integer)
                return (long)(Integer)o;
            return -1;
        }

        public String getXmlrpcVersion() { return xmlrpc_version; }
        public String getXmlrpcUrl() { return xmlrpc_url; }
        public String getApplication() { return application; }
        public String getContact() { return contact; }
        public String getWebsiteUrl() { return website_url; }
        public int getUsersOnlineTotal() { return users_online_total; }
        public int getUsersOnlineProgram() { return users_online_program; }
        public int getUsersLoggedin() { return users_loggedin; }
        public long getUsersMaxAlltime() { return users_max_alltime; }
        public long getUsersRegistered() { return users_registered; }
        public long getSubsDownloads() { return subs_downloads; }
        public long getSubsSubtitleFiles() { return subs_subtitle_files; }
        public long getMoviesTotal() { return movies_total; }
        public long getMoviesAka() { return movies_aka; }
        public long getTotalSubtitlesLanguages() { return total_subtitles_languages; }
    }
}
