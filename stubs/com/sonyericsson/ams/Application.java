/*
 * Stand-in for the Sony Ericsson firmware's installed application (com.sonyericsson.ams), which
 * no registry serves: one MIDlet suite, its attributes read from its .jad file.
 */
package com.sonyericsson.ams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

public class Application {

    private final Hashtable properties = new Hashtable();

    static Application read(File jad) {
        List lines;
        try {
            lines = Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        Application application = new Application();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            int colon = line.indexOf(':');
            if (colon > 0) {
                application.properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return application;
    }

    /**
     * Returns the JAD attribute, or null when the suite has none by that name.
     */
    public String getProperty(String key) {
        return (String) properties.get(key);
    }
}
