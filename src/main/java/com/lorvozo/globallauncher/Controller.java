/*
 * Coordinates the launcher. It loads stored data, fetches images, merges new data into the live
 * model, launches shortcuts and runs the maintenance screens. The constructor runs init, which
 * checks the stored version, loads stored data as newData and queues its images through
 * loadDataResources. Images found in the JAR or the record store are set at once. Each missing one
 * is requested from LauncherService and counted in imagesCounter. When the count reaches zero,
 * mergeData copies the validated newData into liveData and saves it. The first merge also runs
 * completeInit, whose LiveEngine timer sends heartbeats and expires teasers. Service callbacks
 * feed new configurations back through processNewData and the same image and merge path.
 */
package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.device.JavaApplicationManager;
import com.lorvozo.globallauncher.device.JavaApplicationManagerFactory;
import com.lorvozo.globallauncher.model.AppMidlet;
import com.lorvozo.globallauncher.model.Configuration;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;
import com.lorvozo.globallauncher.model.Midlet;
import com.lorvozo.globallauncher.model.Network;
import com.lorvozo.globallauncher.model.Shortcut;
import com.lorvozo.globallauncher.model.Strip;
import com.lorvozo.globallauncher.model.Teaser;
import com.lorvozo.globallauncher.model.Upgrade;
import com.lorvozo.globallauncher.net.LauncherService;
import com.lorvozo.globallauncher.net.LauncherServiceListener;
import com.lorvozo.globallauncher.storage.Storage;
import com.lorvozo.globallauncher.ui.ConfigurationForm;
import com.lorvozo.globallauncher.ui.EscapeScreen;
import com.lorvozo.globallauncher.ui.MainView;
import com.lorvozo.globallauncher.util.Log;
import com.lorvozo.globallauncher.util.LogForm;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Controller implements LauncherServiceListener, CommandListener {

	
	private static final String KEY_IL_S40SELECTLABEL = "IL-S40SelectLabel";
	/**
	 * Application property whose value, when present, replaces the label of COMMAND_BACK in
	 * initCommonUI.
	 */
	private static final String KEY_EXIT_COMMAND_LABEL = "IL-ExitCommandLabel";
	/**
	 * Index of the only slot in timers; the slot holds the time in milliseconds when LiveEngine
	 * last sent a heartbeat.
	 */
	private static final int TIMER_LAST_HEARTBEAT = 0;    
	/**
	 * Capacity counted as shortcuts plus not-deletable entries together; when the sum equals this,
	 * a teaser shortcut is parked in shortcutToBeInserted and the user is asked to delete one
	 * first.
	 */
	private static final int	MAX_SHORTCUTS = 25;
	
	/**
	 * Assigned by initCommonUI in the constructor, so it is null until a Controller exists; initUI
	 * and initMaintenanceUI attach it after that.
	 */
	public static Command COMMAND_BACK;
	/**
	 * Compared in commandAction to route a main view selection to selectApplication.
	 */
	public static Command COMMAND_SELECT;
	/**
	 * Maintenance commands. commandAction matches commands by reference, so each screen must carry
	 * these exact shared instances.
	 */
	public static final Command COMMAND_HEARTBEAT = new Command("Heartbeat", Command.SCREEN, 1);
	public static final Command COMMAND_RESET_TEASER = new Command("Reset Teaser", Command.SCREEN, 1);
	public static final Command COMMAND_RESET_ALL = new Command("Reset ALL", Command.SCREEN, 2);
	public static final Command COMMAND_DEBUG_CONSOLE = new Command("Debug console", Command.SCREEN, 2);
	public static final Command COMMAND_STATUS = new Command("Status", Command.SCREEN, 2);
	public static final Command COMMAND_CONFIGURATION = new Command("Configuration", Command.SCREEN, 2);
	public static final Command COMMAND_ALERT = new Command("Show alert", Command.SCREEN, 2);
	public static final Command COMMAND_LOAD_CURRENT = new Command("Load current" , Command.SCREEN, 1); 
	public static final Command COMMAND_OK = new Command("OK" , Command.OK, 1); 
	public static final Command COMMAND_SAVE = new Command("Save" , Command.SCREEN, 1); 
	public static final Command COMMAND_RUN_GC = new Command("Run GC" , Command.SCREEN, 1); 
	public static final Command COMMAND_DETACH = new Command("Detach" , Command.SCREEN, 2); 
	public static final Command COMMAND_ATTACH = new Command("Attach" , Command.SCREEN, 2); 
	public static final Command COMMAND_MARK_VERSION = new Command("Mark Version 2.6" , Command.SCREEN, 2); 
	public static final Command COMMAND_SHOW_LOADING = new Command("Show Loading" , Command.SCREEN, 2); 
	public static final Command COMMAND_HIDE_LOADING = new Command("Hide Loading" , Command.SCREEN, 2); 
	/**
	 * Text of the alert shown by askForItemDeletion; init replaces it with the contents of
	 * /delete.txt when that resource loads.
	 */
	public static String STRING_ALERT_DELETE_SHORTCUT = "N/A";
	public static String STRING_ALERT_ROAMING = "N/A";
    /**
     * Index into counters of the launch counter, which loadTimersAndCounters increases by one each
     * time completeInit runs.
     */
    public static final int COUNT_LAUNCHER_EXECUTED = 0;

	private Launcher midlet;
	private Display display;
	private Timer timer;
	private LiveEngine	liveEngine;
	/**
	 * One-slot array indexed by TIMER_LAST_HEARTBEAT. LiveEngine writes it, and saveTimers
	 * persists it after each successful heartbeat.
	 */
	private long[] timers;
	/**
	 * Static, so getCounters can hand the loaded counters to callers without a Controller
	 * reference.
	 */
	private static int[] counters;
	/**
	 * Set by LiveEngine at the start of each tick, so heartbeat and checkTeaser compare against
	 * the same instant.
	 */
	private long	now;
	/**
	 * Stays true until completeInit; mergeData tests it so that the timer starts on the first
	 * merge only.
	 */
	private boolean	initializing = true;
	private boolean	loading;
	/**
	 * A 240x25 placeholder marking an item whose image is stored but not held in memory;
	 * attachImages finds such items by comparing against this exact instance.
	 */
	private Image	stubImage = Image.createImage(240, 25);
	private Vector updatingEvents = new Vector();
	/**
	 * A teaser shortcut waiting for a free slot. insertShortcutTeaser consumes it and resets it to
	 * null; when null, that method inserts the teaser strip's own shortcut instead.
	 */
	private Shortcut	shortcutToBeInserted;
	
	/* UI */
	MainView ui;
	/**
	 * The three maintenance screens are built lazily by initMaintenanceUI the first time
	 * showEscapeScreen runs.
	 */
	private EscapeScreen escapeScreen;
	private List statusList;
	private ConfigurationForm configurationForm;
	/* Service */
	private LauncherService service;
	
	/* Data */
	private InstantLauncherData liveData;
	/**
	 * Data waiting to be merged: first the stored data loaded by init, later each configuration
	 * from gotNewConfiguration. mergeData sets it back to null.
	 */
	private InstantLauncherData newData;
	private Hashtable imagesInProgress = new Hashtable();
	/**
	 * Number of image downloads requested from the service that have not yet reported success or
	 * failure.
	 */
	private int imagesCounter;
	/**
	 * True while loadDataResources is still queueing images, so a download ending in the meantime
	 * does not merge before every image has been counted.
	 */
	private boolean loadingDataResources;
	
	/* Device management */
	private JavaApplicationManager applicationManager;
	
	private long teaserAppeared;
	
	
	/**
	 * init runs before initUI, so ui is still null during a merge that happens inside init;
	 * fireLiveDataChanged then does nothing and start() refreshes the view later.
	 */
	public Controller(Launcher midlet)  {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		
		
		init();
		initCommonUI();
		initUI();
	}
	
	
	private void init() {
		Log.log("init():IN");
		LogForm.setMIDlet(midlet);
		Log.log("init():1");
		// Runs before any data is read, because an older or missing stored version clears storage.
		checkLauncherVersion();
		
		Log.log("init():2");
		// liveData starts empty and is filled only by mergeData.
		liveData = new InstantLauncherData();
		try {
			Log.log("init():3");
			// Stored data is loaded as newData rather than liveData, so it goes through the same
			// image loading, validation and merge as data from the network.
			newData = Storage.loadInstantLauncherData();
		} catch (Exception e) {
			Log.log("init():4");
			//Se fallisce qualcosa si riparte daccapo
			Storage.clearAll();
			try {
				Log.log("init():5");
				newData = Storage.loadInstantLauncherData();
			} catch (Exception e1) {
				Log.log(e);
			}
		}
		
		Log.log("init():6");
		service = new LauncherService(this);
		Log.log("init():7");
		
		// The platform-specific manager answers install checks, runs midlets and reports network
		// codes and bearer.
		applicationManager = JavaApplicationManagerFactory.getJavaApplicationManager();
		
		Log.log("init():8");
		// May call mergeData at once when no download is needed; that first merge also runs
		// completeInit.
		loadDataResources();
		
		try {
			Log.log("init():9");
			// Failure to read the resource leaves the alert text at its default.
			String deleteText = new String(Storage.loadLocalResource("/delete.txt"));
			if (deleteText != null) {
				STRING_ALERT_DELETE_SHORTCUT = deleteText;
			}
		} catch (Exception e) {
			Log.log(e);
		}
		Log.log("init():OUT");
	}
	
	
	private void initNokiaUI() {

	}
	
	private void initCommonUI() {
		// Uses the label from the application descriptor when it is set, otherwise a plain Back.
		if (midlet.getAppProperty(Controller.KEY_EXIT_COMMAND_LABEL) != null) {
			COMMAND_BACK = new Command(midlet.getAppProperty(Controller.KEY_EXIT_COMMAND_LABEL), Command.BACK, 2);
		} else {
			COMMAND_BACK = new Command("Back", Command.BACK, 2);
		}
	}
	
	private void initUI() {
		
		
		ui = new MainView(this);
		// The main view carries only Back; selection reaches selectApplication through
		// COMMAND_SELECT or the view's own calls.
		ui.addCommand(COMMAND_BACK);
		ui.setCommandListener(this);
	}

	/**
	 * Builds the escape screen, the status list and the configuration form, all handled by this
	 * controller's commandAction.
	 */
	private void initMaintenanceUI() {
		escapeScreen = new EscapeScreen();
		escapeScreen.addCommand(COMMAND_BACK);
		escapeScreen.addCommand(COMMAND_HEARTBEAT);
		escapeScreen.addCommand(COMMAND_RESET_TEASER);
		escapeScreen.addCommand(COMMAND_RESET_ALL);
		escapeScreen.addCommand(COMMAND_DEBUG_CONSOLE);
		escapeScreen.addCommand(COMMAND_STATUS);
		escapeScreen.addCommand(COMMAND_CONFIGURATION);
		escapeScreen.addCommand(COMMAND_MARK_VERSION);
		escapeScreen.addCommand(COMMAND_SHOW_LOADING);
		escapeScreen.addCommand(COMMAND_HIDE_LOADING);
		escapeScreen.setCommandListener(this);
		
		// fillStatusList writes the rows. Row 1 is the Free memory row, which the RUN_GC, DETACH
		// and ATTACH handlers overwrite with set(1, ...).
		statusList = new List("Status", List.IMPLICIT);
		statusList.addCommand(COMMAND_RUN_GC);
		statusList.addCommand(COMMAND_DETACH);
		statusList.addCommand(COMMAND_ATTACH);
		statusList.addCommand(COMMAND_BACK);
		statusList.setCommandListener(this);
		
		configurationForm = new ConfigurationForm();
		configurationForm.addCommand(COMMAND_SAVE);
		configurationForm.addCommand(COMMAND_LOAD_CURRENT);
		configurationForm.addCommand(COMMAND_BACK);
		configurationForm.setCommandListener(this);
	}
	
	/**
	 * Drops the view and the maintenance screens so the collector can reclaim them. The ui check
	 * makes a repeated call do nothing.
	 */
	private void disposeUI() {
		if (ui != null) {
			ui.dispose();
			ui = null;
			escapeScreen = null;
			statusList = null;
			configurationForm = null;
			Runtime.getRuntime().gc();
		}
	}
	

	/**
	 * Refreshes the view from liveData before making it current, so the first frame already shows
	 * merged data.
	 */
	public void start() {
		fireLiveDataChanged();
		show();
	}
	

	/**
	 * Routes each command by the screen it came from, then by command identity.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == ui) {
			if (command == COMMAND_BACK) {
				if ((ui.getMode() == MainView.MODE_LIST) || (ui.getMode() == MainView.MODE_LOADING)) {
					// MIDP treats setCurrent(null) as a request to move the application to the
					// background, so Back leaves the launcher running.
					display.setCurrent(null);
				} else if (ui.getMode() == MainView.MODE_DELETE) {
					// Back while in delete mode means the user declined to free a slot. The
					// teaser's shortcut is dropped with its downloaded images, so it is never
					// inserted.
					if ((liveData.getTeaser() != null) && (liveData.getTeaser().getStrip() != null) && (liveData.getTeaser().getStrip().getShortcut() != null)) {
						deleteItemImages(liveData.getTeaser().getStrip().getShortcut());
						liveData.getTeaser().getStrip().setShortcut(null);
					}
					ui.setMode(MainView.MODE_LIST);
					saveLiveData();
					fireLiveDataChanged();
				} 
			} else if (command == COMMAND_SELECT) {
				selectApplication(ui.getSelectedItem());
			}
		}  else if (displayable == escapeScreen) {
			if (command == List.SELECT_COMMAND) {
				// The escape screen's list index selects which fixed URL the service queries for a
				// configuration; the reply arrives through gotNewConfiguration.
				service.getNewConfiguration(EscapeScreen.URL[escapeScreen.getSelectedIndex()], liveData);
				display.setCurrent(ui);
			} else if (command == COMMAND_RESET_ALL) {
				performMasterReset();
			} else if (command == COMMAND_RESET_TEASER) {
				resetTeaser();
			} else if (command == COMMAND_HEARTBEAT) {
				// Zeroing the last heartbeat time makes the elapsed-time test in
				// LiveEngine.heartbeat pass on the next tick, so a heartbeat is sent within 30
				// seconds.
				timers[TIMER_LAST_HEARTBEAT] = 0;
				display.setCurrent(ui);
			} else if (command == COMMAND_STATUS) {
				fillStatusList();
				display.setCurrent(statusList);
			} else if (command == COMMAND_ALERT) {
				ui.showAlert("Vediamo se funziona quest'alert che contiene una stringa piuttosto lunga di testo, che occupa sicuramente molto piu' di una singola riga ed e' necessario che il testo venga suddiviso in un vettore di array", MainView.TYPE_ALERT_ROAMING);
				display.setCurrent(ui);
			} else if (command == COMMAND_BACK) {
				display.setCurrent(ui);
			} else if (command == COMMAND_CONFIGURATION) {
				display.setCurrent(configurationForm);
			} else if (command == COMMAND_MARK_VERSION) {
				// Writes a fixed version string, which checkLauncherVersion compares with
				// Launcher.VERSION at the next start; failures are ignored.
				String version = "2.6";
				try {
					Storage.saveVersion(version);
				} catch (Exception e) {}
			} else if (command == COMMAND_SHOW_LOADING) {
				ui.setMode(MainView.MODE_LOADING);
			} else if (command == COMMAND_HIDE_LOADING) {
				ui.setMode(MainView.MODE_LIST);
			} else if (command == COMMAND_DEBUG_CONSOLE) {
				LogForm.show(escapeScreen);
			}
		} else if (displayable == statusList) {
			if (command == COMMAND_BACK) {
				display.setCurrent(escapeScreen);
			} else if (command == COMMAND_RUN_GC) {
				Runtime.getRuntime().gc();
				statusList.set(1, "Free: "+Long.toString(Runtime.getRuntime().freeMemory()), null);
			} else if (command == COMMAND_DETACH) {
				detachImages();
				statusList.set(1, "Free: "+Long.toString(Runtime.getRuntime().freeMemory()), null);
			} else if (command == COMMAND_ATTACH) {
				asyncAttachImages();
				statusList.set(1, "Free: "+Long.toString(Runtime.getRuntime().freeMemory()), null);
			} 
		} else if (displayable == configurationForm) {
			if (command == COMMAND_BACK) {
				display.setCurrent(escapeScreen);
			} else if (command == COMMAND_LOAD_CURRENT) {
				// Copies the live heartbeat settings into the form so they can be edited.
				configurationForm.setHeartbeatURL(liveData.getConfiguration().getHeartbeatURL());
				configurationForm.setHeartbeatInterval(liveData.getConfiguration().getHeartbeatInterval());
			} else if (command == COMMAND_SAVE) {
				// The URL is applied before the interval is parsed. A non-numeric interval is
				// logged, but the new URL is still saved.
				liveData.getConfiguration().setHeartbeatURL(configurationForm.getHeartbeatURL());
				try {
					liveData.getConfiguration().setHeartbeatInterval(Integer.parseInt(configurationForm.getHeartbeatInterval()));
				} catch (NumberFormatException e) {
					Log.log(e);
				}
				saveLiveData();
			}
		}
	}
	
	
	//Called when an heartbeat has been sent successfully
	public void heartbeatSent() {
		// Persists the heartbeat time so the interval holds across restarts, then resets the click
		// counts of the teaser and every shortcut.
		saveTimers();
		clearClickCounts();
	}
	
	//Called when an heartbeat has been sent successfully with a valid url for new configuration
	public void heartbeatSent(String url) {
		saveTimers();
		clearClickCounts();
		// Requests the configuration at the URL the heartbeat returned; the result comes back
		// through gotNewConfiguration.
		service.getNewConfiguration(url, liveData);
	}
	
	//Called when an heartbeat is failed because of a service error
	public void heartbeatFailedForServiceError() {
	}
	
	//Called when an heartbeat is failed because of an exception
	public void heartbeatFailed(Exception e) {
	}
	
	//Called when a new configuration has been successfully retrieved
	public void gotNewConfiguration(InstantLauncherData newData) {
		this.newData = newData;
		// The new data replaces any unmerged newData still pending.
		processNewData();
	}
	
	//Called when a new configuration could not be retrieved because of a service error
	public void getNewConfigurationFailedForServiceError() {
	}
	
	//Called when a new configuration could not be retrieved because of an exception
	public void getNewConfigurationFailed(Exception e) {
	}

	//Called when the clock changes
	public void clockChanged() {
		
	}

	/**
	 * An upgrade takes priority: verifyUpgrade opens the client URL and ends the midlet, so
	 * nothing else in newData is applied. A disable flag clears both the incoming and the live
	 * teaser. A non-empty shortcut list clears stored images first, because mergeData will replace
	 * the list and its images are fetched again.
	 */
	private void processNewData() {
		if (newData.getUpgrade() != null) {
			verifyUpgrade(newData.getUpgrade());
		} else {
			if ((newData.getConfiguration() != null) && (newData.getConfiguration().getDisable() != null) && (newData.getConfiguration().getDisable())) {
				newData.setTeaser(null);
				removeCurrentTeaser();
			} else if ((newData.getTeaser() != null) && (getLiveData().getTeaser() != null) && (getLiveData().getTeaser().getID().equalsIgnoreCase(newData.getTeaser().getID()))) {
			}
			if (newData.getShortcutCount() != 0) {
				Storage.clearImages();
			}
			loadDataResources();
		}
	}
	
	
	public InstantLauncherData getLiveData() {
		return liveData;
	}
	
	
	/**
	 * Runs the three checks in order each time the main view is shown: prune or restore teaser
	 * shortcuts, start the teaser clock, then sync install flags.
	 */
	public void mainViewShowNotify() {
		checkDeletableShortcuts();
		checkTeaserAppeared();
		checkInstalledApplications();
	}
	
	
	/**
	 * Records the first time the teaser is shown, which starts the TTL countdown in
	 * LiveEngine.checkTeaser. An always-display application teaser whose midlet is installed is
	 * moved into the shortcut list, marked as from a teaser, and the teaser is removed.
	 */
	private void checkTeaserAppeared() {
		if (liveData.getTeaser() != null) {
			Teaser teaser = liveData.getTeaser();
			if (teaser.getLOCAL_teaser_appeared() == 0) {
				teaser.setLOCAL_teaser_appeared(System.currentTimeMillis());
			}
			if (teaser.getStrip().getHrefType() == Strip.HREF_TYPE_APPLICATION) {
				Shortcut shortcut = teaser.getStrip().getShortcut();
				if (shortcut.getAlwaysDisplay()) {
					if (applicationManager.isInstalled((Midlet)shortcut.getApplication())) {
						liveData.insertShortcut(shortcut);
						shortcut.setFromTeaser(true);
						liveData.setTeaser(null);
					}
				} 
			}
		}
	}
	
	/**
	 * Syncs each shortcut's install flags with the device, then files the teaser's shortcut once
	 * its application is installed. It also saves liveData directly, without cleanImages.
	 */
	private void checkInstalledApplications() {
		boolean updateUI = false;
		if ((liveData.getShortcuts() != null) && (liveData.getShortcutCount() > 0)) {
			for (int i=0;i<liveData.getShortcutCount();i++) {
				Shortcut shortcut = liveData.getShortcut(i);
				if (shortcut.getApplication() != null) {
					Midlet application = (Midlet)shortcut.getApplication();
					if (applicationManager.isInstalled(application.getVendor(), application.getName(), application.getRealName())) {
						// Detection goes in two steps: the first call that finds the midlet sets
						// installed, and a later call finding it again sets previouslyInstalled.
						if (application.isInstalled()) {
							application.setPreviouslyInstalled(true);
						} else {
							application.setInstalled(true);
						}
						String version = applicationManager.getVersion(application);
						if (version != null) {
							application.setVersion(version);
						}
					} else {
						// A midlet removed after being installed keeps previouslyInstalled true,
						// which checkDeletableShortcuts reads when deciding whether its shortcut
						// stays.
						if (application.isInstalled()) {
							application.setPreviouslyInstalled(true);
						}
						application.setInstalled(false);
					}
				}
			}
		}
		if ((liveData.getTeaser() != null) && (liveData.getTeaser().getStrip() != null) && (liveData.getTeaser().getStrip().getHrefType() == Strip.HREF_TYPE_APPLICATION)) {
			if ((liveData.getTeaser().getStrip().getShortcut() != null)) {
				Shortcut shortcut = liveData.getTeaser().getStrip().getShortcut();
				
				if ((shortcut.getApplication() != null) && (applicationManager.isInstalled((Midlet)shortcut.getApplication()))) {
					// A shortcut that is not always-display enters the list only after its
					// application is installed. It replaces an existing entry for the same
					// application, is parked behind a deletion alert when the list is full, or is
					// inserted directly.
					if (!shortcut.getAlwaysDisplay()) {
						int index = liveData.containsApplicationShortcut(shortcut);
						if (index == -1) {
							if (liveData.getShortcutCount() + liveData.getNotDeletableCount() == MAX_SHORTCUTS) {
								shortcutToBeInserted = shortcut;
								askForItemDeletion();
							} else {
								insertShortcutTeaser();
							}
						} else {
							liveData.setShortcut(shortcut, index);
						}
						updateUI = true;
					}
					// A clicked teaser is removed. An unclicked one is removed only when its
					// application was not previously installed, for example one installed after
					// the teaser arrived. A teaser for an application already installed at merge
					// time stays until clicked or expired.
					if (liveData.getTeaser().getLOCAL_click_count() != 0) {
						liveData.setTeaser(null);
						updateUI = true;
					} else {
						if (!shortcut.getApplication().isPreviouslyInstalled()) {
							liveData.setTeaser(null);
							updateUI = true;
						}
					}
				}
			}
		}
		if (updateUI) {
			ui.update();
		}
		try {
			Storage.saveInstantLauncherData(liveData);
		} catch (RecordStoreException e) {}
	}

	/**
	 * Queues image loading for the teaser strip, its shortcut, every shortcut and every
	 * not-deletable entry of newData. It merges at once if nothing had to be downloaded. Example:
	 * three images with two found in storage leave imagesCounter at 1, so the merge waits for
	 * imageLoadEnded.
	 */
	private void loadDataResources() {
		loadingDataResources = true;
		if ((newData.getTeaser() != null) && (newData.getTeaser().getStrip() != null)) {
			loadImages(newData.getTeaser().getStrip()); 
			if (newData.getTeaser().getStrip().getShortcut() != null) {
				loadImages(newData.getTeaser().getStrip().getShortcut()); 
			}
		}
		for (int i=0;i<newData.getShortcutCount();i++) {
			loadImages(newData.getShortcut(i));
		}
		for (int i=0;i<newData.getNotDeletableCount();i++) {
			loadImages(newData.getNotDeletable(i));
		}
		loadingDataResources = false;
		if (imagesCounter == 0) {
			mergeData();
		}
	}

	/**
	 * Same queueing as loadDataResources, but through loadImagesForNokia, which marks stored
	 * images with stubImage instead of decoding them.
	 */
	private void loadDataResourcesForNokia() {
		loadingDataResources = true;
		if ((newData.getTeaser() != null) && (newData.getTeaser().getStrip() != null)) {
			loadImagesForNokia(newData.getTeaser().getStrip()); 
			if (newData.getTeaser().getStrip().getShortcut() != null) {
				loadImagesForNokia(newData.getTeaser().getStrip().getShortcut()); 
			}
		}
		for (int i=0;i<newData.getShortcutCount();i++) {
			loadImagesForNokia(newData.getShortcut(i));
		}
		for (int i=0;i<newData.getNotDeletableCount();i++) {
			loadImagesForNokia(newData.getNotDeletable(i));
		}
		loadingDataResources = false;
		if (imagesCounter == 0) {
			mergeData();
		}
	}

	private void loadImages(Item item) { 

		if (item.getImgSrc() != null) {
			if (item.getImg() == null) {
				if (!item.getImgSrc().startsWith("http://") && !item.getImgSrc().startsWith("jar://")) {
					byte[] data;
					try {
						// If copying throws, the source keeps its bare path and the image stays
						// null, so the next load tries again.
						data = Storage.copyFromJARToRMS(item.getImgSrc(), "jar://"+item.getImgSrc());
						item.setImgSrc("jar://"+item.getImgSrc());
						item.setImg(Image.createImage(data, 0, data.length));
						
					} catch (Exception e){
					}
				} else {
					byte[] data = null;
					
					try {
						Log.log("loadImages() imgSrc");
						data = Storage.loadImage(item.getImgSrc());
					} catch (IOException e) {
					} catch (RecordStoreException e) {
					}
					if (data == null) {
						// Counts the request so the merge waits for imageDownloaded or
						// downloadImageFailed.
						service.loadImage(liveData, item, item.getImgSrc());
						incrementImageCounter();
					} else {
						item.setImg(Image.createImage(data, 0, data.length));
					}
				} 
			}
		}
		if (item.getImgSrcDwl() != null) {
			if (item.getImgDwl() == null) {
				if (!item.getImgSrcDwl().startsWith("http://") && !item.getImgSrcDwl().startsWith("jar://")) {
					byte[] data;
					try {
						data = Storage.copyFromJARToRMS(item.getImgSrcDwl(), "jar://"+item.getImgSrcDwl());
						item.setImgSrcDwl("jar://"+item.getImgSrcDwl());
						item.setImgDwl(Image.createImage(data, 0, data.length));
						
					} catch (Exception e){
					}
				} else {
					byte[] data = null;
					
					try {
						Log.log("loadImages() imgSrcDwl");
						data = Storage.loadImage(item.getImgSrcDwl());
					} catch (IOException e) {
					} catch (RecordStoreException e) {
					}
					if (data == null) {
						service.loadImage(liveData, item, item.getImgSrcDwl());
						incrementImageCounter();
					} else {
						item.setImgDwl(Image.createImage(data, 0, data.length));
					}
				} 
			}
		}
	}


	/**
	 * Keeps memory low by never decoding: images already stored, or just copied from the JAR, get
	 * stubImage, and attachImages decodes them later. Only http sources missing from storage are
	 * downloaded and counted.
	 */
	private void loadImagesForNokia(Item item) { 

		if (item.getImgSrc() != null) {
			if (item.getImg() == null) {
				if (!item.getImgSrc().startsWith("http://") && !item.getImgSrc().startsWith("jar://")) {
					try {
						Storage.copyFromJARToRMS(item.getImgSrc(), "jar://"+item.getImgSrc());
						item.setImgSrc("jar://"+item.getImgSrc());
						item.setImg(stubImage);
					} catch (Exception e) {}
				} else {
					try {
						// containsImage is used so the stored bytes are not read just to learn
						// they exist.
						if (!Storage.containsImage(item.getImgSrc())) {
							if (!item.getImgSrc().startsWith("jar://")) {
								service.loadImage(liveData, item, item.getImgSrc());
								incrementImageCounter();
							} else {
								item.setImg(stubImage);
							}
						} else {
							item.setImg(stubImage);
						}
					} catch (RecordStoreException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			}
		}
		if (item.getImgSrcDwl() != null) {
			if (item.getImgDwl() == null) {
				if (!item.getImgSrcDwl().startsWith("http://") && !item.getImgSrcDwl().startsWith("jar://")) {
					try {
						Storage.copyFromJARToRMS(item.getImgSrcDwl(), "jar://"+item.getImgSrcDwl());
						item.setImgSrcDwl("jar://"+item.getImgSrcDwl());
						item.setImgDwl(stubImage);
					} catch (Exception e){
						Log.log(e);
					}
				} else {
					try {
						if (!Storage.containsImage(item.getImgSrcDwl())) {
							if (!item.getImgSrcDwl().startsWith("jar://")) {
								service.loadImage(liveData, item, item.getImgSrcDwl());
								incrementImageCounter();
							} else {
								item.setImgDwl(stubImage);
							}
						} else {
							item.setImgDwl(stubImage);
						}
					} catch (IOException e) {
						Log.log(e);
					} catch (RecordStoreException e) {
						Log.log(e);
					}
				} 
			}
		}
	}
	
	
	/**
	 * Synchronized so updates coming from different threads do not lose counts.
	 */
	private synchronized void incrementImageCounter() {
		imagesCounter++;
	}
	
	
	private synchronized void decrementImageCounter() {
		imagesCounter--;
	}
	
	
	/**
	 * Matches the source against the item's two slots to decide which one gets the decoded image.
	 * It stores the bytes under the source so later loads read them locally, and always ends the
	 * load even when saving fails.
	 */
	public void imageDownloaded(Item item, String src, byte[] data) {
		if ((item.getImgSrc() != null) && (item.getImgSrc().equals(src))) {
			item.setImg(Image.createImage(data, 0, data.length));
		} else if ((item.getImgSrcDwl() != null) && (item.getImgSrcDwl().equals(src))) {
			item.setImgDwl(Image.createImage(data, 0, data.length));
		}
		try {
			Storage.saveImage(src, data);
		} catch (RecordStoreException e) {
			
		} catch (IOException e) {
			
		}
		imageLoadEnded();
	}

	/**
	 * A failed download still counts down, so one bad image does not block the merge; the item
	 * keeps a null image.
	 */
	public void downloadImageFailed(Item item, String src, Exception e) {
		imageLoadEnded();
	}	
	
	
	// Downloaded or failed, the last pending image merges the new data, unless loadDataResources
	// is still queueing them and merges at its own end.
	private void imageLoadEnded() {
		decrementImageCounter();
		if ((imagesCounter == 0) && (!loadingDataResources)) {
			mergeData();
		}
	}
	
	
	/**
	 * Entry point for a plain selection; the roaming notice is allowed.
	 */
	public void selectApplication(int i) {
		selectApplication(i, true);
	}
	
	
	/**
	 * Index -1 means the teaser, and 0 or more is a shortcut position. In list mode it opens the
	 * target. In delete mode it removes the chosen shortcut and inserts the parked one. liveData
	 * is saved at the end in every case, so click counts persist.
	 */
	public void selectApplication(int i, boolean allowRoamingNotification) {
		if (ui.getMode() == MainView.MODE_LIST) {
			if ((i == -1) && (liveData.getTeaser() != null)) {
				liveData.getTeaser().updateLOCAL_click_count();
				Strip strip = liveData.getTeaser().getStrip();
				Shortcut shortcut = strip.getShortcut();
				// A web or native teaser opens its link and then files its shortcut in the list,
				// unless that shortcut is always-display.
				if ((strip.getHrefType() == Strip.HREF_TYPE_WEB) || (strip.getHrefType() == Strip.HREF_TYPE_NATIVE)) {
					try {
						midlet.platformRequest(liveData.getTeaser().getStrip().getHref());
					} catch (Exception e) {}
					if ((shortcut != null) && !shortcut.getAlwaysDisplay()) {
						int index = liveData.containsWebShortcut(shortcut);
						if (index == -1) {
							if (liveData.getShortcutCount() + liveData.getNotDeletableCount() == MAX_SHORTCUTS) {
								shortcutToBeInserted = shortcut;
								askForItemDeletion();
							} else {
								insertShortcutTeaser();
							}
						} else {
							liveData.setShortcut(shortcut, index);
						}
						fireLiveDataChanged();
					}
				} else if (strip.getHrefType() == Strip.HREF_TYPE_APPLICATION) {
					try {
						midlet.platformRequest(liveData.getTeaser().getStrip().getHref());
					} catch (Exception e) {
					}
				}
			} else if (i>=0) {
				Shortcut shortcut = liveData.getShortcut(i);
				// A shortcut with a web URL opens that URL. Otherwise it refers to a midlet: a
				// pending update URL, then running the midlet, then its substitute URL if running
				// fails or it is not installed.
				if (shortcut.getWebURL() != null) {
					// When a notice is needed, only the alert is shown. Confirming it calls
					// fireOnAlert, which calls this method again with notices off so the launch
					// goes ahead.
					if (needsRoamingNotice(shortcut, allowRoamingNotification)) {
						ui.showAlert(shortcut.getRoamingText(), MainView.TYPE_ALERT_ROAMING);
					} else {
						try {
							shortcut.updateLOCAL_click_count();
							midlet.platformRequest(shortcut.getWebURL());
						} catch (ConnectionNotFoundException e) {
						}
					}
				} else {
					Midlet application = (Midlet)shortcut.getApplication();
					if (applicationManager.isInstalled(application.getVendor(), application.getName(), application.getRealName())) {
						if (application.getLOCAL_updateURL() != null) {
							if (needsRoamingNotice(shortcut, allowRoamingNotification)) {
								ui.showAlert(shortcut.getRoamingText(), MainView.TYPE_ALERT_ROAMING);
							} else {
								try {
									shortcut.updateLOCAL_click_count();
									midlet.platformRequest(application.getLOCAL_updateURL());
								} catch (ConnectionNotFoundException e) {
								} finally  {
									// The update URL is cleared even if the request fails, so the
									// next selection runs the installed midlet instead.
									application.setLOCAL_updateURL(null);
								}
							}
						} else {
							try {
								shortcut.updateLOCAL_click_count();
								applicationManager.run(application.getVendor(), application.getName(), application.getRealName());
							} catch (Exception e) {
								if (application.getSubstituteURL() != null) {
									if (needsRoamingNotice(shortcut, allowRoamingNotification)) {
										ui.showAlert(shortcut.getRoamingText(), MainView.TYPE_ALERT_ROAMING);
									} else {
										try {
											shortcut.updateLOCAL_click_count();
											midlet.platformRequest(application.getSubstituteURL());
										} catch (Exception e1) {
										}
									}
								}
							}
						} 
					} else {
						if (needsRoamingNotice(shortcut, allowRoamingNotification)) {
							ui.showAlert(shortcut.getRoamingText(), MainView.TYPE_ALERT_ROAMING);
						} else {
							try {
								shortcut.updateLOCAL_click_count();
								midlet.platformRequest(application.getSubstituteURL());
							} catch (ConnectionNotFoundException e) {
							}
						}
					} 
				}
			}
		} else if (ui.getMode() == MainView.MODE_DELETE) {
			// Flexed shortcuts cannot be deleted; selecting one does nothing and delete mode stays
			// on.
			if ((i >= 0) && (!liveData.getShortcut(i).isLOCAL_flexed())) {
				ui.setMode(MainView.MODE_LIST);
				liveData.deleteShortcut(i);
				insertShortcutTeaser();
				fireLiveDataChanged();
			}
		}
		saveLiveData();
	}
	
	
	// A shortcut with a roaming text warns before it opens outside the whitelisted networks.
	private boolean needsRoamingNotice(Shortcut shortcut, boolean allowRoamingNotification) {
		// Example: a shortcut with roaming text, outside the home network and whitelist, with
		// notices allowed, gets the notice. The same shortcut with empty text, or reached through
		// fireOnAlert with notices off, launches directly.
		return allowRoamingNotification && !isInRoamingWhitelist() && (!shortcut.isRoamingNotificationDisable()) && ((shortcut.getRoamingText() != null) && (shortcut.getRoamingText().length() > 0));
	}
	

	/**
	 * The null check lets this run before initUI; repaint is skipped while another screen is
	 * current.
	 */
	private void fireLiveDataChanged() {
		if (ui != null) {
			ui.update();
			
			if (ui.isShown()) {
				ui.repaint();
			}
		} 
	}


	
	/* Maintenance UI methods */
	
	public void showEscapeScreen() {
		// Builds the maintenance screens the first time they are requested.
		if (escapeScreen == null) {
			initMaintenanceUI();
		}
		display.setCurrent(escapeScreen);
	}
	
	public void showResetAlert() {
	}
	
	/**
	 * Failures are ignored, so callers proceed as if storage were empty.
	 */
	public void clearStorage() {
		try {
			Storage.clearAll();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Applies a validated newData to liveData. A non-empty shortcut list replaces the current one,
	 * not-deletable entries are appended, and upgrade entries set update URLs on matching midlets.
	 * The teaser and configuration are applied next, then the result is saved.
	 */
	private void mergeData() {
		boolean update = false;
		if (newData != null) {
			validateNewData();
			// An empty list in newData keeps the current shortcuts, so a configuration with only a
			// teaser does not wipe them.
			if (newData.getShortcutCount() != 0) {
				liveData.clearShortcuts();
				liveData.setShortcuts(newData.getShortcuts());
				liveData.setShortcutsListVersion(newData.getShortcutsListVersion());
				update = true;
			}
			for (int i=0;i<newData.getNotDeletableCount();i++) {
				liveData.addNotDeletable(newData.getNotDeletable(i));
			}
			if (newData.getAppUpgradeCount() != 0) {
				for (int i=0;i<newData.getAppUpgradeCount();i++) {
					AppMidlet newApp = newData.getAppMidlet(i);
					for (int ii=0;ii<liveData.getShortcutCount();ii++) {
						if (liveData.getShortcut(ii).getApplication() != null) {
							Midlet appMidlet = (Midlet)liveData.getShortcut(ii).getApplication();
							if (appMidlet.equals(newApp)) {
								appMidlet.setLOCAL_updateURL(newApp.getUpdateURL());
							}
						}
					}
				}
			}
			// A teaser is considered only with zero position and zero TTS. It is accepted when no
			// teaser is live or when it has the same ID as the live one, so a different teaser
			// never replaces the current one.
			if ((newData.getTeaser() != null) && ((newData.getTeaser()).getPosn() == 0) && (newData.getTeaser().getTTS() == 0)) {
				if ((getLiveData().getTeaser() == null) || (getLiveData().getTeaser().getID().equalsIgnoreCase(newData.getTeaser().getID()))) {
					if (newData.getTeaser().getTTL() > 0) {
						getLiveData().setTeaser(newData.getTeaser());
						if ((liveData.getTeaser().getStrip()) != null && (liveData.getTeaser().getStrip().getShortcut() != null) && (liveData.getTeaser().getStrip().getShortcut().getApplication() != null) && (liveData.getTeaser().getStrip().getHrefType() == Strip.HREF_TYPE_APPLICATION)) {
							Shortcut shortcutT = liveData.getTeaser().getStrip().getShortcut();
							if (applicationManager.isInstalled((Midlet)shortcutT.getApplication())) {
								shortcutT.getApplication().setPreviouslyInstalled(true);
								shortcutT.getApplication().setInstalled(true);
							}
							int index = liveData.containsApplicationShortcut(shortcutT);
							// An application teaser's shortcut is filed when it is always-display
							// or its midlet is already installed; otherwise
							// checkInstalledApplications files it after installation.
							if ((liveData.getTeaser().getStrip().getShortcut().getAlwaysDisplay()) || (shortcutT.getApplication().isInstalled())) {
								if (index != -1) {
									liveData.setShortcut(shortcutT, index);
								} else if (liveData.getShortcutCount() + liveData.getNotDeletableCount() == MAX_SHORTCUTS) {
									shortcutToBeInserted = shortcutT;
									askForItemDeletion();
								} else { 
									insertShortcutTeaser();
								}
							}
						}
						update = true;
						if (ui != null) {
							if (ui.isShown() && (getLiveData().getTeaser().getLOCAL_teaser_appeared() == 0)) {
								getLiveData().getTeaser().setLOCAL_teaser_appeared(System.currentTimeMillis());
							}
						}
					} else if ((liveData.getTeaser() != null) && (liveData.getTeaser().getStrip() != null) && (liveData.getTeaser().getStrip().getShortcut() != null) && ((liveData.getTeaser().getStrip().getHrefType() == Strip.HREF_TYPE_WEB) || (liveData.getTeaser().getStrip().getHrefType() == Strip.HREF_TYPE_NATIVE))) {
						Shortcut shortcut = liveData.getTeaser().getStrip().getShortcut();
						int index = liveData.containsWebShortcut(shortcut);
						if (index != -1) {
							liveData.setShortcut(shortcut, index);
						} else if (liveData.getTeaser().getStrip().getShortcut().getAlwaysDisplay()) {
							if (liveData.getShortcutCount() + liveData.getNotDeletableCount() == MAX_SHORTCUTS) {
								shortcutToBeInserted = shortcut;
								askForItemDeletion();
							} else { 
								insertShortcutTeaser();
							}
						}
					} else {
						removeCurrentTeaser();
					}
				}
				
			}
			if (newData.getConfiguration() != null) {
				// Keeps the old interval for one round. Example: live 3600 seconds, new 600:
				// LOCAL_previousHBinterval becomes 3600, LiveEngine.heartbeat waits 3600 seconds
				// once and resets it to 0, and 600 applies after that.
				int hbInterval = 0;
				if (liveData.getConfiguration() != null) {
					hbInterval = liveData.getConfiguration().getHeartbeatInterval(); 
				}
				liveData.setConfiguration(newData.getConfiguration());
				if (hbInterval > 0) {
					liveData.getConfiguration().setLOCAL_previousHBinterval(hbInterval);
				}
				if ((liveData.getConfiguration().getDisable() != null) && (liveData.getConfiguration().getDisable()) && (liveData.getConfiguration().getDisableURL() != null)) {
					service.disable(liveData);
				}
			}
			saveLiveData();
			// Clearing newData makes a repeated call skip the merge and do only the init step
			// below.
			newData = null;
			loading = false;
			if (update) {
				fireLiveDataChanged();
			}
		}
		// The first merge, even with nothing to merge, loads timers and starts LiveEngine; later
		// merges skip this.
		if (initializing) {
			completeInit();
			fireLiveDataChanged();
		}
	}
	
	private void sendHeartbeat() {
		service.sendHeartbeat(liveData);
	}
	
	
	/**
	 * Roaming means the current MCC or MNC differs from the configured home network; with no
	 * configuration the device counts as at home.
	 */
	private boolean isInRoaming() {
		if (liveData.getConfiguration() != null) {
			return ((liveData.getConfiguration().getHomeNetworkMCC() != applicationManager.getCurrentMCC()) || (liveData.getConfiguration().getHomeNetworkMNC() != applicationManager.getCurrentMNC()));
		} else {
			return false;
		}
	}
	
	
	/**
	 * At home a heartbeat is always allowed. When roaming it is allowed only if the matching
	 * bearer flag (3G or 2G GPRS) is set, or the current MCC and MNC appear in the configured
	 * network list.
	 */
	private boolean isHeartbeatEnabledOnCurrentNetwork() {
		if (isInRoaming()) {
			int mcc = applicationManager.getCurrentMCC();
			int mnc = applicationManager.getCurrentMNC();
			if (liveData.getConfiguration().getRoaming3GHeartbeat() != null && liveData.getConfiguration().getRoaming3GHeartbeat() && applicationManager.getBearer() == JavaApplicationManager.BEARER_3G) {
				return true;
			}
			if (liveData.getConfiguration().getRoamingGPRSHeartbeat() != null && liveData.getConfiguration().getRoamingGPRSHeartbeat() && applicationManager.getBearer() == JavaApplicationManager.BEARER_2G) {
				return true;
			}
			Vector networks = liveData.getConfiguration().getNetworks();
			if (networks.size() != 0) {
				Network network;
				for (int i=0;i<networks.size();i++) {
					network = (Network)networks.elementAt(i);
					if (network.getMcc() == mcc && network.getMnc() == mnc) {
						return true;
					}
				}
			} 
			
			return false;
		} else { 
			return true;
		}
	}
	
	
	private boolean isTeaserEnabledOnCurrentNetwork() {
		return true;
	}
	
	
	public boolean isTeaserPresent() {
		return (liveData.getTeaser() != null);
	}
	
	
	/**
	 * Opens the client URL, then ends the midlet in the finally block whether the request
	 * succeeded or not.
	 */
	private void verifyUpgrade(Upgrade upgrade) {
		try {
			midlet.platformRequest(upgrade.getClientURL());
			return;
		} catch (ConnectionNotFoundException e) {
			return; 
		} finally {
			midlet.notifyDestroyed();
		}
	}
	

	/**
	 * Falls back to one-slot arrays when nothing is stored. It raises the launch counter and saves
	 * it on every call. Example: a stored count of 4 becomes 5.
	 */
	private void loadTimersAndCounters() {
		try {
			timers = Storage.loadTimers();
		} catch (IOException e1) {
		} catch (RecordStoreException e1) {
		}
		if (timers == null) {
			timers = new long[1];
			timers[TIMER_LAST_HEARTBEAT] = 0;
		}
		try {
			counters = Storage.loadCounters();
			if (counters == null) {
				counters = new int[1];
				counters[COUNT_LAUNCHER_EXECUTED] = 0;
			}
			counters[Controller.COUNT_LAUNCHER_EXECUTED] += 1;
			Storage.saveCounters(counters);
		} catch (IOException e1) {
		} catch (RecordStoreException e1) {
		}
	}
	
	private void saveTimers() {
		try {
			Storage.saveTimers(timers);
		} catch (IOException e1) {
		} catch (RecordStoreException e1) {
		}
	}
	
	public void shutdown() {
		// timers and timer exist once completeInit has run: a start still loading its images has
		// neither
		if (timers != null) {
			saveTimers();
		}
		service.close();
		if (timer != null) {
			timer.cancel();
		}
		
		midlet.notifyDestroyed();
	}

	
	/**
	 * Looks for a shortcut equal to the given one by equals, scanning the live list.
	 */
	private boolean exists(Shortcut shortcut) {
		if (liveData.getShortcutCount() != 0) {
			for (int i=0;i<liveData.getShortcutCount();i++) {
				if (shortcut.equals(liveData.getShortcut(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * The home network counts as whitelisted. Unlike isHeartbeatEnabledOnCurrentNetwork, the
	 * bearer flags play no part here; only the home codes and the network list match.
	 */
	private boolean isInRoamingWhitelist() {
		int mcc = applicationManager.getCurrentMCC();
		int mnc = applicationManager.getCurrentMNC();
		Configuration configuration;
		if (liveData.getConfiguration() != null) {
			configuration = liveData.getConfiguration();
			if ((configuration.getHomeNetworkMCC() == mcc) && (configuration.getHomeNetworkMNC() == mnc)) {
				return true;
			}
			for (int i=0;i<configuration.getNetworks().size();i++) {
				if ((configuration.getNetwork(i).getMcc() == mcc) && (configuration.getNetwork(i).getMnc() == mnc)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * An invalid teaser strip drops the whole teaser, while an invalid strip shortcut drops only
	 * that shortcut. Invalid shortcuts are removed, and the index steps back so the shifted next
	 * element is checked. Example: removing invalid entry 2 of 5 re-tests the new entry 2.
	 */
	private void validateNewData() {
		if (newData.getTeaser() != null) {
			if ((!newData.getTeaser().getStrip().isValid())) {
				newData.setTeaser(null);
			} else if ((newData.getTeaser().getStrip().getShortcut() != null) && (!newData.getTeaser().getStrip().getShortcut().isValid())) {
				newData.getTeaser().getStrip().setShortcut(null);
			}
		}  
		if (newData.getShortcutCount() > 0) {
			for (int i=0;i<newData.getShortcutCount();i++) {
				if (!newData.getShortcut(i).isValid()) {
					newData.removeShortcut(i);
					i--;
				}
			}
		} 
		
	}
	
	public static int[] getCounters() {
		return counters;
	}
	
	
	private void completeInit() {
		// Counters are loaded only here, so the launch count rises once per start that reaches its
		// first merge.
		loadTimersAndCounters();
		timer = new Timer();
		liveEngine = new LiveEngine(this);
		// First tick after 1 second, then every 30 seconds at fixed rate. Heartbeats therefore
		// fire up to 30 seconds late: an interval of 60 seconds sends between 60 and 90 seconds
		// after the last one.
		timer.scheduleAtFixedRate(liveEngine, 1000L, 30000L);
		
		initializing = false;
	}
	
	public void show() {
		display.setCurrent(ui);
	}
	
	public void hide() {
		applicationManager.requestBackground(display);
	}
	
	/**
	 * Timer task that reaches the controller's private state directly. On each tick it removes the
	 * teaser while the configuration is disabled, and otherwise sends a due heartbeat and expires
	 * the teaser.
	 */
	private static class LiveEngine extends TimerTask {

		private long	lastTick;
		private final Controller controller;
		
		private LiveEngine(Controller controller) {
			this.controller = controller;
			lastTick = 0;
		}
		
		public void run() { 
			try {
				if (controller.liveData != null) {
					controller.now = System.currentTimeMillis();
					if ((controller.liveData != null) && (controller.liveData.getConfiguration() != null)) {
						if ((controller.liveData.getConfiguration().getDisable() != null) && (controller.liveData.getConfiguration().getDisable())) {
							controller.removeCurrentTeaser();
						} else {
							heartbeat();
							checkTeaser();
						}
						
					}
				}
			} catch (Exception e) {
				
			}
		}

		private void heartbeat() {
			if (controller.isHeartbeatEnabledOnCurrentNetwork()) {
				if ((controller.liveData.getConfiguration() != null) && (controller.liveData.getConfiguration().getHeartbeatInterval() > 0)) {
					int heartbeatInterval = controller.liveData.getConfiguration().getHeartbeatInterval();
					
					// A kept previous interval overrides the current one until the next heartbeat
					// is sent.
					if (controller.liveData.getConfiguration().getLOCAL_previousHBinterval() > 0) {
						heartbeatInterval = controller.liveData.getConfiguration().getLOCAL_previousHBinterval();
					}
					// Intervals are in seconds. Example: 600 becomes 600000 ms; a last-heartbeat
					// time of 0 makes the first tick after start send at once.
					if (controller.now - controller.timers[TIMER_LAST_HEARTBEAT] > (heartbeatInterval * 1000L)) {
						// Install flags are refreshed just before each heartbeat.
						controller.checkInstalledApplications();
						controller.service.sendHeartbeat(controller.liveData);
						controller.timers[TIMER_LAST_HEARTBEAT] = controller.now;
						// After one send under the old interval, the kept value is cleared and
						// saved, so later ticks use the new interval.
						if (controller.liveData.getConfiguration().getLOCAL_previousHBinterval() > 0) {
							controller.liveData.getConfiguration().setLOCAL_previousHBinterval(0);
							controller.saveLiveData();
						}
					}
				}
			}
		}
		
		private void checkTeaser() {
			if (controller.liveData.getTeaser() != null) {
				long appeared = controller.liveData.getTeaser().getLOCAL_teaser_appeared();
				// Zero means the teaser has not been shown yet, so its TTL has not started.
				if (appeared == 0) {
				} else if (controller.now-appeared > (controller.liveData.getTeaser().getTTL()*1000L)) {
					controller.removeCurrentTeaser();
				}
			}
		}
	}

	/**
	 * Rows are rebuilt in a fixed order because commandAction rewrites row 1 by position. It reads
	 * liveData's configuration without a null check.
	 */
	private void fillStatusList() {
		statusList.deleteAll();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long usedMemory = totalMemory - freeMemory;
		statusList.append("Memory: "+totalMemory, null);
		statusList.append("Free: "+freeMemory, null);
		statusList.append("Used: "+usedMemory, null);
		statusList.append("---", null);
		statusList.append("HB interval: "+Integer.toString(liveData.getConfiguration().getHeartbeatInterval()), null);
		statusList.append("HB retries: "+Integer.toString(liveData.getConfiguration().getNumRetries()), null);
		statusList.append("HB ret-inter: "+Integer.toString(liveData.getConfiguration().getRetryInterval()), null);
		statusList.append("---", null);
		statusList.append("Home MNC: "+Integer.toString(liveData.getConfiguration().getHomeNetworkMNC()), null);
		statusList.append("Home MCC: "+Integer.toString(liveData.getConfiguration().getHomeNetworkMCC()), null);
		statusList.append("MNC: "+Integer.toString(applicationManager.getCurrentMNC()), null);
		statusList.append("MCC: "+Integer.toString(applicationManager.getCurrentMCC()), null);
		statusList.append("Roaming: "+isInRoaming(), null);
		statusList.append("HeartBeat: "+isHeartbeatEnabledOnCurrentNetwork(), null);
		statusList.append("In whitelist: "+isInRoamingWhitelist(), null);
		statusList.append("---", null);
		statusList.append("Teaser: "+(liveData.getTeaser() != null), null);
		statusList.append("Shortcuts: "+liveData.getShortcutCount(), null);
	}

	
	/**
	 * Unlike removeCurrentTeaser, this neither saves nor prunes teaser shortcuts, so the teaser
	 * returns from storage after a restart.
	 */
	private void resetTeaser() {
		liveData.setTeaser(null);
		fireLiveDataChanged();
	}

	
	/**
	 * Once the teaser is gone, belongsToCurrentTeaser no longer protects its shortcut, so
	 * checkDeletableShortcuts can prune it; the change is then saved and shown.
	 */
	private void removeCurrentTeaser() {
		if (liveData.getTeaser() != null) {
			liveData.setTeaser(null);
			checkDeletableShortcuts();
			saveLiveData();
			fireLiveDataChanged();
		}
	}
	

	/**
	 * Only http sources are deleted through the service; images copied from the JAR stay in
	 * storage. Each slot fails independently.
	 */
	private void deleteItemImages(Item item) {
		try {
			if ((item.getImgSrc() != null) && (item.getImgSrc().startsWith("http://"))) {
				service.deleteImage(item.getImgSrc());
			}
		} catch (Exception e) {
			Log.log(e);
		}
		try {
			if ((item.getImgSrcDwl() != null) && (item.getImgSrcDwl().startsWith("http://"))) {
				service.deleteImage(item.getImgSrcDwl());
			}
		} catch (Exception e) {
			Log.log(e);
		}
	}


	/**
	 * After saving, cleanImages removes stored images that no longer belong to liveData.
	 */
	private void saveLiveData() {
		try {
			Storage.saveInstantLauncherData(liveData);
			cleanImages();
		} catch (RecordStoreException e) {
			Log.log(e);
		}
	}


	/**
	 * Only shortcuts that came from a teaser and refer to a midlet are checked. Deletable ones
	 * whose midlet is not installed and not tied to the live teaser are dropped; with a substitute
	 * URL this happens only if the midlet was never previously installed. Non-deletable ones whose
	 * midlet is gone are moved to the not-deletable list. Entries there whose midlet is installed
	 * again move back to the shortcuts.
	 */
	private void checkDeletableShortcuts() {
		boolean update = false;
		Shortcut shortcut;
		if (liveData.getShortcutCount() > 0) {
			for (int i=0;i<liveData.getShortcuts().size();i++) {
				shortcut = liveData.getShortcut(i);
				if (shortcut.isFromTeaser() && shortcut.getApplication() != null) {
					if (shortcut.getAlwaysDisplay()) {
						if (shortcut.isDeletable() && (!applicationManager.isInstalled((Midlet)shortcut.getApplication())) && !belongsToCurrentTeaser(shortcut)) {
							liveData.removeShortcut(i);
							i--;
							update = true;
						}
					} else {
						if (shortcut.isDeletable()) {
							if (shortcut.getApplication().getSubstituteURL() == null) {
								if ((!applicationManager.isInstalled((Midlet)shortcut.getApplication())) && !belongsToCurrentTeaser(shortcut)) {
									liveData.removeShortcut(i);
									i--;
									update = true;
								}
							} else {
								if ((!shortcut.getApplication().isPreviouslyInstalled()) && !applicationManager.isInstalled((Midlet)shortcut.getApplication()) && !belongsToCurrentTeaser(shortcut)) {
									liveData.removeShortcut(i);
									i--;
									update = true;
								} 
							}
						} else {
							if (!applicationManager.isInstalled((Midlet)shortcut.getApplication())) {
								liveData.addNotDeletable(shortcut);
								liveData.removeShortcut(i);
								i--;
								update = true;
							}
						} 
					}
				}
			}
		}
		if (liveData.getNotDeletableCount() > 0) {
			Shortcut notDeletable;
			for (int i=0;i<liveData.getNotDeletableCount();i++) {
				notDeletable = liveData.getNotDeletable(i);
				if (notDeletable.getApplication() != null && applicationManager.isInstalled((Midlet)notDeletable.getApplication())) {
					liveData.insertShortcut(notDeletable);
					liveData.removeNotDeletable(i);
					i--;
					update = true;
				}
			}
		}
		if (update) {
			saveLiveData();
			fireLiveDataChanged();
		}
	}


	/**
	 * A shortcut counts as the teaser's when it is the same object, or when both refer to
	 * applications with equal non-null substitute URLs.
	 */
	private boolean belongsToCurrentTeaser(Shortcut shortcut) {
		if (liveData.getTeaser() != null) {
			Teaser teaser = liveData.getTeaser();
			if ((teaser.getStrip() != null) && (teaser.getStrip().getShortcut() != null)) {
				if (teaser.getStrip().getShortcut() == shortcut) {
					return true;
				} else if ((teaser.getStrip().getShortcut().getApplication() != null) && (shortcut.getApplication() != null)) {
					if ((shortcut.getApplication().getSubstituteURL() != null) && shortcut.getApplication().getSubstituteURL().equals(teaser.getStrip().getShortcut().getApplication().getSubstituteURL())) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Confirming a roaming alert launches the selected item again with notices off. Confirming a
	 * full-list alert enters delete mode, where the next selection frees a slot for the parked
	 * shortcut.
	 */
	public void fireOnAlert() {
		ui.closeAlert();
		if (ui.getAlertType() == MainView.TYPE_ALERT_ROAMING) {
			selectApplication(ui.getSelectedItem(), false);
		} else if (ui.getAlertType() == MainView.TYPE_ALERT_MAX_SIZE) {
			ui.setMode(MainView.MODE_DELETE);
		}

	}
	
	
	/**
	 * Resets the teaser's and every shortcut's click count to zero.
	 */
	private void clearClickCounts() {
		if (liveData.getTeaser() != null) {
			liveData.getTeaser().setLOCAL_click_count(0);
		}
		if (liveData.getShortcutCount() != 0) {
			for (int i=0;i<liveData.getShortcutCount();i++) {
				liveData.getShortcut(i).setLOCAL_click_count(0);
			}
		}
	}

	//Called when the launcher has been disabled
	public void disabled() {
	}

	//Called when the launcher could not be disabled
	public void disableFailed(Exception e) {
	}

	
	/**
	 * The alert's confirmation is handled by fireOnAlert through its max-size type.
	 */
	private void askForItemDeletion() {
		ui.showAlert(STRING_ALERT_DELETE_SHORTCUT, MainView.TYPE_ALERT_MAX_SIZE);
	}
	
	
	/**
	 * Marks the inserted shortcut as coming from a teaser, so checkDeletableShortcuts may prune it
	 * later.
	 */
	private void insertShortcutTeaser() {
		if (shortcutToBeInserted != null) {
			shortcutToBeInserted.setFromTeaser(true);
			liveData.insertShortcut(shortcutToBeInserted);
			shortcutToBeInserted = null;
		} else {
			liveData.getTeaser().getStrip().getShortcut().setFromTeaser(true);
			liveData.insertShortcut(liveData.getTeaser().getStrip().getShortcut());			
		}
	}


	/**
	 * Clears storage, stops the service and timer (ignoring failures, such as a timer not yet
	 * created) and ends the midlet.
	 */
	public void performMasterReset() {
		clearStorage();
		try {
			service.close();
			timer.cancel();
		} catch (Exception e) {}
		midlet.notifyDestroyed();
	}


	/**
	 * Deletes every stored image that liveData no longer reports as in use, then runs the
	 * collector.
	 */
	private void cleanImages() {
		String[] images = Storage.listImages();
		if (images != null) {
			for (int i=0;i<images.length;i++) {
				if (!liveData.isImageInUse(images[i])) {
					try {
						Storage.deleteImage(images[i]);
					} catch (RecordStoreNotOpenException e) {
						e.printStackTrace();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Runtime.getRuntime().gc();
	}


	/**
	 * A stored version older than Launcher.VERSION, compared as major then minor, clears storage.
	 * Example: stored 1.9 against 2.0 gives major 1 < 2, so storage is cleared. No stored version
	 * also clears it, an unparsable one keeps it, and the current version is saved afterwards.
	 */
	private void checkLauncherVersion() {
		String version = Storage.loadVersion();
		if (version != null) {
			try {
				int vMajor = Integer.parseInt(version.substring(0, version.indexOf(".")));
				int vMinor = Integer.parseInt(version.substring(version.indexOf(".")+1));
				int currentLauncherMajor = Integer.parseInt(Launcher.VERSION.substring(0, Launcher.VERSION.indexOf(".")));
				int currentLauncherMinor = Integer.parseInt(Launcher.VERSION.substring(Launcher.VERSION.indexOf(".")+1));
				
				if (vMajor < currentLauncherMajor || (vMajor == currentLauncherMajor && vMinor < currentLauncherMinor)) {
					clearStorage();
				}  
			} catch (Exception e) {
			}
		} else {
			clearStorage();	
		}
		try {
			Storage.saveVersion(Launcher.VERSION);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces the in-memory images of shortcuts and teaser with stubImage to free memory, then
	 * marks liveData as detached.
	 */
	private void detachImages() {
		if (liveData == null) {
			return ;
		}
		try {
			if (liveData.getShortcutCount() > 0) {
				for (int i=0;i<liveData.getShortcutCount();i++) {
					Item item = liveData.getShortcut(i);
					item.setImg(stubImage);
					item.setImgDwl(stubImage);
				}
			}
			if (liveData.getTeaser() != null) { 
				Teaser teaser = liveData.getTeaser();
				if (teaser.getStrip() != null) {
					teaser.getStrip().setImg(stubImage);
					teaser.getStrip().setImgDwl(stubImage);
					if (teaser.getStrip().getShortcut() != null) {
						teaser.getStrip().getShortcut().setImg(stubImage);
						teaser.getStrip().getShortcut().setImgDwl(stubImage);
					}
				}
			}
		} catch (Exception e) {}
		Runtime.getRuntime().gc();
		liveData.setAttached(false);
	}
	
	
	/**
	 * Reads images from storage on a separate thread, then returns the view to list mode and
	 * refreshes it.
	 */
	private void asyncAttachImages() {
		Thread async = new Thread() {
			public void run() {
				attachImages();
				ui.setMode(MainView.MODE_LIST);
				ui.update();
			}
		};
		
		async.start();
	}
	
	
	/**
	 * Shortcut images are reloaded only when null or stubImage. Each shortcut's download image is
	 * reloaded when it too is missing or a stub, and is otherwise cleared. Teaser strip images are
	 * reloaded every time. An exception stops the pass, but liveData is still marked attached.
	 */
	final void attachImages() {
		if (liveData == null) {
			return ;
		}
		try {
			if (liveData.getShortcutCount() > 0) {
				for (int i=0;i<liveData.getShortcutCount();i++) {
					Item item = liveData.getShortcut(i);
					if (item.getImgSrc() != null && (item.getImg() == null || item.getImg() == stubImage)) {
						Image image = Storage.loadAndCreateImage(item.getImgSrc());
						item.setImg(image);
						if (item.getImgSrcDwl() != null && (item.getImgDwl() == null || item.getImgDwl() == stubImage)) {
							Image imageDwl = Storage.loadAndCreateImage(item.getImgSrcDwl());
							item.setImgDwl(imageDwl);
						} else {
							item.setImgDwl(null);
						}
					}
					
				}
			}
			if (liveData.getTeaser() != null) { 
				Strip strip = liveData.getTeaser().getStrip();
				if (strip != null && strip.getImgSrc() != null) {
					Image image = Storage.loadAndCreateImage(strip.getImgSrc());
					strip.setImg(image);
					if (strip.getImgSrcDwl() != null && (strip.getImgDwl() == null || strip.getImgDwl() == stubImage)) {
						Image imageDwl = Storage.loadAndCreateImage(strip.getImgSrcDwl());
						strip.setImgDwl(imageDwl);
					} else {
						strip.setImgDwl(null);
					}
					if (strip.getShortcut() != null && strip.getShortcut().getImgSrc() != null) {
						Image imageSh = Storage.loadAndCreateImage(strip.getShortcut().getImgSrc());
						strip.getShortcut().setImg(imageSh);
						if (strip.getShortcut().getImgSrcDwl() != null) {
							Image imageShDwl = Storage.loadAndCreateImage(strip.getShortcut().getImgSrcDwl());
							strip.getShortcut().setImgDwl(imageShDwl);
						} else {
							strip.getShortcut().setImgDwl(null);
						}
					}
				}
			}
		} catch (Exception e) {}
		liveData.setAttached(true);
		Runtime.getRuntime().gc();
	}
	
	
	private boolean useSecondaryStorage() {
		return false;
	}
}
