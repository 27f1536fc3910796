import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless device (records in memory), and the moves a user makes on
 * it, passed to the MIDlet the way the host passes them.
 */
final class Host {
    private static boolean started;

    /** Starts the headless host once, then constructs and starts a GB4ME as the host does. */
    static synchronized GB4ME start() throws Exception {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
        GB4ME midlet = new GB4ME();
        midlet.startApp();
        return midlet;
    }

    static DisplayAccess access(GB4ME midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the MIDlet shows a screen of the given kind, and returns it. */
    static <T> T current(GB4ME midlet, Class<T> kind) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (kind.isInstance(shown)) {
                return kind.cast(shown);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + kind.getName() + " shown: " + Display.getDisplay(midlet).getCurrent());
    }

    /** Presses the command with the given label on the current screen. */
    static void command(GB4ME midlet, String label) throws Exception {
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object each : (Vector<?>) commands.invoke(shown)) {
            Command command = (Command) each;
            if (command.getLabel().equals(label)) {
                access(midlet).commandAction(command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Chooses an item of the current list, as the select key does. */
    static void choose(GB4ME midlet, String item) throws Exception {
        List list = current(midlet, List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(item)) {
                list.setSelectedIndex(i, true);
                access(midlet).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Puts ROM bytes where the game canvas reads its ROM: beside games.txt on the class path. */
    static void addRom(String name, byte[] rom) throws Exception {
        File dir = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(rom);
        out.close();
    }
}
