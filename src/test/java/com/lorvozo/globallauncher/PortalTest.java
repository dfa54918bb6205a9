/*
 * Runs the launcher against a local PortalServer that is reached as its HTTP proxy, so requests to
 * portal.example go to that server. The server records each request as lines in getPrinted, which
 * the tests index or count. start builds the portal on a folder, points the proxy properties at it
 * and starts a fresh Phone. portalAnswering writes a folder whose heartbeat answer names one
 * configuration file inside it. After each test, close resets the network properties that tests
 * change, closes the phone and stops the portal.
 */
package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.model.Commons;
import com.lorvozo.globallauncher.model.Configuration;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Midlet;
import com.lorvozo.globallauncher.model.Network;
import com.lorvozo.globallauncher.model.Shortcut;
import com.lorvozo.globallauncher.model.Strip;
import com.lorvozo.globallauncher.storage.Storage;
import com.lorvozo.globallauncher.ui.EscapeScreen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.xml.sax.helpers.DefaultHandler;

import stubs.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Heartbeat, new configurations, disable and upgrade against the portal stand-in, reached as the
 * launcher's HTTP proxy.
 */
public class PortalTest {

    /**
     * The heartbeat and conf requests in the assertions are this prefix plus a file name and
     * further path segments, for example heartbeat.php/K800i/2.7/1.
     */
    private static final String REGISTER = "http://portal.example/activedesktop/il/register/";

    private Phone phone;
    private PortalServer portal;

    private Controller start(File folder) throws Exception {
        // Port 0 is passed and the port actually in use is read back through getPort.
        portal = new PortalServer(folder, 0);
        // Set before the Phone starts, so every connection the launcher opens goes through the
        // portal.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(portal.getPort()));
        phone = new Phone();
        return phone.start();
    }

    /** A portal whose heartbeat answer names the configuration at the given path of it. */
    private static File portalAnswering(String path, String configuration) throws Exception {
        Path folder = Files.createTempDirectory("portal");
        Files.createDirectories(folder.resolve("activedesktop/il/register"));
        // The heartbeat answer is one line holding the configuration's URL, which the launcher
        // then GETs.
        Files.write(folder.resolve("activedesktop/il/register/heartbeat.php"),
            ("http://portal.example/" + path + "\n").getBytes(StandardCharsets.UTF_8));
        // The path can be nested, as in il/conf.xml, so its parent folders are created first.
        Files.createDirectories(folder.resolve(path).getParent());
        // The given configuration is wrapped in the namespaced instantlauncher root element.
        Files.write(folder.resolve(path), ("<n:instantlauncher xmlns:n=\"InstantLauncher\">" + configuration
            + "</n:instantlauncher>").getBytes(StandardCharsets.UTF_8));
        return folder.toFile();
    }

    private int count(String line) {
        // Counts exact line matches, so a repeated request shows up as 2 or more.
        return Collections.frequency(portal.getPrinted(), line);
    }

    @After
    public void close() throws Exception {
        // System properties outlive a test, so they go back to the values the other tests expect;
        // the roaming test changes both of them.
        System.setProperty("com.sonyericsson.net.cmcc", "222");
        System.setProperty("com.sonyericsson.net.rat", "wcdma");
        phone.close();
        portal.stop();
    }

    @Test
    public void theHeartbeatReportsUsageAndItsAnswerBringsTheNewConfiguration() throws Exception {
        Controller controller = start(new File("stubs/portal"));
        InstantLauncherData live = controller.getLiveData();
        // The list version moves from 1 to 2 only after the new configuration has been fetched and
        // applied.
        Phone.waitFor("the new shortcuts", () -> "2".equals(live.getShortcutsListVersion()));

        List<String> printed = portal.getPrinted();
        // The order is fixed: first the heartbeat POST, then its body, then the conf GET. The POST
        // path ends in list version 1, the version the launcher started with.
        assertEquals("POST " + REGISTER + "heartbeat.php/K800i/2.7/1", printed.get(0));
        String post = printed.get(1);
        assertTrue(post, post.contains("<clientinfo handset_type=\"K800i\" client_version=\"2.7\" list_version=\"1\" count=\"1\" />"));
        assertTrue(post, post.contains("<teaser id=\"welcome\" count=\"0\" ></teaser><web href=\"http://portal.example/home\" count=\"0\"/>"));
        // Snake Arena is reported as installed, with the version from the descriptor that Phone
        // copied.
        assertTrue(post, post.contains("MIDlet-Name=\"Snake Arena\" MIDlet-X=\"SnakeArena\" installed=\"true\" count=\"0\" version=\"1.2\""));
        assertEquals("GET " + REGISTER + "conf.xml/K800i/2.7", printed.get(2));
        // An image named by the new configuration is fetched as well.
        assertTrue(printed.contains("GET http://portal.example/activedesktop/il/images/news_sel.png"));

        assertEquals("Summer deals", live.getTeaser().getStrip().getTitle());
        assertNotNull(live.getTeaser().getStrip().getImg());
        assertEquals(3, live.getShortcutCount());
        Shortcut news = live.getShortcut(0);
        assertNotNull(news.getImg());
        assertNotNull(news.getImgDwl());
        // The downloaded image is also stored under its download source.
        assertNotNull(Storage.loadImage(news.getImgSrcDwl()));
        Shortcut snake = live.getShortcut(2);
        assertEquals("http://portal.example/games/snake/update.jad", snake.getApplication().getLOCAL_updateURL());
        // the new interval applies after one more use of the previous one
        assertEquals(1800, live.getConfiguration().getHeartbeatInterval());
        // The interval that was in use before is kept next to the new one.
        assertEquals(3600, live.getConfiguration().getLOCAL_previousHBinterval());
        // The new version is saved after it is applied, so this is polled separately; a failing
        // load counts as not saved yet.
        Phone.waitFor("the saved state", () -> {
            try {
                return "2".equals(Storage.loadInstantLauncherData().getShortcutsListVersion());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void ampersandsQuotesAndAngleBracketsInANewConfigurationSurviveARestartAndTheReport() throws Exception {
        // Every value here uses XML entities, and the assertions after the restart expect the
        // plain characters, so parsing, saving, loading and the report must all handle &, quotes
        // and angle brackets.
        Controller controller = start(portalAnswering("il/conf.xml", "<configuration heartbeaturl=\"" + REGISTER + "heartbeat.php\""
            + " heartbeatinterval=\"3600\" home_network_mcc=\"222\" home_network_mnc=\"1\" handset_type=\"K800i\""
            + " disableurl=\"http://portal.example/il/off.php?id=1&amp;on=0\"/>"
            + "<teasers><teaser id=\"welcome\" ttl=\"600\"><strip type=\"teaser_text\" href=\"http://portal.example/news?id=1&amp;from=teaser\""
            + " href_type=\"web\"><title text=\"Sport &amp; news\"/><roamingnotification><roamingtext>Abroad &amp; costly: &lt;go on&gt;?"
            + "</roamingtext></roamingnotification></strip></teaser></teasers><shortcuts list_version=\"3\"><shortcut type=\"link_text\">"
            + "<title text=\"Sport &amp; news\"/><web href=\"http://portal.example/news?a=1&amp;b=2\"/></shortcut><shortcut type=\"link_text\">"
            + "<application><midlet MIDlet-Vendor=\"Lorvozo &amp; Co\" MIDlet-Name=\"Puzzle &quot;Box&quot;\" MIDlet-X=\"PuzzleBox\"/>"
            + "</application></shortcut></shortcuts>"));
        Phone.waitFor("the new shortcuts", () -> "3".equals(controller.getLiveData().getShortcutsListVersion()));
        // the heartbeat's report is well-formed XML
        Commons.getParser().parse(new ByteArrayInputStream(controller.getLiveData().toPostData().getBytes(StandardCharsets.UTF_8)),
            new DefaultHandler());

        // The restart loads the data back from the record store, so the assertions below check
        // what was saved.
        InstantLauncherData live = phone.restart().getLiveData();
        assertEquals("3", live.getShortcutsListVersion());
        assertEquals("http://portal.example/il/off.php?id=1&on=0", live.getConfiguration().getDisableURL());
        Strip strip = live.getTeaser().getStrip();
        assertEquals("http://portal.example/news?id=1&from=teaser", strip.getHref());
        assertEquals("Sport & news", strip.getTitle());
        assertEquals("Abroad & costly: <go on>?", strip.getRoamingText());
        assertEquals("http://portal.example/news?a=1&b=2", live.getShortcut(0).getWebURL());
        Midlet puzzle = (Midlet) live.getShortcut(1).getApplication();
        assertEquals("Lorvozo & Co", puzzle.getVendor());
        assertEquals("Puzzle \"Box\"", puzzle.getName());
    }

    @Test
    public void theLauncherClosesWhileItsStartStillWaitsForAnImage() throws Exception {
        // The first start runs against an empty portal folder; shortcut 0's image source is then
        // changed and the data saved, so the next start loads it.
        InstantLauncherData live = start(Files.createTempDirectory("portal").toFile()).getLiveData();
        live.getShortcut(0).setImgSrc("http://portal.example/il/missing.png");
        Storage.saveInstantLauncherData(live);
        // the image is not stored and the portal answers 404, so this start never completes
        phone.restart();
        // The launcher is destroyed while its image request is still pending; the wait checks that
        // the emulator moves off the launcher.
        Launcher.instance.destroyApp(true);
        Phone.waitFor("the launcher closed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.instance);
    }

    @Test
    public void aDisabledConfigurationCallsItsDisableUrlOnceRemovesTheTeaserAndStopsHeartbeats() throws Exception {
        // Interval 1 with disable set, so that a heartbeat after this one would soon be due.
        File folder = portalAnswering("il/disable.xml", "<configuration heartbeaturl=\"" + REGISTER + "heartbeat.php\""
            + " heartbeatinterval=\"1\" home_network_mcc=\"222\" home_network_mnc=\"1\" handset_type=\"K800i\""
            + " disable=\"true\" disableurl=\"http://portal.example/il/off.php\"/>");
        // An empty off.php lets the disable call get an answer instead of a 404.
        Files.write(new File(folder, "il/off.php").toPath(), new byte[0]);
        Controller controller = start(folder);
        // Waits for exactly one disable call.
        Phone.waitFor("the disable call", () -> count("GET http://portal.example/il/off.php/K800i/2.7") == 1);
        Phone.waitFor("the teaser removed", () -> controller.getLiveData().getTeaser() == null);

        // the engineering menu's Heartbeat makes one due at the next tick, but none is sent
        controller.showEscapeScreen();
        controller.commandAction(Controller.COMMAND_HEARTBEAT, phone.current());
        // Must outlast the next tick after the Heartbeat command; the counts must still be the
        // single heartbeat and single disable call from the start.
        Thread.sleep(31000);
        assertEquals(1, count("POST " + REGISTER + "heartbeat.php/K800i/2.7/1"));
        assertEquals(1, count("GET http://portal.example/il/off.php/K800i/2.7"));
    }

    @Test
    public void anUpgradeOpensTheClientUrlAndClosesTheLauncher() throws Exception {
        // The answer holds an upgrade element with client version 2.8, while the launcher reports
        // 2.7.
        start(portalAnswering("il/upgrade.xml", "<upgrade client_version=\"2.8\" client_url=\"http://portal.example/il/GlobalLauncher.jad\"/>"));
        // Platform requests collect across the JVM, so contains is used rather than a count.
        Phone.waitFor("the upgrade request", () -> Phone.platformRequests().contains("http://portal.example/il/GlobalLauncher.jad"));
        Phone.waitFor("the launcher closed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.instance);
    }

    @Test
    public void outsideTheHomeNetworkTheHeartbeatWaitsUnlessWhitelistedOrFlaggedForTheBearer() throws Exception {
        // A country code other than the 222 that the other tests use and that close restores.
        System.setProperty("com.sonyericsson.net.cmcc", "262");
        Controller controller = start(new File("stubs/portal"));
        Thread.sleep(3000);
        // Three seconds pass and the portal receives no request at all.
        assertTrue(portal.getPrinted().isEmpty());

        // the engineering menu's Status shows what the heartbeat's network check says
        controller.showEscapeScreen();
        // The menu is waited for instead of assumed right after the call.
        Phone.waitFor("the menu", () -> phone.current() instanceof EscapeScreen);
        Displayable menu = phone.current();
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        Phone.waitFor("the status", () -> phone.current() != menu);
        javax.microedition.lcdui.List status = (javax.microedition.lcdui.List) phone.current();
        assertEquals("HeartBeat: false", status.getString(13));

        Configuration configuration = controller.getLiveData().getConfiguration();
        configuration.setRoamingGPRSHeartbeat(Boolean.TRUE);
        // The test keeps reading status, so each Status command must refresh that same List. The
        // GPRS flag alone gives false while the bearer is wcdma.
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        assertEquals("HeartBeat: false", status.getString(13));
        System.setProperty("com.sonyericsson.net.rat", "gprs");
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        // Once the bearer is gprs, the GPRS flag makes the check pass.
        assertEquals("HeartBeat: true", status.getString(13));

        configuration.setRoamingGPRSHeartbeat(Boolean.FALSE);
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        assertEquals("HeartBeat: false", status.getString(13));
        // Back on wcdma, with the GPRS flag false, only the 3G flag can make the check pass.
        System.setProperty("com.sonyericsson.net.rat", "wcdma");
        configuration.setRoaming3GHeartbeat(Boolean.TRUE);
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        assertEquals("HeartBeat: true", status.getString(13));

        // With the 3G flag cleared and the GPRS flag false, only the whitelist entry with country
        // code 262 can make the check pass.
        configuration.setRoaming3GHeartbeat(null);
        Network network = new Network();
        network.setMcc(262);
        network.setMnc(1);
        configuration.addNetwork(network);
        controller.commandAction(Controller.COMMAND_STATUS, menu);
        assertEquals("HeartBeat: true", status.getString(13));
    }
}
