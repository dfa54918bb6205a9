/*
 * Builds an options form with two text fields, a heartbeat URL and a numeric heartbeat interval,
 * whose contents callers load and read back as strings through the setters and getters.
 */
package com.lorvozo.globallauncher.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class ConfigurationForm extends Form {

    private TextField heartbeatURLField;
    private TextField heartbeatIntervalField;

    public ConfigurationForm() {
        super("Options");
        init();
    }

    private void init() {
        // create text field for heartbeat URL
        heartbeatURLField = new TextField("HB URL", "http://www.somewhere.com", 200, TextField.URL);

        // LAYOUT_NEWLINE_AFTER ends the row after each field, so the two fields stack vertically.
        heartbeatURLField.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        // create text field for heartbeat interval
        heartbeatIntervalField = new TextField("HB interval", "", 7, TextField.NUMERIC);

        heartbeatIntervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        // add field to form
        this.append(heartbeatURLField);
        this.append(heartbeatIntervalField);
    }

    public String getHeartbeatURL() {
        return heartbeatURLField.getString();
    }

    public String getHeartbeatInterval() {
        return heartbeatIntervalField.getString();
    }

    public void setHeartbeatURL(String url) {
        heartbeatURLField.setString(url);
    }

    public void setHeartbeatInterval(int interval) {
        // The int is formatted in decimal, so 300 shows as "300".
        heartbeatIntervalField.setString(Integer.toString(interval));
    }

    /**
     * TextField.setString throws IllegalArgumentException for text the NUMERIC constraint or the
     * 7-character limit rejects; catching it leaves the field's previous text in place.
     */
    public void setHeartbeatInterval(String interval) {
        try {
            heartbeatIntervalField.setString(interval);
        } catch (Exception e) {}
    }
}
