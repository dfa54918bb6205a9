/*
 * Gathers the string constants for the launcher's XML: the declaration and the root open and close
 * tags of two documents, then element names, attribute names, attribute values, LOCAL_ names and
 * entity strings. Because this is an interface, its fields are implicitly public, static and
 * final, and an implementing class can use them unqualified. Strip and Teaser write many of the
 * same names as literals, so a constant and its literal must change together.
 */
package com.lorvozo.globallauncher.model;

/**
 * This class contains all our XML constant values.
 */
public interface XMLConstants {

	/**
	 * The XML declaration; the standard requires it to be the very first text of a document, ahead
	 * of RESPONSE_DATA_OPEN or POST_DATA_OPEN.
	 */
	public static final String XML_DESCRIPTION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Binds prefix n to the InstantLauncher namespace, so the root tag's qualified name is
	 * n:instantlauncher, matching ELEMENT_NS_INSTANTLAUNCHER; schemaLocation is only a hint that
	 * validators may ignore.
	 */
	public static final String RESPONSE_DATA_OPEN = "<n:instantlauncher xmlns:n=\"InstantLauncher\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"InstantLauncher C:\\IL_schema\\il.xsd\">";
	/**
	 * Must close exactly what RESPONSE_DATA_OPEN opened, with the same n prefix.
	 */
	public static final String RESPONSE_DATA_CLOSE = "</n:instantlauncher>";
	
	/**
	 * Opens a second kind of document, whose root uses the InstantLauncherPostData namespace
	 * rather than the response root's namespace; POST_DATA_CLOSE closes it.
	 */
	public static final String POST_DATA_OPEN = "<n:ilpostdata xmlns:n=\"InstantLauncherPostData\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"InstantLauncherPostData C:\\ActiveDesktop\\test\\IL\\IL_full4\\POST_data.xsd\">";
	public static final String POST_DATA_CLOSE = "</n:ilpostdata>";
		
	// ELEMENTS WITH NS
	public static final String ELEMENT_NS_INSTANTLAUNCHER = "n:instantlauncher";
	
	// ELEMENTS
	public static final String ELEMENT_INSTANTLAUNCHER = "instantlauncher";
	/**
	 * Element names are case-sensitive in XML, so a match needs the exact spelling given here.
	 */
	public static final String ELEMENT_CONFIGURATION = "configuration";
	public static final String ELEMENT_ROAMINGNETWORKWHITELIST = "roamingnetworkwhitelist";
	public static final String ELEMENT_ACCESSCONFIG = "accessconfig";
	public static final String ELEMENT_ADDTRUSTED = "addtrusted";
	public static final String ELEMENT_TEASERS = "teasers";
	public static final String ELEMENT_TEASER = "teaser";
	/**
	 * Strip.toXML writes strip, img, title, body and roamingnotification as literals, so editing
	 * these constants alone does not change its output.
	 */
	public static final String ELEMENT_STRIP = "strip";
	public static final String ELEMENT_APPUPGRADE = "appupgrade";
	public static final String ELEMENT_UPGRADE = "upgrade";
	public static final String ELEMENT_SHORTCUTS = "shortcuts";
	public static final String ELEMENT_SHORTCUT = "shortcut";
	public static final String ELEMENT_IMG = "img";
	public static final String ELEMENT_APPLICATION = "application";
	public static final String ELEMENT_MIDLET = "midlet";
	public static final String ELEMENT_APPMIDLET = "appmidlet";
	public static final String ELEMENT_SYMBIAN = "symbian";
	public static final String ELEMENT_ROAMINGNOTIFICATION = "roamingnotification";
	/**
	 * The one element name Strip.toXML takes from this interface; it wraps the roaming text in
	 * CDATA inside roamingnotification.
	 */
	public static final String ELEMENT_ROAMINGTEXT = "roamingtext";
	public static final String ELEMENT_ACCESS = "access";
	public static final String ELEMENT_OPTION1 = "option1";
	public static final String ELEMENT_OPTION2 = "option2";
	public static final String ELEMENT_OPTION3 = "option3";
	public static final String ELEMENT_TITLE = "title";
	public static final String ELEMENT_BODY = "body";
	public static final String ELEMENT_CLIENT_INFO = "clientinfo";
	public static final String ELEMENT_WEB = "web";
	
	// ATTRIBUTES
	public static final String ATTRIBUTE_HOME_NETWORK_MCC = "home_network_mcc";
	public static final String ATTRIBUTE_HOME_NETWORK_MNC = "home_network_mnc";
	public static final String ATTRIBUTE_HEARTBEAT_INTERVAL = "heartbeatinterval";
	public static final String ATTRIBUTE_HEARTBEAT_URL = "heartbeaturl";
	public static final String ATTRIBUTE_DISABLEURL = "disableurl";
	public static final String ATTRIBUTE_TRUSTED_CONTENT_HOST = "trusted_content_host";
	public static final String ATTRIBUTE_NUM_RETRIES = "numretries";
	public static final String ATTRIBUTE_RETRY_INTERVAL = "retryinterval";
	public static final String ATTRIBUTE_HANDSET_TYPE = "handset_type";
	public static final String ATTRIBUTE_ROAMING_GPRS_TEASERS = "roaming_gprs_teasers";
	public static final String ATTRIBUTE_ROAMING_GPRS_HEARTBEAT = "roaming_gprs_heartbeat";
	public static final String ATTRIBUTE_ROAMING_3G_TEASERS = "roaming_3g_teasers";
	public static final String ATTRIBUTE_ROAMING_3G_HEARTBEAT = "roaming_3g_heartbeat";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_POSN = "posn";
	public static final String ATTRIBUTE_CHANNELID = "channelid";
	public static final String ATTRIBUTE_TTS = "tts";
	/**
	 * Teaser.toXML writes ttl and id itself; it never writes posn, channelid, tts or default.
	 */
	public static final String ATTRIBUTE_TTL = "ttl";
	public static final String ATTRIBUTE_DEFAULT = "default";
	public static final String ATTRIBUTE_LIST_VERSION = "list_version";
	public static final String ATTRIBUTE_CLIENT_VERSION = "client_version";
	public static final String ATTRIBUTE_CLIENT_URL = "client_url";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_HREF = "href";
	/**
	 * Strip.toXML writes this name literally, with one of the three VALUE_ link kinds below.
	 */
	public static final String ATTRIBUTE_HREF_TYPE = "href_type";
	public static final String ATTRIBUTE_POSITION = "position";
	public static final String ATTRIBUTE_DELETABLE = "deletable";
	public static final String ATTRIBUTE_ALWAYSDISPLAY = "alwaysdisplay";
	public static final String ATTRIBUTE_SRC = "src";
	public static final String ATTRIBUTE_SRC_DWL = "srcdwl";
	public static final String ATTRIBUTE_MIDLET_VENDOR = "MIDlet-Vendor";
	public static final String ATTRIBUTE_MIDLET_NAME = "MIDlet-Name";
	public static final String ATTRIBUTE_MIDLET_X = "MIDlet-X";
	public static final String ATTRIBUTE_SUBSTITUTEURL = "substituteURL";
	public static final String ATTRIBUTE_UPDATEURL = "updateURL";
	public static final String ATTRIBUTE_UID = "UID";
	public static final String ATTRIBUTE_DISABLE = "disable";
	public static final String ATTRIBUTE_CHECK_ACCESS_ROAMING = "check_access_roaming";
	public static final String ATTRIBUTE_CHECK_URL = "check_url";
	public static final String ATTRIBUTE_BUY_URL = "buy_url";
	public static final String ATTRIBUTE_SHOW_OPTION1 = "show_option1";
	public static final String ATTRIBUTE_SHOW_OPTION2 = "show_option2";
	public static final String ATTRIBUTE_SHOW_OPTION3 = "show_option3";
	public static final String ATTRIBUTE_ACCESS_URL = "accessURL";
	/**
	 * title and body carry their content in this attribute, rather than as element text.
	 */
	public static final String ATTRIBUTE_TEXT = "text";
	/**
	 * color values are decimal, as written by Strip.toXML and Shortcut.toXML.
	 */
	public static final String ATTRIBUTE_COLOR = "color";
	/**
	 * Teaser.toPostData writes count as a literal, holding the local click count.
	 */
	public static final String ATTRIBUTE_COUNT = "count";
	public static final String ATTRIBUTE_MCC = "mcc";
	public static final String ATTRIBUTE_MNC = "mnc";
	public static final String ATTRIBUTE_ALIGN = "align";
	public static final String ATTRIBUTE_BGCOLOR = "bgcolor";
	
	// VALUES
	public static final String VALUE_LINK_IMAGE = "link_image";
	public static final String VALUE_LINK_IMAGE_TEXT = "link_image_text";
	public static final String VALUE_LINK_TEXT = "link_text";
	public static final String VALUE_UP = "up";
	public static final String VALUE_DOWN = "down";
	/**
	 * Booleans travel as these lowercase strings, so they are compared as text.
	 */
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	
	/**
	 * These follow Strip's TYPE_TEASER_ constants in order: 0 gives teaser_image, 1 gives
	 * teaser_image_text and 2 gives teaser_text.
	 */
	public static final String VALUE_TEASER_IMAGE = "teaser_image";
	public static final String VALUE_TEASER_IMAGE_TEXT = "teaser_image_text";
	public static final String VALUE_TEASER_TEXT = "teaser_text";
	/**
	 * These follow Strip's HREF_TYPE_ constants in order: 0 gives web, 1 gives application and 2
	 * gives native. Note that web is also an element name.
	 */
	public static final String VALUE_WEB = "web";
	public static final String VALUE_APPLICATION = "application";
	public static final String VALUE_NATIVE = "native";
	
	/**
	 * Values of the align attribute on img; Strip.toXML writes only these two and leaves out align
	 * otherwise.
	 */
	public static final String VALUE_LEFT = "left";
	public static final String VALUE_RIGHT = "right";
	
	// LOCAL ELEMENTS AND ATTRIBUTES
	public static final String LOCAL_ELEMENT_NONDELETABLES = "LOCAL_notdeletables";
	
	public static final String LOCAL_ATTRIBUTE_INSTALLED = "LOCAL_installed";
	public static final String LOCAL_ATTRIBUTE_PREVIOUSLY_INSTALLED = "LOCAL_previously_installed";
	public static final String LOCAL_ATTRIBUTE_LAST_HEARTBEAT_SENT_AT = "LOCAL_last_heartbeat_sent_at";
	
	/**
	 * Teaser.toXML writes LOCAL_click_count and LOCAL_teaser_appeared as literals, so each one and
	 * its constant must stay equal.
	 */
	public static final String LOCAL_ATTRIBUTE_CLICK_COUNT = "LOCAL_click_count";
	public static final String LOCAL_ATTRIBUTE_TEASER_CLICKED = "LOCAL_teaser_clicked";
	public static final String LOCAL_ATTRIBUTE_TEASER_APPEARED = "LOCAL_teaser_appeared";
	public static final String LOCAL_ATTRIBUTE_FROM_TEASER = "LOCAL_fromteaser";
	
	public static final String LOCAL_ATTRIBUTE_MIDLET_VERSION = "LOCAL_midletversion";
	
	public static final String LOCAL_ATTRIBUTE_FLEXED = "LOCAL_flexed";
	
	public static final String LOCAL_ATTRIBUTE_UPDATEURL = "LOCAL_updateurl";
	
	public static final String LOCAL_ATTRIBUTE_PREVIOUS_HB_INTERVAL = "LOCAL_previousHBinterval";

	public static final String LOCAL_ATTRIBUTE_VISIBLE = "LOCAL_visible";
	
	/**
	 * These are entities for the five XML special characters. When escaping, replace & first, or
	 * the & inside the other entities gets escaped again, for example &quot; becomes &amp;quot;.
	 */
	public static final String ESCAPE_DOUBLE_QUOTE = "&quot;";
	public static final String ESCAPE_SINGLE_QUOTE = "&apos;";
	public static final String ESCAPE_AMPERSAND = "&amp;";
	public static final String ESCAPE_LESS_THAN = "&lt;";
	public static final String ESCAPE_GREATER_THAN = "&gt;";	
}
