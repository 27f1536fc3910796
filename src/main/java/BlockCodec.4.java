public final class BlockCodec implements Runnable {
    private static final int DEFAULT_FRAME_INTERVAL = 1;
    private static final int SCAN_BUFFER_OFFSET = 7;

    private int interruptFlags;
    private static final int[] chainFlags;
    private int cyclesLeft;
    private int dmaDestination;
    private int offset;
    private int ramOffset;
    private int bankOffset;
    private int columnOffset;
    private int flagResult;
    private int flagHalf;
    private int flagSubtract;
    private boolean eiPending;
    private int oamCounter;
    private int lcdMode;
    private int bgTileBase2;
    private int pressedKeys;
    private boolean cgbMode;
    private int fetchX;
    private int mbcType;
    private boolean doubleHeight;
    private int bankOffset2;
    private int bankSelect;
    private boolean flagA;
    private byte[][] romBanks;
    private final int[] registers = new int[256];
    private final byte[][] blockBuffers = new byte[8][4096];
    public byte[][] outputBlocks;
    private final byte[] lineBuffer = new byte[176];
    private final boolean[] codeUsed = new boolean[176];
    private final ObjectState[] frames = new ObjectState[10];

    private int bitCount;
    private int bitBuffer;
    private int scrollLatchY;
    private int groupIndex;
    private int bgTileBase;
    private int bgMapBase;
    private int bgScrollX;
    private int bgScrollY;
    private int codeBits;
    private int maxCode;
    private int minCode;
    private int objMapBase;
    private int blockIndex;
    private int frameIndex;
    private int errorCount;

    private final ObjectState[] frameSlots = new ObjectState[40];

    private final byte[][][] contextTables = new byte[2][2][4096];
    private final int[] colorIndexTable = new int[128];

    private final char[][] decodedTiles = new char[1024][(8)];
    private final boolean[] tileDirty = new boolean[1024];
    private int frameInterval = DEFAULT_FRAME_INTERVAL;
    private int frameTick;
    private int bitsLeft;
    private final int[] repeatDistances = new int[8];
    private final GameBoyCanvas source;

    private final int readByte2(int addr) {
        // Addresses are dispatched per 8KB region, and each region is stored as 4KB pages.
        switch (((addr >> 12) & 0x0E)) {
        case 0x0:
        case 0x2: // fixed ROM banks
            return (romBanks[(addr >> 12) & 3][addr & 0xfff]) & 0xff;
        case 0x4:
        case 0x6: // switchable ROM bank
            // Each switchable bank spans four 4KB pages. With bankOffset2=3, 0x5123 reads
            // romBanks[13][0x123].
            return (romBanks[bankOffset2 * 4 + ((addr >> 12) & 3)][addr & 0xfff]) & 0xff;
        case 0x8: // vram0, vram1
            // Bit 0 of registers[0x4F] picks the bank, and address bit 12 picks the 4KB half.
            return contextTables[registers[0x4F] & 1][(addr >> 12) & 1][addr & 0xfff] & 0xff;
        case 0xA: // ram
            if (!flagA && mbcType == 195) {
                return 0x01;
            } else if (!flagA) {
                return 0xff;
            } else {
                if ((bitsLeft & 8) != 0) { // a latched register is selected instead of a RAM bank
                    return (repeatDistances[bitsLeft & 0x7]);
                } else {
                    // Each RAM bank is two 4KB arrays, indexed bankSelect*2 plus address bit 12.
                    return (outputBlocks[(bankSelect * 2) + ((addr >> 12) & 1)][addr & 0xfff]) & 0xff;
                }
            }
        case 0xC: // work RAM
            if ((addr & 0xF000) == 0xC000)
                return blockBuffers[0][addr & 0xfff] & 0xff;
            else {
                // A bank value of 0 reads bank 1, so 0xD000-0xDFFF never shows bank 0.
                int bank = registers[0x70] & 7;
                return blockBuffers[bank != 0 ? bank : 1][addr & 0xfff] & 0xff;
            }
        case 0xE:
            if (addr < 0xFE00) {
                // Clearing bit 13 mirrors 0xE000-0xFDFF onto 0xC000-0xDDFF, so 0xE123 reads
                // 0xC123.
                return readByte2(addr & 0xdFFF);
            } else if ((addr & 0xff00) == 0xfe00) { // OAM
                if (addr < 0xFEA0) {
                    // Four bytes per object. Offsets below 0xA0 give slots 0..39, and
                    // 0xFEA0-0xFEFF reads 0xff.
                    ObjectState obj = frameSlots[((addr) & 0xff) >> 2];
                    switch (addr & 0x3) {
                    case 0:
                        return obj.positionX;
                    case 1:
                        return obj.positionY;
                    case 2:
                        return obj.width;
                    case 3:
                        return obj.height;
                    }

                }
                return 0xff;
                // sound registers
            } else if (addr >= 0xFF10 && addr <= 0xFF3F) {
                return 0;
            } else if ((addr & 0xff80) == 0xff80 && addr != 0xffff) { // registers
                return ((registers[0xff & addr]));

            } else if (addr == 0xffff) { // IE
                return readIoRegister(addr & 0xff);
            } else { // I/O registers
                return readIoRegister(addr & 0xff);
            }

        }
        // never
        return 0xff;
    }

    /**
     * Selects bank 1 for the switchable ROM window and bank 0 for RAM, and disables RAM reads,
     * before remapping.
     */
    private final void reset3() {
        bankOffset2 = 1;
        bankSelect = 0;
        flagA = false;
        updateRomMapping();
    }

    /**
     * No check is made here. Any value of 1 or less behaves as 1 in tickFrame.
     */
    public void setFrameInterval(int param) {
        this.frameInterval = param;
    }

    /**
     * Rebuilds one row-packed tile only when tileDirty is set, clearing the flag first. Bit 9 of
     * icode picks the outer contextTables index, bit 8 the 4KB page, and the low 8 bits the
     * 16-byte tile, so icode must stay below 1024.
     */
    private final void decodeTile(int icode) {
        if (!tileDirty[icode]) {
            return;
        }
        tileDirty[icode] = false;
        byte[] tilebanks = contextTables[icode >> 9][(icode >> 8) & 1];

        for (int j = 0; j < 8; j++) {
            int index = (((icode & 0xff) << 4) | (j << 1));

            int mergedTiles = 0;

            int b1 = tilebanks[index];
            // Shifted left once so its bit lands at position 1, as the high bit of each 2-bit
            // colour id.
            int b2 = tilebanks[index + 1] << 1;

            // Bits are read from bit 0 upward while the result shifts left, so the leftmost pixel
            // ends in bits 0-1 and the rightmost in bits 14-15. For b1=0x80, b2=0x00 the row is
            // 0x0001.
            for (int i = 0; i < 8; i++) {
                mergedTiles = (mergedTiles << 2) | (b1 & 0x01) | (b2 & 0x02);
                b2 = b2 >> 1;
                b1 = b1 >> 1;
            }
            decodedTiles[icode][j] = (char) mergedTiles;
            // eight 2-bit colour ids packed per row
        }
    }

    private final void collectSprites() {
        bitCount = 0;
        if ((registers[0x40] & 2) == 0)
            return;

        for (int i = 0; i < 40; i++) {// objects
            ObjectState currentObject = frameSlots[i];
            int xPos = currentObject.positionX;
            int yPos = currentObject.positionY;
            boolean twoTiles = (registers[0x40] & 4) != 0;

            // positionX is compared with the current line. With positionX=20 and line 4, yTile is
            // 0. The row range is 0..15 for tall objects and 0..7 otherwise.
            if (bitBuffer >= xPos || bitBuffer + 2 * 8 < xPos)
                continue;
            if (!twoTiles && bitBuffer + 8 >= xPos)
                continue;

            int yTile = bitBuffer + 2 * 8 - xPos;

            // Attributes are decoded only while enabled is set, then cached. Later lines reuse the
            // cached fields until enabled is set again.
            if (currentObject.enabled) {
                currentObject.enabled = false;
                int ctile = currentObject.width;
                int attr = currentObject.height;

                currentObject.looping = (attr & 0x20) != 0; // X flip
                currentObject.finished = (attr & 0x40) != 0; // Y flip
                if (cgbMode) {
                    // In cgb mode attribute bit 3 adds 512 to the tile index, which selects the
                    // other contextTables bank in decodeTile.
                    currentObject.delay = ctile | ((attr & 8) << 6);
                    // Palette base in the line buffer: 32 plus 4 per palette, so attr&7 = 5 gives
                    // 52.
                    currentObject.velocityX = 32 + ((attr & 7) << 2);
                } else {
                    currentObject.delay = ctile;
                    currentObject.velocityX = 32 + ((attr & 16) >> 2);
                }
                currentObject.visible = (attr & 0x80) != 0;
            }
            if (twoTiles) { // 8x16 sprites
                // Tall objects always start from the even tile. The odd tile holds rows 8..15, and
                // Y flip swaps the two tiles and mirrors the row within the tile.
                currentObject.delay &= 0xfffffffe;
                if (yTile >= 8) {
                    yTile = yTile - 8;
                    currentObject.delay++;
                }
                if (currentObject.finished) {
                    currentObject.delay ^= 1;
                }
            }

            currentObject.velocityY = yPos - 8;
            currentObject.frameIndex = currentObject.finished ? (7 - yTile) : yTile;
            decodeTile(currentObject.delay);
            frames[bitCount] = currentObject;

            bitCount++;
            // At most ten objects per line are kept, taken in slot order. Later slots on the same
            // line are dropped.
            if (bitCount == 10)
                break;
        }
    }

    private final void drawSprites() {
        int count = bitCount;
        if (count == 0)
            return;
        byte[] buffer = lineBuffer;

        // Walks the kept objects from last to first. Where writes are unconditional, the lowest
        // slot is written last and stays on top.
        while (count != 0) {
            ObjectState object = frames[count - 1];

            int yPos = object.velocityY;
            // Objects with x outside -7..159 are skipped. Adding 7 then keeps indices within
            // 0..173 of the 176-byte line. This offset must match SCAN_BUFFER_OFFSET.
            if (yPos >= 160 || yPos <= -8) {
                count--;
                continue;
            }
            yPos = yPos + 7;
            int palOffset = object.velocityX;
            char chunks = decodedTiles[object.delay][object.frameIndex];

            // Sprite colour 0 is never written. With the visible bit, a pixel is written only
            // where the line's low two bits are 0.
            if (object.visible) {
                // drawn only where the line still has colour 0
                if (object.looping) {
                    int c;
                    if ((c = (chunks) & 0x3) != 0) {
                        if ((buffer[yPos + 7] & 3) == 0)
                            buffer[yPos + 7] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 2) & 0x3) != 0) {
                        if ((buffer[yPos + 6] & 3) == 0)
                            buffer[yPos + 6] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 4) & 0x3) != 0) {
                        if ((buffer[yPos + 5] & 3) == 0)
                            buffer[yPos + 5] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 6) & 0x3) != 0) {
                        if ((buffer[yPos + 4] & 3) == 0)
                            buffer[yPos + 4] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 8) & 0x3) != 0) {
                        if ((buffer[yPos + 3] & 3) == 0)
                            buffer[yPos + 3] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 10) & 0x3) != 0) {
                        if ((buffer[yPos + 2] & 3) == 0)
                            buffer[yPos + 2] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 12) & 0x3) != 0) {
                        if ((buffer[yPos + 1] & 3) == 0)
                            buffer[yPos + 1] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 14) & 0x3) != 0) {
                        if ((buffer[yPos] & 3) == 0)
                            buffer[yPos] = (byte) (palOffset | c);
                    }
                } else {
                    int c;
                    if ((c = (chunks >> 14) & 0x3) != 0) {
                        if ((buffer[yPos + 7] & 3) == 0)
                            buffer[yPos + 7] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 12) & 0x3) != 0) {
                        if ((buffer[yPos + 6] & 3) == 0)
                            buffer[yPos + 6] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 10) & 0x3) != 0) {
                        if ((buffer[yPos + 5] & 3) == 0)
                            buffer[yPos + 5] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 8) & 0x3) != 0) {
                        if ((buffer[yPos + 4] & 3) == 0)
                            buffer[yPos + 4] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 6) & 0x3) != 0) {
                        if ((buffer[yPos + 3] & 3) == 0)
                            buffer[yPos + 3] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 4) & 0x3) != 0) {
                        if ((buffer[yPos + 2] & 3) == 0)
                            buffer[yPos + 2] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 2) & 0x3) != 0) {
                        if ((buffer[yPos + 1] & 3) == 0)
                            buffer[yPos + 1] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks) & 0x3) != 0) {
                        if ((buffer[yPos] & 3) == 0)
                            buffer[yPos] = (byte) (palOffset | c);
                    }
                }

            } else if (cgbMode) {
                // A pixel is written when codeUsed is set for it or the line there still has
                // colour 0.
                final boolean[] checks = codeUsed;
                if (object.looping) {
                    int c;
                    if ((c = (chunks) & 0x3) != 0) {
                        if (checks[yPos + 7] || (buffer[yPos + 7] & 3) == 0)
                            buffer[yPos + 7] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 2) & 0x3) != 0) {
                        if (checks[yPos + 6] || (buffer[yPos + 6] & 3) == 0)
                            buffer[yPos + 6] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 4) & 0x3) != 0) {
                        if (checks[yPos + 5] || (buffer[yPos + 5] & 3) == 0)
                            buffer[yPos + 5] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 6) & 0x3) != 0) {
                        if (checks[yPos + 4] || (buffer[yPos + 4] & 3) == 0)
                            buffer[yPos + 4] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 8) & 0x3) != 0) {
                        if (checks[yPos + 3] || (buffer[yPos + 3] & 3) == 0)
                            buffer[yPos + 3] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 10) & 0x3) != 0) {
                        if (checks[yPos + 2] || (buffer[yPos + 2] & 3) == 0)
                            buffer[yPos + 2] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 12) & 0x3) != 0) {
                        if (checks[yPos + 1] || (buffer[yPos + 1] & 3) == 0)
                            buffer[yPos + 1] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 14) & 0x3) != 0) {
                        if (checks[yPos] || (buffer[yPos] & 3) == 0)
                            buffer[yPos] = (byte) (palOffset | c);
                    }

                } else {

                    int c;
                    if ((c = (chunks >> 14) & 0x3) != 0) {
                        if (checks[yPos + 7] || (buffer[yPos + 7] & 3) == 0)
                            buffer[yPos + 7] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 12) & 0x3) != 0) {
                        if (checks[yPos + 6] || (buffer[yPos + 6] & 3) == 0)
                            buffer[yPos + 6] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 10) & 0x3) != 0) {
                        if (checks[yPos + 5] || (buffer[yPos + 5] & 3) == 0)
                            buffer[yPos + 5] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 8) & 0x3) != 0) {
                        if (checks[yPos + 4] || (buffer[yPos + 4] & 3) == 0)
                            buffer[yPos + 4] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 6) & 0x3) != 0) {
                        if (checks[yPos + 3] || (buffer[yPos + 3] & 3) == 0)
                            buffer[yPos + 3] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 4) & 0x3) != 0) {
                        if (checks[yPos + 2] || (buffer[yPos + 2] & 3) == 0)
                            buffer[yPos + 2] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks >> 2) & 0x3) != 0) {
                        if (checks[yPos + 1] || (buffer[yPos + 1] & 3) == 0)
                            buffer[yPos + 1] = (byte) (palOffset | c);
                    }
                    if ((c = (chunks) & 0x3) != 0) {
                        if (checks[yPos] || (buffer[yPos] & 3) == 0)
                            buffer[yPos] = (byte) (palOffset | c);
                    }

                }

            } else if (object.looping) {
                int c;
                if ((c = (chunks) & 0x3) != 0) {
                    buffer[yPos + 7] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 2) & 0x3) != 0) {
                    buffer[yPos + 6] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 4) & 0x3) != 0) {
                    buffer[yPos + 5] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 6) & 0x3) != 0) {
                    buffer[yPos + 4] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 8) & 0x3) != 0) {
                    buffer[yPos + 3] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 10) & 0x3) != 0) {
                    buffer[yPos + 2] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 12) & 0x3) != 0) {
                    buffer[yPos + 1] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 14) & 0x3) != 0) {
                    buffer[yPos] = (byte) (palOffset | c);
                }

            } else {

                int c;
                if ((c = (chunks >> 14) & 0x3) != 0) {
                    buffer[yPos + 7] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 12) & 0x3) != 0) {
                    buffer[yPos + 6] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 10) & 0x3) != 0) {
                    buffer[yPos + 5] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 8) & 0x3) != 0) {
                    buffer[yPos + 4] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 6) & 0x3) != 0) {
                    buffer[yPos + 3] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 4) & 0x3) != 0) {
                    buffer[yPos + 2] = (byte) (palOffset | c);
                }
                if ((c = (chunks >> 2) & 0x3) != 0) {
                    buffer[yPos + 1] = (byte) (palOffset | c);
                }
                if ((c = (chunks) & 0x3) != 0) {
                    buffer[yPos] = (byte) (palOffset | c);
                }

            }

            count--;
        }
    }

    private final void latchWindow() {
        // The window position is latched only on frames that are rendered.
        if (frameTick != 0)
            return;

        maxCode = registers[0x4A];
    }

    /**
     * renderFrame runs on the first tick of each group of frameInterval frames. With an interval
     * of 3, frames 0, 3 and 6 are drawn, and renderLine and latchWindow do nothing on the others.
     * An interval of 1 or less renders every frame.
     */
    private final void tickFrame() {
        if (frameTick == 0) {
            source.renderFrame(frameInterval);
        }

        frameTick++;

        if (frameTick >= frameInterval) {
            frameTick = 0;
        }
    }

    private final void renderLine() {
        if (frameTick != 0) {
            return;
        }

        if ((registers[0x40] & 0x80) == 0)
            return;

        // synchronise latches
        bitBuffer = registers[0x44];

        scrollLatchY = registers[0x43];

        // Wraps within the 256-pixel map. A scroll of 250 on line 10 gives row 4.
        groupIndex = (registers[0x42] + bitBuffer) & 0xFF;
        bgTileBase = scrollLatchY >> 3;
        bgMapBase = groupIndex >> 3;
        bgScrollX = scrollLatchY & 0x7;
        bgScrollY = groupIndex & 0x7;
        codeBits = registers[0x4B];
        // With line 50 and maxCode 40 this gives tile row 1 and row-in-tile 2. It is negative when
        // the line is above maxCode.
        minCode = (bitBuffer - maxCode) >> 3;
        objMapBase = (bitBuffer - maxCode) & 7;

        blockIndex = (registers[0x40] & 8) >> 3;
        frameIndex = (registers[0x40] & 0x40) >> 6;
        // This is 0 or 2, not 0 or 1.
        errorCount = (registers[0x40] & 0x10) >> 3;

        // Must run before the fill calls so that bitCount is current when sprites are drawn.
        collectSprites();

        if (cgbMode) {

            fillBackgroundTilesAttr();
            fillWindowTilesAttr();
            if (bitCount != 0) {
                drawSprites();
            }
        } else {
            fillBackgroundTiles();
            fillWindowTiles();
            if (bitCount != 0) {
                drawSprites();
            }
        }
        source.drawScanline(lineBuffer, SCAN_BUFFER_OFFSET, bitBuffer);
    }

    private final void updateColor(int index) {
        // Two table bytes per colour, low byte first, masked to 15 bits.
        final int col16 = (colorIndexTable[index << 1] | (colorIndexTable[(index << 1) | 1] << 8)) & 0x7fff;

        int r = (col16 & 0x1f) << 3;
        int g = (col16 & 0x03E0) >> 2;
        int b = (col16 & 0x7C00) >> 7;

        // Copies the top three bits into the low three so 5-bit 31 expands to 255, not 248.
        r = r | (r >> 5);
        g = g | (g >> 5);
        b = b | (b >> 5);

        source.setPaletteColor(index, r, g, b);
    }

    private final void setPalette(int index, int value) {
        // Unchanged bytes return early, so setPaletteColor runs only on a change.
        if (colorIndexTable[index] == value) {
            return;
        }
        colorIndexTable[index] = value;
        // Converts the byte index 0..127 into colour number 0..63.
        index >>= 1; // 2 bytes per colour
        updateColor(index);
    }
}
