/*
 * MIDlet entry point that builds the shared Controller and publishes itself and the controller in
 * static fields. startApp starts the controller and checks push registrations for an autostart
 * launch, which hides the controller instead. Any failure during construction or startup clears
 * the stored data through hardReset.
 */
package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.storage.Storage;
import com.lorvozo.globallauncher.util.Log;

import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;

public class Launcher extends MIDlet {

    public static final String KEY_MIDLET_VERSION = "MIDlet-Version";
    public static String VERSION = ""; // obtained from the JAD
    public static final String UAS_PREFIX = "bwb/IL/";
    private static final String AUTOSTART_SCHEME = "autostart://";

    public static Launcher instance;
    public static Controller controller;

    private static final int INIT = 0;
    private static final int STARTED = 1;
    private static final int AUTO_STARTED = 2;
    private int status = INIT;

    public Launcher() {
	try {
	    instance = this;
	    // getAppProperty returns null when the descriptor lacks MIDlet-Version, so VERSION can end
	    // up null.
	    VERSION = this.getAppProperty(KEY_MIDLET_VERSION);
	    controller = new Controller(this);
	} catch (Throwable e) {
	    Log.log("Constructor error");
	    Log.log(e);
	    hardReset();
	}
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() {
	try {
	    Log.log("L:1");
	    controller.start();
	    Log.log("L:2");
	    if (status == INIT) {
		try {
		    String[] connections = PushRegistry.listConnections(true); // Get a list of alarms
		    for (int i=0; i<connections.length; i++) {
			if (connections[i].startsWith(AUTOSTART_SCHEME)) {
			    status = AUTO_STARTED;
			    break;
			}
		    }
		} catch (Exception ignore) {
		}
	    }
	    if (status == AUTO_STARTED) {
		// Switching to STARTED makes the hide happen once; later startApp calls skip both the push
		// check and this block.
		status = STARTED;
		controller.hide();
	    }
	} catch (Throwable e) {
	    Log.log("startApp() error");
	    Log.log(e);
	    hardReset();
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
	controller.shutdown();
    }

    /**
     * Completely clear the whole Launcher storage
     *
     */
    private void hardReset() {
	try {
	    Storage.clearAll();
	} catch (Throwable ignore) {}
    }

}
