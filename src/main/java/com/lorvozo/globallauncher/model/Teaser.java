/*
 * Holds a teaser's attributes, a nested Strip and two local counters, and writes them out in two
 * ways. toXML writes the id, the ttl, each counter when it is nonzero and the Strip's XML, and
 * logs the result. toPostData writes only the id and the click count, in an empty teaser element.
 * Neither method writes def, posn, channelid or TTS.
 */
package com.lorvozo.globallauncher.model;

import com.lorvozo.globallauncher.util.Log;

public class Teaser {

	private String ID;
	/**
	 * A Boolean object, so it can be null as well as true or false.
	 */
	private Boolean def;
	private int posn;
	private String channelid;
	/**
	 * The "time to send".
	 */
	private int TTS;
	/**
	 * The "time to live".
	 */
	private int TTL;
	private Strip strip;
	
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	public Boolean getDef() {
		return def;
	}
	public void setDef(Boolean def) {
		this.def = def;
	}
	public int getPosn() {
		return posn;
	}
	public void setPosn(int posn) {
		this.posn = posn;
	}
	public String getChannelid() {
		return channelid;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}
	public int getTTS() {
		return TTS;
	}
	public void setTTS(int tts) {
		TTS = tts;
	}
	public int getTTL() {
		return TTL;
	}
	public void setTTL(int ttl) {
		TTL = ttl;
	}
	public Strip getStrip() {
		return strip;
	}
	public void setStrip(Strip strip) {
		this.strip = strip;
	}
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<teaser ");
		sb.append("id=\"" + ID + "\" ");
		sb.append("ttl=\"" + TTL + "\" ");
		// A zero counter is left out, so a missing attribute and a stored 0 read back the same.
		if(LOCAL_teaser_appeared != 0) {
			sb.append("LOCAL_teaser_appeared=\"" + Long.toString(LOCAL_teaser_appeared) + "\" ");
		}
		if(LOCAL_click_count != 0) {
			sb.append("LOCAL_click_count=\"" + Integer.toString(LOCAL_click_count) + "\" ");
		}
		sb.append(">");
		if(strip != null) {
			sb.append(strip.toXML());
		}
		sb.append("</teaser>");
		// The whole serialised element, strip included, is logged on every call.
		Log.log("Teaser: " + sb.toString());
		return sb.toString();
	}
	
	public String toPostData() {
		StringBuffer sb = new StringBuffer();
		sb.append("<teaser ");
		sb.append("id=\"" + ID + "\" ");
		// count is written on every call, even when it is 0.
		sb.append("count=\"" + LOCAL_click_count + "\" ");
		sb.append(">");
		sb.append("</teaser>");
		return sb.toString();
	}

	/**
	 * Local click count, sent as the count in the post data.
	 */
	private int LOCAL_click_count;
	/**
	 * Local timestamp of when the teaser appeared.
	 */
	private long LOCAL_teaser_appeared;
	public int getLOCAL_click_count() {
		return LOCAL_click_count;
	}
	public void setLOCAL_click_count(int local_click_count) {
		LOCAL_click_count = local_click_count;
	}
	/**
	 * Adds one per call; past Integer.MAX_VALUE the int wraps to a negative value.
	 */
	public void updateLOCAL_click_count() {
		LOCAL_click_count++;
		
	}
	public long getLOCAL_teaser_appeared() {
		return LOCAL_teaser_appeared;
	}
	public void setLOCAL_teaser_appeared(long local_teaser_appeared) {
		LOCAL_teaser_appeared = local_teaser_appeared;
	}
	
}
