/*
 * Exercises what opening shortcuts and the teaser does on the main view. It covers the update,
 * start and substitute paths of application shortcuts, the roaming notice, the teaser's shortcut
 * joining a full list through delete mode, the teaser's lifetime, and teaser applications that are
 * installed and removed. Configurations come in through receive, which parses XML fragments with
 * the launcher's own handler. phone.install and phone.uninstall add or remove suites, and
 * showNotify then makes the view check the installed suites again.
 */
package com.lorvozo.globallauncher.ui;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Phone;
import com.lorvozo.globallauncher.model.Commons;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.LauncherDataDocumentHandler;
import com.lorvozo.globallauncher.model.Network;
import com.lorvozo.globallauncher.storage.Storage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Opening shortcuts, roaming notice, teaser, installed applications. */
public class ShortcutsTest {

    /**
     * Application entry shared by the teaser tests; its name and vendor must match what
     * phone.install writes for the suite to count as installed.
     */
    private static final String PUZZLE = "<application><midlet MIDlet-Vendor=\"Lorvozo Games\" MIDlet-Name=\"Puzzle Box\""
        + " MIDlet-X=\"PuzzleBox\" substituteURL=\"http://portal.example/games/puzzle\"/></application>";

    private Phone phone;

    @After
    public void close() throws Exception {
        // Put back to 222 because the roaming test switches it to 262, and a system property lives
        // on in the JVM for the next test.
        System.setProperty("com.sonyericsson.net.cmcc", "222");
        phone.close();
    }

    private MainView view() {
        return phone.view();
    }

    private void key(int gameAction) {
        view().keyPressed(phone.key(gameAction));
    }

    private static void waitForRequest(String url) {
        Phone.waitFor(url, () -> Phone.platformRequests().contains(url));
    }

    /** Hands the controller a configuration as the portal would, parsed by the launcher's own handler. */
    private static void receive(Controller controller, String xml) throws Exception {
        LauncherDataDocumentHandler handler = new LauncherDataDocumentHandler();
        // Wraps the fragment in the namespaced root element so the handler gets a whole document.
        Commons.getParser().parse(new ByteArrayInputStream(("<n:instantlauncher xmlns:n=\"InstantLauncher\">" + xml
            + "</n:instantlauncher>").getBytes(StandardCharsets.UTF_8)), handler);
        controller.gotNewConfiguration(handler.getData());
    }

    private static int indexOf(InstantLauncherData data, String title) {
        // Returns the first shortcut with exactly that title, or -1; the tests use -1 to show that
        // a shortcut is gone.
        for (int i = 0; i < data.getShortcutCount(); i++) {
            if (title.equals(data.getShortcut(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anApplicationShortcutOpensItsUpdateUrlOnceThenStartsAndWhenRemovedItsSubstituteUrl() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        // Gives the application shortcut, index 1, a pending update URL.
        receive(controller, "<appupgrade><appmidlet MIDlet-Vendor=\"Lorvozo Games\" MIDlet-Name=\"Snake Arena\" MIDlet-X=\"SnakeArena\""
            + " updateURL=\"http://portal.example/games/snake/update.jad\"/></appupgrade>");
        // the pending update URL is kept over a restart
        controller = phone.restart();
        key(Phone.UP);

        // The first fire opens the update URL and clears it, and the second starts the suite. The
        // third, after removal, opens the shortcut's substitute URL. Each fire counts a click,
        // hence 3.
        key(Phone.FIRE);
        waitForRequest("http://portal.example/games/snake/update.jad");
        assertNull(controller.getLiveData().getShortcut(1).getApplication().getLOCAL_updateURL());
        key(Phone.FIRE);
        assertTrue(Phone.console().contains("ApplicationManager: starting Snake Arena (Lorvozo Games)"));

        phone.uninstall("SnakeArena.jad");
        key(Phone.FIRE);
        waitForRequest("http://portal.example/games/snake");
        assertEquals(3, controller.getLiveData().getShortcut(1).getLOCAL_click_count());
    }

    @Test
    public void outsideTheHomeNetworkARoamingNoticeComesFirstUnlessTheNetworkIsWhitelisted() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        // 262 differs from the home value 222, so opening a shortcut first shows the roaming
        // notice.
        System.setProperty("com.sonyericsson.net.cmcc", "262");
        key(Phone.DOWN);
        int requests = Phone.platformRequests().size();

        key(Phone.FIRE);
        assertEquals(MainView.MODE_ALERT, view().getMode());
        assertEquals(MainView.TYPE_ALERT_ROAMING, view().getAlertType());
        // No platform request may follow while the notice shows; the sleep gives one time to
        // appear.
        Thread.sleep(200);
        assertEquals(requests, Phone.platformRequests().size());
        // Fire on the notice confirms it and opens the shortcut, returning to list mode.
        key(Phone.FIRE);
        waitForRequest("http://portal.example/home");
        assertEquals(MainView.MODE_LIST, view().getMode());

        Network network = new Network();
        network.setMcc(262);
        network.setMnc(1);
        // Adding network 262 to the configuration lets the next fire open without a notice, and
        // the click count reaches 2.
        controller.getLiveData().getConfiguration().addNetwork(network);
        key(Phone.FIRE);
        assertEquals(MainView.MODE_LIST, view().getMode());
        assertEquals(2, controller.getLiveData().getShortcut(0).getLOCAL_click_count());
    }

    @Test
    public void theTeaserOpensItsHrefAndItsShortcutJoinsOrReplacesOneChosenInDeleteMode() throws Exception {
        phone = new Phone();
        InstantLauncherData live = phone.start().getLiveData();
        // Fire on the teaser row, selected at start, opens its href and appends the teaser's
        // shortcut as the third, marked as coming from the teaser.
        key(Phone.FIRE);
        waitForRequest("http://portal.example/welcome");
        assertEquals(3, live.getShortcutCount());
        assertEquals("Welcome offers", live.getShortcut(2).getTitle());
        assertTrue(live.getShortcut(2).isFromTeaser());

        live.removeShortcut(2);
        // With the list full, the teaser's shortcut can't join: fire shows a max-size alert, and a
        // second fire enters delete mode.
        phone.fillUp(live);
        key(Phone.FIRE);
        assertEquals(MainView.MODE_ALERT, view().getMode());
        assertEquals(MainView.TYPE_ALERT_MAX_SIZE, view().getAlertType());
        key(Phone.FIRE);
        assertEquals(MainView.MODE_DELETE, view().getMode());
        // Down twice from the teaser row selects index 1, the application shortcut. Fire deletes
        // it and puts the teaser shortcut in the last place, so the count stays 25.
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(MainView.MODE_LIST, view().getMode());
        assertEquals(25, live.getShortcutCount());
        assertEquals(-1, indexOf(live, "Snake Arena"));
        assertEquals(24, indexOf(live, "Welcome offers"));
    }

    @Test
    public void backLeavesDeleteModeWithoutTheTeaserShortcut() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        InstantLauncherData live = controller.getLiveData();
        phone.fillUp(live);
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals(MainView.MODE_DELETE, view().getMode());

        // Back from delete mode drops the pending shortcut: the strip no longer holds it, and the
        // list stays at 25 without it.
        controller.commandAction(Controller.COMMAND_BACK, view());
        assertEquals(MainView.MODE_LIST, view().getMode());
        assertNull(live.getTeaser().getStrip().getShortcut());
        assertEquals(25, live.getShortcutCount());
        assertEquals(-1, indexOf(live, "Welcome offers"));
    }

    @Test
    public void theTeaserIsRemovedTtlSecondsAfterItFirstAppeared() throws Exception {
        phone = new Phone();
        InstantLauncherData live = phone.start().getLiveData();
        long appeared = live.getTeaser().getLOCAL_teaser_appeared();
        assertNotEquals(0, appeared);
        assertTrue(System.currentTimeMillis() - appeared < 10000);

        // Backdating the first appearance by 599 s and saving it makes the restarted launcher find
        // the teaser nearly expired; the removal is awaited for up to 10 s.
        live.getTeaser().setLOCAL_teaser_appeared(System.currentTimeMillis() - 599000);
        Storage.saveInstantLauncherData(live);
        InstantLauncherData restored = phone.restart().getLiveData();
        Phone.waitFor("the teaser removed", () -> restored.getTeaser() == null, 10000);
    }

    @Test
    public void aTeaserApplicationTurnsIntoAShortcutWhenInstalledAndIsDeletedWhenRemoved() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        InstantLauncherData live = controller.getLiveData();
        receive(controller, "<teasers><teaser id=\"welcome\" ttl=\"600\"><strip type=\"teaser_text\" href=\"http://portal.example/puzzle\""
            + " href_type=\"application\"><shortcut type=\"link_text\"><title text=\"Puzzle Box\"/>" + PUZZLE
            + "</shortcut></strip></teaser></teasers>");
        // The teaser's shortcut stays out of the list while its suite is not installed.
        assertEquals("http://portal.example/puzzle", live.getTeaser().getStrip().getHref());
        assertEquals(-1, indexOf(live, "Puzzle Box"));

        phone.install("PuzzleBox.jad", "Puzzle Box", "Lorvozo Games");
        // Once the suite is installed, the teaser gives way to its shortcut at index 2. After
        // uninstall the shortcut is deleted, and no not-deletable entry is left.
        view().showNotify();
        assertNull(live.getTeaser());
        assertEquals(2, indexOf(live, "Puzzle Box"));

        phone.uninstall("PuzzleBox.jad");
        view().showNotify();
        assertEquals(-1, indexOf(live, "Puzzle Box"));
        assertEquals(0, live.getNotDeletableCount());
    }

    /** An application teaser of Lorvozo Games whose shortcut opens the named suite. */
    private static String applicationTeaser(String id, String name, String substituteURL) {
        // substituteURL is a whole attribute with a leading space, or empty for none.
        return "<teasers><teaser id=\"" + id + "\" ttl=\"600\"><strip type=\"teaser_text\" href=\"http://portal.example/" + id
            + "\" href_type=\"application\"><shortcut type=\"link_text\"><title text=\"" + name + "\"/><application><midlet"
            + " MIDlet-Vendor=\"Lorvozo Games\" MIDlet-Name=\"" + name + "\" MIDlet-X=\"" + id + "\"" + substituteURL
            + "/></application></shortcut></strip></teaser></teasers>";
    }

    @Test
    public void aTeaserApplicationWithoutSubstituteUrlIsDeletedWhenRemovedWhileAnotherApplicationTeaserShows() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        receive(controller, applicationTeaser("welcome", "Puzzle Box", ""));
        phone.install("PuzzleBox.jad", "Puzzle Box", "Lorvozo Games");
        view().showNotify();
        assertEquals(2, indexOf(controller.getLiveData(), "Puzzle Box"));
        // A second application teaser replaces the first as the shown teaser, yet the first
        // suite's shortcut is still deleted when that suite is removed.
        receive(controller, applicationTeaser("chess", "Chess", " substituteURL=\"http://portal.example/games/chess\""));
        assertEquals("chess", controller.getLiveData().getTeaser().getID());

        phone.uninstall("PuzzleBox.jad");
        view().showNotify();
        assertEquals(-1, indexOf(controller.getLiveData(), "Puzzle Box"));
    }

    @Test
    public void aNotDeletableTeaserShortcutIsParkedWhileItsSuiteIsRemovedEvenOverARestart() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        // deletable="false" keeps the shortcut from being deleted with its suite. It leaves the
        // list but is counted as not deletable, that count survives a restart, and the shortcut
        // returns at index 2 when the suite is installed again.
        receive(controller, "<teasers><teaser id=\"welcome\" ttl=\"600\"><strip type=\"teaser_text\" href=\"http://portal.example/puzzle\""
            + " href_type=\"application\"><shortcut type=\"link_text\" deletable=\"false\"><title text=\"Puzzle Box\"/>" + PUZZLE
            + "</shortcut></strip></teaser></teasers>");
        phone.install("PuzzleBox.jad", "Puzzle Box", "Lorvozo Games");
        view().showNotify();
        assertEquals(2, indexOf(controller.getLiveData(), "Puzzle Box"));

        phone.uninstall("PuzzleBox.jad");
        view().showNotify();
        assertEquals(-1, indexOf(controller.getLiveData(), "Puzzle Box"));
        assertEquals(1, controller.getLiveData().getNotDeletableCount());

        InstantLauncherData live = phone.restart().getLiveData();
        assertEquals(1, live.getNotDeletableCount());
        phone.install("PuzzleBox.jad", "Puzzle Box", "Lorvozo Games");
        view().showNotify();
        assertEquals(0, live.getNotDeletableCount());
        assertEquals(2, indexOf(live, "Puzzle Box"));
    }
}
