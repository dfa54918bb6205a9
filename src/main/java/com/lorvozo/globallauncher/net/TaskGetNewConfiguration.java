/*
 * Fetches a launcher configuration over HTTP, parses the XML body with a SAX parser and a
 * LauncherDataDocumentHandler, and passes the resulting data to the service's listener. A 404 ends
 * the task silently. A redirect enqueues a new task for the Location URL. Any other status, or any
 * exception, schedules a delayed retry through the service's timer until the retry limit is
 * reached, and then the matching failure callback fires. Each retry or redirect is a new task, and
 * only a retry carries the incremented attempt count.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.model.Commons;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.LauncherDataDocumentHandler;
import com.lorvozo.globallauncher.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.parsers.SAXParser;

public class TaskGetNewConfiguration implements Runnable {

    private LauncherService service;
    private HttpConnection connection;
    private InputStream input;

    private InstantLauncherData instantLauncherData;
    private String configurationURL;
    /**
     * Starts at 0; retry() sets this value plus one on each retry task.
     */
    private int attempt;


    public TaskGetNewConfiguration(final LauncherService service, final String configurationURL, final InstantLauncherData instantLauncherData) {
        this.service = service;
        this.configurationURL = configurationURL;
        this.instantLauncherData = instantLauncherData;
    }

    public void run() {

        try {
            Log.log("Getting new configuration");

            String requestURL = this.configurationURL;
            if (!requestURL.endsWith("/")) {
                requestURL = requestURL + "/";
            }

            requestURL = requestURL + this.instantLauncherData.getConfiguration().getHandsetType() + "/" + Launcher.VERSION;

            this.connection = (HttpConnection) Connector.open(requestURL);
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

                // The body is fully buffered and the connection released before parsing, so no
                // network resources are held during the SAX parse.
                this.closeAll();

                ByteArrayInputStream binput = new ByteArrayInputStream(bout.toByteArray());
                SAXParser parser = Commons.getParser();
                LauncherDataDocumentHandler handler = new LauncherDataDocumentHandler();
                parser.parse(binput, handler);

                this.service.fireGotNewConfiguration(handler.getData());
            } else if (code == HttpConnection.HTTP_NOT_FOUND) {
                // not found: no retry and no notification

            } else if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER
                    || code == HttpConnection.HTTP_TEMP_REDIRECT) {
                String newlocation = this.connection.getHeaderField("Location");
                if (newlocation == null) {
                    throw new Exception("Error in redirect");
                }
                // The redirect task starts at attempt 0 and is queued at once, without the retry
                // delay.
                Runnable redirectTask = new TaskGetNewConfiguration(this.service, newlocation, this.instantLauncherData);
                this.service.enqueueTask(redirectTask);

            } else {
                if (!retry()) {
                    this.service.fireGetNewConfigurationFailedForServiceError();
                }
            }

        } catch (Exception e) {
            Log.log("TaskGetNewConfiguration", e);
            // A null configuration already throws while the URL is built, so the task lands here,
            // retry() returns false and the failure callback fires.
            if (!retry()) {
                this.service.fireGetNewConfigurationFailed(e);
            }
        } finally {
            this.closeAll();
        }

    }

    public int getAttempt() {
        return this.attempt;
    }

    public void setAttempt(final int attempt) {
        this.attempt = attempt;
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
        // With numRetries 3, attempts 0 through 3 each schedule another try and attempt 4 does
        // not, giving at most five requests.
        if ((this.instantLauncherData.getConfiguration() == null) || (this.attempt > this.instantLauncherData.getConfiguration().getNumRetries())) {
            return false;
        }
        TaskGetNewConfiguration retryTask = new TaskGetNewConfiguration(this.service, this.configurationURL, this.instantLauncherData);
        retryTask.setAttempt(this.attempt + 1);

        // The retry interval is taken as seconds, so 10 gives a 10000 ms delay.
        long millis = this.instantLauncherData.getConfiguration().getRetryInterval() * 1000;
        this.service.enqueueTaskAfter(retryTask, millis);

        return true;
    }

}
