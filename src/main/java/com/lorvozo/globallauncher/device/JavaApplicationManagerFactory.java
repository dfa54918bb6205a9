package com.lorvozo.globallauncher.device;

/**
 * This class has to be shared across the whole execution,
 * in fact, the very same instance has to be retrieved from multiple modules
 * 
 *
 */
public class JavaApplicationManagerFactory {

    private static JavaApplicationManager _instance;

    /**
     * Constructor. It's private because it's impossible to instantiated
     */
    private JavaApplicationManagerFactory() {
    }

    /**
     * Provide access to the instance of JavaApplicationManager
     * @return instance of JavaApplicationManager
     */
    public static JavaApplicationManager getJavaApplicationManager() {
	// Built lazily on first call and reused afterwards. It is always the Sony Ericsson
	// implementation.
	if(_instance==null)
	    _instance = new JavaApplicationManager_SEM();

	return _instance;
    }

}
