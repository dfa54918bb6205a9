package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.util.BufferedReader;
import com.lorvozo.globallauncher.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TaskHeartBeat implements Runnable {

    private LauncherService service;
    private HttpConnection connection;
    private OutputStream output;
    private InputStream input;

    private InstantLauncherData instantLauncherData;
    private String url;

    /**
     * Package-visible and starting at 1, so the first request counts as attempt 1; retry() sets it
     * directly on the retry task.
     */
    int attempt = 1;

    private boolean redirected;


    public TaskHeartBeat(final LauncherService service, final InstantLauncherData instantLauncherData) {
        this(service, instantLauncherData, null);
    }

    public TaskHeartBeat(final LauncherService service, final InstantLauncherData instantLauncherData, final String url) {
        this.service = service;
        this.instantLauncherData = instantLauncherData;
        this.url = url;
    }

    public void run() {

        try {
            // A null url selects the configured heartbeat address; only a redirect supplies a url,
            // and it is opened as given, with no suffix.
            if (this.url == null) {
                String hb = this.instantLauncherData.getConfiguration().getHeartbeatURL();

                if (!hb.endsWith("/")) {
                    hb = hb + "/";
                }

                this.connection = (HttpConnection) Connector.open(hb + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION + "/"
                        + this.instantLauncherData.getShortcutsListVersion());
            } else {
                this.connection = (HttpConnection) Connector.open(this.url);
            }
            this.connection.setRequestProperty(LauncherService.KEY_UAS, Launcher.UAS_PREFIX + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "text/xml");

            // getBytes() encodes with the platform default encoding.
            byte[] data = this.instantLauncherData.toPostData().getBytes();

            this.output = this.connection.openOutputStream();
            // The body must be written before getResponseCode(), which sends the request and reads
            // the status.
            this.output.write(data);

            int code = this.connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {

                this.input = this.connection.openInputStream();

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = this.input.read(buffer)) != -1) {
                    bout.write(buffer, 0, read);
                }

                this.closeAll();

                if (bout.size() != 0) {
                    ByteArrayInputStream ainput = new ByteArrayInputStream(bout.toByteArray());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ainput));

                    String body = new String(bout.toByteArray());
                    // a body starting with a URL carries a new configuration address
                    if (body.startsWith("http://")) {
                        // Only the first line the reader returns is passed on as the new
                        // configuration URL.
                        String newConfigurationURL = reader.readLine();
                        this.service.fireHeartbeatSent(newConfigurationURL);
                    } else {
                        this.service.fireHeartbeatSent();
                    }
                }
            } else if (code == HttpConnection.HTTP_NOT_FOUND) {
                // not found: no retry and no notification
            } else if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER
                    || code == HttpConnection.HTTP_TEMP_REDIRECT)
			{

                String newlocation = this.connection.getHeaderField("Location");
                if (newlocation == null) {
                    throw new Exception("Error in redirect");
                }
                // The redirect task starts again at attempt 1.
                Runnable redirectTask = new TaskHeartBeat(this.service, this.instantLauncherData, newlocation);
                this.service.enqueueTask(redirectTask);

            } else {
                if (!retry()) {
                    this.service.fireHeartbeatFailedForServiceError();
                }
            }
        } catch (Exception e) {
            Log.log(e);
            if (!retry()) {
                this.service.fireHeartbeatFailed(e);
            }
        } finally {
            this.closeAll();
        }
    }

    private boolean retry() {
        // With numRetries 3, attempts 1 and 2 schedule retries and attempt 3 does not, so at most
        // three requests are made.
        if ((this.instantLauncherData.getConfiguration() == null) || (this.attempt >= this.instantLauncherData.getConfiguration().getNumRetries())) {
            return false;
        }
        // The retry task is built without a URL, so a redirected heartbeat that fails is retried
        // against the configured heartbeat address, not the redirect target.
        TaskHeartBeat retryTask = new TaskHeartBeat(this.service, this.instantLauncherData);
        retryTask.attempt = this.attempt + 1;

        long millis = this.instantLauncherData.getConfiguration().getRetryInterval() * 1000;
        this.service.enqueueTaskAfter(retryTask, millis);
        return true;
    }

    /**
     * Closes input, then output, then the connection; each reference is nulled only when its close
     * succeeds, so the second call in finally skips what is already closed.
     */
    private void closeAll() {

        if (this.input != null) {
            try {
                this.input.close();
                this.input = null;
            } catch (Exception e) {
            }
        }

        if (this.output != null) {
            try {
                this.output.close();
                this.output = null;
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


    public boolean isRedirected() {
        return this.redirected;
    }


    public void setRedirected(final boolean redirected) {
        this.redirected = redirected;
    }

}
