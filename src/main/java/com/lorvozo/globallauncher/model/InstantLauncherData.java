/*
 * Holds the launcher's parsed state (configuration, upgrade, teaser, the ordered shortcut list,
 * not-deletable shortcuts and app upgrade entries) and turns it back into text. toXML rebuilds an
 * instantlauncher XML document from whichever parts are set. toPostData builds a usage report of
 * client info, web and application shortcuts with click counts. The shortcut editing methods
 * change the same Vector that both serializers and isImageInUse walk, so an index taken from
 * getShortcutCount is only good until the next insert or removal.
 */
package com.lorvozo.globallauncher.model;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.util.Log;

import java.util.Vector;

public class InstantLauncherData {
   private Configuration configuration;
   private Upgrade upgrade;
   private Teaser teaser;
   /**
    * Ordered list of Shortcut objects with index 0 at the top, where insertShortcutOnTop puts
    * POSITION_UP shortcuts; setShortcuts replaces the whole reference.
    */
   private Vector shortcuts=new Vector();
   /**
    * Kept apart from shortcuts, so these are written only under LOCAL_notdeletables by toXML and
    * are searched by isImageInUse, but never appear in toPostData.
    */
   private Vector notdeletables = new Vector();

   private String shortcutsListVersion;
   /**
    * AppMidlet entries, written under appupgrade by toXML.
    */
   private Vector appUpgrade = new Vector();
   
   /**
    * Starts true; only setAttached changes it.
    */
   private boolean attached=true;
   
   private Vector nativeShortcuts=new Vector();
   
   public Teaser getTeaser() {
      return teaser;
   }

   public void setTeaser(Teaser teaser) {
      this.teaser = teaser;
   }
   
   
   
   public int getShortcutCount(){
      return shortcuts.size();
   }
   
   /**
    * Casts the stored element; an index outside 0..size-1 makes Vector throw
    * ArrayIndexOutOfBoundsException.
    */
   public Shortcut getShortcut(int index){
      return (Shortcut)shortcuts.elementAt(index);
   }
   
   /**
    * Later shortcuts shift down by one, so removing while looping forward by index skips the
    * element after the removed one.
    */
   public void deleteShortcut(int index) {
	   shortcuts.removeElementAt(index);
   }

   public void setConfiguration(Configuration configuration) {
      this.configuration = configuration;
   }
   
   public Upgrade getUpgrade() {
      return upgrade;
   }

   public void setUpgrade(Upgrade upgrade) {
      this.upgrade = upgrade;
   }

   public String getShortcutsListVersion() {
      return shortcutsListVersion;
   }

   public void setShortcutsListVersion(String shortcutsListVersion) {
      this.shortcutsListVersion = shortcutsListVersion;
   }
   
   
   /**
    * Each section is written only when its data is present: configuration and teaser when
    * non-null, shortcuts, not-deletables and app upgrades when non-empty. If shortcutsListVersion
    * is null, string concatenation writes list_version="null".
    */
   public String toXML() { 
      StringBuffer bf= new StringBuffer();
      bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); 
      bf.append("<n:instantlauncher xmlns:n=\"InstantLauncher\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"InstantLauncher C:\\IL_schema\\il.xsd\">");
      
      
      if(configuration!=null)
    	  bf.append(configuration.toXML());     
      
      if(teaser!=null){
          bf.append("<teasers>");
          bf.append(teaser.toXML());
          bf.append("</teasers>");
       }
      if(shortcuts.size()>0){
    	  bf.append("<shortcuts list_version=\""+ shortcutsListVersion+"\">");
    
    	  for(int i=0;i<shortcuts.size();i++){
    		  bf.append(((Shortcut)shortcuts.elementAt(i)).toXML());
    	  }
    	  bf.append("</shortcuts>");
    	  
      }
         
  		 //not deletables (valid also with count==0)
  		if (notdeletables.size()>0)  {
  			bf.append("<LOCAL_notdeletables>");
  			for(int i=0;i<notdeletables.size();i++){
  				bf.append(((Shortcut)notdeletables.elementAt(i)).toXML());
  			}
  			bf.append("</LOCAL_notdeletables>");
  		}
  		
  		
   if (appUpgrade.size()>0)
      {
        bf.append("<appupgrade>");
        for(int i=0;i<appUpgrade.size();i++){
     	  bf.append(((AppMidlet)appUpgrade.elementAt(i)).toXML());
        }
        bf.append("</appupgrade>");
      }
      
  		bf.append("</n:instantlauncher>"); 
     return bf.toString();
      
   }
   
   
   
   /**
    * Needs configuration set first, because getHandsetType is called on it without a null check;
    * every shortcut's non-null application is cast to Midlet.
    */
   public String toPostData(){
      StringBuffer bf= new StringBuffer();
      bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); 
      bf.append("<n:ilpostdata xmlns:n=\"InstantLauncherPostData\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"InstantLauncherPostData C:\\ActiveDesktop\\test\\IL\\IL_full4\\POST_data.xsd\">\n"); 
      
      
      //client info
      bf.append("<clientinfo");
      	bf.append(" handset_type=\"" + configuration.getHandsetType() + "\" ");
      	bf.append("client_version=\"" + Launcher.VERSION + "\" ");
      	bf.append("list_version=\"" + shortcutsListVersion + "\" ");
      	// Reads the launch counter from Controller's shared counters array at the
      	// COUNT_LAUNCHER_EXECUTED slot.
      	bf.append("count=\"" + Controller.getCounters()[Controller.COUNT_LAUNCHER_EXECUTED] + "\" ");
      	bf.append("/>");
   
      
      //shortcut
      
      bf.append("<shortcut>");
      	
      if (teaser!=null) {
    	  bf.append(teaser.toPostData());
      }
      
      //web
      for(int i=0; i<shortcuts.size();i++){
            // Each shortcut with a web URL yields one web element; the URL is escaped because it
            // goes inside a quoted attribute.
            if(getShortcut(i).getWebURL()!=null) {
                  bf.append("<web href=\""+ LauncherDataDocumentHandler.escape(getShortcut(i).getWebURL()) +"\" "
                  		+"count=\""+getShortcut(i).getLOCAL_click_count()+"\""
                		  +"/>\n");
            	}                
            
      }

      //applications
      bf.append("<applications> \n");
      for(int i=0; i<shortcuts.size();i++){
         // A shortcut with both a URL and an application shows up in both the web entries and the
         // applications list.
         if(getShortcut(i).getApplication()!=null){                                 
            Midlet midlet=(Midlet)getShortcut(i).getApplication();    
            bf.append("<midlet MIDlet-Vendor=\""+LauncherDataDocumentHandler.escape(midlet.getVendor())+"\" "
                                +"MIDlet-Name=\""+LauncherDataDocumentHandler.escape(midlet.getName())+"\" "
                                +"MIDlet-X=\""+LauncherDataDocumentHandler.escape(midlet.getRealName())+"\" " 
                                +"installed=\""+midlet.isInstalled()+"\" " 
                                +"count=\""+getShortcut(i).getLOCAL_click_count()+"\" " //la count viene mandata anche se e' 0
                    			); 
            // version is optional and is left out entirely rather than written as "null".
            if (midlet.getVersion()!=null) 
            	bf.append("version=\""+midlet.getVersion()+"\" ");
            
            	bf.append("/>\n");
            }
         }   
      bf.append("</applications>\n");   
  	  bf.append("</shortcut>");
     
   bf.append("</n:ilpostdata>");
      
   return bf.toString();
   }
   /**
     * add a shortcut to vector shortcuts
     * @param shortcut the shortcut to add
     */
 
   public void addShortcut(Shortcut shortcut){
       shortcuts.addElement(shortcut);
 }
   public void setShortcut(Shortcut shortcut,int index) {
	   shortcuts.setElementAt(shortcut,index);
   }
   /**
    * Inserisce una shortcuts alla posizione indicata
    */
   public void insertShortcut(Shortcut shortcut){
       // POSITION_UP goes to the top; any other value, however large, appends at the bottom.
       if(shortcut.getPosition() == Shortcut.POSITION_UP){
           // Inserting at 0 shifts every existing index up by one.
           insertShortcutOnTop(shortcut);
       } else {
           insertShortcutOnBottom(shortcut);
       }
   }
   public void insertShortcutOnTop(Shortcut shortcut){
       // Size is logged before and after the insert, for example 3 then 4.
       Log.log("Inserting on top " + shortcuts.size());
       shortcuts.insertElementAt(shortcut, 0);
       Log.log("Inserted on top " + shortcuts.size());
   }
   public void insertShortcutOnBottom(Shortcut shortcut){
       shortcuts.addElement(shortcut);
   }
   public void clearShortcuts(){
       shortcuts.removeAllElements();
   }
   
 
   
   public void setShortcuts(Vector shortcuts) {
      // Keeps the caller's Vector itself, so later edits made here or by the caller change the
      // same list.
      this.shortcuts = shortcuts;
      
   }
   public Vector getShortcuts() {
	      // Returns the live list, not a copy.
	      return shortcuts;
	   }
   
   
   
   public void removeShortcut(int index) {
      shortcuts.removeElementAt(index);
   }
   
   public Configuration getConfiguration() {
      return configuration;
   }

   
  
 public int getAppUpgradeCount() {
    return appUpgrade.size();
 }

 public AppMidlet getAppMidlet(int index) {
    return (AppMidlet)appUpgrade.elementAt(index);
 }

 public void addAppMidlet(AppMidlet appMidlet) {
    appUpgrade.addElement(appMidlet);
 }

/**
 * Linear scan returning the index of the first shortcut whose application equals the argument's,
 * using Midlet.equals, or -1 if none matches; shortcuts without an application are skipped.
 */
public int containsApplicationShortcut(Shortcut shortcut) {
      for(int i=0;i<shortcuts.size();i++){
            if(((Shortcut)shortcuts.elementAt(i)).getApplication()!=null){
             if(((Midlet)(((Shortcut)shortcuts.elementAt(i)).getApplication())).equals( shortcut.getApplication()))              
                        return i;
                  }
         
      }
      return -1;
   }

   public int containsWebShortcut(Shortcut shortcut) {
         for(int i=0;i<shortcuts.size();i++){
               if(((Shortcut)shortcuts.elementAt(i)).getWebURL()!=null){
             // A null URL in the argument never matches, since String.equals(null) is false, so
             // the result is -1. Example: a list of web "a", an application, web "b", searched for
             // "b", returns 2.
             if(((Shortcut)shortcuts.elementAt(i)).getWebURL().equals(shortcut.getWebURL()))              
                           return i;
                     }
            
         }
         return -1;
      }


   public void addNotDeletable(Shortcut teaserNotDeletable) {
	   // Appends without checking for duplicates.
	   notdeletables.addElement(teaserNotDeletable);

   }
   public Shortcut getNotDeletable(int i){
	   return (Shortcut)notdeletables.elementAt(i);
   }
   public void removeNotDeletable(int i){
	   notdeletables.removeElementAt(i);
	   
   }
   public int getNotDeletableCount(){
	   return notdeletables.size();
   }
   
   /**
    * Controlla se l'immagine passata come parametro e' utilizzata da una shortcut o da un teaser
    * @param imgName il nome dell'immagine
    * @return vero se l'immagine e' usata da una shortcut o da un teaser, falso altrimenti
    */
   public boolean isImageInUse(String imgName) {
      //Controllo nel teaser
      if ( (teaser != null) && (teaser.getStrip() != null) ) {
       //controllo immagine strip
       if ( isImageInUseOnItem(imgName, getTeaser().getStrip()) ) {
          // The teaser strip is itself checked as an Item, before its shortcut.
          Log.log("L'immagine " + imgName + "e' dello strip del teaser");
          return true;
       }
       //Controllo shortcut del teaser
       if ( (teaser.getStrip().getShortcut() != null) && isImageInUseOnItem(imgName, teaser.getStrip().getShortcut()) ) {
          Log.log("L'immagine " + imgName + "e' dello shortcut del teaser");
          return true;
          }
      }
      //Controllo nelle shortcut
       if ( getShortcutCount() > 0 ) {
          // Returns at the first shortcut using the image, so not-deletables are scanned only when
          // no regular shortcut matched.
          for ( int i = 0; i < getShortcutCount(); i++ ) {
             if ( isImageInUseOnItem(imgName, getShortcut(i)) ) {
                return true;
             }
          }
       }
       
       //Controllo nella notdeletable
       if ( getNotDeletableCount() > 0 ) {
          for ( int i = 0; i < getNotDeletableCount(); i++ ) {
             if ( isImageInUseOnItem(imgName, getNotDeletable(i)) ) {
                return true;
             }
          }
       }
       
      //immagine non utilizzata
      return false;
   }

   /**
    * Matches either the normal or the download image source; a null field is skipped, so an item
    * with neither set always yields false.
    */
   private boolean isImageInUseOnItem(String imgName, Item item) {
      if (item.getImgSrc() != null) {
         if ( item.getImgSrc().equals(imgName) ) {
            return true;
         }
      }
      if (item.getImgSrcDwl() != null) {
         if ( item.getImgSrcDwl().equals(imgName) ) {
            return true;
         }
      }
      return false;
   }

  public boolean isAttached() {
    return attached;
  }

  public void setAttached(boolean attached) {
    this.attached=attached;
    
  }
 
}
