package com.lorvozo.globallauncher.device;

import com.lorvozo.globallauncher.model.Midlet;

import javax.microedition.lcdui.Display;

/**
 * Device access for checking, versioning and starting installed MIDlets and for reading network
 * state. The SEM implementation ignores the third argument.
 */
public interface JavaApplicationManager {

    /*
     * Desired methods signatures
     */

    public boolean isInstalled(Midlet m);

    public boolean isInstalled(String vendor, String name, String realName);

    public String getVersion(Midlet m);

    public String getVersion(String vendor, String name, String realName);

    public void run(String vendor, String name, String realName) throws Exception;

    /**
     * MCC and MNC are returned as ints, so any leading zeros are lost.
     */
    public int getCurrentMCC();

    public int getCurrentMNC();

    /**
     * May return null; the SEM implementation always does.
     */
    public String getNetworkID();

    /**
     * Returns one of the BEARER_ constants below.
     */
    public int getBearer(); // uses JavaApplicationManager.BEARER_xx as return
    // values

    /**
     * Requests the device to send launcher to background
     * @param display Current running instance of the display for the MIDlet
     */
    public void requestBackground(Display display);

    /*
     * Constants
     */

    /**
     * Unknown bearer
     */
    public static final int BEARER_UNKNOWN = 0;

    /**
     * Flight mode
     */
    public static final int BEARER_FLIGHT_MODE = 1;

    /**
     * Connection over 2G
     */
    public static final int BEARER_2G = 2;

    /**
     * Connection over 3G (WCDMA)
     */
    public static final int BEARER_3G = 3;

}
