public final class BlockCodec implements Runnable {
    private int interruptFlags;
    private int interruptEnable;
    private static final int[] REGISTER_FLAGS;
    private int regB;
    private int regC;
    private int regD;
    private int regE;
    private int regHL;
    private int regA;
    private int sp;
    private int pc;
    // Flags are kept lazily: last result, xor of the operands and the subtract bit
    private int flagResult;
    private int flagOperands;
    private int flagSubtract;
    private boolean halted;
    private boolean interruptsEnabled;
    private boolean enableInterruptsPending;
    private int speedShift;
    private int dividerCycles;
    private int timerCycles;
    private int lcdCycles;
    private int totalCycles;
    private boolean stopRequested;
    private int lineY;
    private int lcdMode;
    private boolean colorMode;
    private int windowLine;
    private int romBankCount;
    private boolean ramEnabled;
    private int romBank;
    private int ramBank;
    private int mapperType;
    private int bankingMode;
    private boolean hasBattery;
    private boolean hasRtc;
    private final byte[][] readPages = new byte[16][];
    private final byte[][] writePages = new byte[16][];
    private byte[][] romData;
    public String cartridgeTitle;
    private final int[] ioRegisters = new int[256];
    private final byte[][] workRamBanks = new byte[8][4096];
    public byte[][] cartridgeRam;
    public static final int[][] COLOR_SCHEMES;
    private final byte[] lineBuffer = new byte[176];
    private final boolean[] linePriority = new boolean[176];
    private final ObjectState[] lineSprites = new ObjectState[10];
    private int lineSpriteCount;
    private int scrollX;
    private int scrollY;
    private int windowX;
    private int windowY;
    private int lcdControl;
    private int lcdStatus;
    private int lineCompare;
    private int bgPalette;
    private int objPalette0;
    private int objPalette1;
    private int vramBank;
    private int wramBank;
    private int bgPaletteIndex;
    private int objPaletteIndex;
    private final ObjectState[] sprites = new ObjectState[40];
    private final byte[][][] videoRam = new byte[2][2][4096];
    private final int[] paletteColors = new int[128];
    private final char[][] tileRows = new char[1024][8];
    private final boolean[] tileDirty = new boolean[1024];
    private int[] bgPaletteData = new int[64];
    private int[] objPaletteData = new int[64];
    private int frameSkip = 1;
    private int frameSkipCounter;
    public int scale = 2;
    private static final int[] LCD_MODE_VALUES;
    private boolean frameReady;
    private int dmaSource;
    private int dmaDestination;
    private int dmaLength;
    private int joypadState;
    private int keyState;
    private int soundCycles;
    private int serialCycles;
    private int lastFrameTime;
    private int frameTime;
    private final int[] keyMap = new int[8];
    // Cartridge type byte -> memory bank controller kind
    private static final int[] MAPPER_TYPES;
    private static final byte[] HAS_TIMER;
    private static final byte[] HAS_BATTERY;
    private static final int[] ROM_BANK_COUNTS;
    private static final byte[] RAM_BANK_COUNTS;
    private final GameBoyCanvas canvas;

    static {
        int[] flags = new int[64];
        flags[24] = 16;
        flags[25] = 16;
        flags[32] = 16;
        flags[33] = 16;
        flags[34] = 16;
        flags[35] = 16;
        flags[36] = 16;
        flags[37] = 16;
        flags[38] = 16;
        flags[39] = 16;
        flags[40] = 16;
        flags[41] = 16;
        flags[42] = 16;
        flags[43] = 16;
        flags[44] = 16;
        flags[45] = 16;
        flags[46] = 16;
        flags[47] = 16;
        flags[48] = 16;
        flags[49] = 16;
        flags[50] = 16;
        flags[51] = 16;
        flags[52] = 16;
        flags[53] = 16;
        flags[54] = 16;
        flags[55] = 16;
        flags[56] = 16;
        flags[57] = 16;
        flags[58] = 16;
        flags[59] = 16;
        flags[60] = 16;
        flags[61] = 16;
        flags[63] = 16;
        REGISTER_FLAGS = flags;
        COLOR_SCHEMES = new int[4][];
        int[] modeValues = new int[4];
        modeValues[0] = 8;
        modeValues[1] = 48;
        modeValues[2] = 32;
        LCD_MODE_VALUES = modeValues;
        int[] mappers = new int[256];
        mappers[1] = 1;
        mappers[2] = 1;
        mappers[3] = 1;
        mappers[5] = 2;
        mappers[6] = 2;
        mappers[15] = 3;
        mappers[16] = 3;
        mappers[17] = 3;
        mappers[18] = 3;
        mappers[19] = 3;
        mappers[25] = 5;
        mappers[26] = 5;
        mappers[27] = 5;
        mappers[28] = 15;
        mappers[29] = 15;
        mappers[30] = 15;
        mappers[254] = 195;
        mappers[255] = 193;
        MAPPER_TYPES = mappers;
        // Indexed by cartridge type byte, 0 to 32.
        byte[] timer = new byte[33];
        timer[15] = 1;
        timer[16] = 1;
        HAS_TIMER = timer;
        byte[] battery = new byte[33];
        battery[3] = 1;
        battery[6] = 1;
        battery[9] = 1;
        battery[13] = 1;
        battery[16] = 1;
        battery[18] = 1;
        battery[19] = 1;
        battery[27] = 1;
        battery[30] = 1;
        HAS_BATTERY = battery;
        // Index n gives 2 << n banks.
        ROM_BANK_COUNTS = new int[]{2, 4, 8, 16, 32, 64};
        RAM_BANK_COUNTS = new byte[]{1, 1, 1, 4, 16, 4};
    }

    // Decimal adjust: the value carries subtract (0x400), half carry (0x200) and carry (0x100)
    private final int daaCorrection(int state) {
        boolean subtract = (state & 0x400) != 0;
        boolean halfCarry = (state & 0x200) != 0;
        boolean carry = (state & 0x100) != 0;
        int high = state >> 4 & 0xf;
        int low = state & 0xf;
        // Addition corrects each nibble by 6 when it went past 9 or carried. Example: 0x9A with no
        // flags gives 0x66, and 0x9A + 0x66 = 0x100.
        if (!subtract) {
            return (!carry && high < 10 && (halfCarry || high != 9 || low < 10) ? 0 : 6) << 4
                    | (!halfCarry && low < 10 ? 0 : 6);
        }
        // Subtraction uses only the carry and half-carry bits: 160, 250 and 154 are -0x60, -0x06
        // and -0x66 modulo 256, meant to be added to the value.
        switch (state >> 8 & 3) {
            case 0:
                return 0;
            case 1:
                return 160;
            case 2:
                return 250;
            case 3:
                return 154;
            default:
                // The switch value is masked to two bits, so this is never reached.
                return -1;
        }
    }

    /**
     * Packs zero (0x80), subtract (0x40), half carry from bit 4 of result ^ operands (0x20) and
     * carry from bit 8 of result (0x10). Example: 0x0F + 0x01 gives result 0x10, operands 0x0E and
     * flags 0x20.
     */
    private final int computeFlags(int result, int operands, int subtract) {
        return ((result & 0xff) == 0 ? 128 : 0) | subtract << 6 | 0x20 & (result ^ operands) << 1 | 0x10 & result >> 4;
    }

    private final void reset() {
        speedShift = 0;
        halted = false;
        dividerCycles = 0;
        timerCycles = 0;
        lcdCycles = 40;
        interruptsEnabled = false;
        enableInterruptsPending = false;
        pc = 256;
        sp = 65534;
        regA = 1;
        regB = 0;
        regC = 19;
        regD = 0;
        regE = 216;
        regHL = 333;
        // These three fields yield flags 0xB0: low byte of 256 is zero, bit 4 of 256 ^ 16 is set,
        // and bit 8 of 256 is set.
        flagResult = 256;
        flagOperands = 16;
        flagSubtract = 0;
        if (colorMode) {
            regA = 17;
        }
    }

    private final void addDividerCycles(int cycles) {
        // The divider gets twice the cycles, so ioRegisters[4] rises once per 128 cycles; the
        // remainder below 256 is kept.
        dividerCycles += cycles << 1;
        if (dividerCycles >= 256) {
            ioRegisters[4] += dividerCycles >> 8;
            dividerCycles &= 0xff;
        }
    }

    private final void addTimerCycles(int cycles) {
        if ((ioRegisters[7] & 4) == 0) {
            return;
        }
        // Low two bits 0, 1, 2, 3 give shift 0, 6, 4, 2, so the counter steps every 512, 8, 32 or
        // 128 cycles.
        int shift = (-ioRegisters[7] & 3) << 1;
        timerCycles += cycles << shift;
        if (timerCycles >= 512) {
            int counter = ioRegisters[5] + (timerCycles >> 9);
            timerCycles &= 0x1ff;
            // Interrupts are raised once per call even when the counter passed 256 more than once.
            if (counter >= 256) {
                raiseInterrupt(4, 4);
                raiseInterrupt(0, 4);
            }
            // On overflow the counter restarts from the modulo register
            for (; counter >= 256; counter = counter - 256 + ioRegisters[6]) {}
            ioRegisters[5] = counter;
            return;
        }
    }

    private final void addLcdCycles(int cycles) {
        lcdCycles -= cycles;
        if (lcdCycles <= 0) {
            nextLcdPhase();
        }
    }

    private final void addTotalCycles(int cycles) {
        totalCycles += cycles;
    }

    /**
     * Divider and timer are scaled by speedShift while LCD and total counts are not, so with
     * speedShift 1 the timers see twice as many cycles per LCD cycle.
     */
    private final void advanceCycles(int cycles) {
        addDividerCycles(cycles << speedShift);
        addTimerCycles(cycles << speedShift);
        addLcdCycles(cycles);
        addTotalCycles(cycles);
    }

    // Skips cycles while halted, up to the next event that can wake the CPU
    private final int skipHaltCycles(int cycles) {
        // A pending enabled interrupt ends the halt without advancing time, and 0 is returned.
        if ((interruptFlags & interruptEnable) != 0) {
            halted = false;
            return 0;
        }
        // With enable bits 0 or 1 set, stop at the next LCD phase change so that phase is handled
        // within this step.
        if ((interruptEnable & 3) != 0 && cycles > lcdCycles) {
            cycles = lcdCycles;
        }
        // The timer runs but its interrupt is masked, so it cannot wake the CPU and the whole span
        // is advanced.
        if ((interruptEnable & 4) == 0 && (ioRegisters[7] & 4) != 0) {
            advanceCycles(cycles);
            return cycles;
        }
        int shift = (-ioRegisters[7] & 3) << 1;
        // Cycles until the counter wraps: round up to the next step, then 512 >> shift cycles per
        // remaining step. Example: shift 2, timerCycles 0, counter 250 gives 128 + 640 = 768.
        int untilOverflow = (511 - timerCycles + (1 << shift) >> shift) + (255 - ioRegisters[5] << 9 - shift);
        if (cycles < untilOverflow) {
            untilOverflow = cycles;
        }
        advanceCycles(untilOverflow);
        return untilOverflow;
    }
}
