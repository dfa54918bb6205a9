package com.lorvozo.globallauncher.model;

import javax.microedition.lcdui.Image;

/**
 * Item di dati (es: shortcut, opzioni, teaser...)
 */
public abstract class Item {
   /**
    * Values for align; no other value is checked or rejected by setAlign.
    */
   public static final int ALIGN_LEFT = 0;
   public static final int ALIGN_RIGHT = 1;
   
   /**
    * Roaming notification is on by default, because the flag starts false.
    */
   protected boolean roamingNotificationDisable = false;
   protected String roamingText;
   /**
    * Source name paired with img; isValid needs img loaded whenever this is set.
    */
   protected String imgSrc;
   /**
    * Source name paired with imgDwl; isValid needs imgDwl loaded whenever this is set.
    */
   protected String imgSrcDwl;
   protected Image img;
   protected Image imgDwl;
   protected int align = ALIGN_RIGHT;
   protected String title;
   protected String body;
   /**
    * Colours default to 0 until set.
    */
   protected int bodyColor;
   protected int titleColor;
   
   
   public boolean isRoamingNotificationDisable() {
      return roamingNotificationDisable;
   }

   public void setRoamingNotificationDisable(boolean roamingNotificationDisable) {
      this.roamingNotificationDisable = roamingNotificationDisable;
   }

   public String getRoamingText() {
      return roamingText;
   }

   public void setRoamingText(String roamingText) {
      this.roamingText = roamingText;
   }

   /**
    * @return Returns the imgSrc.
    */
   public String getImgSrc() {
      return imgSrc;
   }
   /**
    * @param imgSrc The imgSrc to set.
    */
   public void setImgSrc(String imgSrc) {
      this.imgSrc = imgSrc;
   }
   /**
    * @return Returns the title.
    */
   public String getTitle() {
      return title;
   }
   /**
    * @param title The title to set.
    */
   public void setTitle(String title) {
      this.title = title;
   }
   /**
    * @return Returns the body.
    */
   public String getBody() {
      return body;
   }
   /**
    * @param body The body to set.
    */
   public void setBody(String body) {
      this.body = body;
   }
   /**
    * @return Returns the bodyColor.
    */
   public int getBodyColor() {
      return bodyColor;
   }
   /**
    * @param bodyColor The bodyColor to set.
    */
   public void setBodyColor(int bodyColor) {
      this.bodyColor = bodyColor;
   }
   /**
    * @return Returns the titleColor.
    */
   public int getTitleColor() {
      return titleColor;
   }
   /**
    * @param titleColor The titleColor to set.
    */
   public void setTitleColor(int titleColor) {
      this.titleColor = titleColor;
   }
   
   
   /**
    * @return Returns the imgSrcDwl.
    */
   public String getImgSrcDwl() {
      return imgSrcDwl;
   }
   
   
   /**
    * @param imgSrcDwl The imgSrcDwl to set.
    */
   public void setImgSrcDwl(String imgSrcDwl) {
      this.imgSrcDwl = imgSrcDwl;
   }
   
   
   /**
    * @return Returns the align.
    */
   public int getAlign() {
      return align;
   }
   
   /**
    * @param align The align to set.
    */
   public void setAlign(int align) {
      this.align = align;
   }
   
   
   /**
    * @return Returns the img.
    */
   public Image getImg() {
      return img;
   }
   /**
    * @param img The img to set.
    */
   public void setImg(Image img) {
   	// Does not touch imgSrc; validity depends only on whether a source name has a loaded Image.
   	this.img = img;
   }
 
   
   /**
    * @return Returns the imgDwl.
    */
   public Image getImgDwl() {
      return imgDwl;
   }
   /**
    * @param imgDwl The imgDwl to set.
    */
   public void setImgDwl(Image imgDwl) {
      this.imgDwl = imgDwl;
   }
   
   
   /**
    * Ritorna true se tutte le immagini dell'item sono pronte al dislay.
    * Un'immagine specificata (imgSrc o imgSrcDwl) e' pronta se la
    * corrispondente Image e' stata caricata.
    * @return boolean
    */
   public boolean isValid() {
      // An item with no image source names is always valid, and a loaded Image with no source name
      // has no effect on the result.
      if (imgSrc != null) {
         if (img == null) {
            return false;
         }
      }
      if (imgSrcDwl != null) {
         if (imgDwl == null) {
            return false;
         }
      }
      
      return true;
   }
}
