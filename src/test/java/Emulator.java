import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host inside this JVM (the MIDlet's
 * classes are the test's own, so the tests read GameScreen directly) and drives it with keys.
 * Records are kept in files under a fresh user.home, so a second JVM started by restart() finds
 * them.
 */
public class Emulator {
    public static final int LSK = -6, RSK = -7, FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';
    public static GameScreen screen;

    /** Starts the MIDlet with the built JAD, each "key: value" given replacing or adding a property. */
    public static GameScreen start(String... properties) throws Exception {
        if (System.getProperty("emulator.home") == null) {
            System.setProperty("emulator.home", Files.createTempDirectory("home").toString());
        }
        System.setProperty("user.home", System.getProperty("emulator.home"));
        final String jad = writeJad(properties);
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "AppMidlet", "--propertiesjad", jad });
            }
        }.start();
        waitFor("the MIDlet", () -> AppMidlet.instance != null, 20);
        waitFor("the canvas", () -> GameScreen.instance != null && GameScreen.instance.screenState >= 0, 20);
        return screen = GameScreen.instance;
    }

    static String writeJad(String... properties) throws IOException {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("target/app.jad"))) {
            boolean replaced = false;
            for (String p : properties) replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            if (!replaced) jad.append(line).append('\n');
        }
        for (String p : properties) jad.append(p).append('\n');
        Path f = Files.createTempFile("app", ".jad");
        Files.write(f, jad.toString().getBytes("UTF-8"));
        return f.toString();
    }

    /** Presses and releases a key through the emulator's display, as the device's keypad does. */
    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess(AppMidlet.instance).getDisplayAccess();
            display.keyPressed(key);
            Thread.sleep(120);
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    /** Holds a key down for the given time, as the battle reads held keys. */
    public static void hold(int key, int millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(AppMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(80);
    }

    /** Steers the leader with the direction keys until it stands within 6 pixels of (x, y). */
    public static void walkTo(int x, int y) throws Exception {
        walkTo(x, y, () -> Math.abs(x - screen.battleScreen.leftUnit.pixelX) <= 6 && Math.abs(y - screen.battleScreen.leftUnit.pixelY) <= 6);
    }

    /** Steers the leader towards (x, y) until done holds. */
    public static void walkTo(int x, int y, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            int dx = x - screen.battleScreen.leftUnit.pixelX, dy = y - screen.battleScreen.leftUnit.pixelY;
            if (done.getAsBoolean()) return;
            int h = Math.abs(dx) <= 6 ? 0 : dx > 0 ? 1 : -1, v = Math.abs(dy) <= 6 ? 0 : dy > 0 ? 1 : -1;
            char key = "147258369".charAt((h + 1) * 3 + v + 1);
            hold(key, 80);
        }
        throw new AssertionError("the leader did not reach " + x + "," + y + ", it stands at " + screen.battleScreen.leftUnit.pixelX + "," + screen.battleScreen.leftUnit.pixelY);
    }

    /** How many live objects of the type are on the map. */
    public static int count(int type) {
        int n = 0;
        for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == type && !t.dead) n++;
        return n;
    }

    public static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(40);
        }
    }

    /** Waits until the main menu is up: brand screens, splash (any key), intro (left soft key). */
    public static void toMainMenu() throws InterruptedException {
        waitFor("the splash", () -> screen.screenState == 2, 20);
        pressUntil(FIRE, "the intro", () -> screen.screenState == 5);
        pressUntil(LSK, "the main menu", () -> screen.screenState == 3);
        waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && !screen.transitioning, 10);
    }

    /** Presses the key again each second until the condition holds. */
    public static void pressUntil(int key, String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            press(key);
            for (int j = 0; j < 25 && !condition.getAsBoolean(); j++) Thread.sleep(40);
        }
        waitFor(what, condition, 1);
    }

    /** Play, New game, the first slot (overwriting it if used), the first two units in the shop: the battle of level 1. */
    public static LevelScreen newGame() throws Exception {
        choose("Play");
        choose("New game");
        press(FIRE);
        waitFor("the shop or the overwrite prompt", () -> screen.battleScreen != null || screen.currentMenu == screen.slotPromptMenu && !screen.transitioning, 10);
        if (screen.battleScreen == null) press(FIRE);
        waitFor("the unit shop", () -> screen.battleScreen != null && screen.battleScreen.stage == 8 && !screen.overlayShown, 10);
        LevelScreen level = screen.battleScreen;
        pressUntil(FIRE, "the first pick", () -> level.leftPick == 0);
        press(FIRE, FIRE);
        waitFor("the battle", () -> level.stage == 5, 15);
        return level;
    }

    /** Moves the selection to the row labelled label and chooses it with FIRE. */
    public static void choose(String label) throws InterruptedException {
        int row = java.util.Arrays.asList(screen.currentMenu).indexOf(label);
        if (row < 0) throw new AssertionError(label + " not in " + java.util.Arrays.asList(screen.currentMenu));
        while (screen.selectedIndex < row) press(DOWN);
        while (screen.selectedIndex > row) press(UP);
        final String[] menu = screen.currentMenu;
        press(FIRE);
        waitFor(label + " chosen", () -> (screen.currentMenu != menu || !label.equals(menu[row]) || screen.screenState != 3) && !screen.transitioning, 10);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** The lines of the message on screen. */
    public static String message() throws Exception {
        return String.join("\n", (String[]) field(screen, "messageLines"));
    }

    /** Paints the canvas into an image, as the display would show it now. */
    public static java.awt.image.BufferedImage snapshot() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
    }

    public static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MS_CHAOSENGINE", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Runs main() in a second JVM with the same records and returns what it printed. */
    public static String restart() throws Exception {
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Demulator.home=" + System.getProperty("emulator.home"),
            "-cp", System.getProperty("java.class.path"), "Emulator").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    /** The second JVM of restart(): starts the game, reaches the main menu, prints its rows. */
    public static void main(String[] args) throws Exception {
        start();
        toMainMenu();
        System.out.println("menu " + String.join("|", screen.mainMenu));
        System.exit(0);
    }
}
