package com.lorvozo.globallauncher.model;

/**
 * A mobile network by its country (MCC) and network (MNC) codes, as in the roaming whitelist.
 */
public class Network {

	private int mcc;
	private int mnc;

	public int getMcc() {
		return mcc;
	}

	public void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public void setMnc(int mnc) {
		this.mnc = mnc;
	}
}
