/*
 * Queues the launcher's network jobs (heartbeat, configuration fetch, image download, disable and
 * image deletion) as Runnable tasks on a TaskManager, and passes each task's outcome to one
 * LauncherServiceListener through package-private fire methods. Each task holds a reference back
 * to the service and calls those fire methods, and enqueueTask or enqueueTaskAfter, from inside
 * its own run method. Delayed retries go through a java.util.Timer whose task only re-enqueues the
 * job, so the network work still runs on the task manager. close() belongs last: once the timer is
 * cancelled, Timer.schedule throws IllegalStateException.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.TaskManager;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;
import com.lorvozo.globallauncher.storage.TaskDeleteImage;
import com.lorvozo.globallauncher.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the launcher service.
 * 
 * <p>
 * All the heavy network tasks are executed in a separate thread.
 * </p>
 * 
 */
public class LauncherService {

    /**
     * Header name every task sets, with a value built from Launcher.UAS_PREFIX, the handset type
     * and Launcher.VERSION.
     */
    public static final String KEY_UAS = "User-Agent";

    public static final String HOST = "http://portal.example/activedesktop/il/register/";

    private LauncherServiceListener listener;
    private TaskManager taskManager;
    private Timer timer;


    public LauncherService(final LauncherServiceListener listener) {
        this.listener = listener;

        this.taskManager = new TaskManager();

        // A single timer thread runs every delayed enqueue, one at a time.
        this.timer = new Timer();
    }

    /**
     * Sends an HeartBeat to the server.
     */
    public void sendHeartbeat(final InstantLauncherData data) {
        Runnable r = new TaskHeartBeat(this, data);

        this.taskManager.runTask(r);
    }

    public void getNewConfiguration(final String configurationURL, final InstantLauncherData data) {
        Runnable r = new TaskGetNewConfiguration(this, configurationURL, data);
        this.taskManager.runTask(r);
    }

    public void loadImage(final InstantLauncherData data, final Item item, final String url) {
        Runnable r = new TaskLoadImage(this, data, item, url);
        this.taskManager.runTask(r);
    }

    public void disable(final InstantLauncherData data) {
        Runnable r = new TaskDisable(this, data);
        // Unlike the other operations, disable hands its task to runTaskASAP rather than runTask.
        this.taskManager.runTaskASAP(r);
    }

    public void enqueueTask(final Runnable r) {
        this.taskManager.runTask(r);
    }

    public void enqueueTaskAfter(final Runnable r, final long time) {
        // A fresh Enqueuer is needed per call because a TimerTask can be scheduled only once; time
        // is a delay in milliseconds, and a negative value makes Timer.schedule throw
        // IllegalArgumentException.
        Enqueuer e = new Enqueuer(this, r);
        this.timer.schedule(e, time);
    }

    public void deleteImage(final String fileName) {
        Runnable r = new TaskDeleteImage(fileName);
        this.taskManager.runTask(r);
    }

    /**
     * The timer of delayed tasks is cancelled and the task manager closed; a failure there is
     * logged and swallowed.
     */
    public void close() {
        try {
            this.timer.cancel();
            this.taskManager.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * The fire methods are called from inside the tasks' run methods, so listeners receive them on
     * the thread that ran the task, not on the thread that called the service.
     */
    void fireHeartbeatSent() {
        this.listener.heartbeatSent();
    }

    void fireHeartbeatSent(final String newConfigurationURL) {
        this.listener.heartbeatSent(newConfigurationURL);
    }

    void fireHeartbeatFailedForServiceError() {
        this.listener.heartbeatFailedForServiceError();
    }

    void fireHeartbeatFailed(final Exception e) {
        this.listener.heartbeatFailed(e);
    }

    void fireImageDownloaded(final Item item, final String imageURL, final byte[] data) {
        this.listener.imageDownloaded(item, imageURL, data);
    }

    void fireDownloadImageFailed(final Item item, final String imageURL, final Exception e) {
        this.listener.downloadImageFailed(item, imageURL, e);
    }

    void fireGotNewConfiguration(final InstantLauncherData data) {
        this.listener.gotNewConfiguration(data);
    }

    void fireGetNewConfigurationFailed(final Exception e) {
        this.listener.getNewConfigurationFailed(e);
    }

    void fireGetNewConfigurationFailedForServiceError() {
        this.listener.getNewConfigurationFailedForServiceError();
    }

    void fireDisabled() {
        this.listener.disabled();
    }

    void fireDisableFailed(final Exception e) {
        this.listener.disableFailed(e);
    }

    /**
     * Runs on the timer thread and only passes the stored task to the outer service's task
     * manager, keeping network I/O off the timer thread.
     */
    private static class Enqueuer extends TimerTask {

        private final LauncherService service;
        private Runnable nextTask;


        public Enqueuer(final LauncherService service, final Runnable nextTask) {
            this.service = service;
            this.nextTask = nextTask;
        }

        public void run() {
            Log.log("Enqueuing new task");
            this.service.taskManager.runTask(this.nextTask);
        }

    }
}
