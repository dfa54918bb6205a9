/*
 * Sony Ericsson JavaApplicationManager that finds and launches MIDlets by name and vendor through
 * the platform ApplicationManager, and reads carrier codes and radio technology from system
 * properties. Lookup failures are logged and reported as absent; launch failures propagate.
 */
package com.lorvozo.globallauncher.device;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.model.Midlet;
import com.lorvozo.globallauncher.util.Log;
import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import javax.microedition.lcdui.Display;

/**
 * Implementation of JavaApplicationManager for Sony Ericsson phones
 * 
 *
 */
public class JavaApplicationManager_SEM implements JavaApplicationManager {

    /**
     * Fetched once in the constructor and shared by every lookup and launch.
     */
    private ApplicationManager semAppMan;

    // System properties
    private static final String KEY_MCC = "com.sonyericsson.net.mcc";
    private static final String KEY_MNC = "com.sonyericsson.net.mnc";
    private static final String KEY_CMCC = "com.sonyericsson.net.cmcc";
    private static final String KEY_CMNC = "com.sonyericsson.net.cmnc";
    private static final String KEY_RAT = "com.sonyericsson.net.rat";

    public JavaApplicationManager_SEM() {
	semAppMan = ApplicationManager.getApplicationManager();
    }

    public boolean isInstalled(Midlet m) {
	return isInstalled(m.getVendor(), m.getName(), m.getRealName());
    }

    /**
     * Any lookup exception is logged and reported as not installed. The argument realName is not used.
     */
    public boolean isInstalled(String vendor, String name, String realName) {
	Application a = null;

	try {
	    // The platform call takes name before vendor, the reverse of this method's parameter
	    // order.
	    a = semAppMan.getApplication(name, vendor);
	} catch (Exception e) {
	    Log.log(e);
	}

	if (a != null) {
	    return true;
	} else {
	    return false;
	}
    }

    public void run(String vendor, String name, String realName) throws Exception {
	// Unlike the lookups, failures here are not caught and reach the caller.
	semAppMan.startApplication(name, vendor);
    }

    public int getCurrentMCC() {
	// Integer.parseInt throws NumberFormatException if the property is missing (null) or not a
	// decimal number; the same holds for the MNC getter.
	return Integer.parseInt(System.getProperty(KEY_CMCC));
    }

    public int getCurrentMNC() {
	return Integer.parseInt(System.getProperty(KEY_CMNC));
    }

    public String getNetworkID() {
	return null;
    }

    public int getBearer() {
	// Matched case-insensitively: "GPRS" gives BEARER_2G, "WCDMA" gives BEARER_3G, and any other
	// value such as "EDGE" gives BEARER_UNKNOWN.
	String rat = System.getProperty(KEY_RAT);

	// no radio access technology reported: treated as flight mode
	if (rat == null)
	    return BEARER_FLIGHT_MODE; // flight mode
		else if (rat.equalsIgnoreCase("gprs"))
			return BEARER_2G;
		else if (rat.equalsIgnoreCase("wcdma"))
			return BEARER_3G;
	else
	    return BEARER_UNKNOWN;

    }
 
    public void requestBackground(Display display) {
	// In MIDP, setting a null current displayable asks the platform to move the MIDlet to the
	// background.
	display.setCurrent(null);
    }

    public String getVersion(Midlet m) {
	return getVersion(m.getVendor(), m.getName(), m.getRealName());
    }

    public String getVersion(String vendor, String name, String realName) {
	Application a = null;

	try {
	    a = semAppMan.getApplication(name, vendor);
	} catch (Exception e) {

	    Log.log(e);
	}

	if (a != null) {
	    return a.getProperty(Launcher.KEY_MIDLET_VERSION);
	} else {
	    // null covers both a failed lookup and an application that is not installed.
	    return null;
	}
    }
}
