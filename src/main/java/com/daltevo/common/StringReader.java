/*
 * Reads a string one char at a time, and read and peek return -1 past the end. peek does not
 * advance the cursor, and readRemaining returns the rest and moves the cursor to the end.
 */
package com.daltevo.common;

public class StringReader {
    private String text;
    private int index;

    public StringReader(String text) {
        this.text = text;
    }

    public int read() {
        if (index >= text.length()) {
            return -1;
        }
        return text.charAt(index++);
    }

    public int peek() {
        if (index >= text.length()) {
            return -1;
        }
        return text.charAt(index);
    }

    public String readRemaining() {
        String substring = text.substring(index);
        index = text.length();
        return substring;
    }
}
