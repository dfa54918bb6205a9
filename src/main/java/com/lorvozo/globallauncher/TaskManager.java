package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.util.Log;

import java.util.Vector;

/**
 * Runs tasks off the caller's thread, one at a time on a single worker thread: a phone caps its
 * threads, and Storage's image lookups, which the image tasks reach, must not run concurrently.
 * Tasks wait in one first-in-first-out line; runTaskASAP puts its task at the head.
 */
public class TaskManager {

	private final Vector queue = new Vector();
	private boolean closed;

	public TaskManager() {
		new Worker().start();
	}

	public void runTask(Runnable task) {
		synchronized (queue) {
			if (!closed) {
				queue.addElement(task);
				queue.notify();
			}
		}
	}

	public void runTaskASAP(Runnable task) {
		synchronized (queue) {
			if (!closed) {
				queue.insertElementAt(task, 0);
				queue.notify();
			}
		}
	}

	/**
	 * Stops the worker once its current task ends and drops the tasks still waiting.
	 */
	public void close() {
		synchronized (queue) {
			closed = true;
			queue.removeAllElements();
			queue.notifyAll();
		}
	}

	private Runnable nextTask() throws InterruptedException {
		synchronized (queue) {
			while (!closed && queue.isEmpty()) {
				queue.wait();
			}
			if (closed) {
				return null;
			}
			Runnable task = (Runnable) queue.elementAt(0);
			queue.removeElementAt(0);
			return task;
		}
	}

	private class Worker extends Thread {

		public void run() {
			try {
				Runnable task;
				while ((task = nextTask()) != null) {
					try {
						task.run();
					} catch (Throwable t) {
						Log.log(t);
					}
					Log.log("TaskManager: task done");
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
