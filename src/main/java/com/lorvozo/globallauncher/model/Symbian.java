/*
 * Extends Application with a UID string that only this package can set; toXML returns an empty
 * string.
 */
package com.lorvozo.globallauncher.model;

public class Symbian extends Application {

	private String UID;

	public String getUID() {
		return UID;
	}

	void setUID(String uid) {
		this.UID = uid;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
	
}
