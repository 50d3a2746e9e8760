/*
 * Builds the search criteria passed to OpenSubtitles.searchSubtitles: an RpcStruct keyed by the
 * service's lowercase parameter names. Each Builder setter writes into one shared query, and build
 * wraps that same instance in a one-element array, so setting a key twice keeps the last value and
 * setter calls made after build still change the returned query.
 */
package com.daltevo.opensubs;

public class OpenSubtitlesQuery extends RpcStruct {
    private OpenSubtitlesQuery() { }

    public static class Builder {
        OpenSubtitlesQuery query = new OpenSubtitlesQuery();

        public OpenSubtitlesQuery[] build() {
            return new OpenSubtitlesQuery[] { query };
        }

        public void setSublanguageId(String languageId) {
            query.put("sublanguageid", languageId);
        }

        public void setMovieHash(long movieHash) {
            query.put("moviehash", movieHash);
        }

        public void setMovieSize(long movieSize) {
            query.put("moviebytesize", movieSize);
        }

        public void setImdbId(long imdbId) {
            query.put("imdbid", imdbId);
        }

        public void setQuery(String text) {
            query.put("query", text);
        }

        public void putSeason(int season) {
            query.put("season", season);
        }

        public void putEpisode(int episode) {
            query.put("episode", episode);
        }

        public void putTag(String tag) {
            query.put("tag", tag);
        }
    }
}
