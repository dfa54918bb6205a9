/*
 * Holds a client version and a client URL as strings; the setters are package-private, so only
 * model classes can fill them.
 */
package com.lorvozo.globallauncher.model;

public class Upgrade {

	private String clientVersion;
	private String clientURL;
	
	public String getClientVersion() {
		return clientVersion;
	}
	void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public String getClientURL() {
		return clientURL;
	}
	void setClientURL(String clientURL) {
		this.clientURL = clientURL;
	}
}
