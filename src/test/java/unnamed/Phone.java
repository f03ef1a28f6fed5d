package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Starts the MIDlet headless in MicroEmulator, in this JVM, and drives it as a player does. */
public final class Phone {

    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the given JAD properties ("Key: value") and waits for its splash. */
    public static void start(String... jad) throws Exception {
        List<String> args = new ArrayList<String>();
        // The system class loader runs the MIDlet on the tests' own classes, so the static fields
        // read here are those of the running game.
        args.add("--appclassloader");
        args.add("system");
        args.add("--rms");
        // Record stores live in memory, so no saved state carries from one run to the next.
        args.add("memory");
        if (jad.length > 0) {
            // A JAD file is written only when properties are given, and it is deleted when the JVM
            // exits.
            File file = File.createTempFile("program", ".jad");
            file.deleteOnExit();
            FileWriter out = new FileWriter(file);
            for (String line : jad) {
                out.write(line + "\n");
            }
            out.close();
            args.add("--propertiesjad");
            args.add(file.getPath());
        }
        args.add("com.ixvovio.game.GameMIDletECKO");
        Headless.main(args.toArray(new String[0]));
        // Returns once the canvas exists and shows any screen, not a particular one.
        waitUntil("the canvas shows a screen", () -> GameCanvas.instance != null && GameCanvas.currentScreen != null);
    }

    /** Starts the MIDlet and skips the intro with fire until the main menu shows. */
    public static void toMainMenu(String... jad) throws Exception {
        start(jad);
        waitUntil("the intro starts", () -> Widget.intro != null && GameCanvas.currentScreen == Widget.intro);
        // Fire is pressed for at most 30 s; after that waitFor reports the timeout.
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.currentScreen != Widget.mainMenu && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        waitFor(Widget.mainMenu);
    }

    public static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting until " + what);
            }
            pause(20);
        }
    }

    public static void waitFor(final Widget screen) throws Exception {
        waitUntil("the screen changes", () -> GameCanvas.currentScreen == screen);
        // The extra 100 ms gives the new screen time to settle before the next key.
        pause(100);
    }

    public static int code(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** Presses and releases a game action's key. */
    public static void press(int gameAction) {
        pressCode(code(gameAction));
    }

    /** Presses and releases a raw key code: a digit's character, or a soft key (-6, -7). */
    public static void pressCode(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // The key is held 60 ms and followed by 120 ms, so the frame loop has time to see the
        // press and the release.
        pause(60);
        GameCanvas.instance.keyReleased(keyCode);
        pause(120);
    }

    public static void hold(int gameAction) {
        GameCanvas.instance.keyPressed(code(gameAction));
    }

    public static void release(int gameAction) {
        GameCanvas.instance.keyReleased(code(gameAction));
    }

    /** Picks row `row` of the list on the current screen: to the top, down `row` rows, fire. */
    public static void pick(int row) {
        // Eight presses of up reach the top from any row up to 8, as long as up stops at the first
        // row.
        for (int i = 0; i < 8; i++) {
            press(UP);
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, Play, and fire on the map's current node; waits for the game screen. */
    public static void playCurrentNode() throws Exception {
        pick(0);
        waitFor(Widget.mapScreen);
        waitUntil("the map walk ends", () -> Widget.target == -1);
        press(FIRE);
        waitFor(Widget.gameScreen);
    }

    /** The lines of a dialog's text: its column holds a title and a list box (arrow, list, arrow). */
    public static String[] text(Widget dialog) {
        // children[0] is the column, its children[1] the list box, and that box's children[1] the
        // list.
        return dialog.children[0].children[1].children[1].lines;
    }

    /** Wraps the phone's device so that its vibrate calls are counted in the returned cell. */
    public static int[] countVibrations() {
        final Device device = DeviceFactory.getDevice();
        final int[] count = new int[1];
        // Every call still goes on to the real device; vibrate is only counted on the way.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        count[0]++;
                    }
                    return method.invoke(device, args);
                }));
        return count;
    }

    /** The player that Sound holds for a sound id. */
    public static Player player(int id) throws Exception {
        return (Player) ((Hashtable<?, ?>) field(Sound.class, "players").get(null)).get(new Integer(id));
    }

    /** Starts level 0 and hides the canvas, which swaps in the pause menu and stops the frame loop. */
    public static void pausedInLevel() throws Exception {
        toMainMenu();
        playCurrentNode();
        // State 0 marks the level's first update, so hiding happens inside the level.
        waitUntil("the level's first update", () -> field(Game.class, "state").getInt(null) == 0);
        GameCanvas.instance.hideNotify();
        waitFor(Widget.pauseMenu);
    }

    /** A private field of the program, made readable for the rules it holds. */
    public static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The colour of a pixel of an image. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
