/*
 * Models one launcher shortcut: its layout type, position, background colour, deletion and display
 * flags, its target (a web URL or an application), its access options and locally kept state such
 * as a click count. toXML writes it back as a shortcut element in the attribute format that
 * LauncherDataDocumentHandler parses, escaping text through that class's escape method, so a saved
 * shortcut can be read again. equals treats two shortcuts as the same when they point at the same
 * web URL or at equal midlets.
 */
package com.lorvozo.globallauncher.model;

public class Shortcut extends Item {

  public static final int TYPE_LINK_IMAGE        = 0;
  public static final int TYPE_LINK_IMAGE_TEXT   = 1;
  public static final int TYPE_LINK_TEXT         = 2;

  public static final int POSITION_UP   = 0;
  public static final int POSITION_DOWN = 1;

  /**
   * Background color default to white
   */
  public static final int DEFAULT_BG_COLOR = 16777215;

  private int position;
  private int type;
  private int bgColor;
  private boolean deletable;
  private boolean alwaysDisplay;
  private Application application;
  private String webURL;
  private Access access;
  
  private String LOCAL_ID;
  private int LOCAL_click_count;
  private boolean LOCAL_fromTeaser;
  private boolean LOCAL_flexed;

  /**
   * These defaults stand for any attribute the parser does not find: no type, a free position, a
   * white background, deletable and not always displayed.
   */
  public Shortcut() {
    super();
    this.position = -1; // free (undefined) position
    // -1 means no type was given.
    this.type     = -1;
    this.bgColor  = DEFAULT_BG_COLOR;
    this.deletable = true;
    this.alwaysDisplay = false;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Obtiene la configuracion del atributo 'bgcolor'.
   *
   * @return              devuelve la configuracion de bgcolor.
   */
  public int getBgColor() {
    return bgColor;
  }

  /**
   * Establece el atributo 'bgcolor'.
   *
   * @param bgColor  configuracion.
   */
  public void setBgColor(int bgColor) {
    this.bgColor = bgColor;
  }

  /**
   * Obtiene el atributo 'deletable'.
   *
   * @return              devuelve true si es borrable.
   */
  public boolean isDeletable() {
    return deletable;
  }

  /**
   * Establece el atributo 'deletable'.
   *
   * @param deletable  establece si es borrable o no.
   */
  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }

  public Application getApplication() {
    return application;
  }

  public void setApplication(Application application) {
    this.application = application;
  }

  public Access getAccess() {
    return access;
  }

  public void setAccess(Access access) {
    this.access = access;
  }

  public boolean getAlwaysDisplay() {
    return alwaysDisplay;
  }

  public void setAlwaysDisplay(boolean alwaysDisplay) {
    this.alwaysDisplay = alwaysDisplay;
  }

  public String toXML() {

    StringBuffer strBuff = new StringBuffer();
    strBuff.append("<shortcut ");
    // A type of -1, or any other unlisted value, writes no type attribute, and the parser then
    // leaves the reread shortcut at -1.
    switch (type) {
    case TYPE_LINK_IMAGE:
      strBuff.append("type=\"link_image\" ");
      break;
    case TYPE_LINK_IMAGE_TEXT:
      strBuff.append("type=\"link_image_text\" ");
      break;
    case TYPE_LINK_TEXT:
      strBuff.append("type=\"link_text\" ");
      break;
    };
    strBuff.append("alwaysdisplay=\"" + this.alwaysDisplay + "\" ");
    strBuff.append("deletable=\"" + this.deletable + "\" ");
    strBuff.append("LOCAL_fromteaser=\"" + this.LOCAL_fromTeaser + "\" ");
    // Written as hex with a 0x prefix, which the parser strips before reading base 16. The default
    // white is written as 0xffffff.
    strBuff.append("bgcolor=\"0x" + Integer.toHexString(this.bgColor) + "\" ");
    if (this.position != -1) {
      // Only POSITION_UP writes "up". Any other value except -1 writes "down".
      strBuff.append("position=\"" + ((this.position == POSITION_UP) ? 
		  "up" : "down") + "\" ");
    }
    // A zero count is left out, and the parser then leaves the field at its default of 0, so the
    // value still survives a save and reload.
    if (LOCAL_click_count != 0) {
      strBuff.append("LOCAL_click_count=\"" + LOCAL_click_count + "\" ");
    }
    strBuff.append("LOCAL_flexed=\"" + this.LOCAL_flexed + "\" ");
    strBuff.append("> \n");
    if (this.imgSrc != null) {
      strBuff.append("<img src=\"" + LauncherDataDocumentHandler.escape(this.imgSrc) + "\" ");
      if (this.imgSrcDwl != null) {
        strBuff.append("srcdwl=\"" + LauncherDataDocumentHandler.escape(this.imgSrcDwl) + "\" ");
      }
      // Any other align value writes no align attribute.
      switch (this.align) {
      case ALIGN_LEFT:
        strBuff.append("align=\"left\" ");
        break;
      case ALIGN_RIGHT:
        strBuff.append("align=\"right\" ");
        break;
      }
      strBuff.append("/> \n");
    }
    if (this.title != null) {
      strBuff.append("<title text=\"" + LauncherDataDocumentHandler.escape(this.title) + "\"");
      // -1 means no colour. A set colour is written in decimal, as the parser reads it.
      if (this.titleColor != -1) {
        strBuff.append(" color=\"" + this.titleColor + "\"");
      }
      strBuff.append("/> \n");
    }
    if (this.body != null) {
      strBuff.append("<body text=\"" + LauncherDataDocumentHandler.escape(this.body) + "\"");
      if (this.bodyColor != -1) {
        strBuff.append(" color=\"" + this.bodyColor + "\"");
      }
      strBuff.append("/> \n");
    }
    if (this.roamingText != null) {
      strBuff.append("<roamingnotification disable=\"" + this.roamingNotificationDisable + "\" > \n");
      // The roaming text goes inside CDATA without escaping. The parser's characters method
      // collects it while roamingtext is the innermost element.
      strBuff.append("<roamingtext><![CDATA[" + this.roamingText + "]]></roamingtext> \n");
      strBuff.append("</roamingnotification> \n");
    } else {
      // Without text, an empty roamingnotification element still records the disable flag.
      strBuff.append("<roamingnotification disable=\"" + this.roamingNotificationDisable + "\" /> \n");
    }  

    // A web URL takes precedence. The application is written only when there is no web URL, and it
    // is cast to Midlet.
    if (webURL != null) {
      strBuff.append("<web href=\"" + LauncherDataDocumentHandler.escape(webURL) + "\"/> \n");
    } else if (this.application != null) {
      Midlet midlet = (Midlet)this.application;
      strBuff.append("<application> \n");
      strBuff.append("<midlet ");
      strBuff.append("MIDlet-Vendor=\"" + LauncherDataDocumentHandler.escape(midlet.getVendor()) + "\" ");
      strBuff.append("MIDlet-Name=\"" + LauncherDataDocumentHandler.escape(midlet.getName()) + "\" ");
      strBuff.append("MIDlet-X=\"" + LauncherDataDocumentHandler.escape(midlet.getRealName()) + "\" ");
      // substituteURL is optional here, while vendor, name and real name are always written.
      if (midlet.getSubstituteURL() != null) {
        strBuff.append("substituteURL=\"" + LauncherDataDocumentHandler.escape(midlet.getSubstituteURL()) + "\" ");
      }
      strBuff.append("LOCAL_previously_installed=\"" + midlet.isPreviouslyInstalled() + "\" ");
      if (midlet.getLOCAL_updateURL() != null) {
        strBuff.append("LOCAL_updateurl=\"" + LauncherDataDocumentHandler.escape(midlet.getLOCAL_updateURL()) + "\" ");
      }
      strBuff.append("/> \n");
      strBuff.append("</application> \n");
    }
    strBuff.append("</shortcut> \n");

    return strBuff.toString();
  }

  public String getLOCAL_ID() {
    return LOCAL_ID;
  }

  public void setLOCAL_ID(String LOCAL_ID) {
    this.LOCAL_ID = LOCAL_ID;
  }

  public String getWebURL() {
    return webURL;
  }

  public void setWebURL(String webURL) {
    this.webURL = webURL;
  }

  public int getLOCAL_click_count() {
    return LOCAL_click_count;
  }

  public void updateLOCAL_click_count() {
    // toXML saves any non-zero count as LOCAL_click_count, so increments persist across a save and
    // reload.
    LOCAL_click_count++;
  }
  
  public boolean equals(Object obj) {
	if (obj instanceof Shortcut) { 
		Shortcut shortcut = (Shortcut)obj;
    	
		// Two non-null, equal web URLs decide equality first. Otherwise, when both sides have
		// applications, the result is their Midlet equality even if the web URLs differ. For
		// example, shortcuts with URLs a and b but equal midlets are equal.
		if (shortcut.getWebURL() != null && this.getWebURL() != null
				&& this.getWebURL().equals(shortcut.getWebURL())) {
			return true;
	    } else if (shortcut.getApplication() != null && this.getApplication() != null) {
	    	//Shortcuts con el mismo objeto application que representan
	    	//a la misma aplicacion
	    	return ((Midlet)shortcut.getApplication()).equals((Midlet)this.getApplication());
	    }
	} else {
		return super.equals(obj);
	}
	// Reached when neither test applies, for example one web shortcut compared with one
	// application shortcut.
	return false;
  }

  public boolean isFromTeaser() {
    return LOCAL_fromTeaser;
  }

  public void setFromTeaser(boolean fromTeaser) {
    // The parser sets this for a shortcut inside a strip and again from the LOCAL_fromteaser
    // attribute, which toXML writes back.
    this.LOCAL_fromTeaser = fromTeaser;
  }

  public void setLOCAL_click_count(int click_count) {
    LOCAL_click_count = click_count;
  }

  public boolean isLOCAL_flexed() {
    return LOCAL_flexed;
  }

  public void setLOCAL_flexed(boolean flexed) {
    LOCAL_flexed = flexed;
  }
}
