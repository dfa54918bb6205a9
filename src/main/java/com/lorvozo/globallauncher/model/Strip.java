/*
 * Models a strip: an Item that also carries a display type, a link target with its kind, and an
 * optional Shortcut. toXML serialises all of it into one strip element. The element gets type and
 * href_type attributes, and then img, title, body and roamingnotification children only for the
 * fields inherited from Item that are non-null. The Shortcut's own XML comes last. The setters are
 * plain, so toXML reflects whatever values were set last.
 */
package com.lorvozo.globallauncher.model;

public class Strip extends Item {

	/**
	 * toXML writes these display types as teaser_image, teaser_image_text and teaser_text; any
	 * other int writes no type attribute.
	 */
	public static final int TYPE_TEASER_IMAGE = 0;
	public static final int TYPE_TEASER_IMAGE_TEXT = 1;
	public static final int TYPE_TEASER_TEXT = 2;
	
	/**
	 * toXML writes these link kinds as web, application and native; any other int writes no
	 * href_type attribute.
	 */
	public static final int HREF_TYPE_WEB = 0;
	public static final int HREF_TYPE_APPLICATION = 1;
	public static final int HREF_TYPE_NATIVE = 2;
	
	/**
	 * An unset type is 0, so it serialises as teaser_image; likewise an unset hrefType is 0 and
	 * becomes web.
	 */
	private int type;
	private String href;
	private int hrefType;
	/**
	 * Optional; when null, toXML writes no shortcut child.
	 */
	private Shortcut shortcut;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public Shortcut getShortcut() {
		return this.shortcut;
	}
	
	public void setShortcut(Shortcut shortcut) {
		this.shortcut = shortcut;
	}
	
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public int getHrefType() {
		return hrefType;
	}
	public void setHrefType(int hrefType) {
		this.hrefType = hrefType;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<strip ");
		
		switch(type) {
			case TYPE_TEASER_IMAGE:
				sb.append("type=\"teaser_image\" ");
				break;
			case TYPE_TEASER_IMAGE_TEXT:
				sb.append("type=\"teaser_image_text\" ");
				break;
			case TYPE_TEASER_TEXT:
				sb.append("type=\"teaser_text\" ");
				break;
		}
		
		// href is the one attribute of strip written on every call, whatever type and hrefType
		// hold.
		sb.append("href=\"" + LauncherDataDocumentHandler.escape(href) + "\" ");
		
		switch(hrefType) {
			case HREF_TYPE_WEB:
				// The leading space follows the space already written after href, so the tag holds
				// two spaces; XML allows any whitespace between attributes.
				sb.append(" href_type=\"web\" ");
				break;
			case HREF_TYPE_APPLICATION:
				sb.append(" href_type=\"application\" ");
				break;
			case HREF_TYPE_NATIVE:
				sb.append(" href_type=\"native\" ");
				break;
		}
		
		sb.append(">");
		
		// srcdwl and align are written only inside img, so they are dropped whenever imgSrc is
		// null.
		if(imgSrc != null) {
			sb.append("<img src=\"" + LauncherDataDocumentHandler.escape(imgSrc) + "\" ");
			if(imgSrcDwl != null) {
				sb.append("srcdwl=\"" + LauncherDataDocumentHandler.escape(imgSrcDwl) + "\" ");
			}
			// Any other align value omits the attribute.
			switch(align) {
				case ALIGN_LEFT:
					sb.append("align=\"left\" ");
					break;
				case ALIGN_RIGHT:
					sb.append("align=\"right\" ");
					break;
			}
			sb.append("/>");
		}
		
		if(title != null) {
			sb.append("<title text=\"" + LauncherDataDocumentHandler.escape(title) + "\"");
			// A colour of -1 means none is set. Other colours are written in decimal, as the parser
			// reads them, so 0xFF0000 becomes "16711680".
			if(titleColor != -1) {
				sb.append(" color=\"" + titleColor + "\"");
			}
			sb.append("/>");
		}
		
		if(body != null) {
			sb.append("<body text=\"" + LauncherDataDocumentHandler.escape(body) + "\"");
			if(bodyColor != -1) {
				sb.append(" color=\"" + bodyColor + "\"");
			}
			sb.append("/>");
		}
		
		if(roamingText != null) {
			// The disable flag is appended in its plain string form and is not passed through
			// escape.
			sb.append("<roamingnotification disable=\"" + roamingNotificationDisable + "\">");
			// The text goes inside CDATA, as Shortcut writes it, so < and & in it are kept.
			sb.append("<" + XMLConstants.ELEMENT_ROAMINGTEXT + "><![CDATA[" + roamingText
					+ "]]></" + XMLConstants.ELEMENT_ROAMINGTEXT + ">");
			sb.append("</roamingnotification>");
		}
		
		// The shortcut's XML is nested last inside strip, after any roaming notification.
		if(shortcut != null) {
			sb.append(shortcut.toXML());
		}
		sb.append("</strip>");
		return sb.toString();
	}
}
