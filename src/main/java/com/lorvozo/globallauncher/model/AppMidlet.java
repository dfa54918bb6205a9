/*
 * Holds a MIDlet's vendor, name, real name and update URL, and serialises them into one
 * self-closing appmidlet XML element.
 */
package com.lorvozo.globallauncher.model;

public class AppMidlet {

	private String vendor;
	private String name;
	private String realName;
	// each appMidlet needs the url where to grab itself
	private String updateURL;

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUpdateURL() {
		return updateURL;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	/**
	 * Values go in as they are, without escaping, and any unset field appears as the text null;
	 * realName is written under the MIDlet-X attribute.
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<appmidlet ");
		xml.append("MIDlet-Vendor=\"" + vendor + "\" ");
		xml.append("MIDlet-Name=\"" + name + "\" ");
		xml.append("MIDlet-X=\"" + realName + "\" ");
		xml.append("updateURL=\"" + updateURL + "\" ");
		xml.append("/>");
		return xml.toString();
	}
}
