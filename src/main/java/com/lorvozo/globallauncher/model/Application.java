package com.lorvozo.globallauncher.model;

/**
 * Base for launchable entries; each subclass supplies its own toXML.
 */
public abstract class Application {

	/**
	 * installed and previouslyInstalled both start false. They are set independently, and nothing
	 * here keeps them consistent.
	 */
	protected boolean installed;
	protected boolean previouslyInstalled;
	private String version;
	
	// The URL (substitute) to open instead of the application
	protected String substituteURL; 
	
	// Local variable to remember where to grab the updated jar
	private String LOCAL_updateURL;

	public String getSubstituteURL() {
		return substituteURL;
	}

	/**
	 * Null means no substitute URL has been set.
	 */
	public void setSubstituteURL(String substituteURL) {
		this.substituteURL = substituteURL;
	}

	public abstract String toXML(); // everybody MUST know how to represent oneself in an XML-like format

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isPreviouslyInstalled() {
	    return previouslyInstalled;
	}

	public void setPreviouslyInstalled(boolean previouslyInstalled) {
	    this.previouslyInstalled = previouslyInstalled;
	}

	public String getVersion() {
	    return version;
	}

	public void setVersion(String version) {
	    this.version = version;
	}

	public String getLOCAL_updateURL() {
	    return LOCAL_updateURL;
	}

	public void setLOCAL_updateURL(String updateURL) {
	    this.LOCAL_updateURL = updateURL;
	}
}
