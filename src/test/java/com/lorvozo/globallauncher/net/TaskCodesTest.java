/*
 * Runs LauncherService's tasks against a JDK HttpServer on loopback that is set as the HTTP proxy.
 * The server chooses each answer from the path alone: /error returns 500; /moved redirects to the
 * same path under /ok, with 301 for conf paths and 302 for the rest; /ok/hb and /ok/conf return a
 * heartbeat answer and a configuration; anything else returns 404 with no body. One Phone, started
 * before all tests, supplies the launcher. Each test builds a service whose listener writes every
 * callback into events, and counts the request lines the server saw.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.Launcher;
import com.lorvozo.globallauncher.Phone;
import com.lorvozo.globallauncher.model.Configuration;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;
import com.lorvozo.globallauncher.model.Shortcut;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The portal's answers as the tasks code them: redirects followed, 404 silent, server errors
 * retried and then reported, and a new configuration applied after its images failed. A loopback
 * server of the test's own answers the launcher's HTTP proxy.
 */
public class TaskCodesTest {

    private static Phone phone;
    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * JUnit makes a new instance for each test, so events start empty, while requests collect
     * across all tests; that is why each test uses its own paths.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the proxy property reads back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            byte[] body = new byte[0];
            int code = 404;
            if (path.startsWith("/error")) {
                code = 500;
            } else if (path.startsWith("/moved")) {
                code = path.contains("conf") ? 301 : 302;
                exchange.getResponseHeaders().set("Location", "http://portal.example/ok" + path.substring(6));
            } else if (path.startsWith("/ok/hb")) {
                code = 200;
                body = "http://portal.example/next.xml\n".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/ok/conf")) {
                code = 200;
                body = "<n:instantlauncher xmlns:n=\"InstantLauncher\"><shortcuts list_version=\"9\"/></n:instantlauncher>"
                    .getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer that no body follows, which is the case for every
            // code except the two 200 answers.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        phone = new Phone();
        phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.close();
        server.stop(0);
    }

    private LauncherService service() {
        // Each callback becomes one line in events; the lines for heartbeatSent with a URL and for
        // a failed image include that URL, so a test can wait for one exact line.
        return new LauncherService(new LauncherServiceListener() {
            public void heartbeatSent() {
                events.add("heartbeatSent");
            }
            public void heartbeatSent(String url) {
                events.add("heartbeatSent " + url);
            }
            public void heartbeatFailedForServiceError() {
                events.add("heartbeatFailedForServiceError");
            }
            public void heartbeatFailed(Exception e) {
                events.add("heartbeatFailed");
            }
            public void imageDownloaded(Item item, String url, byte[] data) {
                events.add("imageDownloaded");
            }
            public void downloadImageFailed(Item item, String url, Exception e) {
                events.add("downloadImageFailed " + url);
            }
            public void gotNewConfiguration(InstantLauncherData data) {
                events.add("gotNewConfiguration " + data.getShortcutsListVersion());
            }
            public void getNewConfigurationFailedForServiceError() {
                events.add("getNewConfigurationFailedForServiceError");
            }
            public void getNewConfigurationFailed(Exception e) {
                events.add("getNewConfigurationFailed");
            }
            public void disabled() {
                events.add("disabled");
            }
            public void disableFailed(Exception e) {
                events.add("disableFailed");
            }
        });
    }

    /**
     * The handset type and list version set here appear in the request paths, as in
     * /error/hb/K800i/2.7/1; numRetries sets how often each task tries again.
     */
    private static InstantLauncherData data(String heartbeatURL, int numRetries) {
        Configuration configuration = new Configuration();
        configuration.setHeartbeatURL(heartbeatURL);
        configuration.setHandsetType("K800i");
        configuration.setNumRetries(numRetries);
        InstantLauncherData data = new InstantLauncherData();
        data.setConfiguration(configuration);
        data.setShortcutsListVersion("1");
        return data;
    }

    private int count(String request) {
        // The server thread adds requests concurrently, so a copy is counted.
        return Collections.frequency(new ArrayList<String>(requests), request);
    }

    private void waitForEvent(String event) {
        Phone.waitFor(event, () -> events.contains(event));
    }

    @Test
    public void serverErrorsAreRetriedAsEachTaskCountsThenReported() {
        LauncherService service = service();
        service.sendHeartbeat(data("http://portal.example/error/hb", 3));
        waitForEvent("heartbeatFailedForServiceError");
        // attempts start at 1 and stop at numRetries
        assertEquals(3, count("POST /error/hb/K800i/2.7/1"));

        service.getNewConfiguration("http://portal.example/error/conf", data("", 2));
        waitForEvent("getNewConfigurationFailedForServiceError");
        // attempts start at 0 and retry while not past numRetries
        assertEquals(4, count("GET /error/conf/K800i/2.7"));

        // With numRetries 2, the image task makes 3 requests before it reports its failure.
        service.loadImage(data("", 2), new Shortcut(), "http://portal.example/error/img.png");
        waitForEvent("downloadImageFailed http://portal.example/error/img.png");
        assertEquals(3, count("GET /error/img.png"));
    }

    @Test
    public void aNewConfigurationWhoseLastImageFailsIsStillAppliedWithoutThatShortcut() {
        // This is the running launcher's own data; a retry interval of 0 keeps the image retries
        // from waiting.
        InstantLauncherData live = Launcher.controller.getLiveData();
        live.getConfiguration().setRetryInterval(0);
        InstantLauncherData data = new InstantLauncherData();
        data.setShortcutsListVersion("5");
        Shortcut kept = new Shortcut();
        kept.setWebURL("http://portal.example/kept");
        data.addShortcut(kept);
        Shortcut broken = new Shortcut();
        broken.setWebURL("http://portal.example/broken");
        broken.setImgSrc("http://portal.example/error/broken.png");
        data.addShortcut(broken);

        // The configuration is handed to the controller directly, so the only request it causes is
        // for the broken image: 3 attempts, after which that shortcut is left out and the kept
        // one, which has no image, is applied.
        Launcher.controller.gotNewConfiguration(data);
        Phone.waitFor("the new shortcuts", () -> "5".equals(live.getShortcutsListVersion()));
        assertEquals(3, count("GET /error/broken.png"));
        assertEquals(1, live.getShortcutCount());
        assertEquals("http://portal.example/kept", live.getShortcut(0).getWebURL());
    }

    @Test
    public void redirectsAreFollowedAndNotFoundEndsSilently() throws Exception {
        LauncherService service = service();
        // The heartbeat follows the 302 to /ok/hb. The listener gets the URL from the answer's
        // body, and only one POST reaches /ok.
        service.sendHeartbeat(data("http://portal.example/moved/hb", 3));
        waitForEvent("heartbeatSent http://portal.example/next.xml");
        assertEquals(1, count("POST /ok/hb/K800i/2.7/1"));

        service.getNewConfiguration("http://portal.example/moved/conf", data("", 2));
        waitForEvent("gotNewConfiguration 9");

        // All three targets get a 404. The image request is waited for, and the sleep gives late
        // callbacks time to arrive.
        service.sendHeartbeat(data("http://portal.example/missing", 3));
        service.getNewConfiguration("http://portal.example/missing", data("", 2));
        service.loadImage(data("", 2), new Shortcut(), "http://portal.example/missing.png");
        Phone.waitFor("the requests", () -> count("GET /missing.png") == 1);
        Thread.sleep(500);
        // One request each, so a 404 is never retried.
        assertEquals(1, count("POST /missing/K800i/2.7/1"));
        assertEquals(1, count("GET /missing/K800i/2.7"));
        // Only the two events from earlier in this test are present, so none of the three 404
        // answers reached the listener.
        assertEquals(2, events.size());
    }
}
