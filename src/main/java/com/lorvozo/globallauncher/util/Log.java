package com.lorvozo.globallauncher.util;

import java.util.Vector;

/**
 * The launcher's log. Each entry is printed on the console and the most recent ones are kept for
 * the debug console (LogForm).
 */
public class Log {

    private static final int MAX_ENTRIES = 200;

    private static final Vector entries = new Vector();

    private Log() {
    }

    public static void log(String message) {
        System.out.println("[IL] " + message);
        synchronized (entries) {
            entries.addElement(message);
            if (entries.size() > MAX_ENTRIES) {
                entries.removeElementAt(0);
            }
        }
    }

    public static void log(Throwable t) {
        log(t.toString());
        t.printStackTrace();
    }

    public static void log(String message, Exception e) {
        log(message + ": " + e.toString());
        e.printStackTrace();
    }

    /**
     * Returns a copy of the kept entries, oldest first.
     */
    public static String[] getEntries() {
        synchronized (entries) {
            String[] copy = new String[entries.size()];
            entries.copyInto(copy);
            return copy;
        }
    }
}
