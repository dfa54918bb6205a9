/*
 * Checks the launcher's first start, key navigation on the main view, opening web and application
 * shortcuts, and what a restart keeps or wipes. Each test starts a Phone, reads the controller's
 * live data, presses keys on the main view, and closes the phone afterwards.
 */
package com.lorvozo.globallauncher.ui;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Phone;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.storage.Storage;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start, navigation, opening shortcuts, persistence. */
public class LauncherTest {

    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void firstStartShowsConfigShortcutsUnderTheTeaser() throws Exception {
        phone = new Phone();
        InstantLauncherData data = phone.start().getLiveData();

        assertEquals("welcome", data.getTeaser().getID());
        assertEquals(2, data.getShortcutCount());
        assertEquals("Portal home", data.getShortcut(0).getTitle());
        assertEquals("Snake Arena", data.getShortcut(1).getTitle());
        // bundled images were copied from /images/ into the record store
        assertEquals("jar://teaser.png", data.getTeaser().getStrip().getImgSrc());
        assertNotNull(Storage.loadImage("jar://teaser.png"));
        assertNotNull(data.getShortcut(1).getImg());
        // Selection -1 is the teaser row, which is selected at start.
        assertEquals(-1, phone.view().getSelectedItem());
    }

    @Test
    public void upAndDownWrapThroughTeaserAndShortcutsAndFireOpensTheWebShortcut() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        MainView view = phone.view();

        // Up from the teaser wraps to the last shortcut, index 1 of 2, and down from there wraps
        // back to the teaser.
        view.keyPressed(phone.key(Phone.UP));
        assertEquals(1, view.getSelectedItem());
        view.keyPressed(phone.key(Phone.DOWN));
        assertEquals(-1, view.getSelectedItem());
        view.keyPressed(phone.key(Phone.DOWN));
        assertEquals(0, view.getSelectedItem());
        view.keyPressed(phone.key(Phone.UP));
        assertEquals(-1, view.getSelectedItem());
        view.keyPressed(phone.key(Phone.DOWN));

        // Fire on shortcut 0 opens its URL through a platform request made on another thread,
        // hence the wait, and counts one click.
        view.keyPressed(phone.key(Phone.FIRE));
        Phone.waitFor("the platform request", () -> Phone.platformRequests().contains("http://portal.example/home"));
        assertEquals(1, controller.getLiveData().getShortcut(0).getLOCAL_click_count());
        // key 5 opens the selected shortcut too
        view.keyPressed(MainView.KEY_NUM5);
        assertEquals(2, controller.getLiveData().getShortcut(0).getLOCAL_click_count());

        // scrolled to the end, then back in list mode (as after loading): moving down shows the selected row
        phone.fillUp(controller.getLiveData());
        view.keyPressed(phone.key(Phone.UP));
        view.setMode(MainView.MODE_LIST);
        // Rows are 25 pixels high; a 300 pixel view, for example, gives 12 rows and 10 down
        // presses.
        int rows = view.getHeight() / 25;
        for (int i = 0; i < rows - 2; i++) {
            view.keyPressed(phone.key(Phone.DOWN));
        }
        // The scroll offset is private, so reflection reads it. The selected row's top is the
        // offset plus 25 per index, and the whole row must fit in the view. For example, offset
        // -100 and index 8 give y=100, which needs a height of at least 125.
        Field topOffset = MainView.class.getDeclaredField("topOffset");
        topOffset.setAccessible(true);
        int y = topOffset.getInt(view) + 25 * view.getSelectedItem();
        assertTrue("selected row at y=" + y, y >= 0 && y + 25 <= view.getHeight());
    }

    @Test
    public void fireOnTheApplicationShortcutStartsTheInstalledSuite() throws Exception {
        phone = new Phone();
        phone.start();
        MainView view = phone.view();
        // Up from the teaser selects shortcut 1, the installed application.
        view.keyPressed(phone.key(Phone.UP));

        view.keyPressed(phone.key(Phone.FIRE));
        // A started suite shows up only as the application manager's console line.
        assertTrue(Phone.console().contains("ApplicationManager: starting Snake Arena (Lorvozo Games)"));
    }

    @Test
    public void aRestartBringsBackTheSavedStateAndAnOlderVersionWipesIt() throws Exception {
        phone = new Phone();
        Controller controller = phone.start();
        controller.getLiveData().getShortcut(0).setTitleColor(0xff0000);
        phone.view().keyPressed(phone.key(Phone.DOWN));
        phone.view().keyPressed(phone.key(Phone.FIRE));
        // Taken after one click on shortcut 0 and a changed title color, both of which must come
        // back after the restart.
        String saved = controller.getLiveData().toXML();

        controller = phone.restart();
        String restored = controller.getLiveData().toXML();
        // teaser and shortcuts as they were; an unset disable flag comes back as false
        assertEquals(saved.substring(saved.indexOf("<teasers>")), restored.substring(restored.indexOf("<teasers>")));
        assertEquals(0xff0000, controller.getLiveData().getShortcut(0).getTitleColor());
        assertEquals(1, controller.getLiveData().getShortcut(0).getLOCAL_click_count());
        // The first counter grows with each start, so two starts give 2.
        assertEquals(2, Controller.getCounters()[0]);

        // A saved version older than 2.7 makes the next start wipe storage. The counter restarts
        // at 1, the click count is lost, and 2.7 is stored again.
        Storage.saveVersion("2.6");
        controller = phone.restart();
        assertEquals(1, Controller.getCounters()[0]);
        assertEquals(0, controller.getLiveData().getShortcut(0).getLOCAL_click_count());
        assertEquals("2.7", Storage.loadVersion());
    }
}
