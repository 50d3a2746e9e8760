/*
 * Reorders a media list in place so the items whose title, album, album artist or track artist
 * best match the search text come first. sort splits the text into lowercase terms separated by
 * whitespace and scores every item as the sum of its per-term scores. It pairs each score with its
 * item in a SortCarrier, sorts that array and writes the items back over the list in the new
 * order. For one term, the best field score from scoreMatch wins, and a small bonus is added when
 * the title or album supplied it. scoreMatch grades each occurrence of the term by whether it sits
 * on word boundaries.
 */
package com.daltevo.netplayer.fragments;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SearchSorter {

    // scoring for search matches

    private static final int START_OF_WORD_AT_START_OF_LINE_BONUS = 12;
    /**
     * Per-occurrence grades rank as follows: a whole word at index 0 of the field (15), then a
     * word prefix at index 0 (12), then a whole word elsewhere (9), then a word prefix elsewhere
     * (6), then a match inside a word (3).
     */
    private static final int START_OF_WORD_BONUS = 6;
    private static final int WHOLE_WORD_AT_START_OF_LINE_BONUS = 15;
    private static final int WHOLE_WORD_MATCH_BONUS = 9;
    private static final int PART_WORD_BONUS = 3;

    /**
     * Added once per term on top of the winning field score, so a whole word at the start scores
     * 15+2=17 in a title and 15+1=16 in an album.
     */
    private static final int MATCHES_TITLE_BONUS = 2;
    private static final int MATCHES_ALBUM_BONUS = 1;


    public static void sort(String searchText, MediaItemList items) {
        String[] searchStrings = prepareSearchStrings(searchText);
        SortCarrier[] sortCarriers = new SortCarrier[items.size()];

        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            sortCarriers[i] = new SortCarrier(scoreSearchMatch(searchStrings, item), item);
        }

        // An empty or all-whitespace search yields no terms, so every score is 0 and the order
        // falls back to title, then album.
        Arrays.sort(sortCarriers, SortCarrier.COMPARATOR);

        for (int i = 0; i < sortCarriers.length; i++) {
            items.set(i, sortCarriers[i].mediaItem);
        }
    }


    private static String[] prepareSearchStrings(String text) {
        ArrayList<String> searchStrings = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        // Splits on any whitespace, and runs of whitespace produce no empty terms, so each term
        // has at least one character; for example, "  Blue  Moon " gives ["blue", "moon"].
        int n = 0;
        while (n < text.length()) {
            sb.setLength(0);
            char c = text.charAt(n++);

            if (Character.isWhitespace(c)) {
                // ignore
            } else {
                sb.append(c);
                while (n < text.length()) {
                    c = text.charAt(n);
                    if (Character.isWhitespace(c)) {
                        n += 1;
                        break;
                    }
                    sb.append(c);
                    n++;
                }

                // Lowercased here because scoreMatch lowercases only the field value, so both
                // sides compare in the same case.
                searchStrings.add(sb.toString().toLowerCase());
            }
        }

        return searchStrings.toArray(new String[searchStrings.size()]);
    }


    private static int scoreSearchMatch(String[] searchStrings, MediaItem item) {
        int totalScore = 0;

        for (int i = 0; i < searchStrings.length; i++) {
            totalScore += scoreSearchMatch(searchStrings[i], item);
        }

        return totalScore;
    }

    private static int scoreSearchMatch(String searchString, MediaItem item) {
        int bestScore = 0;
        int bonus = 0;

        int score = scoreMatch(searchString, item.getTitle());
        // Any title match sets the baseline, and later fields replace it only with a strictly
        // higher score, so on equal scores the earlier field and its bonus are kept.
        if (score != 0) {
            bestScore = score;
            bonus = MATCHES_TITLE_BONUS;
        }

        score = scoreMatch(searchString, item.getAlbum());
        if (score > bestScore) {
            bestScore = score;
            bonus = MATCHES_ALBUM_BONUS;
        }

        score = scoreMatch(searchString, item.getAlbumArtist());
        if (score > bestScore) {
            bestScore = score;
            // Artist fields carry no bonus.
            bonus = 0;
        }

        score = scoreMatch(searchString, item.getTrackArtist());
        if (score > bestScore) {
            bestScore = score;
            bonus = 0;
        }

        // Zero when no field contains the term, because a bonus is only set together with a score
        // above zero.
        return bestScore + bonus;
    }

    private static int scoreMatch(String searchString, String value) {
        // Missing or empty fields score 0.
        if (value == null || value.length() == 0) {
            return 0;
        }

        int bestScore = 0;
        int from = 0;
        value = value.toLowerCase();
        while (true) {
            // Walks every non-overlapping occurrence from left to right and keeps the highest
            // grade; for example, "moon" in "blue moonlight moon" scores 6 at index 5 and then 9
            // at index 15, returning 9.
            int index = value.indexOf(searchString, from);
            if (index == -1) {
                return bestScore;
            }

            int score;
            if (isWordStart(value, index)) {
                if (isWordEnd(value, index + searchString.length())) {
                    score = WHOLE_WORD_MATCH_BONUS;
                    if (index == 0) {
                        score = WHOLE_WORD_AT_START_OF_LINE_BONUS;
                    }
                } else {
                    score = START_OF_WORD_BONUS;
                    if (index == 0) {
                        score = START_OF_WORD_AT_START_OF_LINE_BONUS;
                    }
                }
            } else {
                score = PART_WORD_BONUS;
            }

            if (score > bestScore) {
                bestScore = score;

            }

            // Resumes just past this match; terms are non-empty, so from grows on each pass and
            // the loop ends once indexOf returns -1.
            from = index + searchString.length();
        }
    }

    private static boolean isWordStart(String value, int index) {
        // A word starts where the preceding character is not a letter or digit, so punctuation
        // such as "(" or "-" counts as a boundary.
        return index == 0 || (index < value.length() && !Character.isLetterOrDigit(value.charAt(index - 1)));
    }

    private static boolean isWordEnd(String value, int index) {
        // Reaching the end of the string also counts as a word end.
        return index >= value.length() || !Character.isLetterOrDigit(value.charAt(index));
    }

    /**
     * Pairs a precomputed score with its item so that comparisons during the sort never rescore.
     */
    private static class SortCarrier {
        public static final Comparator<SortCarrier> COMPARATOR = new Comparator<SortCarrier>() {
            @Override
            public int compare(SortCarrier lhs, SortCarrier rhs) {
                // Negated so higher scores come first; equal scores fall back to the title and
                // then the album, both ignoring case.
                int result = -Integer.compare(lhs.score, rhs.score);
                if (result != 0) {
                    return result;
                }

                result = lhs.mediaItem.getTitle().compareToIgnoreCase(rhs.mediaItem.getTitle());
                if (result != 0) {
                    return result;
                }

                return safeCompareToIgnoreCase(lhs.mediaItem.getAlbum(), rhs.mediaItem.getAlbum());
            }
        };

        int score;
        MediaItem mediaItem;


        public SortCarrier(int score, MediaItem mediaItem) {
            this.score = score;
            this.mediaItem = mediaItem;
        }

        /**
         * Null albums sort after non-null ones, and two nulls compare equal.
         */
        private static int safeCompareToIgnoreCase(String lhs, String rhs) {
            if (lhs == null) {
                if (rhs == null) {
                    return 0;
                }

                return 1;
            }

            if (rhs == null) {
                return -1;
            }

            return lhs.compareToIgnoreCase(rhs);
        }
    }
}
