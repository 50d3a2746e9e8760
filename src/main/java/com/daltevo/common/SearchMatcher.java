/*
 * Ranks a text against a search string by splitting the search into whitespace-separated words and
 * scoring each word's first match in the text. An exact substring match is tried before a locale
 * collator search at primary strength, which ignores case and accents, and the match position
 * relative to word boundaries adds bonuses. A text matching every word gets a large extra bonus
 * that dwarfs the per-word scores.
 */
package com.daltevo.common;

import android.content.Context;
import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;
import android.icu.text.StringSearch;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchMatcher {
    private static final long CASE_INSENSITIVE_MATCH_BONUS = 2;
    private static final long IS_CONTAINER_BONUS = 1;

    private static final long CASE_SENSITIVE_MATCH_BONUS = 32;

    private static final long MATCH_AT_START_BONUS = 64;
    private static final long MATCH_WORD_START_BONUS = 32;

    private static final long MATCH_WORD_BONUS = 512;
    private static final long MATCH_WORD_AT_START_BONUS = 1024;

    // We want this to dwarf other scoring items.
    private static final long ALL_MATCHED_BONUS = 0x20000000;

    private final RuleBasedCollator collator;
    private final List<String> searchPatterns;

    public SearchMatcher(Context context, String searchText) {
        this(context, searchText, Locale.getDefault());
    }

    public SearchMatcher(Context context, String searchText, Locale locale) {
        collator = (RuleBasedCollator)Collator.getInstance(locale);
        collator.setStrength(Collator.PRIMARY); // Ignore case and accents
        searchPatterns = makeSearchPatterns(searchText);
    }

    private List<String> makeSearchPatterns(String searchText) {
        StringBuilder wordBuilder = new StringBuilder();
        ArrayList<String> searchPatterns = new ArrayList<String>();

        // Example: "  star  wars " yields ["star", "wars"]; runs of whitespace and leading or
        // trailing spaces never produce empty words.
        for (int i = 0; i < searchText.length(); i++) {
            char ch = searchText.charAt(i);
            if (Character.isWhitespace(ch)) {
                if (wordBuilder.length() != 0) {
                    searchPatterns.add(wordBuilder.toString());
                }

                wordBuilder.setLength(0);
            }
            else {
                wordBuilder.append(ch);
            }
        }

        if (wordBuilder.length() != 0) {
            searchPatterns.add(wordBuilder.toString());
        }

        return searchPatterns;
    }

    /**
     * A search with no words scores 0 for every text. Example: search "matrix" against "The
     * Matrix" gives 514 for the single word plus 0x20000000 because all words matched.
     */
    public long score(String text) {
        if (searchPatterns.size() == 0) {
            return 0L;
        }

        long score = 0;
        boolean hasAllMatches = true;
        for (int i = 0; i < searchPatterns.size(); i++) {
            long patternScore = score(text, searchPatterns.get(i));
            if (patternScore != 0) {
                score += patternScore;
            }
            else {
                hasAllMatches = false;
            }
        }

        if (hasAllMatches) {
            score += ALL_MATCHED_BONUS;
        }

        return score;
    }

    /**
     * Base score is 32 for an exact substring, 2 for a collator match, and 0 when neither matches,
     * which skips the bonuses. Example: "matrix" in "The Matrix" fails indexOf, and the collator
     * finds index 4 for base 2; a space precedes it and the match ends at the text end, so 512 is
     * added, giving 514.
     */
    private long score(String text, String searchPattern) {
        int matchIndex;
        int matchLength;
        long baseScore;

        // Check the case-sensitive first
        matchIndex = text.indexOf(searchPattern);
        if (matchIndex != -1) {
            baseScore = CASE_SENSITIVE_MATCH_BONUS;
            matchLength = searchPattern.length();
        }
        else {
            // Fall back to a collator-based search that ignores case and accents.
            StringSearch searchEngine = new StringSearch(searchPattern, new StringCharacterIterator(text), collator);
            matchIndex = searchEngine.first();
            if (matchIndex == StringSearch.DONE) {
                return 0; // There was no match
            }
            baseScore = CASE_INSENSITIVE_MATCH_BONUS;
            matchLength = searchEngine.getMatchLength(); // Note - this is the match length in the text (not search text)
        }

        // Only one position bonus applies: at index 0, +1024 if the match ends a word, else +64;
        // elsewhere at a word start, +512 or +32 the same way; a match inside a word gets none.
        // E.g. "Matrix" in "Matrix Reloaded" scores 32 + 1024 = 1056.
        if (matchIndex == 0) { // Match at start
            boolean isEndOfMatch = isWordEnd(text, matchIndex + matchLength);
            if (isEndOfMatch) {
                baseScore += MATCH_WORD_AT_START_BONUS; // WHOLE MATCH
            }
            else {
                baseScore += MATCH_AT_START_BONUS; // MATCH WORD START + RANDOM CHARACTERS
            }
        }
        else if (isWordStart(text, matchIndex)) {
            boolean isEndOfMatch = isWordEnd(text, matchIndex + matchLength);
            if (isEndOfMatch) {
                baseScore += MATCH_WORD_BONUS;
            }
            else {
                baseScore += MATCH_WORD_START_BONUS;
            }
        }

        return baseScore;
    }

    /**
     * A word starts at index 0 or after any char that is neither a letter nor a digit, such as a
     * space or hyphen.
     */
    private static boolean isWordStart(String text, int index) {
        if (index == 0) {
            return true;
        }
        else {
            char ch = text.charAt(index - 1);
            return !Character.isAlphabetic(ch) && !Character.isDigit(ch);
        }
    }

    /**
     * Any index at or past the end counts as a word end, so a match running to the end qualifies.
     */
    private static boolean isWordEnd(String text, int index) {
        if (index >= text.length()) {
            return true;
        }

        char ch = text.charAt(index);
        return !Character.isAlphabetic(ch) && !Character.isDigit(ch);
    }
}
