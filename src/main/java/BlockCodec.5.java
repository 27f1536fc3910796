public final class BlockCodec implements Runnable {
    private int interruptFlags, interruptEnable;
    private static final int[] shiftTable;

    private int cyclesLeft, dmaDestination, bias;
    private int ramOffset, bankOffset, columnOffset;
    private int flagResult, flagHalf, flagSubtract;
    private boolean active;
    private int oamCounter, lcdMode;
    private int fractionAcc, cycleBudget, total;
    private int bgTileBase2, pressedKeys;
    private boolean cgbMode;

    private int fetchX, mbcType, bankOffset2, bankSelect, romBankCount, ramBankCount;
    private boolean flagB;

    private byte[][] romBanks; // ROM banks for reading
    public String romName;
    
    private final int[] registers = new int[256];

    public byte[][] outputBlocks; // cartridge RAM banks

    /** @see #fillTileRow */
    public static final int[][] pairTable;

    /**
     * 21 tiles of 8 pixels, plus up to 7 pixels of scroll offset, need 175 bytes.
     */
    private final byte[] lineBuffer = new byte[176];

    /**
     * Per-pixel priority flags, indexed like lineBuffer.
     */
    private final boolean[] codeUsed = new boolean[176];

    private int bitCount, bitBuffer, bgTileBase, bgMapBase, bgScrollX, bgScrollY, codeBits, maxCode, minCode, objMapBase, blockIndex, frameIndex, errorCount;
    private final ObjectState[] frameSlots = new ObjectState[40];

    /**
     * Indexed as [VRAM bank][4K half][offset]; writeVram picks the half from address bit 12.
     */
    private final byte[][][] contextTables = new byte[2][2][4096]; // VRAM banks

    /** character data decoded */
    private final char[][] decodedTiles = new char[1024][8];

    /**
     * Tiles whose decoded rows need refreshing after a VRAM write.
     */
    private final boolean[] tileDirty = new boolean[1024];

    /** Background tile indices. */
    private int[] historyA = new int[64];

    /** Window tile indices. */
    private int[] historyB = new int[64];

    private static final int[] flagTable;

    private boolean hasHeader;

    /** Real-time clock registers and latch state. */
    private int bitsLeft, prefixLen, rtcDays, rtcHours, rtcMinutes, copyFrom, copyLen, literalCount, matchCount;

    private final int[] repeatDistances = new int[8];

    private static final int[] lengthTable;

    private static final byte[] batteryTable;

    private static final byte[] ramBatteryTable;

    private static final int[] bitMasks;

    private static final byte[] bitWidths;

    private final GameBoyCanvas source;

    /**
     * Converts the packed colour pairs of one palette to 15-bit palette entries.
     */
    private final void fillTileRow(int base, int row, int bits) {
        int[] pairs = pairTable[row];
        if (cgbMode) {
            return;
        }
        int i = 0;
        // Each step uses two bits of bits and writes two palette bytes, so four colours fill eight
        // bytes from base.
        while (i < 8) {
            int pair = pairs[(bits >> i) & 3];
            // Keeps the top five bits of each 8-bit channel and packs them into 15 bits, written
            // low byte first. For example, 0xFFFFFF becomes 0x7FFF and is written as 0xFF then
            // 0x7F.
            int packed = (pair & 0xf8) >> 3 | (pair & 0xf800) >> 6 | (pair & 0xf80000) >> 9;
            setPalette(base + i, packed & 255);
            setPalette(base + i + 1, packed >> 8);
            i += 2;
        }
    }

    /**
     * Writes a byte to the currently selected VRAM bank.
     */
    private final void writeVram(int address, int value) {
        int bank = registers[79] & 1;
        contextTables[bank][((address) >> 12) & 1][(address) & 4095] = (byte) value;
        // ダーティフラグ処理
        if (address < 6144) {
            // Tile data occupies the first 6144 bytes, at 16 bytes per tile, so there are 384
            // tiles per bank. Bank 1 tiles start at index 512; for example, address 0x0010 in bank
            // 1 marks tile 513. Writes at 6144 and above mark no tile.
            tileDirty[(bank << 9) + (address >> 4)] = true;
        }
    }

    private final void markAllTilesDirty() {
        for (int i = 0; i < tileDirty.length; i++) {
            tileDirty[i] = true;
        }
    }

    private final void initTileCache() {
        if (!cgbMode) {
            fillTileRow(0x00, 0x0, registers[71]);
            fillTileRow(0x08, 0x1, registers[71]);
            fillTileRow(0x40, 0x2, registers[72]);
            fillTileRow(0x48, 0x3, registers[73]);
        }
        for (int index = 0; index < 64; index++) {
            updateColor(index);
        }
    }

    private final void initVideo() {
        latchWindow();
        markAllTilesDirty();
        initTileCache();
        for (int i = 0; i < 40; i++) {
            frameSlots[i] = new ObjectState();
        }
    }

    private final void readTileIndices(int table, int row, int start, int count, int[] out) {
        // The two maps sit at 0x0800 and 0x0c00 within the upper 4K half of bank 0, with 32
        // entries per row. Columns wrap at 32 below.
        int base = (table != 0 ? 0x0c00 : 0x0800) + (row * 32);
        byte[] map = contextTables[0][1];
        int errCount = errorCount;
        if (cgbMode) {
            byte[] attrs = contextTables[1][1];
            for (int n = 0; n < count; ++n) {
                int col = (start + n) & 0x1f;
                byte tile = map[base + col];
                byte attr = attrs[base + col];
                // In unsigned mode tiles run 0–255. Otherwise the signed byte lands in 128–383,
                // e.g. 0x80 gives 128 and 0x7F gives 383. Attribute bit 3 adds 512 to select the
                // bank 1 tile, matching the tileDirty layout.
                out[n] = (errCount != 0 ? ((int) tile & 0xff) : 256 + (int) tile) | ((attr & 8) << 6);
                // Attributes are stored 32 slots after the indices, so out needs at least 32 +
                // count entries. Here count is at most 21, which fits the 64-entry arrays.
                out[n + 32] = attr;
            }
        } else {
            for (int n = 0; n < count; ++n) {
                byte tile = map[base + ((start + n) & 0x1f)];
                out[n] = errCount != 0 ? ((int) tile & 0xff) : 256 + (int) tile;
            }
        }
    }

    private final void fillBackgroundTiles() {
        int[] indices = historyA;
        readTileIndices(blockIndex, bgMapBase, bgTileBase, 21, indices);
        // bgScrollX must stay within 0–7. The 21 tiles then write offsets up to 7 + 167 = 174,
        // inside the 176-byte line buffer.
        int offset = 7 - bgScrollX;
        byte[] buf = lineBuffer;
        
        for (int i = 0; i < 21; i++) {
            int tileIndex = indices[i];
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][bgScrollY];
            buf[offset] = (byte) (cell & 3);
            buf[offset + 1] = (byte) ((cell >> 2) & 3);
            buf[offset + 2] = (byte) ((cell >> 4) & 3);
            buf[offset + 3] = (byte) ((cell >> 6) & 3);
            buf[offset + 4] = (byte) ((cell >> 8) & 3);
            buf[offset + 5] = (byte) ((cell >> 10) & 3);
            buf[offset + 6] = (byte) ((cell >> 12) & 3);
            buf[offset + 7] = (byte) ((cell >> 14) & 3);
            offset += 8;
        }
    }

    private final void fillBackgroundTilesAttr() {
        int[] indices = historyA;
        readTileIndices(blockIndex, bgMapBase, bgTileBase, 21, indices);
        int offset = 7 - bgScrollX;
        byte[] buf = lineBuffer;
        boolean[] flags = codeUsed;

        for (int i = 0; i < 21; i++) {
            int tileIndex = indices[i];
            int attr = indices[i + 32];
            // The palette number times four, plus the 2-bit colour, gives each pixel's value in
            // lineBuffer.
            int palette = (attr & 7) << 2;
            boolean flipX = (attr & 32) != 0;
            boolean flipY = (attr & 64) != 0;
            decodeTile(tileIndex);
            // A vertical flip reads row 7 - bgScrollY instead.
            char cell = decodedTiles[tileIndex][flipY ? 7 - bgScrollY : bgScrollY];
            // A horizontal flip emits pixels starting from the high bits.
            if (flipX) {
                buf[offset] = (byte) ((int) (cell >> 14) & 3 | palette);
                buf[offset + 1] = (byte) ((int) (cell >> 12) & 3 | palette);
                buf[offset + 2] = (byte) ((int) (cell >> 10) & 3 | palette);
                buf[offset + 3] = (byte) ((int) (cell >> 8) & 3 | palette);
                buf[offset + 4] = (byte) ((int) (cell >> 6) & 3 | palette);
                buf[offset + 5] = (byte) ((int) (cell >> 4) & 3 | palette);
                buf[offset + 6] = (byte) ((int) (cell >> 2) & 3 | palette);
                buf[offset + 7] = (byte) ((int) cell & 3 | palette);
            } else {
                buf[offset] = (byte) ((int) cell & 3 | palette);
                buf[offset + 1] = (byte) ((int) (cell >> 2) & 3 | palette);
                buf[offset + 2] = (byte) ((int) (cell >> 4) & 3 | palette);
                buf[offset + 3] = (byte) ((int) (cell >> 6) & 3 | palette);
                buf[offset + 4] = (byte) ((int) (cell >> 8) & 3 | palette);
                buf[offset + 5] = (byte) ((int) (cell >> 10) & 3 | palette);
                buf[offset + 6] = (byte) ((int) (cell >> 12) & 3 | palette);
                buf[offset + 7] = (byte) ((int) (cell >> 14) & 3 | palette);
            }
            // Priority flags are written only when bitCount is nonzero; otherwise codeUsed keeps
            // its earlier contents.
            if (bitCount != 0) {
                boolean priority = (attr & 128) == 0;
                flags[offset] = priority;
                flags[offset + 1] = priority;
                flags[offset + 2] = priority;
                flags[offset + 3] = priority;
                flags[offset + 4] = priority;
                flags[offset + 5] = priority;
                flags[offset + 6] = priority;
                flags[offset + 7] = priority;
            }
            offset += 8;
        }
    }

    private final void fillWindowTiles() {
        // Skips the line when the start column is outside 0–166, or when maxCode is negative or
        // above bitBuffer.
        if (!(codeBits >= 0 && codeBits < 167 && maxCode >= 0 && maxCode <= bitBuffer)) {
            return;
        }
        if ((registers[64] & 32) == 0) {
            return;
        }
        int[] indices = historyB;
        readTileIndices(frameIndex, minCode, 0, 21 - (codeBits >> 3), indices);
        int offset = codeBits;
        byte[] buf = lineBuffer;
        // With codeBits = 7 all 21 tiles are drawn; with codeBits = 160 only one is. The last byte
        // written is at 168 + (codeBits mod 8) at most, so every accepted codeBits fits in 176
        // bytes.
        for (int i = 0; i < 21 - (codeBits >> 3); i++) {
            int tileIndex = indices[i];
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][objMapBase];
            buf[offset] = (byte) (cell & 3);
            buf[offset + 1] = (byte) ((cell >> 2) & 3);
            buf[offset + 2] = (byte) ((cell >> 4) & 3);
            buf[offset + 3] = (byte) ((cell >> 6) & 3);
            buf[offset + 4] = (byte) ((cell >> 8) & 3);
            buf[offset + 5] = (byte) ((cell >> 10) & 3);
            buf[offset + 6] = (byte) ((cell >> 12) & 3);
            buf[offset + 7] = (byte) ((cell >> 14) & 3);
            offset += 8;
        }
    }

    private final void fillWindowTilesAttr() {
        if (!(codeBits >= 0 && codeBits < 167 && maxCode >= 0 && maxCode <= bitBuffer)) {
            return;
        }
        if ((registers[64] & 32) == 0) {
            return;
        }
        int[] indices = historyB;
        readTileIndices(frameIndex, minCode, 0, 21 - (codeBits >> 3), indices);
        int offset = codeBits;
        byte[] buf = lineBuffer;
        boolean[] flags = codeUsed;
        for (int i = 0; i < 21 - (codeBits >> 3); i++) {
            int tileIndex = indices[i];
            int attr = indices[i + 32];
            int palette = (attr & 7) << 2;
            boolean flipX = (attr & 32) != 0;
            boolean flipY = (attr & 64) != 0;
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][flipY ? 7 - objMapBase : objMapBase];
            if (flipX) {
                buf[offset] = (byte) ((int) (cell >> 14) & 3 | palette);
                buf[offset + 1] = (byte) ((int) (cell >> 12) & 3 | palette);
                buf[offset + 2] = (byte) ((int) (cell >> 10) & 3 | palette);
                buf[offset + 3] = (byte) ((int) (cell >> 8) & 3 | palette);
                buf[offset + 4] = (byte) ((int) (cell >> 6) & 3 | palette);
                buf[offset + 5] = (byte) ((int) (cell >> 4) & 3 | palette);
                buf[offset + 6] = (byte) ((int) (cell >> 2) & 3 | palette);
                buf[offset + 7] = (byte) ((int) cell & 3 | palette);
            } else {
                buf[offset] = (byte) ((int) cell & 3 | palette);
                buf[offset + 1] = (byte) ((int) (cell >> 2) & 3 | palette);
                buf[offset + 2] = (byte) ((int) (cell >> 4) & 3 | palette);
                buf[offset + 3] = (byte) ((int) (cell >> 6) & 3 | palette);
                buf[offset + 4] = (byte) ((int) (cell >> 8) & 3 | palette);
                buf[offset + 5] = (byte) ((int) (cell >> 10) & 3 | palette);
                buf[offset + 6] = (byte) ((int) (cell >> 12) & 3 | palette);
                buf[offset + 7] = (byte) ((int) (cell >> 14) & 3 | palette);
            }
            if (bitCount != 0) {
                boolean priority = (attr & 128) == 0;
                flags[offset] = priority;
                flags[offset + 1] = priority;
                flags[offset + 2] = priority;
                flags[offset + 3] = priority;
                flags[offset + 4] = priority;
                flags[offset + 5] = priority;
                flags[offset + 6] = priority;
                flags[offset + 7] = priority;
            }
            offset += 8;
        }
    }

    private final void updateStatInterrupt() {
        int value = 0;
        // Coincidence counts only below line 145. Bit 2 of register 65 mirrors the match, and bit
        // 6 enables a request from it.
        if (registers[68] < 145 && registers[68] == registers[69]) {
            // coincidence match
            registers[65] |= 4;
            if ((registers[65] & 64) != 0) {
                value = 2;
            }
        } else {
            registers[65] &= ~4;
        }
        // flagTable maps the current mode to its enable bit in register 65.
        if ((registers[65] & flagTable[registers[65] & 3]) != 0) {
            value = 2;
        }
        // A clear bit 7 of register 64 suppresses every request.
        if ((registers[64] & 128) == 0) {
            value = 0;
        }
        updateJoypadInterrupt(value, 2);
    }

    private final void setLcdStatus(int value) {
        // Only bits 3–6 are writable; bits 0–2 are kept.
        registers[65] = (registers[65] & 7) | (value & 120);
        if (!cgbMode && (registers[65] & 2) == 0) {
            updateJoypadInterrupt(2, 2);
        }
        updateStatInterrupt();
    }

    private final void setMode(int value) {
        int mode = value & 3;
        // Bits 2–6 are kept, so a mode change leaves the enable and coincidence bits alone.
        registers[65] = (registers[65] & 124) | mode;
        if (mode != 1) {
            updateJoypadInterrupt(0, 1);
        }
        updateStatInterrupt();
    }

    private final void setLcdControl(int value) {
        int previous = registers[64];
        registers[64] = value;
        // Toggling bit 7 restarts at line 0 in mode 2 with a fresh 40-cycle budget.
        if (((registers[64] ^ previous) & 128) != 0) {
            registers[68] = 0;
            setMode(2);
            cycleBudget = 40;
            latchWindow();
        }
    }

    private final void updateTiming() {
        // With bit 7 of register 64 clear, the modes still rotate one step per call, without
        // advancing registers[68] or rendering a line.
        if ((registers[64] & 128) == 0 && cycleBudget <= 0) {
            switch (registers[65] & 3) {
                case 0:
                case 1: {
                    setMode(2);
                    cycleBudget += 40;
                    return;
                }
                case 2: {
                    setMode(3);
                    cycleBudget += 86;
                    return;
                }
                case 3: {
                    setMode(0);
                    if ((fetchX & 128) != 0) {
                        hdmaStep();
                        return;
                    }
                    cycleBudget += 102;
                    return;
                }
                default:
                    return;
            }
        }
        // Returns as soon as cycleBudget is positive, so each pass only advances after the budget
        // has been drawn down.
        while (true) {
            if (cycleBudget > 0) {
                return;
            }
            switch (registers[65] & 3) {
                case 0: {
                    // Lines 0–143 each take 40 + 86 + 102 = 228 cycles. Reaching line 144 enters
                    // mode 1.
                    if (++registers[68] >= 144) {
                        if (active) {
                            // Request the VBlank interrupt.
                            updateJoypadInterrupt(1, 1);
                            cycleBudget += 228;
                        } else {
                            cycleBudget += 10;
                        }
                        setMode(1);
                        continue;
                    } else {
                        setMode(2);
                        cycleBudget += 40;
                        continue;
                    }
                }
                case 1: {
                    // While bit 0 of bgTileBase2 is clear, mode 1 is not left here; a request
                    // repeats every 218 cycles.
                    if ((bgTileBase2 & 1) == 0) {
                        cycleBudget += 218;
                        updateJoypadInterrupt(1, 1);
                        continue;
                    }
                    if (registers[68] == 0) {
                        latchWindow();
                        setMode(2);
                        cycleBudget += 40;
                    } else {
                        if (registers[68] < 152) {
                            cycleBudget += 228;
                        } else if (registers[68] == 152) {
                            cycleBudget += 28;
                        } else {
                            // Line 153 wraps to 0: it is set to -1 here and incremented below, for
                            // a total of 28 + 200 cycles.
                            registers[68] = -1;
                            cycleBudget += 200;
                        }
                        registers[68]++;
                        updateStatInterrupt();
                    }
                    continue;
                }
                case 2: {
                    renderLine();
                    setMode(3);
                    cycleBudget += 86;
                    continue;
                }
                case 3: {
                    setMode(0);
                    if ((fetchX & 128) != 0) {
                        hdmaStep();
                    }
                    cycleBudget += 102;
                    continue;
                }
            }
        }
    }

    private final void setRtcLatch(int value) {
        // Latches only when bit 0 changes from 0 to 1. Writing 1 twice in a row copies the
        // counters once.
        if (((prefixLen ^ value) & value & 1) != 0) {
            repeatDistances[0] = copyFrom;
            repeatDistances[1] = rtcMinutes;
            repeatDistances[2] = rtcHours;
            repeatDistances[3] = rtcDays;
            // Packs rtcDays bit 9, literalCount and matchCount into bits 0, 6 and 7 of one byte.
            repeatDistances[4] = (rtcDays >> 9) | (literalCount << 6) | (matchCount << 7);
            repeatDistances[5] = 255;
            repeatDistances[6] = 255;
            repeatDistances[7] = 255;
        }
        prefixLen = value;
    }

    private final void setRtcRegister(int value) {
        // Writes are ignored unless bit 3 of bitsLeft is set; its low three bits choose the
        // counter.
        if ((bitsLeft & 8) == 0) {
            return;
        }
        switch (bitsLeft & 7) {
            case 0:
                // The latched copy keeps the raw value, while the running counter is reduced below
                // 60. For example, 75 stores 75 and 15.
                repeatDistances[0] = value;
                copyFrom = value;
                while (copyFrom >= 60) {
                    copyFrom -= 60;
                }
                break;
            case 1:
                repeatDistances[1] = value;
                rtcMinutes = value;
                while (rtcMinutes >= 60) {
                    rtcMinutes -= 60;
                }
                break;
            case 2:
                repeatDistances[2] = value;
                rtcHours = value;
                while (rtcHours >= 24) {
                    rtcHours -= 24;
                }
                break;
            case 3:
                repeatDistances[3] = value;
                rtcDays = (rtcDays & 256) | value;
                break;
            case 4:
                repeatDistances[4] = value;
                rtcDays = (rtcDays & 255) | ((value & 1) << 9);
                literalCount = (value >> 6) & 1;
                matchCount = (value >> 7) & 1;
                break;
        }
    }

    private final void tickRtc() {
        // A nonzero literalCount, taken from bit 6 of a register 4 write, stops the clock.
        if (literalCount != 0) {
            return;
        }
        // Every 60 calls advance copyFrom by one. copyFrom, rtcMinutes, rtcHours and rtcDays then
        // carry at 60, 60, 24 and 365. The day wrap resets rtcDays to 0 and sets matchCount.
        if (++copyLen == 60) {
            if (++copyFrom == 60) {
                if (++rtcMinutes == 60) {
                    if (++rtcHours == 24) {
                        if (++rtcDays == 365) {
                            rtcDays = 0;
                            matchCount = 1;
                        }
                        rtcHours = 0;
                    }
                    rtcMinutes = 0;
                }
                copyFrom = 0;
            }
            copyLen = 0;
        }
    }

    /**
     * Reads the cartridge header, then loads the ROM banks and the cartridge RAM.
     */
    public final void loadHeader() {
        byte[] header = source.readRomBank(0);
        if (header == null) {
            return;
        }
        // The title shrinks to 14 or 15 bytes when byte 0x142 or 0x143 has its top bit set.
        int titleLength = header[0x142] < 0 ? 14 : header[0x143] < 0 ? 15 : 16;
        StringBuffer title = new StringBuffer();
        for (int index = 0; index < titleLength; ++index) {
            char ch = (char) header[0x134 + index];
            if (ch < 0x20) {
                ch = 0x20;
            }
            title.append(ch);
        }
        romName = title.toString();
        int type = header[0x147] & 0xff;
        mbcType = lengthTable[type];
        flagB = ramBatteryTable[type] != 0;
        hasHeader = batteryTable[type] != 0;
        romBankCount = bitMasks[header[0x148] & 0xff];
        ramBankCount = bitWidths[header[0x149] & 0xff];
        // romBankCount counts in units of four banks; for example, 2 gives 8 banks.
        byte[][] banks = new byte[romBankCount * 4][];
        banks[0] = header;
        for (int bankIndex = 1; bankIndex < (romBankCount * 4); ++bankIndex) {
            banks[bankIndex] = source.readRomBank(bankIndex);
            // A missing bank ends the load before romBanks is set, so run() keeps doing nothing.
            if (banks[bankIndex] == null) {
                return;
            }
        }
        romBanks = banks;
        outputBlocks = source.loadRam(ramBankCount);
        bankOffset2 = 1;
        bankSelect = 0;
        int cgbFlag = (int) header[0x143] & 0xff;
        // Only 0x80 and 0xC0 in byte 0x143 select colour mode.
        cgbMode = cgbFlag == 0x80 || cgbFlag == 0xc0;
        System.out.println("rom_name=" + this.romName);
        System.out.println("mbc_type=" + this.mbcType);
        System.out.println("mbc_batt=" + this.flagB);
        System.out.println("rtc_batt=" + this.hasHeader);
        System.out.println("mbc_romsize=" + this.romBankCount);
        System.out.println("mbc_ramsize=" + this.ramBankCount);
        System.out.println("hw_cgb=" + this.cgbMode);
    }

    public BlockCodec(GameBoyCanvas source) {
        this.source = source;
    }

    public void run() {
        // Frames run only after loadHeader has stored every ROM bank.
        if (this.romBanks != null) {
            executeFrame();
        }
    }

}
