import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless device (records in memory), and the moves a user makes on
 * it, passed to the MIDlet the way the host passes them.
 */
final class Host {
    /**
     * The headless device is started once per JVM; later calls only build a new MIDlet on it.
     */
    private static boolean started;

    /** Starts the headless host once, then constructs and starts a GB4ME as the host does. */
    static synchronized GB4ME start() throws Exception {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
        GB4ME midlet = new GB4ME();
        // Called directly, as the host calls it, so each test gets a MIDlet already showing its
        // first screen.
        midlet.startApp();
        return midlet;
    }

    static DisplayAccess access(GB4ME midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the MIDlet shows a screen of the given kind, and returns it. */
    static <T> T current(GB4ME midlet, Class<T> kind) throws InterruptedException {
        // Tries 200 times, 10 ms apart: two seconds at most.
        for (int i = 0; i < 200; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (kind.isInstance(shown)) {
                return kind.cast(shown);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + kind.getName() + " shown: " + Display.getDisplay(midlet).getCurrent());
    }

    /** Waits for the main list, "GBforME". */
    static List mainList(GB4ME midlet) throws InterruptedException {
        // The key list is a List too, so only the title tells the main list apart.
        waitFor("the main list", () -> "GBforME".equals(Display.getDisplay(midlet).getCurrent().getTitle()));
        return current(midlet, List.class);
    }

    /** Presses the command with the given label on the current screen. */
    static void command(GB4ME midlet, String label) throws Exception {
        Displayable shown = current(midlet, Displayable.class);
        // Reached through reflection with setAccessible, since the test cannot call it directly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object each : (Vector<?>) commands.invoke(shown)) {
            Command command = (Command) each;
            if (command.getLabel().equals(label)) {
                // Passes through the display access, so the MIDlet's listener receives the call as
                // it would from the device.
                access(midlet).commandAction(command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Chooses an item of the current list, as the select key does, and waits for the next screen. */
    static void choose(GB4ME midlet, String item) throws Exception {
        List list = current(midlet, List.class);
        for (int i = 0; i < list.size(); i++) {
            // Matches by prefix, so "A" finds "A : 1024"; the first match wins.
            if (list.getString(i).startsWith(item)) {
                list.setSelectedIndex(i, true);
                access(midlet).commandAction(List.SELECT_COMMAND, list);
                // Compares by instance: the same list shown again counts as no change.
                waitFor("a new screen after " + item, () -> Display.getDisplay(midlet).getCurrent() != list);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Waits up to three seconds for the condition, and fails with the message if it never holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Tries 300 times, 10 ms apart.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(what);
    }

    /** Presses (or releases) the phone key of a game action, as the host passes a key event. */
    static void key(GB4ME midlet, int gameAction, boolean pressed) throws InterruptedException {
        Canvas canvas = current(midlet, Canvas.class);
        if (pressed) {
            // The device's key code for the action, so the canvas maps it back exactly as it maps
            // a real key.
            access(midlet).keyPressed(canvas.getKeyCode(gameAction));
        } else {
            access(midlet).keyReleased(canvas.getKeyCode(gameAction));
        }
    }

    /** What the canvas shows, as 0xRRGGBB pixels, row after row. */
    static int[] screen(GameBoyCanvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Image image = Image.createImage(width, height);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Drops alpha so pixels compare with plain 0xRRGGBB values.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** Pixel (x, y) of the 160x144 game frame, drawn 1:1 and upright in the middle of the canvas. */
    static int pixel(GameBoyCanvas canvas, int x, int y) {
        int width = canvas.getWidth();
        // On a 240x320 canvas the frame starts at x 40, y 88.
        return screen(canvas)[((canvas.getHeight() - 144) / 2 + y) * width + (width - 160) / 2 + x];
    }

    /** Waits up to two seconds for the frame's pixel (x, y) to come near the colour, and asserts it. */
    static void expectPixel(GameBoyCanvas canvas, int x, int y, int rgb) throws InterruptedException {
        int seen = 0;
        // Tries 100 times, 20 ms apart.
        for (int i = 0; i < 100; i++) {
            seen = pixel(canvas, x, y);
            if (near(seen, rgb)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("pixel " + x + "," + y + ": expected near " + Integer.toHexString(rgb)
                + " but was " + Integer.toHexString(seen));
    }

    /** Colours are kept with five bits a channel, so each channel may differ by up to 8. */
    static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Puts ROM bytes where the game canvas reads its ROM: beside games.txt on the class path. */
    static void addRom(String name, byte[] rom) throws Exception {
        // The directory or jar the test classes load from; a ROM of the same name is overwritten.
        File dir = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(rom);
        out.close();
    }
}
