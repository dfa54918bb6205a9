/*
 * Builds an InstantLauncherData model from a SAX parse of a launcher XML document, and offers
 * static helpers that escape and unescape XML entities in attribute text. startDocument resets
 * three stacks. startElement then pushes every element name onto nameStack and fills the model
 * from attributes, and shortcut and strip elements also go onto itemStack so that nested img,
 * title, body, web, midlet, access and roaming elements attach to the innermost open item.
 * characters collects the text of roamingtext and option elements, and endElement pops the stacks
 * in step. The model is available from getData once the root element has started.
 */
package com.lorvozo.globallauncher.model;

import com.lorvozo.globallauncher.util.Log;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class LauncherDataDocumentHandler extends DefaultHandler implements XMLConstants {

  /**
   * Root of the model. It is null until the instantlauncher element starts, and the other branches
   * of startElement write into it, so that element must come first.
   */
  private InstantLauncherData data;

  /**
   * Names of the currently open elements, innermost on top. peekParent reads it to place a
   * shortcut, and characters reads it to decide where text belongs.
   */
  private Stack nameStack;
  private Stack elementStack;
  private Item currentItem;
  /**
   * Open Strip and Shortcut objects, innermost on top. Only those two element names push and pop
   * here, so nested child elements find their owner with peek.
   */
  private Stack itemStack;

  // ===========================================================
  // Instance implementation
  // ===========================================================

  public void startDocument() throws org.xml.sax.SAXException {

    // Fresh stacks for each document let one handler be reused across parses. data is not cleared
    // here, but it is replaced when the next root element starts.
    nameStack = new Stack();
    elementStack = new Stack();
    itemStack = new Stack();
  }

  /**
   * Parsea los atributos y almacena los datos en sus correspondiente clase.
   *
   * @exception org.xml.sax.SAXException  Any SAX exception, possibly wrapping another exception.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws org.xml.sax.SAXException {

    // The name is pushed before dispatch so peekParent can see the parent of this element.
    // endElement pops exactly once per start, so the stack depth always equals the nesting depth.
    // Names are matched on localName, which SAX fills only when namespace processing is on.
    nameStack.push(localName);

    // ==============
    // instantlauncher
    // ==============
    if (localName.equals("instantlauncher")) {

      // A second instantlauncher element would replace data, dropping what was parsed into the
      // first one.
      data = new InstantLauncherData();
      elementStack.push(data);

      // ==============
      // configuration
      // ==============
    } else if (localName.equalsIgnoreCase("configuration")) {

      // This branch is matched case-insensitively, unlike the other element names, so
      // "Configuration" also reaches it.
      Configuration configuration = new Configuration();

      data.setConfiguration(configuration);

      // The attribute is unescaped once more after the parser has decoded entities. For example,
      // "a&amp;amp;b" in the file reaches here as "a&amp;b" and is stored as "a&b". An absent
      // attribute stays null.
      configuration.setHeartbeatURL(attributes.getValue("heartbeaturl"));
      configuration.setHeartbeatURL(
          unescape(configuration.getHeartbeatURL()));
      // These string attributes are stored as read, so an absent one becomes null. Only
      // heartbeaturl gets the extra unescape.
      configuration.setTrustedContentHost(attributes.getValue("trusted_content_host"));
      configuration.setHandsetType(attributes.getValue("handset_type"));

      // The remaining attributes are applied only when present, so absent ones keep whatever a new
      // Configuration starts with.
      String value = attributes.getValue("disableurl");
      if (value != null) {
        configuration.setDisableURL(value);
      }

      value = attributes.getValue("home_network_mcc");
      if (value != null) {
        // Integer.parseInt throws NumberFormatException on a non-decimal value such as "21a", and
        // that exception propagates out of startElement.
        configuration.setHomeNetworkMCC(Integer.parseInt(value));
      }           	

      value = attributes.getValue("home_network_mnc");
      if (value != null) {
        configuration.setHomeNetworkMNC(Integer.parseInt(value));
      }

      value = attributes.getValue("heartbeatinterval");
      if (value != null) {
        configuration.setHeartbeatInterval(Integer.parseInt(value));
      }

      value = attributes.getValue("LOCAL_previousHBinterval");
      if (value != null) {
        configuration.setLOCAL_previousHBinterval(Integer.parseInt(value));
      }

      value = attributes.getValue("disable");

      if (value != null) {
        // Any case of "true" gives TRUE and any other present value gives FALSE. For example,
        // "TRUE" and "True" both give TRUE.
        configuration.setDisable(new Boolean(value.equalsIgnoreCase("true")));
      }

      value = attributes.getValue("numretries");
      if (value != null) {
        configuration.setNumRetries(Integer.parseInt(value));
      }	

      value = attributes.getValue("retryinterval");
      if (value != null) {
        configuration.setRetryInterval(Integer.parseInt(value));
      }	

      value = attributes.getValue("roaming_gprs_teasers");
      if (value != null) {
        configuration.setRoamingGPRSTeasers(new Boolean(value.equalsIgnoreCase("true")));
      }	

      value = attributes.getValue("roaming_gprs_heartbeat");
      if (value != null) {
        configuration.setRoamingGPRSHeartbeat(new Boolean(value.equalsIgnoreCase("true")));
      }	

      value = attributes.getValue("roaming_3g_teasers");
      if (value != null) {
        configuration.setRoaming3GTeasers(new Boolean(value.equalsIgnoreCase("true")));
      }	

      value = attributes.getValue("roaming_3g_heartbeat");
      if (value != null) {
        configuration.setRoaming3GHeartbeat(new Boolean(value.equalsIgnoreCase("true")));
      }	

      // ==============
      // upgrade
      // ==============
    } else if (localName.equals("upgrade")) {

      Upgrade upgrade = new Upgrade();
      upgrade.setClientVersion(attributes.getValue("client_version"));
      upgrade.setClientURL(attributes.getValue("client_url"));

      data.setUpgrade(upgrade);

      // ==============
      // roamingnetworkwhitelist
      // ==============
    } else if (localName.equals("roamingnetworkwhitelist")) {

      // Each whitelist element adds one network to the configuration, so a configuration element
      // must already have been parsed. mcc and mnc are read as decimal.
      Network network = new Network();

      String value = attributes.getValue("mcc");
      if (value != null) {
        network.setMcc(Integer.parseInt(value));
      }           	

      value = attributes.getValue("mnc");
      if (value != null) {
        network.setMnc(Integer.parseInt(value));
      }           	

      data.getConfiguration().addNetwork(network);

      // ==============
      // teaser
      // ==============
    } else if (localName.equals("teaser")) {

      Teaser teaser = new Teaser();
      teaser.setID(attributes.getValue("id"));
      teaser.setChannelid(attributes.getValue("buy_url"));

      String value = attributes.getValue("posn");
      if (value != null) {
        teaser.setPosn(Integer.parseInt(value));
      }

      value = attributes.getValue("LOCAL_click_count");
      if (value != null) {
        teaser.setLOCAL_click_count(Integer.parseInt(value));
      }

      value = attributes.getValue("tts");
      if (value != null) {
        teaser.setTTS(Integer.parseInt(value));
      }

      value = attributes.getValue("ttl");
      if (value != null) {
        teaser.setTTL(Integer.parseInt(value));
      }

      value = attributes.getValue("default");
      if (value != null) {
        // Unlike the configuration flags, this test is case-sensitive, so "True" gives FALSE.
        teaser.setDef(new Boolean(value.equals("true")));
      }

      value = attributes.getValue("LOCAL_teaser_appeared");
      if (value != null) {
        // Read as a long, so values beyond int range are accepted here, unlike the other numeric
        // teaser attributes.
        teaser.setLOCAL_teaser_appeared(Long.parseLong(value));
      }

      data.setTeaser(teaser);

      // ==============
      // strip
      // ==============
    } else if (localName.equals("strip")) {

      // A strip attaches to the current teaser, so a teaser element must precede it. Pushing it
      // lets its img, title and body children, and a nested shortcut, find it.
      Strip strip = new Strip();
      data.getTeaser().setStrip(strip);
      itemStack.push(strip);

      strip.setHref(attributes.getValue("href"));

      // An absent type keeps the Strip default. Any value other than the two image kinds,
      // including a misspelling, becomes TYPE_TEASER_TEXT.
      String value = attributes.getValue("type");
      if (value != null) {
        if (value.equals("teaser_image")) {
          strip.setType(Strip.TYPE_TEASER_IMAGE);
        } else if (value.equals("teaser_image_text")) {
          strip.setType(Strip.TYPE_TEASER_IMAGE_TEXT);
        } else {
          strip.setType(Strip.TYPE_TEASER_TEXT);
        }
      }

      // Any present href_type other than web or application becomes HREF_TYPE_NATIVE.
      value = attributes.getValue("href_type");
      if (value != null) {
        if (value.equals("web")) {
          strip.setHrefType(Strip.HREF_TYPE_WEB);
        } else if (value.equals("application")) {
          strip.setHrefType(Strip.HREF_TYPE_APPLICATION);
        } else {
          strip.setHrefType(Strip.HREF_TYPE_NATIVE);
        }
      }

      // ==============
      // shortcuts
      // ==============
    } else if (localName.equals("shortcuts")) {

      String value = attributes.getValue("list_version");

      // An absent list_version is stored as null.
      data.setShortcutsListVersion(value);

      // ==============
      // shortcut
      // ==============
    } else if (localName.equals("shortcut")) {
      String value;

      // The parent element decides where the shortcut goes. Under strip it becomes the teaser
      // strip's shortcut, under shortcuts it joins the catalog and under LOCAL_notdeletables it
      // joins the not-deletable list. Under any other parent it is attached nowhere, but its
      // children still fill it.
      Shortcut shortcut = new Shortcut();

      // peekParent needs the shortcut's own name and a parent on nameStack. A shortcut as the root
      // element would make it throw EmptyStackException.
      if (peekParent().equals("strip")) {

        // is shortcut from teaser

        data.getTeaser().getStrip().setShortcut(shortcut);
        // This flag can be overwritten further down by an explicit LOCAL_fromteaser attribute,
        // which is read later.
        shortcut.setFromTeaser(true);

      } else if (peekParent().equals("shortcuts")) {

        // is shortcut from shortcuts catalog

        data.addShortcut(shortcut);

      } else if (peekParent().equals("LOCAL_notdeletables")) {

        // is shortcut from notdeletables catalog

        data.addNotDeletable(shortcut);

      }	

      // Pushed whatever the parent is, so the pop in endElement for shortcut stays balanced.
      itemStack.push(shortcut);

      value = attributes.getValue("type");
      if (value != null) {
        if (value.equals("link_image")) {
          // An absent type keeps the constructor's -1. Any present value other than the two image
          // kinds becomes TYPE_LINK_TEXT.
          shortcut.setType(Shortcut.TYPE_LINK_IMAGE);
        } else if (value.equals("link_image_text")) {
          shortcut.setType(Shortcut.TYPE_LINK_IMAGE_TEXT);
        } else {
          shortcut.setType(Shortcut.TYPE_LINK_TEXT);
        }
      }

      value = attributes.getValue("position");
      if (value != null) {
        // Only "up" gives POSITION_UP. Any other present value gives POSITION_DOWN, and an absent
        // one keeps the free position.
        if (value.equals("up")) {
          shortcut.setPosition(Shortcut.POSITION_UP);
        } else {
          shortcut.setPosition(Shortcut.POSITION_DOWN);
        }
      }

      value = attributes.getValue("LOCAL_click_count");
      if (value != null) {
        shortcut.setLOCAL_click_count(Integer.parseInt(value));
      }

      value = attributes.getValue("deletable");

      if (value != null) {
        // Only lowercase "true" counts, and any other present value sets false. If the attribute
        // is absent, the constructor's default of true is kept.
        shortcut.setDeletable(value.equals("true"));
      }

      value = attributes.getValue("alwaysdisplay");

      if (value != null) {
        shortcut.setAlwaysDisplay(value.equals("true"));
      }

      value = attributes.getValue("bgcolor");
      if (value != null) {
        // Only a lowercase 0x prefix is stripped, and the rest is read in base 16. For example,
        // "0xff0000" gives 16711680 and "ff" gives 255.
        if (value.startsWith("0x")) {
          value = value.substring(2);
        }

        shortcut.setBgColor(Integer.parseInt(value, 16));
      }

      value = attributes.getValue("LOCAL_fromteaser");
      if (value != null) {
        shortcut.setFromTeaser(value.equals("true"));
      }

      value = attributes.getValue("LOCAL_flexed");
      if (value != null) {
        shortcut.setLOCAL_flexed(value.equals("true"));
      }

      // ==============
      // img
      // ==============
    } else if (localName.equals("img")) {

      // img, title, body and roamingnotification apply to whichever strip or shortcut is
      // innermost. With no open item, itemStack.peek throws EmptyStackException.
      String value;

      ((Item) itemStack.peek()).setImgSrc(attributes.getValue("src"));

      value = attributes.getValue("srcdwl");
      if (value != null) {
        ((Item) itemStack.peek()).setImgSrcDwl(value);
      }

      value = attributes.getValue("align");
      if (value != null) {
        int align;

        if (value.equals("right")) {
          align = Item.ALIGN_RIGHT;
        } else {
          align = Item.ALIGN_LEFT;
        }

        ((Item) itemStack.peek()).setAlign(align);
      }	

      // ==============
      // web
      // ==============
    } else if (localName.equals("web")) {

      ((Shortcut) itemStack.peek()).setWebURL(attributes.getValue("href"));

      // ==============
      // midlet
      // ==============
    } else if (localName.equals("midlet")) {

      String value;

      // web, midlet, symbian and access cast the innermost item to Shortcut, so they are meant to
      // appear inside a shortcut element.
      Midlet midlet = new Midlet();
      ((Shortcut) itemStack.peek()).setApplication(midlet);

      midlet.setName(attributes.getValue("MIDlet-Name"));
      midlet.setVendor(attributes.getValue("MIDlet-Vendor"));
      midlet.setRealName(attributes.getValue("MIDlet-X"));

      value = attributes.getValue("substituteURL");
      if (value != null) {
        midlet.setSubstituteURL(value);
      }

      value = attributes.getValue("LOCAL_previously_installed");
      if (value != null) {
        midlet.setPreviouslyInstalled(value.equals("true"));
      }

      value = attributes.getValue("LOCAL_updateurl");

      if (value != null) {
        midlet.setLOCAL_updateURL(value);
      }

      // ==============
      // symbian
      // ==============
    } else if (localName.equals("symbian")) {

      // Only the UID is read, and setApplication replaces any application already set on the
      // shortcut.
      Symbian symbian = new Symbian();
      symbian.setUID(attributes.getValue("UID"));
      ((Shortcut) itemStack.peek()).setApplication(symbian);

      // ==============
      // appmidlet
      // ==============
    } else if (localName.equals("appmidlet")) {

      String value;

      // Application midlets go into a list on data rather than onto an item, so they need no open
      // shortcut.
      AppMidlet appMidlet = new AppMidlet();
      data.addAppMidlet(appMidlet);

      appMidlet.setName(attributes.getValue("MIDlet-Name"));
      appMidlet.setVendor(attributes.getValue("MIDlet-Vendor"));
      appMidlet.setRealName(attributes.getValue("MIDlet-X"));

      value = attributes.getValue("updateURL");

      if (value != null) {
        appMidlet.setUpdateURL(value);
      }

      // ==============
      // access
      // ==============
    } else if (localName.equals("access")) {

      String value;

      // The Access must be set here, before any option1 to option3 text arrives, because
      // characters writes into it.
      Access access = new Access();
      ((Shortcut) itemStack.peek()).setAccess(access);

      value = attributes.getValue("check_access_roaming");

      if (value != null) {
        access.setCheckAccessRoaming(new Boolean(value.equals("true")));
      }

      // ==============
      // title
      // ==============
    } else if (localName.equals("title")) {

      String value;

      ((Item) itemStack.peek()).setTitle(attributes.getValue("text"));

      // Title and body colours are read as decimal, unlike the hex bgcolor. An absent color leaves
      // the item's value unchanged.
      value = attributes.getValue("color");

      if (value != null) {
        ((Item) itemStack.peek()).setTitleColor(Integer.parseInt(value));
      }

      // ==============
      // body
      // ==============
    } else if (localName.equals("body")) {

      String value;

      ((Item) itemStack.peek()).setBody(attributes.getValue("text"));

      value = attributes.getValue("color");

      if (value != null) {
        ((Item) itemStack.peek()).setBodyColor(Integer.parseInt(value));
      }

    } else if (localName.equals("roamingnotification")) {

      // Only the disable flag is set here. The notification text arrives later through characters,
      // for a nested roamingtext element.
      String value = attributes.getValue("disable");
      if (value != null) {
        ((Item) itemStack.peek()).setRoamingNotificationDisable(value.equals("true"));
      }
    }
  }

  /**
   * Almacena los contenidos de los elementos 'roamingtext' y de los
   * subelementos de 'access'.
   *
   * @exception org.xml.sax.SAXException  Any SAX exception, possibly wrapping another exception.
   */
  public void characters(char ch[], int start, int length)
      throws org.xml.sax.SAXException {

    // Any failure here, such as having no open item or no Access, is logged and swallowed, so
    // parsing goes on. Text is matched only while the named element is the innermost open one.
    // The parser may hand one text over in several calls, as around an entity, so each call's
    // chunk is added to what the element has so far.
    try {
      if (nameStack.peek().equals("roamingtext")) {
        ((Item) itemStack.peek()).setRoamingText(append(((Item) itemStack.peek()).getRoamingText(), ch, start, length));
      } else /* access subelements*/
        if (nameStack.peek().equals("option1")) {
          ((Shortcut) itemStack.peek()).getAccess().setOption1(append(((Shortcut) itemStack.peek()).getAccess().getOption1(), ch, start, length));
        } else if (nameStack.peek().equals("option2")) {
          ((Shortcut) itemStack.peek()).getAccess().setOption2(append(((Shortcut) itemStack.peek()).getAccess().getOption2(), ch, start, length));
        } else if (nameStack.peek().equals("option3")) {
          ((Shortcut) itemStack.peek()).getAccess().setOption3(append(((Shortcut) itemStack.peek()).getAccess().getOption3(), ch, start, length));
        }
    } catch (Throwable t) {
      Log.log("Error in XML parser at characters() in element "
          + nameStack.peek().toString());
      Log.log(t);
    }
  }

  private static String append(String text, char ch[], int start, int length) {
    // Joins text delivered in pieces. For example, chunks "ab" and "c" give "abc", and the first
    // chunk is kept alone when nothing was stored yet.
    String chunk = new String(ch, start, length);
    return (text == null) ? chunk : text + chunk;
  }

  /**
   * Se usa para eliminar un item de la pila al cerrar su etiqueta.
   *
   * @exception org.xml.sax.SAXException  Any SAX exception, possibly wrapping another exception.
   */
  public void endElement(String uri, String localName, String qName)
      throws org.xml.sax.SAXException {

    // Pops for every element, matching the push at the start of startElement.
    nameStack.pop();

    // ==============
    // shortcut,strip
    // ==============
    if (localName.equals("shortcut")
        ||  localName.equals("strip")) {

      // Only shortcut and strip pushed an item, so only they pop one. Popping for other elements
      // would unbalance itemStack.
      itemStack.pop();
    }
  }

  public void endDocument() throws org.xml.sax.SAXException {
  }

  public InstantLauncherData getData() {
    // Null until a parse has seen the root element. After a parse it holds the last document's
    // model.
    return data;
  }

  public void startPrefixMapping(String prefix, String uri) throws org.xml.sax.SAXException {
  }

  public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException {
  }

  /**
   * Mira las etiquetas que hay en la pila de datos (su nombre).
   *
   * @return  Etiqueta
   */
  private synchronized String peekParent() {
    // Removes the current element name for a moment so that the one beneath it, its parent, can be
    // read. Pushing it back leaves the stack as it was.
    String top = nameStack.pop().toString();
    String parent = nameStack.peek().toString();
    nameStack.push(top);

    return parent;
  }

  /**
   * Literal left-to-right replacement with no regular expressions. A null str gives null, and
   * pattern must be non-empty. For example, "x&y" with "&" and "&amp;" gives "x&amp;y".
   */
  private static String replace(String str, String pattern, String replace) {
    if (str == null) {
      return null;
    }

    int s = 0;
    int e = 0;
    String result = "";

    for (s = 0; s < str.length(); s++) {
      // The bounds test keeps the inner comparison within str. For example, in "ab&am" the "&" at
      // index 2 is skipped when looking for "&amp;", because 2 + 5 exceeds the length of 5.
      if (str.charAt(s) == pattern.charAt(0) && s + pattern.length() <= str.length()) {
        int l;
        for (l = 1; l < pattern.length(); l++) {
          if (str.charAt(s+l) != pattern.charAt(l)) {
            // skip the characters already compared; the loop's s++ lands on the mismatching one,
            // which may start a match itself
            s += l-1;
            break;
          }
        }
        if (l == pattern.length()) {
          // Copies the unmatched stretch since the previous match, then the replacement.
          result = result + str.substring(e, s) + replace;
          e = s+l;
          // Moves s to the match's last character so that the loop's s++ resumes just after it.
          // Matches never overlap, so replacing "aa" with "b" in "aaa" gives "ba".
          s += l-1;
        }
      }
    }

    // add last part to the result
    if (s > e) {
      // When the loop ends, s equals str.length(), so this copies the tail after the last match.
      // An empty str gives "", and a string ending in a match adds nothing here.
      result = result + str.substring(e, s);
    }

    return result;
  }

  public static String escape(String str) {
    // & must be replaced first, or the & of entities made by later steps would be escaped again.
    // For example, "<" would end up as "&amp;lt;".
    str = replace(str, "&", "&amp;");
    str = replace(str, "'", "&apos;");
    str = replace(str, "\"", "&quot;");
    str = replace(str, "<", "&lt;");
    str = replace(str, ">", "&gt;");
    return str;
  }

  public static String unescape(String str) {
    // &amp; is decoded first, so a doubly escaped entity is decoded twice. For example, "&amp;lt;"
    // becomes "&lt;" and then "<".
    str = replace(str, "&amp;", "&");
    str = replace(str, "&apos;", "'");
    str = replace(str, "&quot;", "\"");
    str = replace(str, "&lt;", "<");
    str = replace(str, "&gt;", ">");
    return str;
  }

  public void error(SAXParseException exception) throws SAXException {
    // Prints the error and returns without rethrowing, which lets the parser go on after a
    // recoverable error.
    exception.printStackTrace();
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    // Prints the fatal error and also returns without rethrowing it.
    exception.printStackTrace();
  }
}
