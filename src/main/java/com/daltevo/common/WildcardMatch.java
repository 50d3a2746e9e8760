/*
 * Matches strings against glob-style patterns where * stands for any run of characters, ? for
 * exactly one, and a backslash escapes the next character, with \r, \n and \t mapped to control
 * characters. The instance form fixes one pattern and can lowercase both pattern and input with
 * Locale.US for case-insensitive matching, while the static form is case-sensitive. Matching walks
 * the pattern left to right and recurses only at a * to try each place the next literal could
 * occur.
 */
package com.daltevo.common;

import java.util.Locale;

public class WildcardMatch
{
    private String pattern;
    private boolean caseInsensitive;
    public WildcardMatch(String pattern) {
        this(pattern, false);
    }
    public WildcardMatch(String pattern, boolean caseInsensitive)
    {
        this.caseInsensitive = caseInsensitive;
        this.pattern = pattern;
        if (caseInsensitive) {
            this.pattern = pattern.toLowerCase(Locale.US);
        }
    }
    public boolean matches(String s) {
        return match(caseInsensitive ? s.toLowerCase(Locale.US) : s, pattern);
    }
    public static boolean match(String s, String pattern)
    {
        return match(s, 0, pattern, 0);
    }
    /**
     * Returns whether s from s_i matches the pattern from pattern_i, and the whole remaining
     * string must be consumed. A pattern ending in an unescaped backslash throws
     * IllegalArgumentException.
     */
    private static boolean match(String s, int s_i, String pattern, int pattern_i)
    {
        while (pattern_i < pattern.length())
        {
            char c = pattern.charAt(pattern_i++);
            switch(c) {
                case '*':
                    // After a *, further * are absorbed and each ? still consumes one character,
                    // and the first literal ends the run. For example, "a*c" on "abc" matches a,
                    // then scans for c, finds it at index 2, and the recursive call from index 3
                    // succeeds at the pattern's end.
                    while (pattern_i != pattern.length()) {
                        c = pattern.charAt(pattern_i++);
                        switch (c) {
                            case '\\':
                                if (pattern_i >= pattern.length())
                                    throw new IllegalArgumentException("Pattern ends with an escape character.");
                                c = pattern.charAt(pattern_i++);
                                switch(c) {
                                    case 'r': c = '\r'; break;
                                    case 'n': c = '\n'; break;
                                    case 't': c = '\t'; break;
                                }
                                // fall through
                            default:
                                // Each occurrence of the literal is tried in turn against the rest
                                // of the pattern, and if none leads to a match the whole match
                                // fails.
                                while (s_i != s.length()) {
                                    if (s.charAt(s_i++) == c && match(s, s_i, pattern, pattern_i)) {
                                        return true;
                                    }
                                }
                                return false;
                            case '?':
                                if (s_i >= s.length()) {
                                    return false;
                                }
                                ++s_i;
                            case '*':
                                break;
                        }
                    }
                    // end of pattern
                    return true;
                case '?':
                    if (s_i >= s.length()) {
                        return false;
                    }
                    s_i++;
                    break;
                case '\\':
                    if (pattern_i >= pattern.length())
                        throw new IllegalArgumentException("Pattern ends with an escape character.");
                    c = pattern.charAt(pattern_i++);
                    switch(c) {
                        case 'r': c = '\r'; break;
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                    }
                    // fall through
                default:
                    if (s_i >= s.length())
                        return false;
                    char string_c = s.charAt(s_i++);
                    if (string_c != c)
                        return false;
                    break;
            }
        }
        return s_i == s.length();
    }
}
