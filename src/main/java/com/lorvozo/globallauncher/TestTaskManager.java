/*
 * Test MIDlet that hands twelve named Runnable tasks in a row to a TaskManager and does nothing
 * else.
 */
package com.lorvozo.globallauncher;

import javax.microedition.midlet.MIDlet;

public class TestTaskManager extends MIDlet {

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		TaskManager tm = new TaskManager();
		// An exception from any runTask call stops the remaining submissions and is swallowed.
		try {
			tm.runTask(new Task("uno"));
			tm.runTask(new Task("due"));
			tm.runTask(new Task("tre"));
			tm.runTask(new Task("quattro"));
			tm.runTask(new Task("cinque"));
			tm.runTask(new Task("sei"));
			tm.runTask(new Task("sette"));
			tm.runTask(new Task("otto"));
			tm.runTask(new Task("nove"));
			tm.runTask(new Task("dieci"));
			tm.runTask(new Task("undici"));
			tm.runTask(new Task("dodici"));
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
	}
	
	private class Task implements Runnable {

		String name;
		
		public Task(String name) {
			this.name = name;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try{
				// 30 sleeps of 500 ms keep each task alive for about 15 s; an interrupt ends the
				// loop early and is ignored.
				for(int i = 0; i < 30; i++) {
					Thread.sleep(500);
				}
			}catch(Exception e) {}
		}
		
	}

}
