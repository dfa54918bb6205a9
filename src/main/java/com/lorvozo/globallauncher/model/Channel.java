/*
 * Holds a channel's id, subscription flag, position, title, description and image source.
 */
package com.lorvozo.globallauncher.model;

public class Channel {

	private String id;
	private Boolean subscribed;
	private int posn;
	private String title;
	private String description;
	private String imgSrc;

}
