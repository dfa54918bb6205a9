/*
 * Starts the launcher, or any other MIDlet, inside a headless MicroEmulator for the tests, with
 * file record stores that are cleared for each new Phone and a temporary folder of installed
 * suites that starts with one copied descriptor. The static block runs once per JVM: it collects
 * the URLs the MIDlet asks the device to open, and it copies System.out into a buffer that the
 * tests can read. A test constructs a Phone, calls start, drives the UI through view, key and
 * current, and finally calls close, which destroys the MIDlet and deletes both folders.
 */
package com.lorvozo.globallauncher;

import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Shortcut;
import com.lorvozo.globallauncher.ui.MainView;
import com.sonyericsson.ams.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.fail;

/**
 * The emulated phone of the tests: MicroEmulator's Headless runs the MIDlet from the JAD with its
 * record stores in files of its own, the application-manager stand-in reads a folder of
 * installed suites of its own, and what the MIDlet asks the phone to open is recorded.
 */
public class Phone {

    /**
     * The prefix of the emulator's message text for a platform request; the URL is everything
     * after it.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /**
     * Shared by every Phone in the JVM and filled on the emulator's thread, and nothing here ever
     * clears it, so a test should look for a URL with contains rather than count from zero.
     */
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds every byte written to System.out since this class loaded; console() takes the same
     * monitor.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    static {
        Message.addListener((level, title, text, throwable) -> {
            if (text.startsWith(REQUEST)) {
                REQUESTS.add(text.substring(REQUEST.length()));
            }
        });
        // The earlier stream is kept so that each byte still reaches the real console as well as
        // CONSOLE.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (CONSOLE) {
                    CONSOLE.write(b);
                }
            }
        }, true));
    }

    // MicroEmulator keeps the storage folder of its first start for the whole JVM
    private static final String ID = "globallauncher-test-" + UUID.randomUUID();
    /**
     * Because the ID is fixed for the JVM, every Phone uses this one folder, so it is emptied
     * before each start.
     */
    private static final Path STORAGE = Paths.get(System.getProperty("user.home"), ".microemulator", ID);
    private final Path apps;

    /** A phone with empty storage and one installed suite, Snake Arena. */
    public Phone() throws IOException {
        // Clears record stores left by an earlier Phone, so the launcher starts from empty
        // storage.
        delete(STORAGE);
        apps = Files.createTempDirectory("apps");
        Files.copy(Paths.get("stubs/apps/SnakeArena.jad"), apps.resolve("SnakeArena.jad"));
        // The application manager reads this folder, so each Phone sees only its own installed
        // suites.
        System.setProperty(ApplicationManager.APPS_FOLDER, apps.toString());
    }

    public Controller start() {
        return start(Launcher.class.getName());
    }

    public Controller start(String midlet) {
        // Reset so that the wait below sees the controller of this start, not one left over from
        // an earlier start.
        Launcher.controller = null;
        // File-based record stores under ID and the launcher's JAD properties; the MIDlet is
        // loaded by the system class loader, so its static fields are the ones the tests read.
        Headless.main(new String[] {"--rms", "file", "--id", ID, "--propertiesjad", "GlobalLauncher.jad",
            "--appclassloader", "system", midlet});
        // Only the launcher is waited for; after the reset above, any other MIDlet returns null.
        if (midlet.equals(Launcher.class.getName())) {
            waitFor("the main view", () -> Launcher.controller != null && view().isShown());
        }
        return Launcher.controller;
    }

    /** Closes the launcher as the phone does (destroyApp) and starts it again on the same storage. */
    public Controller restart() {
        Launcher.instance.destroyApp(true);
        return start();
    }

    public void close() throws IOException {
        // After a start of another MIDlet the controller is still null, so no launcher is
        // destroyed.
        if (Launcher.controller != null) {
            Launcher.instance.destroyApp(true);
        }
        delete(apps);
        delete(STORAGE);
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    public MainView view() {
        return Launcher.controller.ui;
    }

    /** Web shortcuts up to the 25 the launcher holds at most. */
    public void fillUp(InstantLauncherData live) {
        // Adds only the missing shortcuts. For example, with 3 present it adds page3 to page24,
        // which is 22 shortcuts; with 25 or more it adds none.
        for (int i = live.getShortcutCount(); i < 25; i++) {
            Shortcut shortcut = new Shortcut();
            shortcut.setWebURL("http://portal.example/page" + i);
            live.addShortcut(shortcut);
        }
        view().update();
    }

    public Displayable current() {
        return Display.getDisplay(Launcher.instance).getCurrent();
    }

    public int key(int gameAction) {
        return view().getKeyCode(gameAction);
    }

    /** Installs a suite on the phone: its .jad file in the application manager's folder. */
    public void install(String file, String name, String vendor) throws IOException {
        // Writes name, vendor and version 1.0 as UTF-8, and replaces any file that already has
        // that name.
        Files.write(apps.resolve(file), ("MIDlet-Name: " + name + "\nMIDlet-Vendor: " + vendor + "\nMIDlet-Version: 1.0\n")
            .getBytes(StandardCharsets.UTF_8));
    }

    public void uninstall(String file) throws IOException {
        Files.delete(apps.resolve(file));
    }

    public static List<String> platformRequests() {
        synchronized (REQUESTS) {
            // The copy is taken under the list's lock, so callers can iterate it while the
            // listener keeps adding.
            return new ArrayList<String>(REQUESTS);
        }
    }

    public static String console() {
        synchronized (CONSOLE) {
            return new String(CONSOLE.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 10000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // The condition is tested before the deadline, so a condition that turns true late still
        // passes; otherwise fail throws and ends the loop.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Wrapped because neither waitFor declares InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Game actions, which key() turns into this view's key codes.
     */
    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int FIRE = Canvas.FIRE;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
}
