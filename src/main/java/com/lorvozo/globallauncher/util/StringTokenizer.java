package com.lorvozo.globallauncher.util;

/**
 * Splits a text into the tokens between delimiter characters, which CLDC lacks. Runs of
 * delimiters give no empty tokens.
 */
public class StringTokenizer {

    private final String text;
    private final String delimiters;
    private int position;

    public StringTokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
    }

    private void skipDelimiters() {
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    public boolean hasMoreTokens() {
        skipDelimiters();
        return position < text.length();
    }

    public String nextToken() {
        skipDelimiters();
        int start = position;
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        return text.substring(start, position);
    }
}
