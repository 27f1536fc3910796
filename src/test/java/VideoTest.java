import org.junit.Test;

/** Line drawing, seen on the game canvas. */
public class VideoTest {
    /** The DMG colours, which GB4ME sets when it starts. */
    private static final int[][] SCHEMES = BlockCodec.COLOR_SCHEMES;

    /** Tile n in one colour: eight rows of (low, high) from 0x8000 + 16 n. */
    static Rom solidTile(Rom rom, int n, int low, int high) {
        int address = 0x8000 + 16 * n;
        return rom.op(0x21, address & 0xFF, address >> 8, 0x06, 0x08)
                .op(0x3E, low, 0x22, 0x3E, high, 0x22, 0x05, 0x20, 0xF7);
    }

    /** OAM entry i: the sprite's top left corner at (x, y) on the screen. */
    private static Rom sprite(Rom rom, int i, int x, int y, int tile, int attributes) {
        // OAM holds y + 16 and x + 8, so a sprite at (0, 0) here covers the screen's top left
        // pixel.
        return rom.poke(0xFE00 + 4 * i, y + 16).poke(0xFE01 + 4 * i, x + 8).poke(0xFE02 + 4 * i, tile)
                .poke(0xFE03 + 4 * i, attributes);
    }

    private static void expect(GameBoyCanvas canvas, int[][] pixels) throws Exception {
        try {
            for (int[] p : pixels) {
                Host.expectPixel(canvas, p[0], p[1], p[2]);
            }
        } finally {
            // The core is stopped even when a pixel check fails.
            canvas.core.stop();
        }
    }

    @Test
    public void backgroundScrollsTheWindowCoversItAndBgpPicksTheShades() throws Exception {
        Rom rom = solidTile(solidTile(new Rom(), 1, 0xFF, 0xFF), 2, 0xFF, 0x00); // colours 3 and 1
        rom.poke(0x9800, 1).poke(0x9C00, 2).poke(0xFF43, 4).poke(0xFF42, 2).poke(0xFF4B, 87).poke(0xFF4A, 72)
                .poke(0xFF47, 0xD2).poke(0xFF40, 0xF1); // shades 2, 0, 1, 3; window on, its map at 0x9C00
        GameBoyCanvas canvas = rom.done().show("background.gb");
        int[] s = SCHEMES[0];
        // (0, 0) shows background (4, 2) in tile 1. (4, 0) reaches tile 0, colour 0, shade 2. WX
        // 87 starts the window at 87 - 7 = 80. (88, 72) is the window's second tile, which is also
        // 0.
        expect(canvas, new int[][] {{0, 0, s[3]}, {3, 5, s[3]}, {4, 0, s[2]},
                {0, 6, s[2]}, {80, 72, s[0]}, {87, 79, s[0]}, {79, 72, s[2]}, {80, 71, s[2]}, {88, 72, s[2]}});
    }

    @Test
    public void spritesFlipTakeTheirPaletteAndHideBehindTheBackgroundWhenAsked() throws Exception {
        Rom rom = solidTile(new Rom(), 1, 0xFF, 0xFF).poke(0x9800, 1).poke(0x8030, 0x80); // tile 3: one dot
        sprite(rom, 0, 20, 20, 3, 0x00);
        sprite(rom, 1, 40, 20, 3, 0x20); // X flip
        sprite(rom, 2, 60, 20, 3, 0x40); // Y flip
        sprite(rom, 3, 80, 20, 3, 0x10); // OBP1
        sprite(rom, 4, 0, 0, 3, 0x80); // behind a background colour 3
        sprite(rom, 5, 100, 20, 3, 0x80); // behind background colour 0: shows
        sprite(rom, 6, 120, 20, 3, 0x00);
        sprite(rom, 7, 120, 20, 3, 0x10); // the lower slot wins
        rom.poke(0xFF47, 0xE4).poke(0xFF48, 0xE4).poke(0xFF49, 0xE4).poke(0xFF40, 0x93);
        GameBoyCanvas canvas = rom.done().show("sprites.gb");
        int green = SCHEMES[2][1];
        // Background pixels are checked against scheme 0, OBP0 sprites against scheme 2 and OBP1
        // against scheme 3. Sprite 4's hidden dot leaves background shade 3.
        expect(canvas, new int[][] {{20, 20, green}, {21, 20, SCHEMES[0][0]},
                {47, 20, green}, {40, 20, SCHEMES[0][0]}, {60, 27, green}, {80, 20, SCHEMES[3][1]},
                {0, 0, SCHEMES[0][3]}, {100, 20, green}, {120, 20, green}});
    }

    @Test
    public void tallSpritesUseTwoTilesAndOnlyTenShowOnALine() throws Exception {
        Rom rom = new Rom().poke(0x8030, 0x80); // tile 3, the lower half of tile pair 2-3: one dot
        for (int i = 0; i < 11; i++) {
            sprite(rom, i, 10 * i, 60, 2, 0x00);
        }
        sprite(rom, 11, 130, 40, 3, 0x40); // Y flip turns the pair over
        // LCDC bit 2 makes sprites 8 by 16.
        rom.poke(0xFF48, 0xE4).poke(0xFF40, 0x97);
        GameBoyCanvas canvas = rom.done().show("tall-sprites.gb");
        int green = SCHEMES[2][1];
        // Tile 3's top row is row 8 of the pair, so the dot lands at y 68. Flipped over 16 rows it
        // lands at 40 + 7 = 47. The eleventh sprite, at x 100, is dropped.
        expect(canvas, new int[][] {{0, 68, green}, {90, 68, green},
                {100, 68, SCHEMES[0][0]}, {130, 47, green}, {130, 48, SCHEMES[0][0]}});
    }

    @Test
    public void colourGamesUsePalettesVramBank1AndTileAttributes() throws Exception {
        Rom rom = new Rom(0x03, 0, 2, true).poke(0xFF68, 0x80);
        for (int b : new int[] {0xFF, 0x7F, 0x1F, 0x00, 0xE0, 0x03, 0x00, 0x7C}) { // white, red, green, blue
            rom.poke(0xFF69, b);
        }
        // Index 0x12 is byte 18, which is palette 2, colour 1 at 8 bytes a palette. 0x03FF is full
        // red plus full green.
        rom.poke(0xFF68, 0x92).poke(0xFF69, 0xFF).poke(0xFF69, 0x03); // palette 2, colour 1: yellow
        rom.poke(0xFF6A, 0x8A).poke(0xFF6B, 0x1F).poke(0xFF6B, 0x7C); // sprite palette 1, colour 1: magenta
        solidTile(rom, 1, 0xFF, 0x00).poke(0x8060, 0x80).poke(0x8061, 0x80).poke(0x8030, 0x80); // 1; 6, 3: dots
        solidTile(rom.poke(0xFF4F, 1), 1, 0x00, 0xFF) // bank 1: tile 1 in colour 2, and attributes:
                .poke(0x9801, 0x08).poke(0x9802, 0x02).poke(0x9803, 0x20).poke(0x9804, 0x40).poke(0xFF4F, 0);
        // Bank 0 has to be selected again first, or these tile numbers would overwrite the
        // attributes.
        rom.poke(0x9800, 1).poke(0x9801, 1).poke(0x9802, 1).poke(0x9803, 6).poke(0x9804, 6);
        sprite(rom, 0, 50, 50, 3, 0x01).poke(0xFF40, 0x93);
        // Tile 6's dot is colour 3, blue in palette 0. X flip moves it to x 31 and Y flip to y 7.
        // The sprite's attribute 0x01 selects sprite palette 1.
        expect(rom.done().show("colour.gb"), new int[][] {{0, 0, 0xFF0000}, {8, 0, 0x00FF00},
                {16, 0, 0xFFFF00}, {31, 0, 0x0000FF}, {24, 0, 0xFFFFFF}, {32, 7, 0x0000FF},
                {32, 0, 0xFFFFFF}, {50, 50, 0xFF00FF}});
    }
}
