/*
 * Holds a MIDlet application's vendor, name and real name on top of Application, writes them as an
 * application and midlet XML fragment, and treats midlets with the same three values as equal.
 */
package com.lorvozo.globallauncher.model;

public class Midlet extends Application {
  private String vendor;
  private String name;
  private String realName;
  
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

  /**
   * Retorna el XML que contiene la aplicacion.
   *
   * @return              Codigo XML de la aplicacion.
   */
  public String toXML() {
    // Version and update URL are written only when non-null. The other values are concatenated
    // directly, so a null vendor, for instance, appears as the text null.
    StringBuffer strBuff = new StringBuffer();
    strBuff.append("<application>");
      strBuff.append("<midlet ");
        strBuff.append("MIDlet-Vendor=\"" + vendor + "\" ");
        strBuff.append("MIDlet-Name=\"" + name + "\" ");
        strBuff.append("MIDlet-X=\"" + realName + "\" ");
        strBuff.append("substituteURL=\"" + substituteURL + "\" ");
        strBuff.append("LOCAL_installed=\"" + isInstalled() + "\" ");
        strBuff.append("LOCAL_previously_installed=\"" + isPreviouslyInstalled() + "\" ");

        if (getVersion() != null) {
        	strBuff.append("LOCAL_midletversion=\"" + getVersion() + "\" ");
        }
        
        if (getLOCAL_updateURL() != null) {
        	strBuff.append("LOCAL_updateurl=\"" + getLOCAL_updateURL() + "\" ");
        }
      strBuff.append("/>");
    strBuff.append("</application>");

    return strBuff.toString();
  }
    
  public boolean equals(Object obj) {
	if (obj instanceof Midlet) { 
    	Midlet midlet = (Midlet)obj;
    	
    	// The other object's getters are called on, so its vendor, name and real name must be
    	// non-null.
    	return (midlet.getVendor().equals(this.getVendor())
                && midlet.getName().equals(this.getName())
                && midlet.getRealName().equals(this.getRealName()));
	} else if (obj instanceof AppMidlet) {
    	// An AppMidlet with the same vendor, name and real name also counts as equal.
    	AppMidlet midlet = (AppMidlet)obj;

    	return (midlet.getVendor().equals(this.getVendor())
                && midlet.getName().equals(this.getName())
                && midlet.getRealName().equals(this.getRealName()));
	} else {
		// Any other object falls back to Application's equality.
		return super.equals(obj);
	}
  }
  
}
