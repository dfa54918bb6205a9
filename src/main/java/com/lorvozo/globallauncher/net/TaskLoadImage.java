/*
 * Downloads an image for an Item over HTTP and hands the bytes, the item and the URL to the
 * service's listener. A 404 ends the task silently, and a redirect enqueues a new task for the
 * Location URL. Any other status, or any exception, schedules a delayed retry through the
 * service's timer, and downloadImageFailed fires once retries are exhausted.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;
import com.lorvozo.globallauncher.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TaskLoadImage implements Runnable {

    private LauncherService service;
    private HttpConnection connection;
    private InputStream input;

    private String url;
    private Item item;
    private InstantLauncherData instantLauncherData;
    private int attempt;


    public TaskLoadImage(final LauncherService service, final InstantLauncherData instantLauncherData, final Item item, final String url) {
        this.service = service;
        this.url = url;
        this.item = item;
        this.instantLauncherData = instantLauncherData;
    }

    public void run() {
        try {
            this.connection = (HttpConnection) Connector.open(this.url);

            Log.log("Loading image: " + this.url);

            try {
                // A failure to set the User-Agent, for instance from a null configuration, is only
                // logged, and the download still proceeds.
                this.connection.setRequestProperty(LauncherService.KEY_UAS, Launcher.UAS_PREFIX + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION);
            } catch (Exception e) {
                Log.log(e);
            }

            int code = this.connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {

                this.input = this.connection.openInputStream();

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = this.input.read(buffer)) != -1) {
                    bout.write(buffer, 0, read);
                }

                // The whole image is buffered in memory before the connection is closed; closeAll
                // runs again in finally but finds nothing left to close.
                this.closeAll();

                this.service.fireImageDownloaded(this.item, this.url, bout.toByteArray());
            } else if (code == HttpConnection.HTTP_NOT_FOUND) {
                // not found: no retry and no notification

            } else if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER
                    || code == HttpConnection.HTTP_TEMP_REDIRECT) {
                String newlocation = this.connection.getHeaderField("Location");
                if (newlocation == null) {
                    throw new Exception("Error in redirect");
                }
                // The redirect task keeps the same item but starts at attempt 0.
                Runnable redirectTask = new TaskLoadImage(this.service, this.instantLauncherData, this.item, newlocation);
                this.service.enqueueTask(redirectTask);

            } else {
                // server error
                if (!retry()) {
                    // This throw lands in the catch below, whose retry() call sees the same
                    // exhausted count and returns false, so the listener gets downloadImageFailed
                    // with a "Server error" exception.
                    throw new Exception("Server error");
                }
            }
        } catch (Exception e) {
            Log.log(e);
            if (!retry()) {
                this.service.fireDownloadImageFailed(this.item, this.url, e);
            }
        } finally {
            this.closeAll();
        }

    }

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

    private boolean retry() {
        // attempt starts at 0, so with numRetries 3, attempts 0, 1 and 2 schedule retries and
        // attempt 3 does not, giving at most four requests; a null configuration never retries.
        if ((this.instantLauncherData.getConfiguration() == null) || (this.attempt >= this.instantLauncherData.getConfiguration().getNumRetries())) {
            return false;
        }
        Log.log("Retrying download image " + this.url);
        TaskLoadImage retryTask = new TaskLoadImage(this.service, this.instantLauncherData, this.item, this.url);
        retryTask.attempt = this.attempt + 1;

        // The retry interval is taken as seconds, so 5 gives a 5000 ms delay.
        long millis = this.instantLauncherData.getConfiguration().getRetryInterval() * 1000;
        this.service.enqueueTaskAfter(retryTask, millis);
        return true;
    }

}
