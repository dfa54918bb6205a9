/*
 * Sends one request to the configured disable URL, suffixed with the handset type and launcher
 * version, and reports disabled on HTTP 200 or disableFailed on any other status or any exception.
 * The constructor takes the URL and clears it on the shared configuration, so only one task is
 * built with a given setting of that URL. A task built after the URL is already null does nothing
 * and notifies no one. There is no retry or redirect handling.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TaskDisable implements Runnable {

    private LauncherService service;
    private HttpConnection connection;
    private InputStream input;

    private InstantLauncherData instantLauncherData;
    private String disableURL;


    public TaskDisable(final LauncherService service, final InstantLauncherData instantLauncherData) {
        this.service = service;
        this.instantLauncherData = instantLauncherData;

        this.disableURL = this.instantLauncherData.getConfiguration().getDisableURL();
        // Reset disableURL to avoid future disable attemps
        this.instantLauncherData.getConfiguration().setDisableURL(null);
    }

    public void run() {
        try {
            if (this.disableURL != null) {
                if (!this.disableURL.endsWith("/")) {
                    this.disableURL = this.disableURL + "/";
                }
                this.disableURL = this.disableURL + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION;
                this.connection = (HttpConnection) Connector.open(this.disableURL);
                this.connection.setRequestProperty(LauncherService.KEY_UAS, Launcher.UAS_PREFIX + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION);
                int code = this.connection.getResponseCode();
                if (code == HttpConnection.HTTP_OK) {

                    this.input = this.connection.openInputStream();

                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = this.input.read(buffer)) != -1) {
                        bout.write(buffer, 0, read);
                    }

                    // Closing here and again in finally is harmless, because closeAll nulls each
                    // reference it closes and the second call then skips it.
                    this.closeAll();
                    this.service.fireDisabled();
                    
                } else {
                    throw new Exception("Server error");
                }

            }
        } catch (Exception e) {
            Log.log(e);
            this.service.fireDisableFailed(e);
        } finally {
            this.closeAll();
        }

    }

    /**
     * A close failure is ignored and leaves that reference set; the gc call is only a hint to the
     * runtime.
     */
    private void closeAll() {

        if (this.input != null) {
            try {
                this.input.close();
                this.input = null;
            } catch (Exception e) {
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception e) {
            }
        }

        Runtime.getRuntime().gc();
    }
}
