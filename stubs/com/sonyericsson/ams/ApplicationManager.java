/*
 * Stand-in for the Sony Ericsson firmware's application manager (com.sonyericsson.ams), which no
 * registry serves. The MIDlet suites installed on the emulated phone are the .jad files in the
 * folder that the system property com.sonyericsson.ams.apps names, read at each call: installing
 * or removing a suite is adding or deleting its .jad file. Starting a suite only prints it.
 */
package com.sonyericsson.ams;

import java.io.File;

public class ApplicationManager {

    public static final String APPS_FOLDER = "com.sonyericsson.ams.apps";

    private static final ApplicationManager INSTANCE = new ApplicationManager();

    public static ApplicationManager getApplicationManager() {
        return INSTANCE;
    }

    /**
     * Returns the installed suite whose MIDlet-Name and MIDlet-Vendor match, or null.
     */
    public Application getApplication(String name, String vendor) {
        String folder = System.getProperty(APPS_FOLDER);
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".jad")) {
                Application application = Application.read(files[i]);
                if (application != null && name != null && name.equals(application.getProperty("MIDlet-Name"))
                        && vendor != null && vendor.equals(application.getProperty("MIDlet-Vendor"))) {
                    return application;
                }
            }
        }
        return null;
    }

    public void startApplication(String name, String vendor) throws Exception {
        if (getApplication(name, vendor) == null) {
            throw new Exception("Application not installed: " + name + " (" + vendor + ")");
        }
        System.out.println("ApplicationManager: starting " + name + " (" + vendor + ")");
    }
}
