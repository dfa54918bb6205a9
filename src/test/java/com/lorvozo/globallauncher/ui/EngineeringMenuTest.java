/*
 * Drives the launcher on an emulated phone through its hidden engineering menu and its master
 * reset keys. Each test starts a fresh Phone, then either presses keys on the main view or hands
 * commands to the controller. It polls with Phone.waitFor for screens and side effects that arrive
 * on other threads. The heartbeat test also routes the launcher's HTTP through a local
 * PortalServer and checks the request lines that server printed.
 */
package com.lorvozo.globallauncher.ui;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.Phone;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.storage.Storage;
import com.lorvozo.globallauncher.util.LogForm;

import java.io.File;
import java.util.Collections;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The master reset keys and the engineering menu. */
public class EngineeringMenuTest {

    private Phone phone;
    /**
     * Set only by the heartbeat test, so close() stops the server only when one was created.
     */
    private PortalServer portal;

    @After
    public void close() throws Exception {
        phone.close();
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * Translates each game action into this phone's key code and presses the keys on the main view
     * in the given order.
     */
    private void type(int... gameActions) {
        for (int action : gameActions) {
            phone.view().keyPressed(phone.key(action));
        }
    }

    /**
     * Polls until the current displayable is an instance of the class; the simple name labels the
     * wait.
     */
    private void waitForScreen(Class<?> screen) {
        Phone.waitFor(screen.getSimpleName(), () -> screen.isInstance(phone.current()));
    }

    private Controller openMenu() throws Exception {
        Controller controller = Launcher.controller;
        // Any other order leaves the main view showing, as the first test's sequence with an extra
        // left shows.
        type(Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        waitForScreen(EscapeScreen.class);
        return controller;
    }

    private void command(Command command) {
        // Passes the command with the current screen as its source, the way pressing that command
        // on the screen would.
        Launcher.controller.commandAction(command, phone.current());
    }

    @Test
    public void theEscapeSequenceOpensTheMenuButNotWithAWrongKeyInTheMiddle() throws Exception {
        phone = new Phone();
        phone.start();
        // The third left is one too many, so the wrong key in the middle must break the sequence.
        // The 300 ms sleep gives a screen change time to happen before the check that none did.
        type(Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        Thread.sleep(300);
        assertSame(phone.view(), phone.current());

        // The full sequence typed straight afterwards still opens the menu.
        openMenu();
        EscapeScreen menu = (EscapeScreen) phone.current();
        assertEquals("Engineering Menu", menu.getTitle());
        assertEquals(21, menu.size());
        assertEquals("Upgrade", menu.getString(20));
        command(Controller.COMMAND_BACK);
        waitForScreen(MainView.class);
    }

    @Test
    public void theResetKeysAndResetAllWipeStorageAndCloseTheLauncher() throws Exception {
        phone = new Phone();
        phone.start();
        // Typing 7 1 7 3 9 on the main view wipes storage, so no version is saved any more, and
        // the launcher MIDlet stops being the current one.
        for (int key : new int[] {MainView.KEY_NUM7, MainView.KEY_NUM1, MainView.KEY_NUM7, MainView.KEY_NUM3, MainView.KEY_NUM9}) {
            phone.view().keyPressed(key);
        }
        assertNull(Storage.loadVersion());
        Phone.waitFor("the launcher closed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.instance);

        // Started again after closing, to reach the same wipe through the menu's reset-all
        // command.
        phone.start();
        openMenu();
        command(Controller.COMMAND_RESET_ALL);
        assertNull(Storage.loadVersion());
        Phone.waitFor("the launcher closed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.instance);
    }

    @Test
    public void heartbeatSendsOneAtTheNextTickAndAListEntryLoadsItsConfiguration() throws Exception {
        // Port 0 lets the system pick a free port. getPort reads it back for the proxy settings,
        // so every HTTP request of the launcher reaches this server with its absolute URI.
        portal = new PortalServer(new File("stubs/portal"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(portal.getPort()));
        phone = new Phone();
        InstantLauncherData live = phone.start().getLiveData();
        // The start fetches the configuration from the server; shortcuts list version 2 shows the
        // fetched one was applied.
        Phone.waitFor("the new configuration", () -> "2".equals(live.getShortcutsListVersion()));
        String heartbeat = "POST http://portal.example/activedesktop/il/register/heartbeat.php/K800i/2.7/1";
        assertEquals(1, Collections.frequency(portal.getPrinted(), heartbeat));

        openMenu();
        command(Controller.COMMAND_HEARTBEAT);
        waitForScreen(MainView.class);
        // The heartbeat command makes the next tick send a heartbeat whose trailing number is 2;
        // the 32000 ms wait covers that tick.
        Phone.waitFor("the heartbeat", () -> portal.getPrinted().contains(heartbeat.replace("/1", "/2")), 32000);

        openMenu();
        EscapeScreen menu = (EscapeScreen) phone.current();
        // Selecting entry 5 loads its configuration. The launcher then requests both disable paths
        // and drops the teaser.
        menu.setSelectedIndex(5, true);
        command(List.SELECT_COMMAND);
        waitForScreen(MainView.class);
        Phone.waitFor("the disable call", () -> portal.getPrinted().contains("GET http://portal.example/activedesktop/il/disable.php/K800i/2.7"));
        assertTrue(portal.getPrinted().contains("GET http://test.launcher.example/users/tester/il2/disable.xml/K800i/2.7"));
        Phone.waitFor("the teaser removed", () -> live.getTeaser() == null);
    }

    @Test
    public void eachMenuCommandDoesWhatItsBranchCodes() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        InstantLauncherData live = controller.getLiveData();
        openMenu();

        // The status list is a plain List, told apart from the menu because the menu screen is
        // itself a List.
        command(Controller.COMMAND_STATUS);
        Phone.waitFor("the status list", () -> phone.current() instanceof List && !(phone.current() instanceof EscapeScreen));
        List status = (List) phone.current();
        assertEquals("HB interval: 3600", status.getString(4));
        assertEquals("MCC: 222", status.getString(11));
        assertEquals("Roaming: false", status.getString(12));
        assertEquals("Shortcuts: 2", status.getString(17));
        // The image is kept to check two things. Detach swaps the shortcut image for another
        // object. Attach brings back one of the same width and finishes asynchronously, hence the
        // wait.
        Image image = live.getShortcut(1).getImg();
        command(Controller.COMMAND_DETACH);
        assertFalse(live.isAttached());
        assertNotSame(image, live.getShortcut(1).getImg());
        command(Controller.COMMAND_ATTACH);
        Phone.waitFor("images attached", live::isAttached);
        assertEquals(image.getWidth(), live.getShortcut(1).getImg().getWidth());
        command(Controller.COMMAND_BACK);
        waitForScreen(EscapeScreen.class);

        command(Controller.COMMAND_CONFIGURATION);
        waitForScreen(ConfigurationForm.class);
        ConfigurationForm form = (ConfigurationForm) phone.current();
        // Load-current copies the live configuration into the form; save parses the edited fields
        // back, so the interval text "60" becomes the int 60.
        command(Controller.COMMAND_LOAD_CURRENT);
        assertEquals(live.getConfiguration().getHeartbeatURL(), form.getHeartbeatURL());
        assertEquals("3600", form.getHeartbeatInterval());
        form.setHeartbeatURL("http://portal.example/hb");
        form.setHeartbeatInterval("60");
        command(Controller.COMMAND_SAVE);
        assertEquals("http://portal.example/hb", live.getConfiguration().getHeartbeatURL());
        assertEquals(60, live.getConfiguration().getHeartbeatInterval());
        command(Controller.COMMAND_BACK);
        waitForScreen(EscapeScreen.class);

        command(Controller.COMMAND_DEBUG_CONSOLE);
        waitForScreen(LogForm.class);
        LogForm console = (LogForm) phone.current();
        assertTrue(console.size() > 10);
        // The console handles its own back command, so the command goes to the form and not to the
        // controller.
        console.commandAction(LogForm.COMMAND_BACK, console);
        waitForScreen(EscapeScreen.class);
        command(Controller.COMMAND_SHOW_LOADING);
        assertEquals(MainView.MODE_LOADING, phone.view().getMode());
        command(Controller.COMMAND_HIDE_LOADING);
        assertEquals(MainView.MODE_LIST, phone.view().getMode());

        command(Controller.COMMAND_RESET_TEASER);
        assertNull(live.getTeaser());
        // 2.6 is the version LauncherTest saves so that a restart treats storage as older than 2.7
        // and wipes it.
        command(Controller.COMMAND_MARK_VERSION);
        assertEquals("2.6", Storage.loadVersion());
    }
}
