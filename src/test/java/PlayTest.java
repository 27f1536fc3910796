/*
 * Starts small ROMs from the main list and reads the canvas: a DMG game drawn in colour scheme 0,
 * a colour game drawn in its own palette, and the frame rate the canvas reports. tileAtTopLeft
 * points map entry 0 at a tile of colour 3, so only the top left 8x8 block differs from the rest.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /** Fills tile 1 with colour 3 and puts it at the top left of the background map. */
    private static Rom tileAtTopLeft(boolean cgb) {
        Rom rom = new Rom(0x03, 0, 2, cgb);
        // Tile 1 starts at 0x8010; sixteen bytes of 0xFF set both bit planes of all eight rows,
        // colour 3 in each pixel.
        rom.op(0x21, 0x10, 0x80, 0x06, 0x10, 0x3E, 0xFF); // LD HL,0x8010; LD B,16; LD A,0xFF
        rom.op(0x22, 0x05, 0x20, 0xFC); // loop: LD (HL+),A; DEC B; JR NZ,loop
        return rom.op(0x3E, 0x01, 0xEA, 0x00, 0x98); // LD A,1; LD (0x9800),A
    }

    @Test
    public void aDmgGameShowsWhatItDrewInTheColourScheme() throws Exception {
        Host.addRom("dmg.gb", tileAtTopLeft(false).done().bytes);
        GB4ME midlet = Host.start();
        Host.choose(midlet, "dmg.gb");
        GameBoyCanvas canvas = Host.current(midlet, GameBoyCanvas.class);
        Host.expectPixel(canvas, 0, 0, BlockCodec.COLOR_SCHEMES[0][3]);
        Host.expectPixel(canvas, 7, 7, BlockCodec.COLOR_SCHEMES[0][3]);
        Host.expectPixel(canvas, 8, 0, BlockCodec.COLOR_SCHEMES[0][0]);
        Host.expectPixel(canvas, 159, 143, BlockCodec.COLOR_SCHEMES[0][0]);
        canvas.core.stop();
    }

    @Test
    public void aColourGameShowsItsOwnPalette() throws Exception {
        Rom rom = tileAtTopLeft(true).op(0x3E, 0x80, 0xE0, 0x68); // BCPS: palette 0, auto-increment
        // Each colour is two bytes, low byte first, five bits a channel with red lowest: 0x7FFF is
        // white, 0x0000 black, and 0x001F, colour 3, is red.
        for (int b : new int[] {0xFF, 0x7F, 0, 0, 0, 0, 0x1F, 0x00}) { // white, black, black, red
            rom.op(0x3E, b, 0xE0, 0x69);
        }
        Host.addRom("cgb.gb", rom.done().bytes);
        GB4ME midlet = Host.start();
        Host.choose(midlet, "cgb.gb");
        GameBoyCanvas canvas = Host.current(midlet, GameBoyCanvas.class);
        Host.expectPixel(canvas, 0, 0, 0xFF0000);
        Host.expectPixel(canvas, 8, 0, 0xFFFFFF);
        canvas.core.stop();
    }

    @Test
    public void theGameRunsAtSixtyFramesASecond() throws Exception {
        GameBoyCanvas canvas = tileAtTopLeft(false).done().show("pace.gb");
        // After 2.5 s of play the fps text, with fps removed, must parse as a number from 55 to
        // 63.
        Thread.sleep(2500);
        canvas.core.stop();
        int fps = Integer.parseInt(canvas.fpsText.replace("fps", ""));
        assertTrue("fps " + fps, fps >= 55 && fps <= 63);
    }
}
