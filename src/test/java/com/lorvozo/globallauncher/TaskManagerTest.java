/*
 * Checks the task line through the log. Each finished task logs "TaskManager: task done", so
 * tasksDone counts those lines among the entries Log keeps. One test runs TestTaskManager under a
 * Phone and waits for twelve more such lines. The other uses latches to hold the worker, which
 * fixes the order of the queued tasks and shows that close drops them.
 */
package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** TestTaskManager and the task line that every network task of the launcher goes through. */
public class TaskManagerTest {

    private static int tasksDone() {
        // Only the last 200 entries that Log keeps can be counted.
        return Collections.frequency(Arrays.asList(Log.getEntries()), "TaskManager: task done");
    }

    @Test
    public void theTestMidletsTwelveTasksAllRun() throws Exception {
        Phone phone = new Phone();
        // The baseline excludes tasks that earlier tests in the JVM already logged.
        int before = tasksDone();
        try {
            phone.start(TestTaskManager.class.getName());
            Phone.waitFor("twelve tasks", () -> tasksDone() == before + 12, 200000);
        } finally {
            phone.close();
        }
    }

    /** Keeps the manager's worker busy until the returned latch is counted down. */
    private static CountDownLatch block(TaskManager manager) throws InterruptedException {
        // Waiting on started means block returns only once the worker is inside this task, so
        // every task submitted afterwards can only queue.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        manager.runTask(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        });
        started.await();
        return release;
    }

    @Test
    public void runTaskASAPGoesFirstAndCloseDropsWaitingTasks() throws Exception {
        TaskManager manager = new TaskManager();
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch release = block(manager);
        manager.runTask(() -> ran.add("a"));
        manager.runTask(() -> ran.add("b"));
        // Submitted last, but inserted at the head of the line, so it runs before a and b.
        manager.runTaskASAP(() -> ran.add("now"));
        CountDownLatch done = new CountDownLatch(1);
        // The last task in the line, so once done is released, now, a and b have all run.
        manager.runTask(done::countDown);
        release.countDown();
        done.await();
        assertEquals(Arrays.asList("now", "a", "b"), ran);

        CountDownLatch unblock = block(manager);
        // Queued behind the blocked task, so close removes it; the task submitted after close is
        // never added.
        manager.runTask(() -> ran.add("dropped"));
        manager.close();
        manager.runTask(() -> ran.add("after close"));
        unblock.countDown();
        // Gives the worker time to finish the released task and stop; neither dropped task runs.
        Thread.sleep(300);
        assertEquals(Arrays.asList("now", "a", "b"), ran);
    }
}
