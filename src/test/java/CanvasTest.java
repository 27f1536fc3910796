import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The canvas's rotation and fit-to-screen tables: where the frame's corners land. */
public class CanvasTest {
    /** A frame with a colour 3 tile at its top left corner and a colour 1 tile at its bottom right. */
    private static GameBoyCanvas corners(String name) throws Exception {
        // Tile 1 with both bit planes 0xFF is colour 3; tile 2 with only the low plane set is
        // colour 1. Map offset 0x233 is row 17, column 19, the last tile of the 20x18 frame; BGP
        // 0xE4 shows colour n as shade n.
        Rom rom = VideoTest.solidTile(VideoTest.solidTile(new Rom(), 1, 0xFF, 0xFF), 2, 0xFF, 0x00);
        return rom.poke(0x9800, 1).poke(0x9A33, 2).poke(0xFF47, 0xE4).done().show(name);
    }

    /** Waits for the canvas pixel (x, y) to come near the DMG colour, shade 0 to 3. */
    private static void expect(GameBoyCanvas canvas, int x, int y, int shade) throws Exception {
        int rgb = BlockCodec.COLOR_SCHEMES[0][shade];
        Host.waitFor("shade " + shade + " at " + x + "," + y,
                () -> Host.near(Host.screen(canvas)[y * canvas.getWidth() + x], rgb));
    }

    /**
     * These settings are static and would carry into later tests.
     */
    @After
    public void upright() {
        GameBoyCanvas.orientation = 0;
        GameBoyCanvas.scaled = false;
    }

    @Test
    public void rotatedFramesTurnLeftOrRight() throws Exception {
        GameBoyCanvas.orientation = 1;
        GameBoyCanvas canvas = corners("left.gb");
        // Turned, the frame is 144 wide and 160 high, centred on the canvas.
        int x = (canvas.getWidth() - 144) / 2;
        int y = (canvas.getHeight() - 160) / 2;
        expect(canvas, x, y + 159, 3); // the top left corner turns to the bottom left
        expect(canvas, x + 143, y, 1);
        expect(canvas, x + 143, y + 159, 0);
        canvas.core.stop();
        GameBoyCanvas.orientation = 2;
        canvas = corners("right.gb");
        expect(canvas, x + 143, y, 3); // and to the top right
        expect(canvas, x, y + 159, 1);
        expect(canvas, x, y, 0);
        canvas.core.stop();
    }

    @Test
    public void fitToScreenScalesTheFrameToTheCanvas() throws Exception {
        GameBoyCanvas.scaled = true;
        GameBoyCanvas canvas = corners("fit.gb");
        int width = canvas.getWidth();
        // Keeps the frame's 160:144 aspect; a width of 240 gives 216.
        int height = width * 9 / 10;
        assertTrue(height <= canvas.getHeight());
        int y = (canvas.getHeight() - height) / 2;
        expect(canvas, 0, y, 3);
        // A tile's 8 pixels scale to 8 * width / 160, so this is the last pixel of the top left
        // tile and the next check is just past it.
        expect(canvas, 8 * width / 160 - 1, y + 8 * height / 144 - 1, 3);
        expect(canvas, 8 * width / 160 + 1, y, 0);
        expect(canvas, width - 1, y + height - 1, 1);
        // Just left of the bottom right tile.
        expect(canvas, width - 1 - 8 * width / 160 - 1, y + height - 1, 0);
        canvas.core.stop();
    }
}
