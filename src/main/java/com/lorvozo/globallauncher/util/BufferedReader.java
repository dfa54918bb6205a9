package com.lorvozo.globallauncher.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Line reader over a Reader, which CLDC lacks.
 */
public class BufferedReader {

    private final Reader in;

    public BufferedReader(Reader in) {
        this.in = in;
    }

    /**
     * Returns the next line without its \n or \r\n terminator, or null at the end of the stream.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
            c = in.read();
        }
        return line.toString();
    }
}
