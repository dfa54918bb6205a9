/*
 * Holds the launcher's settings: heartbeat interval and URL, disable switch and URL, retry count
 * and interval, handset type, home network codes, per-bearer roaming switches and a whitelist of
 * roaming networks. Accessors store and return values without checks. toXML serialises everything
 * into one configuration element, with the scalar fields as attributes and the whitelisted
 * networks as child elements. The previous heartbeat interval and the last heartbeat time are
 * serialised alongside the rest under LOCAL_ names.
 */
package com.lorvozo.globallauncher.model;

import com.lorvozo.globallauncher.util.Log;

import java.util.Vector;

public class Configuration {
	
	private int heartbeatInterval;
	/**
	 * Initialised non-null, so toXML writes the heartbeaturl attribute unless a caller explicitly
	 * sets null.
	 */
	private String heartbeatURL = "";
	
	/**
	 * Stores the previous heartbeat interval
	 */
	private int LOCAL_previousHBinterval;
	
	/**
	 * Starts null, so disableurl is left out of the XML until a value is set.
	 */
	private String disableURL;
	private String trustedContentHost = "";
	/**
	 * A null here is written literally as disable="null", whereas the four roaming flags below are
	 * omitted from the XML when null.
	 */
	private Boolean disable;
	private int numRetries;
	private int retryInterval;
	private String handsetType = "";
	private Boolean roamingGPRSTeasers;
	private Boolean roamingGPRSHeartbeat;
	private Boolean roaming3GTeasers;
	private Boolean roaming3GHeartbeat;

	/** Last HB sent time */
	private long lastHeartbeatSentAt;

	/**
	 * Both default to 0 and are always written, so a never-set code appears as 0 in the XML.
	 */
	private int homeNetworkMCC;
	private int homeNetworkMNC;

	/**
	 * Holds Network objects; toXML casts each element, so any other type stored here causes a
	 * ClassCastException and a null vector causes a NullPointerException.
	 */
	private Vector networks = new Vector();

	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	/**
	 * No range check: any int, including 0 or a negative value, is stored and written as it is.
	 */
	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public String getHeartbeatURL() {
		return heartbeatURL;
	}

	public void setHeartbeatURL(String heartbeatURL) {
		this.heartbeatURL = heartbeatURL;
	}

	public String getDisableURL() {
		return disableURL;
	}

	public void setDisableURL(String disableURL) {
		this.disableURL = disableURL;
	}

	public String getTrustedContentHost() {
		return trustedContentHost;
	}

	public void setTrustedContentHost(String trustedContentHost) {
		this.trustedContentHost = trustedContentHost;
	}

	public Boolean getDisable() {
		return disable;
	}

	public void setDisable(Boolean disable) {
		this.disable = disable;
	}

	public int getNumRetries() {
		return numRetries;
	}

	public void setNumRetries(int numRetries) {
		this.numRetries = numRetries;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public String getHandsetType() {
		return handsetType;
	}

	public void setHandsetType(String handsetType) {
		this.handsetType = handsetType;
	}

	public Boolean getRoamingGPRSTeasers() {
		return roamingGPRSTeasers;
	}

	public void setRoamingGPRSTeasers(Boolean roamingGPRSTeasers) {
		this.roamingGPRSTeasers = roamingGPRSTeasers;
	}

	public Boolean getRoaming3GTeasers() {
		return roaming3GTeasers;
	}

	public void setRoaming3GTeasers(Boolean roaming3gTeasers) {
		roaming3GTeasers = roaming3gTeasers;
	}

	public String toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<configuration ");

		if (heartbeatURL != null) {
			// heartbeatURL and disableURL are escaped here. handsetType and the rest go in as they
			// are.
			xml.append("heartbeaturl=\"" + LauncherDataDocumentHandler.escape(heartbeatURL)+ "\" ");
		}
		xml.append("heartbeatinterval=\"" + heartbeatInterval + "\" ");
		// Example: a value of 0 or -5 is left out, while 600 is written as
		// LOCAL_previousHBinterval="600".
		if (LOCAL_previousHBinterval > 0) { // if it's zero (or a negative value) don't put it on xml
		    xml.append("LOCAL_previousHBinterval=\"" + LOCAL_previousHBinterval + "\" ");
		}

		if (disableURL != null) {
			xml.append("disableurl=\"" + LauncherDataDocumentHandler.escape(disableURL) + "\" ");
		}

		xml.append("home_network_mcc=\"" + homeNetworkMCC + "\" ");
		xml.append("home_network_mnc=\"" + homeNetworkMNC + "\" ");

		xml.append("disable=\"" + disable + "\" ");
		xml.append("numretries=\"" + numRetries + "\" ");
		xml.append("retryinterval=\"" + retryInterval + "\" ");
		xml.append("handset_type=\"" + handsetType + "\" ");

		if (roamingGPRSTeasers != null) {
			xml.append("roaming_gprs_teasers=\"" + roamingGPRSTeasers + "\" ");
		}
		if (roamingGPRSHeartbeat != null) {
			xml.append("roaming_gprs_heartbeat=\"" + roamingGPRSHeartbeat+ "\" ");
		}
		if (roaming3GTeasers != null) {
			xml.append("roaming_3g_teasers=\"" + roaming3GTeasers + "\" ");
		}
		if (roaming3GHeartbeat != null) {
			xml.append("roaming_3g_heartbeat=\"" + roaming3GHeartbeat + "\" ");
		}

		// Written on every call, so a send time that was never recorded shows as 0.
		xml.append("LOCAL_last_heartbeat_sent_at=\"" + lastHeartbeatSentAt + "\" ");

		xml.append(">");

		// networks
		for (int i = 0; i < networks.size(); i++) {
			Network network = (Network) networks.elementAt(i);
			// Each entry becomes a self-closing roamingnetworkwhitelist element with mnc before
			// mcc; an empty vector yields no child elements.
			xml.append("<roamingnetworkwhitelist mnc=\"" + network.getMnc()
					+ "\" mcc=\"" + network.getMcc() + "\"/>");
		}

		xml.append("</configuration>");

		return xml.toString();
	}

	public Vector getNetworks() {
		// Returns the live vector, not a copy, so changes made through it show up in later toXML
		// output.
		return networks;
	}

	public void setNetworks(Vector networks) {
		// Stores the caller's vector itself, so later addNetwork calls append to that same vector.
		this.networks = networks;
	}

	public Network getNetwork(int networkPosition) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to
		// size()-1.
		return (Network) networks.elementAt(networkPosition);
	}

	public void addNetwork(Network net) {
		networks.addElement(net);
	}

	public int getHomeNetworkMCC() {
		return homeNetworkMCC;
	}

	public void setHomeNetworkMCC(int homeNetworkMCC) {
		this.homeNetworkMCC = homeNetworkMCC;
	}

	public int getHomeNetworkMNC() {
		return homeNetworkMNC;
	}

	public void setHomeNetworkMNC(int homeNetworkMNC) {
		this.homeNetworkMNC = homeNetworkMNC;
	}

	public Boolean getRoamingGPRSHeartbeat() {
		return roamingGPRSHeartbeat;
	}

	public void setRoamingGPRSHeartbeat(Boolean roamingGPRSHeartbeat) {
		this.roamingGPRSHeartbeat = roamingGPRSHeartbeat;
	}

	public Boolean getRoaming3GHeartbeat() {
		return roaming3GHeartbeat;
	}

	public void setRoaming3GHeartbeat(Boolean roaming3gHeartbeat) {
		roaming3GHeartbeat = roaming3gHeartbeat;
	}

	/**
	 * Gets the previous heartbeat interval
	 * @return previous heartbeat interval
	 */
	public int getLOCAL_previousHBinterval() {
	    return LOCAL_previousHBinterval;
	}
	
	/**
	 * Sets the previous heartbeat interval
	 * @param interval
	 */
	public void setLOCAL_previousHBinterval(int interval) {
	    Log.log("Saving previous heartbeat interval");
	    // The stored value reaches the XML only when it is positive, as toXML checks.
	    this.LOCAL_previousHBinterval = interval;
	}
}
