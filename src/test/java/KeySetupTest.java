/*
 * Walks the 按键 screens: a list of eight entries shown as name : mask, and a KeyConfigCanvas per
 * entry that waits for a key. A game key is stored and leads back to the list; any other key
 * leaves the canvas up with a hint.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class KeySetupTest {
    /** Whether the top line of the key canvas has any dark pixel: the hint to press a game key. */
    private static boolean showsHint(KeyConfigCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] line = new int[canvas.getWidth() * 12];
        image.getRGB(line, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), 12);
        for (int rgb : line) {
            // Only the low byte, blue, is tested; under 0x80 counts as dark.
            if ((rgb & 0xFF) < 0x80) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aGameKeyIsStoredAndAnyOtherKeyShowsTheHint() throws Exception {
        GB4ME midlet = Host.start();
        Host.choose(midlet, "按键");
        List keys = Host.current(midlet, List.class);
        assertEquals(8, keys.size());
        assertEquals("A : 1024", keys.getString(4));
        Host.choose(midlet, "A");
        // GAME_A is 9 in MIDP, so its mask 1 << GAME_A is 512; the default 1024 is 1 << GAME_B.
        Host.key(midlet, Canvas.GAME_A, true);
        assertEquals("A : 512", Host.current(midlet, List.class).getString(4));
        assertEquals(1 << Canvas.GAME_A, GameBoyCanvas.keyMasks[4]);

        Host.choose(midlet, "B");
        KeyConfigCanvas canvas = Host.current(midlet, KeyConfigCanvas.class);
        assertEquals(false, showsHint(canvas));
        // KEY_NUM0 is no game action, so entry 5 keeps 4096 and the canvas stays up.
        Host.access(midlet).keyPressed(Canvas.KEY_NUM0);
        Host.waitFor("the hint", () -> showsHint(canvas));
        assertEquals(4096, GameBoyCanvas.keyMasks[5]);
        Host.current(midlet, KeyConfigCanvas.class);

        // FIRE is a game action, so the canvas closes and the list returns.
        Host.key(midlet, Canvas.FIRE, true);
        Host.current(midlet, List.class);
        Host.command(midlet, "返回");
        Host.mainList(midlet);
    }
}
