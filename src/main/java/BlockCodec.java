// Game Boy CPU interpreter. Registers live in fields between runs and in locals while
// instructions execute; memory is reached through 4 KiB read and write pages, with
// fallbacks for unmapped pages.
/**
* The emulation core, run in its own thread.
*/
public final class BlockCodec implements Runnable {
    private static final int DEFAULT_FRAME_INTERVAL = 1;
    private static final int SCAN_BUFFER_OFFSET = 7;

    /**
     * Requested interrupts, one bit per source. A bit is cleared when that interrupt is serviced.
     */
    private int interruptFlags;
    /**
     * Enabled interrupts. execute services only bits set in both this field and interruptFlags,
     * lowest bit first.
     */
    private int interruptEnable;
    // used by DAA to rebuild the flag bits
    private static final int[] REGISTER_FLAGS;
    // registers B, C, D, E, HL and A
    private int regB;
    private int regC;
    private int regD;
    private int regE;
    private int regHL;
    private int regA;
    // SP and PC
    private int regSP;
    private int regPC;
    // Flags are kept lazily: last result, xor of the operands and the subtract bit
    // flag state: result (zero when the low byte is 0, carry in bit 8), half-carry operand, subtract
    private int flagResult;
    private int flagOperands;
    private int flagSubtract;
    /**
     * Set by HALT and by undefined opcodes. Cleared by interrupt service and by DI.
     */
    private boolean halted;
    /**
     * Gates interrupt service in the check at the top of each instruction. It is overwritten from
     * eiPending before every opcode.
     */
    private boolean ime;
    /**
     * eiPending is the interrupt-enable state carried from one instruction to the next. Before
     * every opcode, execute copies it into ime, so setting ime alone lasts at most until the next
     * instruction. EI sets only this flag. RETI sets both this flag and ime. DI and interrupt
     * service clear both.
     */
    private boolean eiPending;
    /**
     * execute derives speedShift as the inverse of this bit and writes the inverse back after each
     * chunk.
     */
    private int doubleSpeed;   // speed bit; selects the cycle cost shift
    private int dividerCycles;
    private int timerCycles;
    /**
     * Caps every chunk and sets the length of every pass after the first in a frame.
     */
    private int cycleBudget;
    private int totalCycles;
    private boolean running;
    private int interruptLines;
    private int pressedKeys;
    private boolean cgbMode;
    private int hdmaControl;
    private int mbcType;
    private boolean ramBankingMode;
    private int romBank;
    private int ramBank;
    private int romBankCount;
    private int ramBankCount;
    private boolean ramEnabled;
    private boolean hasBattery;
    /**
     * One slot per 4 KiB page of the 64 KiB address space, indexed by address >> 12. A null slot
     * sends that page through the fallback methods. Reads and writes use separate tables, so a
     * page can be read from an array while its writes go through writeMemory.
     */
    private final byte[][] readPages = new byte[16][];
    private final byte[][] writePages = new byte[16][];
    private byte[][] romBanks; // ROM banks for reading
    public String romName;
    /**
     * Indexed 0..255. Index 0x44 is read as LY and index 0x4D as the speed-switch register.
     */
    private final int[] registers = new int[256];
    private final byte[][] workRam = new byte[8][4096];
    public byte[][] cartridgeRam; // cartridge RAM banks
    /** @see #setDmgPalette */
    public static final int[][] COLOR_SCHEMES;
    /**
     * 21 tiles of 8 pixels, plus up to 7 pixels of scroll offset, need 175 bytes.
     */
    private final byte[] lineBuffer = new byte[176];
    /**
     * Per-pixel priority flags, indexed like lineBuffer.
     */
    private final boolean[] linePriority = new boolean[176];
    private final ObjectState[] lineSprites = new ObjectState[10];
    private int lineSpriteCount;
    private int currentLine;
    private int scrollX;
    private int bgY;
    private int bgTileColumn;
    private int bgTileRow;
    private int bgPixelX;
    private int bgPixelY;
    private int windowX;
    private int windowY;
    private int windowTileRow;
    private int windowPixelY;
    private int bgMapSelect;
    private int windowMapSelect;
    private int tileDataSelect;
    private final ObjectState[] sprites = new ObjectState[40];
    /**
     * Indexed as [VRAM bank][4K half][offset]; writeVram picks the half from address bit 12.
     */
    private final byte[][][] videoRam = new byte[2][2][4096]; // VRAM banks
    private final int[] paletteRam = new int[128];
    /** character data decoded */
    private final char[][] decodedTiles = new char[1024][8];
    /**
     * Tiles whose decoded rows need refreshing after a VRAM write.
     */
    private final boolean[] tileDirty = new boolean[1024];
    /** Background tile indices. */
    private int[] bgTileIndices = new int[64];
    /** Window tile indices. */
    private int[] windowTileIndices = new int[64];
    private int frameInterval = DEFAULT_FRAME_INTERVAL;
    private int frameTick;
    public int scale = 2;
    private static final int[] LCD_MODE_VALUES;
    private boolean hasRtc;
    /** Real-time clock registers and latch state. */
    private int rtcSelect;
    private int rtcLatch;
    private int rtcDays;
    private int rtcHours;
    private int rtcMinutes;
    private int rtcSeconds;
    private int rtcFrames;
    private int rtcHalted;
    private int rtcDayCarry;
    private final int[] rtcLatched = new int[8];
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
        battery[15] = 1;
        battery[16] = 1;
        battery[19] = 1;
        battery[27] = 1;
        battery[30] = 1;
        HAS_BATTERY = battery;
        // Index n gives 2 << n banks.
        ROM_BANK_COUNTS = new int[]{2, 4, 8, 16, 32, 64};
        RAM_BANK_COUNTS = new byte[]{1, 1, 1, 4, 16, 8};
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
    private final int flagsFor(int result, int operands, int subtract) {
        return ((result & 0xff) == 0 ? 128 : 0) | subtract << 6 | 0x20 & (result ^ operands) << 1 | 0x10 & result >> 4;
    }

    private final void resetCpu() {
        doubleSpeed = 0;
        halted = false;
        dividerCycles = 0;
        timerCycles = 0;
        cycleBudget = 40;
        ime = false;
        eiPending = false;
        regPC = 256;
        regSP = 65534;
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
        if (cgbMode) {
            regA = 17;
        }
    }

    private final void addDividerCycles(int cycles) {
        // The divider gets twice the cycles, so registers[4] rises once per 128 cycles and wraps
        // after 0xFF; the remainder below 256 is kept.
        dividerCycles += cycles << 1;
        if (dividerCycles >= 256) {
            registers[4] = registers[4] + (dividerCycles >> 8) & 0xff;
            dividerCycles &= 0xff;
        }
    }

    private final void addTimerCycles(int cycles) {
        if ((registers[7] & 4) == 0) {
            return;
        }
        // Low two bits 0, 1, 2, 3 give shift 0, 6, 4, 2, so the counter steps every 512, 8, 32 or
        // 128 cycles.
        int shift = (-registers[7] & 3) << 1;
        timerCycles += cycles << shift;
        if (timerCycles >= 512) {
            int counter = registers[5] + (timerCycles >> 9);
            timerCycles &= 0x1ff;
            // Interrupts are raised once per call even when the counter passed 256 more than once.
            if (counter >= 256) {
                setInterruptLines(4, 4);
                setInterruptLines(0, 4);
            }
            // On overflow the counter restarts from the modulo register
            for (; counter >= 256; counter = counter - 256 + registers[6]) {}
            registers[5] = counter;
        }
    }

    private final void addLcdCycles(int cycles) {
        cycleBudget -= cycles;
        if (cycleBudget <= 0) {
            updateTiming();
        }
    }

    private final void addTotalCycles(int cycles) {
        totalCycles += cycles;
    }

    /**
     * Divider and timer are scaled by doubleSpeed while LCD and total counts are not, so with
     * speedShift 1 the timers see twice as many cycles per LCD cycle.
     */
    private final void advanceCycles(int cycles) {
        addDividerCycles(cycles << doubleSpeed);
        addTimerCycles(cycles << doubleSpeed);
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
        if ((interruptEnable & 3) != 0 && cycles > cycleBudget) {
            cycles = cycleBudget;
        }
        // The timer runs but its interrupt is masked, so it cannot wake the CPU and the whole span
        // is advanced.
        if ((interruptEnable & 4) == 0 && (registers[7] & 4) != 0) {
            advanceCycles(cycles);
            return cycles;
        }
        int shift = (-registers[7] & 3) << 1;
        // Cycles until the counter wraps: round up to the next step, then 512 >> shift cycles per
        // remaining step. Example: shift 2, timerCycles 0, counter 250 gives 128 + 640 = 768.
        int untilOverflow = (511 - timerCycles + (1 << shift) >> shift) + (255 - registers[5] << 9 - shift);
        if (cycles < untilOverflow) {
            untilOverflow = cycles;
        }
        advanceCycles(untilOverflow);
        return untilOverflow;
    }

    /**
     * Runs frames until running turns false. Registers are loaded into locals on entry and stored
     * back only on exit, so the register fields are not updated while this runs.
     */
    public void execute() {
        final byte[][] pageRead = readPages, pageWrite = writePages;
        // The locals carry the register file while instructions run: cyc holds B, oc holds C, pc
        // holds D, sp holds E, r2 holds HL and a holds A, matching the field comment above.
        // Despite their names, pc and sp are the D and E registers. The CPU's own program counter
        // lives in fBase/fAccum and its stack pointer in wBase/bankAccum. The fields are not
        // updated until the run loop ends, so anything reading them during a run sees the values
        // from entry.
        int cyc = regB, oc = regC, pc = regD, sp = regE, r2 = regHL, a = regA, f = flagResult, hF = flagOperands, nF = flagSubtract;
        // The stack pointer is split into a 4 KiB page base (low 12 bits always zero) and an
        // offset 0..0xFFF into that page, so pushes and pops index a cached array directly.
        // Example: SP 0xDFFE gives wBase 0xD000 and bankAccum 0xFFE. hiPage must always equal
        // writePages[wBase >> 12]; every change of wBase below re-fetches it.
        int wBase = regSP & 0xF000, bankAccum = regSP & 0xFFF;
        // Stack reads go through this write-page array as well as stack writes. The stack is
        // therefore only served from an array on pages that have a write array; otherwise readWord
        // and writeMemory handle it.
        byte[] hiPage = pageWrite[wBase >> 12];
        // The program counter gets the same split: fBase is the page base, fAccum the offset, and
        // cPage the read array for that page. Example: PC 0x0150 gives fBase 0 and fAccum 0x150.
        // Any path that changes fBase must also reload cPage before the next fetch, or bytes would
        // come from the old page.
        int fBase = regPC & 0xF000, fAccum = regPC & 0xFFF;
        byte[] cPage = pageRead[fBase >> 12];
        // Nothing in this method clears running. The loop keeps producing frames until running
        // turns false, and only then are the registers written back.
        running = true;
        while (running) {
            // waitForFrame and latchWindow run once per frame, before its first pass.
            canvas.waitForFrame();
            latchWindow();
            // phase 0 marks the first pass of a frame, which uses the fixed 2280 slice. Every
            // later pass uses cycleBudget.
            int phase = 0;
            // Set once the frame's vertical blank has been handled.
            boolean ticked = false;
            do {
                // the first pass runs a fixed 2280 cycles, later passes the full budget
                int slice = phase != 0 ? cycleBudget : 2280;
                // The slice is consumed in chunks. Each chunk either runs instructions or is
                // handed to skipHaltCycles, and c is how much it really used, which can exceed
                // what was left.
                do {
                    int c;
                    // Instructions are interpreted unless the CPU is halted with interrupts
                    // enabled (halted and ime both true). In that state the whole slice is handed
                    // to skipHaltCycles.
                    if (!halted || !ime) {
                        // A chunk never runs past cycleBudget, even during the fixed 2280-cycle
                        // first pass. With a budget below 2280, the first pass takes several
                        // chunks.
                        int limit = Math.min(slice, cycleBudget);
                        int cost = 1;
                        // speedShift is the inverse of the stored speed bit. A shift of 1 doubles
                        // every charged cost; a shift of 0 charges costs as listed. Example: a
                        // 3-unit instruction deducts 6 from remaining at shift 1 and 3 at shift 0.
                        int speedShift = doubleSpeed ^ 1;
                        int remaining = limit;
                        // The label lets HALT and undefined opcodes leave the chunk at once with
                        // break execution, skipping the cost charge at the bottom.
                        execution: do {
                            // Only interrupts that are both requested and enabled count. The check
                            // runs before every opcode fetch, so an interrupt is only taken
                            // between instructions, never partway through one.
                            int pending = interruptFlags & interruptEnable;
                            // With ime false, a pending request stays in interruptFlags untouched
                            // and is serviced on a later instruction boundary once ime is true
                            // again.
                            if (ime && pending != 0) {
                                // service the highest-priority interrupt: push PC and jump to its vector
                                ime = false;
                                // eiPending has to be cleared together with ime. The ime =
                                // eiPending copy runs right after this block, and it would
                                // otherwise switch interrupts back on before the handler's first
                                // instruction.
                                eiPending = false;
                                // Servicing an interrupt always leaves the halted state, whether
                                // or not the CPU was halted.
                                halted = false;
                                // This pushes the current PC. SP moves down by two first; then the
                                // low byte goes to the lower address and the high byte to the one
                                // above. If the offset goes negative, the push lands on the
                                // previous 4 KiB page and hiPage is re-fetched. Example: SP 0xD000
                                // gives wBase 0xC000 and bankAccum 0xFFE, so the bytes land at
                                // 0xCFFE and 0xCFFF.
                                bankAccum -= 2;
                                if (bankAccum < 0) {
                                    wBase -= 0x1000;
                                    bankAccum += 0x1000;
                                    hiPage = pageWrite[wBase >> 12];
                                }
                                if (hiPage != null) {
                                    // (byte) fAccum is the low byte of PC because fBase always has
                                    // its low 12 bits zero. Java precedence reads fBase + fAccum
                                    // >> 8 as (fBase + fAccum) >> 8, the high byte; the byte cast
                                    // drops anything above bit 7. Example: PC 0x4123 stores 0x23,
                                    // then 0x41.
                                    hiPage[bankAccum] = (byte) fAccum;
                                    hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                } else {
                                    // writeMemory gets the full 16-bit address and the byte value.
                                    // This path is taken whenever the stack page has no write
                                    // array.
                                    writeMemory(wBase + bankAccum, fAccum);
                                    writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                }
                                int irq = -1;
                                // This picks the lowest set bit of pending, which is the
                                // highest-priority interrupt. Every odd value maps to 0, values
                                // ending in binary 10 map to 1, values ending in 100 map to 2, and
                                // so on. For pending 0x01..0x1F the result equals
                                // Integer.numberOfTrailingZeros(pending). Example: pending 0x0C
                                // (bits 2 and 3) gives irq 2.
                                switch (pending) {
                                    case 0x01:
                                    case 0x03:
                                    case 0x05:
                                    case 0x07:
                                    case 0x09:
                                    case 0x0b:
                                    case 0x0d:
                                    case 0x0f:
                                    case 0x11:
                                    case 0x13:
                                    case 0x15:
                                    case 0x17:
                                    case 0x19:
                                    case 0x1b:
                                    case 0x1d:
                                    case 0x1f:
                                        irq = 0;
                                        break;
                                    case 0x02:
                                    case 0x06:
                                    case 0x0a:
                                    case 0x0e:
                                    case 0x12:
                                    case 0x16:
                                    case 0x1a:
                                    case 0x1e:
                                        irq = 1;
                                        break;
                                    case 0x04:
                                    case 0x0c:
                                    case 0x14:
                                    case 0x1c:
                                        irq = 2;
                                        break;
                                    case 0x08:
                                    case 0x18:
                                        irq = 3;
                                        break;
                                    case 0x10:
                                        irq = 4;
                                        break;
                                    default:
                                        break;
                                }
                                if (irq != -1) {
                                    // Only the serviced request bit is cleared. Other pending bits
                                    // stay set and are taken one by one on later boundaries, each
                                    // time ime is true again.
                                    interruptFlags &= ~(1 << irq);
                                    fBase = 0;
                                    // Vectors are 8 bytes apart starting at 0x40: irq 0 gives
                                    // 0x40, 1 gives 0x48, 2 gives 0x50, 3 gives 0x58 and 4 gives
                                    // 0x60. All of them lie in the first 4 KiB page, which is why
                                    // fBase is 0 and cPage comes straight from pageRead[0].
                                    fAccum = 0x40 + (irq << 3);
                                    cPage = pageRead[0];
                                }
                            }
                            // EI takes effect one instruction late
                            ime = eiPending;
                            // The opcode is fetched from the cached page when it is mapped;
                            // otherwise readByte is used, while operand fetches below fall back to
                            // readByte2.
                            int opcode = cPage != null ? cPage[fAccum] & 0xFF : readByte(fBase + fAccum);
                            // After the fetch, PC is normalised if the offset ran past the page
                            // end. An offset of 0x1000 becomes the next page base with offset 0,
                            // and cPage is reloaded.
                            if (++fAccum > 0xFFF) {
                                int r16 = fBase + fAccum;
                                fBase = r16 & 0xF000;
                                fAccum = r16 & 0xFFF;
                                cPage = pageRead[fBase >> 12];
                            }
                            // The label lets the CB sub-switch jump straight to the cost charge
                            // with break dispatch.
                            dispatch: switch (opcode) {
                                case 0x00:
                                    cost = 1;
                                    break;
                                case 0x01: {
                                    // A two-byte immediate is read from the cached page only when
                                    // both bytes lie on it. At offset 0xFFF the high byte is on
                                    // the next page, so readWord handles that case. Bytes are
                                    // little-endian, low byte first.
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    // This steps over both operand bytes, and running past the
                                    // page end carries into fBase. Example: fAccum 0xFFE plus 2 is
                                    // 0x1000, so fBase grows by 0x1000 and fAccum becomes 0.
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // The 16-bit value is split into two registers, and each
                                    // register local stays within 0..0xFF.
                                    cyc = r16 >> 8 & 0xFF;
                                    oc = r16 & 0xFF;
                                    cost = 3;
                                    break;
                                }
                                case 0x02: {
                                    // Shift binds tighter than |, so this forms (B << 8) | C, the
                                    // BC address.
                                    int r16 = cyc << 8 | oc;
                                    byte[] pageWrite8;
                                    // Direct array stores are used only where a write page exists.
                                    // Null pages go through writeMemory, which handles unmapped or
                                    // side-effect addresses.
                                    if ((pageWrite8 = pageWrite[r16 >> 12]) != null) {
                                        pageWrite8[r16 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r16, a);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x03: {
                                    // The 16-bit increment carries from C into B through the
                                    // combined value. 0xFFFF plus 1 is 0x10000, which splits into
                                    // B 0 and C 0 because the masks keep only bits 0..15.
                                    int r16 = (cyc << 8 | oc) + 1;
                                    cyc = r16 >> 8 & 0xFF;
                                    oc = r16 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x04:
                                    // INC keeps the old value in hF so half-carry can be worked
                                    // out later from the old and new value. The carry (bit 8 of f)
                                    // is kept, and the zero test reads the new value. Example: B
                                    // 0xFF becomes 0, f's low byte is 0, zero reads set and carry
                                    // is unchanged.
                                    hF = cyc;
                                    nF = 0;
                                    cyc = cyc + 1 & 0xFF;
                                    f = cyc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x05:
                                    hF = cyc;
                                    // nF = 1 marks DEC as a subtraction. The carry in f is kept
                                    // exactly as in INC.
                                    nF = 1;
                                    cyc = cyc - 1 & 0xFF;
                                    f = cyc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x06: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cyc = r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x07: {
                                    int r8;
                                    // A rotates left with bit 7 wrapping into bit 0. Bit 8 of the
                                    // unmasked value holds the old bit 7 and becomes the carry.
                                    // Example: A 0x81 gives 0x103, so A becomes 0x03 and carry is
                                    // set.
                                    hF = r8 = a << 1 | a >> 7;
                                    a = r8 & 0xFF;
                                    nF = 0;
                                    // ORing in 1 forces f's low byte to be non-zero, so the zero
                                    // flag always reads clear after RLCA, RRCA, RLA and RRA. The
                                    // CB rotates further down leave this out and can report zero.
                                    f = r8 | 1;
                                    cost = 1;
                                    break;
                                }
                                case 0x08: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // writeWordAligned receives the fetched address and the full
                                    // 16-bit SP rebuilt from its two halves.
                                    writeWordAligned(r16, wBase + bankAccum);
                                    cost = 5;
                                    break;
                                }
                                case 0x09: {
                                    int r16 = cyc << 8 | oc;
                                    int sum = r2 + r16;
                                    // The carry of the 16-bit add is bit 16 of sum, moved down to
                                    // bit 8 of f. f's low byte is kept, so the zero flag does not
                                    // change. Example: HL 0x8000 plus BC 0x8000 gives 0x10000,
                                    // which sets carry and leaves HL at 0.
                                    f = sum >> 8 & 0x100 | f & 0xFF;
                                    // Bit 4 of (sum ^ r2 ^ r16) >> 8 is the carry out of bit 11,
                                    // and the value is folded with f before it is stored. Example:
                                    // 0x0FFF plus 0x0001 gives 0x1000, and 0x1FFE >> 8 is 0x1F
                                    // with bit 4 set.
                                    hF = (sum ^ r2 ^ r16) >> 8 ^ f;
                                    nF = 0;
                                    r2 = sum & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x0a: {
                                    int r16 = cyc << 8 | oc;
                                    byte[] pageRead2;
                                    a = (pageRead2 = pageRead[r16 >> 12]) != null ? pageRead2[r16 & 0xFFF] & 0xFF : readByte2(r16);
                                    cost = 2;
                                    break;
                                }
                                case 0x0b: {
                                    int r16 = (cyc << 8 | oc) - 1;
                                    cyc = r16 >> 8 & 0xFF;
                                    oc = r16 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x0c:
                                    hF = oc;
                                    nF = 0;
                                    oc = oc + 1 & 0xFF;
                                    f = oc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x0d:
                                    hF = oc;
                                    nF = 1;
                                    oc = oc - 1 & 0xFF;
                                    f = oc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x0e: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    oc = r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x0f: {
                                    int r8;
                                    // Bit 0 moves to bit 7 and also reaches bit 8 through the a <<
                                    // 8 term, where it becomes the carry. The higher bits that a
                                    // << 8 brings in are ignored by the flag tests. Example: A
                                    // 0x01 gives 0x180, so A becomes 0x80 and carry is set.
                                    hF = r8 = (a & 1) << 7 | a >> 1 | a << 8;
                                    a = r8 & 0xFF;
                                    nF = 0;
                                    f = r8 | 1;
                                    cost = 1;
                                    break;
                                }
                                case 0x10:
                                    // STOP takes two bytes. The byte after the opcode is stepped
                                    // over without being read.
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // speed switch when armed
                                    if ((registers[0x4D] & 1) != 0) {
                                        // STOP switches speed only when bit 0 of register 0x4D is
                                        // set. speedShift flips, so from the next charge on every
                                        // instruction counts half or twice as much against the
                                        // budget.
                                        speedShift ^= 1;
                                        // The 0x7E mask clears bit 0 and bit 7. Bit 7 is then set
                                        // to the new state, which is 1 when speedShift becomes 0.
                                        // Bits 1..6 keep their values. The cleared bit 0 means a
                                        // second STOP does not switch again unless the bit is set
                                        // anew.
                                        registers[0x4D] = registers[0x4D] & 0x7E | (speedShift ^ 1) << 7;
                                    }
                                    cost = 1;
                                    break;
                                case 0x11: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    pc = r16 >> 8 & 0xFF;
                                    sp = r16 & 0xFF;
                                    cost = 3;
                                    break;
                                }
                                case 0x12: {
                                    int r16 = pc << 8 | sp;
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r16 >> 12]) != null) {
                                        pageWrite8[r16 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r16, a);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x13: {
                                    int r16 = (pc << 8 | sp) + 1;
                                    pc = r16 >> 8 & 0xFF;
                                    sp = r16 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x14:
                                    hF = pc;
                                    nF = 0;
                                    pc = pc + 1 & 0xFF;
                                    f = pc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x15:
                                    hF = pc;
                                    nF = 1;
                                    pc = pc - 1 & 0xFF;
                                    f = pc | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x16: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    pc = r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x17: {
                                    int r8;
                                    // The old carry in bit 8 of f enters bit 0. The right-hand
                                    // side is evaluated before f is overwritten, so the old value
                                    // is the one used. Example: A 0x80 with carry clear gives
                                    // 0x100, so A becomes 0 and carry is set.
                                    hF = r8 = a << 1 | f >> 8 & 1;
                                    a = r8 & 0xFF;
                                    nF = 0;
                                    f = r8 | 1;
                                    cost = 1;
                                    break;
                                }
                                case 0x18: {
                                    // The offset is read as a signed byte (no & 0xFF), so values
                                    // 0x80..0xFF jump backward by 128..1.
                                    byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // The offset is added after its own byte has been stepped
                                    // over, so jumps are relative to the next instruction. An
                                    // offset of 0xFE (-2) lands back on the JR opcode.
                                    fAccum += r8;
                                    // The target can leave the current page in either direction,
                                    // so the full address is rebuilt and split again. Example:
                                    // fBase 0x2000, fAccum 0x005 and offset -16 give fAccum -11
                                    // and r16 0x1FF5, so fBase becomes 0x1000 and fAccum 0xFF5.
                                    // Going below 0 wraps: -11 masks to fBase 0xF000 and fAccum
                                    // 0xFF5.
                                    if (fAccum < 0 || fAccum > 0xFFF) {
                                        int r16 = fBase + fAccum;
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                }
                                case 0x19: {
                                    int r16 = pc << 8 | sp;
                                    int sum = r2 + r16;
                                    f = sum >> 8 & 0x100 | f & 0xFF;
                                    hF = (sum ^ r2 ^ r16) >> 8 ^ f;
                                    nF = 0;
                                    r2 = sum & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x1a: {
                                    int r16 = pc << 8 | sp;
                                    byte[] pageRead2;
                                    a = (pageRead2 = pageRead[r16 >> 12]) != null ? pageRead2[r16 & 0xFFF] & 0xFF : readByte2(r16);
                                    cost = 2;
                                    break;
                                }
                                case 0x1b: {
                                    int r16 = (pc << 8 | sp) - 1;
                                    pc = r16 >> 8 & 0xFF;
                                    sp = r16 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x1c:
                                    hF = sp;
                                    nF = 0;
                                    sp = sp + 1 & 0xFF;
                                    f = sp | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x1d:
                                    hF = sp;
                                    nF = 1;
                                    sp = sp - 1 & 0xFF;
                                    f = sp | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x1e: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    sp = r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x1f: {
                                    int r8;
                                    // The old carry (bit 8 of f) moves down to bit 7, and bit 0 of
                                    // A goes to bit 8 as the new carry. f is read before it is
                                    // replaced. Example: A 0x01 with carry set gives 0x180, so A
                                    // becomes 0x80 and carry stays set.
                                    hF = r8 = f >> 1 & 0x80 | a >> 1 | a << 8;
                                    a = r8 & 0xFF;
                                    nF = 0;
                                    f = r8 | 1;
                                    cost = 1;
                                    break;
                                }
                                case 0x20:
                                    // Zero reads clear when f's low byte is non-zero, so this is
                                    // the taken branch of JR NZ. A taken jump costs 3 and an
                                    // untaken one 2.
                                    if ((f & 0xFF) != 0) {
                                        byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                        if (++fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        fAccum += r8;
                                        if (fAccum < 0 || fAccum > 0xFFF) {
                                            int r16 = fBase + fAccum;
                                            fBase = r16 & 0xF000;
                                            fAccum = r16 & 0xFFF;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        cost = 3;
                                        break;
                                    }
                                    // The untaken branch still has to step over the offset byte so
                                    // the next fetch lands on the following opcode.
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 2;
                                    break;
                                case 0x21: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    r2 = r16;
                                    cost = 3;
                                    break;
                                }
                                case 0x22: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r2, a);
                                    }
                                    r2 = r2 + 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x23:
                                    r2 = r2 + 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                case 0x24: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    hF = r8;
                                    nF = 0;
                                    int sum = r8 + 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    r2 = sum << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x25: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    hF = r8;
                                    nF = 1;
                                    int sum = r8 - 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    r2 = sum << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x26: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    r2 = r8 << 8 | r2 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x27: {
                                    // The N, H and C bits of the rebuilt flag byte (0x40, 0x20,
                                    // 0x10) are shifted into bits 8..10 above A, giving an 11-bit
                                    // key for daaCorrection. Example: flags 0x20 with A 0x0A gives
                                    // key 0x20A.
                                    int idx = daaCorrection((flagsFor(f, hF, nF) & 0x70) << 4 | a);
                                    // The returned correction is added to A and wrapped to 8 bits.
                                    // Shifted down by 2, the same value indexes REGISTER_FLAGS, and
                                    // that entry shifted left by 4 supplies the bits of f above A.
                                    a = a + idx & 0xFF;
                                    f = REGISTER_FLAGS[idx >> 2] << 4 | a;
                                    // DAA clears the half carry: hF equal to f, the form OR, XOR,
                                    // SCF and CCF also use (AND, CPL and BIT set it with hF = ~f).
                                    hF = f;
                                    cost = 1;
                                    break;
                                }
                                case 0x28:
                                    // JR Z is taken when f's low byte is 0. It has the same cost
                                    // split as JR NZ.
                                    if ((f & 0xFF) == 0) {
                                        byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                        if (++fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        fAccum += r8;
                                        if (fAccum < 0 || fAccum > 0xFFF) {
                                            int r16 = fBase + fAccum;
                                            fBase = r16 & 0xF000;
                                            fAccum = r16 & 0xFFF;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        cost = 3;
                                        break;
                                    }
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 2;
                                    break;
                                case 0x29: {
                                    int r16 = r2;
                                    int sum = r2 + r16;
                                    f = sum >> 8 & 0x100 | f & 0xFF;
                                    hF = (sum ^ r2 ^ r16) >> 8 ^ f;
                                    nF = 0;
                                    r2 = sum & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x2a: {
                                    byte[] pageRead2;
                                    a = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    r2 = r2 + 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x2b:
                                    r2 = r2 - 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                case 0x2c: {
                                    int r8 = r2 & 0xFF;
                                    hF = r8;
                                    nF = 0;
                                    int sum = r8 + 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    r2 = r2 & 0xFF00 | sum;
                                    cost = 1;
                                    break;
                                }
                                case 0x2d: {
                                    int r8 = r2 & 0xFF;
                                    hF = r8;
                                    nF = 1;
                                    int sum = r8 - 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    r2 = r2 & 0xFF00 | sum;
                                    cost = 1;
                                    break;
                                }
                                case 0x2e: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    r2 = r2 & 0xFF00 | r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x2f:
                                    // CPL changes only A and the half and subtract state. f is
                                    // untouched, so zero and carry still describe the previous
                                    // result, not the new A.
                                    a = ~a & 0xFF;
                                    hF = ~f;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0x30:
                                    // JR NC tests bit 8 of f, the carry.
                                    if ((f & 0x100) == 0) {
                                        byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                        if (++fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        fAccum += r8;
                                        if (fAccum < 0 || fAccum > 0xFFF) {
                                            int r16 = fBase + fAccum;
                                            fBase = r16 & 0xF000;
                                            fAccum = r16 & 0xFFF;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        cost = 3;
                                        break;
                                    }
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 2;
                                    break;
                                case 0x31: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // LD SP,d16 replaces both halves of the stack pointer and
                                    // re-fetches hiPage for the new page.
                                    wBase = r16 & 0xF000;
                                    bankAccum = r16 & 0xFFF;
                                    hiPage = pageWrite[wBase >> 12];
                                    cost = 3;
                                    break;
                                }
                                case 0x32: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r2, a);
                                    }
                                    r2 = r2 - 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x33:
                                    // Both lines add 1 to the full SP. The second line already
                                    // sees the updated wBase. That is harmless because wBase has
                                    // zero low 12 bits and the 0xFFF mask keeps only those.
                                    // Example: SP 0xCFFF gives wBase 0xD000 and bankAccum 0, and
                                    // SP 0xFFFF wraps to wBase 0 and bankAccum 0.
                                    wBase = wBase + bankAccum + 1 & 0xF000;
                                    bankAccum = wBase + bankAccum + 1 & 0xFFF;
                                    hiPage = pageWrite[wBase >> 12];
                                    cost = 2;
                                    break;
                                case 0x34: {
                                    byte[] pageRead2;
                                    // Reads and writes go through separate tables, so a location
                                    // can be read from an array yet written through writeMemory.
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    hF = r8;
                                    nF = 0;
                                    int sum = r8 + 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) sum;
                                    } else {
                                        writeMemory(r2, sum);
                                    }
                                    cost = 3;
                                    break;
                                }
                                case 0x35: {
                                    byte[] pageRead2;
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    hF = r8;
                                    nF = 1;
                                    int sum = r8 - 1 & 0xFF;
                                    f = sum | f & 0x100;
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) sum;
                                    } else {
                                        writeMemory(r2, sum);
                                    }
                                    cost = 3;
                                    break;
                                }
                                case 0x36: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) r8;
                                    } else {
                                        writeMemory(r2, r8);
                                    }
                                    cost = 3;
                                    break;
                                }
                                case 0x37:
                                    // SCF sets only bit 8. The low byte, and with it the zero
                                    // flag, stays as it was.
                                    f |= 0x100;
                                    hF = f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0x38:
                                    if ((f & 0x100) != 0) {
                                        byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                        if (++fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        fAccum += r8;
                                        if (fAccum < 0 || fAccum > 0xFFF) {
                                            int r16 = fBase + fAccum;
                                            fBase = r16 & 0xF000;
                                            fAccum = r16 & 0xFFF;
                                            cPage = pageRead[fBase >> 12];
                                        }
                                        cost = 3;
                                        break;
                                    }
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 2;
                                    break;
                                case 0x39: {
                                    int r16 = wBase + bankAccum;
                                    int sum = r2 + r16;
                                    f = sum >> 8 & 0x100 | f & 0xFF;
                                    hF = (sum ^ r2 ^ r16) >> 8 ^ f;
                                    nF = 0;
                                    r2 = sum & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x3a: {
                                    byte[] pageRead2;
                                    a = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    r2 = r2 - 1 & 0xFFFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x3b:
                                    // This is the same two-step split as INC SP, counting down.
                                    // Example: SP 0x0000 gives wBase 0xF000 and bankAccum 0xFFF,
                                    // so SP wraps to 0xFFFF.
                                    wBase = wBase + bankAccum - 1 & 0xF000;
                                    bankAccum = wBase + bankAccum - 1 & 0xFFF;
                                    hiPage = pageWrite[wBase >> 12];
                                    cost = 2;
                                    break;
                                case 0x3c:
                                    hF = a;
                                    nF = 0;
                                    a = a + 1 & 0xFF;
                                    f = a | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x3d:
                                    hF = a;
                                    nF = 1;
                                    a = a - 1 & 0xFF;
                                    f = a | f & 0x100;
                                    cost = 1;
                                    break;
                                case 0x3e: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    a = r8;
                                    cost = 2;
                                    break;
                                }
                                case 0x3f:
                                    // CCF flips only bit 8, so zero is unaffected.
                                    f ^= 0x100;
                                    hF = f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0x40:
                                    cost = 1;
                                    break;
                                case 0x41:
                                    cyc = oc;
                                    cost = 1;
                                    break;
                                case 0x42:
                                    cyc = pc;
                                    cost = 1;
                                    break;
                                case 0x43:
                                    cyc = sp;
                                    cost = 1;
                                    break;
                                case 0x44:
                                    cyc = r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x45:
                                    cyc = r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x46: {
                                    byte[] pageRead2;
                                    cyc = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    cost = 2;
                                    break;
                                }
                                case 0x47:
                                    cyc = a;
                                    cost = 1;
                                    break;
                                case 0x48:
                                    oc = cyc;
                                    cost = 1;
                                    break;
                                case 0x49:
                                    cost = 1;
                                    break;
                                case 0x4a:
                                    oc = pc;
                                    cost = 1;
                                    break;
                                case 0x4b:
                                    oc = sp;
                                    cost = 1;
                                    break;
                                case 0x4c:
                                    oc = r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x4d:
                                    oc = r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x4e: {
                                    byte[] pageRead2;
                                    oc = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    cost = 2;
                                    break;
                                }
                                case 0x4f:
                                    oc = a;
                                    cost = 1;
                                    break;
                                case 0x50:
                                    pc = cyc;
                                    cost = 1;
                                    break;
                                case 0x51:
                                    pc = oc;
                                    cost = 1;
                                    break;
                                case 0x52:
                                    cost = 1;
                                    break;
                                case 0x53:
                                    pc = sp;
                                    cost = 1;
                                    break;
                                case 0x54:
                                    pc = r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x55:
                                    pc = r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x56: {
                                    byte[] pageRead2;
                                    pc = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    cost = 2;
                                    break;
                                }
                                case 0x57:
                                    pc = a;
                                    cost = 1;
                                    break;
                                case 0x58:
                                    sp = cyc;
                                    cost = 1;
                                    break;
                                case 0x59:
                                    sp = oc;
                                    cost = 1;
                                    break;
                                case 0x5a:
                                    sp = pc;
                                    cost = 1;
                                    break;
                                case 0x5b:
                                    cost = 1;
                                    break;
                                case 0x5c:
                                    sp = r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x5d:
                                    sp = r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x5e: {
                                    byte[] pageRead2;
                                    sp = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    cost = 2;
                                    break;
                                }
                                case 0x5f:
                                    sp = a;
                                    cost = 1;
                                    break;
                                case 0x60:
                                    r2 = cyc << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x61:
                                    r2 = oc << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x62:
                                    r2 = pc << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x63:
                                    r2 = sp << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x64:
                                    cost = 1;
                                    break;
                                case 0x65:
                                    // LD H,L copies L into the high byte, so both halves of HL end
                                    // up equal.
                                    r2 = (r2 & 0xFF) << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x66: {
                                    byte[] pageRead2;
                                    r2 = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) << 8
                                            | r2 & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x67:
                                    r2 = a << 8 | r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x68:
                                    r2 = r2 & 0xFF00 | cyc;
                                    cost = 1;
                                    break;
                                case 0x69:
                                    r2 = r2 & 0xFF00 | oc;
                                    cost = 1;
                                    break;
                                case 0x6a:
                                    r2 = r2 & 0xFF00 | pc;
                                    cost = 1;
                                    break;
                                case 0x6b:
                                    r2 = r2 & 0xFF00 | sp;
                                    cost = 1;
                                    break;
                                case 0x6c:
                                    // LD L,H copies the high byte down, so both halves of HL end
                                    // up equal.
                                    r2 = r2 & 0xFF00 | r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x6d:
                                    cost = 1;
                                    break;
                                case 0x6e: {
                                    byte[] pageRead2;
                                    r2 = r2 & 0xFF00 | ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    cost = 2;
                                    break;
                                }
                                case 0x6f:
                                    r2 = r2 & 0xFF00 | a;
                                    cost = 1;
                                    break;
                                case 0x70: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) cyc;
                                    } else {
                                        writeMemory(r2, cyc);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x71: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) oc;
                                    } else {
                                        writeMemory(r2, oc);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x72: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) pc;
                                    } else {
                                        writeMemory(r2, pc);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x73: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) sp;
                                    } else {
                                        writeMemory(r2, sp);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x74: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) (r2 >> 8 & 0xFF);
                                    } else {
                                        writeMemory(r2, r2 >> 8 & 0xFF);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x75: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) (r2 & 0xFF);
                                    } else {
                                        writeMemory(r2, r2 & 0xFF);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x76:
                                    // HALT
                                    halted = true;
                                    // HALT leaves the chunk at once without charging a cost for
                                    // this opcode. While ime is also true, later chunks go to
                                    // skipHaltCycles instead of running instructions.
                                    break execution;
                                case 0x77: {
                                    byte[] pageWrite8;
                                    if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                        pageWrite8[r2 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r2, a);
                                    }
                                    cost = 2;
                                    break;
                                }
                                case 0x78:
                                    a = cyc;
                                    cost = 1;
                                    break;
                                case 0x79:
                                    a = oc;
                                    cost = 1;
                                    break;
                                case 0x7a:
                                    a = pc;
                                    cost = 1;
                                    break;
                                case 0x7b:
                                    a = sp;
                                    cost = 1;
                                    break;
                                case 0x7c:
                                    a = r2 >> 8 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x7d:
                                    a = r2 & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x7e: {
                                    byte[] pageRead2;
                                    a = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    cost = 2;
                                    break;
                                }
                                case 0x7f:
                                    cost = 1;
                                    break;
                                case 0x80:
                                    // f keeps the full sum: bit 8 is the carry and the low byte is
                                    // the result used for the zero test. hF keeps a ^ operand so
                                    // half-carry can be rebuilt later from it and the result.
                                    // Example: A 0xF0 plus B 0x20 gives 0x110, so carry is set, A
                                    // becomes 0x10 and zero reads clear.
                                    f = a + cyc;
                                    hF = a ^ cyc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x81:
                                    f = a + oc;
                                    hF = a ^ oc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x82:
                                    f = a + pc;
                                    hF = a ^ pc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x83:
                                    f = a + sp;
                                    hF = a ^ sp;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x84: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    f = a + r8;
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x85: {
                                    int r8 = r2 & 0xFF;
                                    f = a + r8;
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x86: {
                                    byte[] pageRead2;
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    f = a + r8;
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x87:
                                    // a ^ a is 0, so only the sum itself is kept for the
                                    // half-carry rebuild. Example: A 0x80 doubles to 0x100, so A
                                    // becomes 0 and zero and carry both read set.
                                    f = a + a;
                                    hF = a ^ a;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x88:
                                    // The carry-in is bit 8 of the old f. The right-hand side is
                                    // evaluated before f is replaced.
                                    f = a + cyc + (f >> 8 & 1);
                                    hF = a ^ cyc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x89:
                                    f = a + oc + (f >> 8 & 1);
                                    hF = a ^ oc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x8a:
                                    f = a + pc + (f >> 8 & 1);
                                    hF = a ^ pc;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x8b:
                                    f = a + sp + (f >> 8 & 1);
                                    hF = a ^ sp;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x8c: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    f = a + r8 + (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x8d: {
                                    int r8 = r2 & 0xFF;
                                    f = a + r8 + (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x8e: {
                                    byte[] pageRead2;
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    f = a + r8 + (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x8f:
                                    f = a + a + (f >> 8 & 1);
                                    hF = a ^ a;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x90:
                                    // Java ints are two's complement, so a negative difference has
                                    // bit 8 set, and that bit serves as the borrow. Example: A
                                    // 0x10 minus B 0x20 gives -0x10, which is 0x...FFF0; bit 8 is
                                    // set and A becomes 0xF0.
                                    f = a - cyc;
                                    hF = a ^ cyc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x91:
                                    f = a - oc;
                                    hF = a ^ oc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x92:
                                    f = a - pc;
                                    hF = a ^ pc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x93:
                                    f = a - sp;
                                    hF = a ^ sp;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x94: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    f = a - r8;
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x95: {
                                    int r8 = r2 & 0xFF;
                                    f = a - r8;
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x96: {
                                    byte[] pageRead2;
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    f = a - r8;
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x97:
                                    // SUB A,A always gives 0: zero reads set and carry clear.
                                    f = a - a;
                                    hF = a ^ a;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x98:
                                    // The borrow-in comes from bit 8 of the old f, read before f
                                    // is replaced.
                                    f = a - cyc - (f >> 8 & 1);
                                    hF = a ^ cyc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x99:
                                    f = a - oc - (f >> 8 & 1);
                                    hF = a ^ oc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x9a:
                                    f = a - pc - (f >> 8 & 1);
                                    hF = a ^ pc;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x9b:
                                    f = a - sp - (f >> 8 & 1);
                                    hF = a ^ sp;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0x9c: {
                                    int r8 = r2 >> 8 & 0xFF;
                                    f = a - r8 - (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x9d: {
                                    int r8 = r2 & 0xFF;
                                    f = a - r8 - (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                }
                                case 0x9e: {
                                    byte[] pageRead2;
                                    int r8 = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                    f = a - r8 - (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0x9f:
                                    // SBC A,A gives 0 without carry-in and -1 with it. In the -1
                                    // case A becomes 0xFF and bit 8 stays set as the borrow.
                                    f = a - a - (f >> 8 & 1);
                                    hF = a ^ a;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 1;
                                    break;
                                case 0xa0:
                                    // The result goes into both A and f. It has no bit 8, so carry
                                    // reads clear.
                                    a = f = a & cyc;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa1:
                                    a = f = a & oc;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa2:
                                    a = f = a & pc;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa3:
                                    a = f = a & sp;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa4:
                                    a = f = a & (r2 >> 8 & 0xFF);
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa5:
                                    a = f = a & (r2 & 0xFF);
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa6: {
                                    byte[] pageRead2;
                                    a = f = a & ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    hF = ~f;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xa7:
                                    a = f = a & a;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                case 0xa8: {
                                    int r8 = a ^ cyc;
                                    // XOR and OR results fit in 8 bits, so carry reads clear. hF
                                    // equals the result.
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xa9: {
                                    int r8 = a ^ oc;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xaa: {
                                    int r8 = a ^ pc;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xab: {
                                    int r8 = a ^ sp;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xac: {
                                    int r8 = a ^ (r2 >> 8 & 0xFF);
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xad: {
                                    int r8 = a ^ (r2 & 0xFF);
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xae: {
                                    byte[] pageRead2;
                                    int r8 = a ^ ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xaf: {
                                    // XOR A,A always leaves A at 0 with zero set and carry clear.
                                    int r8 = a ^ a;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb0: {
                                    int r8 = a | cyc;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb1: {
                                    int r8 = a | oc;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb2: {
                                    int r8 = a | pc;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb3: {
                                    int r8 = a | sp;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb4: {
                                    int r8 = a | (r2 >> 8 & 0xFF);
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb5: {
                                    int r8 = a | (r2 & 0xFF);
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb6: {
                                    byte[] pageRead2;
                                    int r8 = a | ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xb7: {
                                    int r8 = a | a;
                                    f = r8;
                                    hF = r8;
                                    a = r8;
                                    nF = 0;
                                    cost = 1;
                                    break;
                                }
                                case 0xb8:
                                    // CP computes the same flags as SUB but leaves A as it was.
                                    f = a - cyc;
                                    hF = a ^ cyc;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xb9:
                                    f = a - oc;
                                    hF = a ^ oc;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xba:
                                    f = a - pc;
                                    hF = a ^ pc;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xbb:
                                    f = a - sp;
                                    hF = a ^ sp;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xbc:
                                    f = a - (r2 >> 8 & 0xFF);
                                    hF = a ^ (r2 >> 8 & 0xFF);
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xbd:
                                    f = a - (r2 & 0xFF);
                                    hF = a ^ (r2 & 0xFF);
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xbe: {
                                    byte[] pageRead2;
                                    f = a - ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    byte[] pageRead3;
                                    hF = a ^ ((pageRead3 = pageRead[r2 >> 12]) != null ? pageRead3[r2 & 0xFFF] & 0xFF : readByte2(r2));
                                    nF = 1;
                                    cost = 2;
                                    break;
                                }
                                case 0xbf:
                                    f = a - a;
                                    hF = a ^ a;
                                    nF = 1;
                                    cost = 1;
                                    break;
                                case 0xc0:
                                    // RET NZ reads the return address from the stack with the low
                                    // byte at SP. SP then rises by 2, and PC is split into page
                                    // and offset with cPage reloaded. Taken costs 5, untaken 2.
                                    if ((f & 0xFF) != 0) {
                                        int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                        bankAccum += 2;
                                        if (bankAccum > 0xFFF) {
                                            wBase += 0x1000;
                                            bankAccum -= 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 5;
                                        break;
                                    }
                                    cost = 2;
                                    break;
                                case 0xc1: {
                                    // POP BC puts the high byte into B and the low byte into C. SP
                                    // rising past the page end moves on to the next page.
                                    int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    cyc = r16 >> 8 & 0xFF;
                                    oc = r16 & 0xFF;
                                    cost = 3;
                                    break;
                                }
                                case 0xc2:
                                    if ((f & 0xFF) != 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 4;
                                        break;
                                    }
                                    // An untaken JP NZ still steps over its two operand bytes, and
                                    // costs 3 instead of 4.
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xc3: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        byte[] nextPage = pageRead[fBase >> 12];
                                    }
                                    fBase = r16 & 0xF000;
                                    fAccum = r16 & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xc4:
                                    if ((f & 0xFF) != 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        // The return address pushed here is the PC after the two
                                        // operand bytes, so RET resumes at the next instruction.
                                        // If stepping over them moved fBase to the next page, the
                                        // push still uses fBase + fAccum and stays correct, and
                                        // fBase is overwritten by the call target straight after.
                                        bankAccum -= 2;
                                        if (bankAccum < 0) {
                                            wBase -= 0x1000;
                                            bankAccum += 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        if (hiPage != null) {
                                            hiPage[bankAccum] = (byte) fAccum;
                                            hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                        } else {
                                            writeMemory(wBase + bankAccum, fAccum);
                                            writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 6;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xc5:
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        // PUSH BC stores C at the lower address and B above it,
                                        // the mirror of POP BC.
                                        hiPage[bankAccum] = (byte) oc;
                                        hiPage[bankAccum + 1] = (byte) cyc;
                                    } else {
                                        writeMemory(wBase + bankAccum, oc);
                                        writeMemory(wBase + bankAccum + 1, cyc);
                                    }
                                    cost = 4;
                                    break;
                                case 0xc6: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    f = a + r8;
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0xc7: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    // RST pushes the address after its opcode and jumps to a fixed
                                    // target in page 0. 0x00 here; the other RST cases use 0x08 to
                                    // 0x38.
                                    int target = 0x00;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xc8:
                                    if ((f & 0xFF) == 0) {
                                        int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                        bankAccum += 2;
                                        if (bankAccum > 0xFFF) {
                                            wBase += 0x1000;
                                            bankAccum -= 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 5;
                                        break;
                                    }
                                    cost = 2;
                                    break;
                                case 0xc9: {
                                    int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    fBase = r16 & 0xF000;
                                    fAccum = r16 & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xca:
                                    if ((f & 0xFF) == 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 4;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xcb: {
                                    // CB-prefixed rotate, shift and bit instructions
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // The second byte selects the operation. Its low three bits
                                    // choose the target in the order B, C, D, E, H, L, (HL), A.
                                    // Every case leaves through break dispatch, so control never
                                    // falls through into case 0xcc below.
                                    switch (r8) {
                                        case 0x00:
                                            // Unlike RLCA, the result is not ORed with 1, so the
                                            // zero flag reads set when the register was 0. Bit 8
                                            // is again the old bit 7 and serves as the carry.
                                            hF = f = cyc << 1 | cyc >> 7;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x01:
                                            hF = f = oc << 1 | oc >> 7;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x02:
                                            hF = f = pc << 1 | pc >> 7;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x03:
                                            hF = f = sp << 1 | sp >> 7;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x04: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = value << 1 | value >> 7;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x05: {
                                            int value = r2 & 0xFF;
                                            hF = f = value << 1 | value >> 7;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x06: {
                                            byte[] pageRead2;
                                            // The (HL) forms read, compute and write back through
                                            // the same address. The read uses the read table and
                                            // the write uses the write table.
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = value << 1 | value >> 7;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x07:
                                            hF = f = a << 1 | a >> 7;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x08:
                                            hF = f = (cyc & 1) << 7 | cyc >> 1 | cyc << 8;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x09:
                                            hF = f = (oc & 1) << 7 | oc >> 1 | oc << 8;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x0a:
                                            hF = f = (pc & 1) << 7 | pc >> 1 | pc << 8;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x0b:
                                            hF = f = (sp & 1) << 7 | sp >> 1 | sp << 8;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x0c: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = (value & 1) << 7 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x0d: {
                                            int value = r2 & 0xFF;
                                            hF = f = (value & 1) << 7 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x0e: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = (value & 1) << 7 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x0f:
                                            hF = f = (a & 1) << 7 | a >> 1 | a << 8;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x10:
                                            // RL moves the old carry into bit 0 and bit 7 into bit
                                            // 8. f is read on the right before it is reassigned.
                                            hF = f = cyc << 1 | f >> 8 & 1;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x11:
                                            hF = f = oc << 1 | f >> 8 & 1;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x12:
                                            hF = f = pc << 1 | f >> 8 & 1;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x13:
                                            hF = f = sp << 1 | f >> 8 & 1;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x14: {
                                            hF = f = (r2 >> 8 & 0xFF) << 1 | f >> 8 & 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x15: {
                                            hF = f = (r2 & 0xFF) << 1 | f >> 8 & 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x16: {
                                            byte[] pageRead2;
                                            hF = f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) << 1
                                                    | f >> 8 & 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x17:
                                            hF = f = a << 1 | f >> 8 & 1;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x18:
                                            // RR moves the old carry from bit 8 of f down to bit
                                            // 7, and bit 0 reaches bit 8 through cyc << 8 as the
                                            // new carry.
                                            hF = f = f >> 1 & 0x80 | cyc >> 1 | cyc << 8;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x19:
                                            hF = f = f >> 1 & 0x80 | oc >> 1 | oc << 8;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x1a:
                                            hF = f = f >> 1 & 0x80 | pc >> 1 | pc << 8;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x1b:
                                            hF = f = f >> 1 & 0x80 | sp >> 1 | sp << 8;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x1c: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = f >> 1 & 0x80 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x1d: {
                                            int value = r2 & 0xFF;
                                            hF = f = f >> 1 & 0x80 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x1e: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = f >> 1 & 0x80 | value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x1f:
                                            hF = f = f >> 1 & 0x80 | a >> 1 | a << 8;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x20:
                                            // SLA: bit 7 moves into bit 8 as the carry and a zero
                                            // enters bit 0. Example: 0x80 gives f 0x100, so the
                                            // register becomes 0 and both zero and carry read set.
                                            hF = f = cyc << 1;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x21:
                                            hF = f = oc << 1;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x22:
                                            hF = f = pc << 1;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x23:
                                            hF = f = sp << 1;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x24: {
                                            hF = f = (r2 >> 8 & 0xFF) << 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x25: {
                                            hF = f = (r2 & 0xFF) << 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x26: {
                                            byte[] pageRead2;
                                            hF = f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) << 1;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x27:
                                            hF = f = a << 1;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x28:
                                            // The byte cast sign-extends, so the shift copies bit
                                            // 7 back into the result; the 0xFF mask keeps the
                                            // copies out of the carry. Example: B 0x82 becomes
                                            // 0xC1, carry clear.
                                            hF = f = (byte) cyc >> 1 & 0xFF | cyc << 8;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x29:
                                            hF = f = (byte) oc >> 1 & 0xFF | oc << 8;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2a:
                                            hF = f = (byte) pc >> 1 & 0xFF | pc << 8;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2b:
                                            hF = f = (byte) sp >> 1 & 0xFF | sp << 8;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2c: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = (byte) value >> 1 & 0xFF | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x2d: {
                                            int value = r2 & 0xFF;
                                            hF = f = (byte) value >> 1 & 0xFF | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x2e: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = (byte) value >> 1 & 0xFF | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x2f:
                                            hF = f = (byte) a >> 1 & 0xFF | a << 8;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x30: {
                                            // SWAP exchanges the two nibbles. The result fits in 8
                                            // bits, so carry reads clear afterwards. Example: 0x3A
                                            // becomes 0xA3.
                                            int value = (cyc & 0xF) << 4 | cyc >> 4 & 0xF;
                                            f = value;
                                            hF = value;
                                            cyc = value;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x31: {
                                            int value = (oc & 0xF) << 4 | oc >> 4 & 0xF;
                                            f = value;
                                            hF = value;
                                            oc = value;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x32: {
                                            int value = (pc & 0xF) << 4 | pc >> 4 & 0xF;
                                            f = value;
                                            hF = value;
                                            pc = value;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x33: {
                                            int value = (sp & 0xF) << 4 | sp >> 4 & 0xF;
                                            f = value;
                                            hF = value;
                                            sp = value;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x34: {
                                            int value = r2 >> 8 & 0xFF;
                                            int result = (value & 0xF) << 4 | value >> 4 & 0xF;
                                            f = result;
                                            hF = result;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x35: {
                                            int value = r2 & 0xFF;
                                            int result = (value & 0xF) << 4 | value >> 4 & 0xF;
                                            f = result;
                                            hF = result;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x36: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            int result = (value & 0xF) << 4 | value >> 4 & 0xF;
                                            f = result;
                                            hF = result;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x37: {
                                            int value = (a & 0xF) << 4 | a >> 4 & 0xF;
                                            f = value;
                                            hF = value;
                                            a = value;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x38:
                                            // >>> shifts a zero into bit 7, and bit 0 reaches bit
                                            // 8 through the << 8 term as the carry. Example: 0x01
                                            // gives f 0x100, so the register becomes 0 with zero
                                            // and carry set.
                                            hF = f = cyc >>> 1 | cyc << 8;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x39:
                                            hF = f = oc >>> 1 | oc << 8;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x3a:
                                            hF = f = pc >>> 1 | pc << 8;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x3b:
                                            hF = f = sp >>> 1 | sp << 8;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x3c: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = value >>> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x3d: {
                                            int value = r2 & 0xFF;
                                            hF = f = value >>> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x3e: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = value >>> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 4;
                                            break dispatch;
                                        }
                                        case 0x3f:
                                            hF = f = a >>> 1 | a << 8;
                                            a = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x40:
                                            // BIT keeps the carry in bit 8 of f and reduces the
                                            // low byte to the tested bit alone. Zero therefore
                                            // reads set exactly when that bit is 0. The register
                                            // itself is untouched.
                                            f = cyc & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x41:
                                            f = oc & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x42:
                                            f = pc & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x43:
                                            f = sp & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x44:
                                            // H sits in the high byte of HL, so it is shifted down
                                            // before the tested bit is masked.
                                            f = r2 >> 8 & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x45:
                                            f = r2 & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x46: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x47:
                                            f = a & 0x01 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x48:
                                            f = cyc & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x49:
                                            f = oc & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x4a:
                                            f = pc & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x4b:
                                            f = sp & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x4c:
                                            f = r2 >> 8 & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x4d:
                                            f = r2 & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x4e: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x4f:
                                            f = a & 0x02 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x50:
                                            f = cyc & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x51:
                                            f = oc & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x52:
                                            f = pc & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x53:
                                            f = sp & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x54:
                                            f = r2 >> 8 & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x55:
                                            f = r2 & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x56: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x57:
                                            f = a & 0x04 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x58:
                                            f = cyc & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x59:
                                            f = oc & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x5a:
                                            f = pc & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x5b:
                                            f = sp & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x5c:
                                            f = r2 >> 8 & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x5d:
                                            f = r2 & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x5e: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x5f:
                                            f = a & 0x08 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x60:
                                            f = cyc & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x61:
                                            f = oc & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x62:
                                            f = pc & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x63:
                                            f = sp & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x64:
                                            f = r2 >> 8 & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x65:
                                            f = r2 & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x66: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x67:
                                            f = a & 0x10 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x68:
                                            f = cyc & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x69:
                                            f = oc & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x6a:
                                            f = pc & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x6b:
                                            f = sp & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x6c:
                                            f = r2 >> 8 & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x6d:
                                            f = r2 & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x6e: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x6f:
                                            f = a & 0x20 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x70:
                                            f = cyc & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x71:
                                            f = oc & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x72:
                                            f = pc & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x73:
                                            f = sp & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x74:
                                            f = r2 >> 8 & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x75:
                                            f = r2 & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x76: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x77:
                                            f = a & 0x40 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x78:
                                            f = cyc & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x79:
                                            f = oc & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x7a:
                                            f = pc & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x7b:
                                            f = sp & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x7c:
                                            f = r2 >> 8 & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x7d:
                                            f = r2 & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x7e: {
                                            byte[] pageRead2;
                                            f = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x7f:
                                            f = a & 0x80 | f & 0x100;
                                            hF = ~f;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x80:
                                            cyc &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x81:
                                            oc &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x82:
                                            pc &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x83:
                                            sp &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x84:
                                            // H occupies bits 8..15 of HL, so bit n of H is bit n
                                            // + 8 of r2. RES 0,H clears 0x100 and RES 7,H clears
                                            // 0x8000, while L is untouched.
                                            r2 &= ~0x100;
                                            cost = 2;
                                            break dispatch;
                                        case 0x85:
                                            r2 &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x86: {
                                            byte[] pageRead2;
                                            // RES and SET on (HL) read, modify and write back the
                                            // same address without touching any flag state.
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x01;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x87:
                                            a &= ~0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0x88:
                                            cyc &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x89:
                                            oc &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x8a:
                                            pc &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x8b:
                                            sp &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x8c:
                                            r2 &= ~0x200;
                                            cost = 2;
                                            break dispatch;
                                        case 0x8d:
                                            r2 &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x8e: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x02;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x8f:
                                            a &= ~0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0x90:
                                            cyc &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x91:
                                            oc &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x92:
                                            pc &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x93:
                                            sp &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x94:
                                            r2 &= ~0x400;
                                            cost = 2;
                                            break dispatch;
                                        case 0x95:
                                            r2 &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x96: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x04;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x97:
                                            a &= ~0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0x98:
                                            cyc &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0x99:
                                            oc &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0x9a:
                                            pc &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0x9b:
                                            sp &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0x9c:
                                            r2 &= ~0x800;
                                            cost = 2;
                                            break dispatch;
                                        case 0x9d:
                                            r2 &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0x9e: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x08;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0x9f:
                                            a &= ~0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa0:
                                            cyc &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa1:
                                            oc &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa2:
                                            pc &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa3:
                                            sp &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa4:
                                            r2 &= ~0x1000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa5:
                                            r2 &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x10;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xa7:
                                            a &= ~0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa8:
                                            cyc &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xa9:
                                            oc &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xaa:
                                            pc &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xab:
                                            sp &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xac:
                                            r2 &= ~0x2000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xad:
                                            r2 &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xae: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x20;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xaf:
                                            a &= ~0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb0:
                                            cyc &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb1:
                                            oc &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb2:
                                            pc &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb3:
                                            sp &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb4:
                                            r2 &= ~0x4000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb5:
                                            r2 &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x40;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xb7:
                                            a &= ~0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb8:
                                            cyc &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xb9:
                                            oc &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xba:
                                            pc &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xbb:
                                            sp &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xbc:
                                            r2 &= ~0x8000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xbd:
                                            r2 &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xbe: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) & ~0x80;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xbf:
                                            a &= ~0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc0:
                                            cyc |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc1:
                                            oc |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc2:
                                            pc |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc3:
                                            sp |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc4:
                                            r2 |= 0x100;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc5:
                                            r2 |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x01;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xc7:
                                            a |= 0x01;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc8:
                                            cyc |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xc9:
                                            oc |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xca:
                                            pc |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xcb:
                                            sp |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xcc:
                                            r2 |= 0x200;
                                            cost = 2;
                                            break dispatch;
                                        case 0xcd:
                                            r2 |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xce: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x02;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xcf:
                                            a |= 0x02;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd0:
                                            cyc |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd1:
                                            oc |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd2:
                                            pc |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd3:
                                            sp |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd4:
                                            r2 |= 0x400;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd5:
                                            r2 |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x04;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xd7:
                                            a |= 0x04;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd8:
                                            cyc |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xd9:
                                            oc |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xda:
                                            pc |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xdb:
                                            sp |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xdc:
                                            r2 |= 0x800;
                                            cost = 2;
                                            break dispatch;
                                        case 0xdd:
                                            r2 |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xde: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x08;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xdf:
                                            a |= 0x08;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe0:
                                            cyc |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe1:
                                            oc |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe2:
                                            pc |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe3:
                                            sp |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe4:
                                            r2 |= 0x1000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe5:
                                            r2 |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x10;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xe7:
                                            a |= 0x10;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe8:
                                            cyc |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xe9:
                                            oc |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xea:
                                            pc |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xeb:
                                            sp |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xec:
                                            r2 |= 0x2000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xed:
                                            r2 |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xee: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x20;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xef:
                                            a |= 0x20;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf0:
                                            cyc |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf1:
                                            oc |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf2:
                                            pc |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf3:
                                            sp |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf4:
                                            r2 |= 0x4000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf5:
                                            r2 |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf6: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x40;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xf7:
                                            a |= 0x40;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf8:
                                            cyc |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xf9:
                                            oc |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xfa:
                                            pc |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xfb:
                                            sp |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xfc:
                                            r2 |= 0x8000;
                                            cost = 2;
                                            break dispatch;
                                        case 0xfd:
                                            r2 |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        case 0xfe: {
                                            byte[] pageRead2;
                                            int result = ((pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2)) | 0x80;
                                            byte[] pageWrite8;
                                            if ((pageWrite8 = pageWrite[r2 >> 12]) != null) {
                                                pageWrite8[r2 & 0xFFF] = (byte) result;
                                            } else {
                                                writeMemory(r2, result);
                                            }
                                            cost = 3;
                                            break dispatch;
                                        }
                                        case 0xff:
                                            a |= 0x80;
                                            cost = 2;
                                            break dispatch;
                                        default:
                                            break dispatch;
                                    }
                                }
                                case 0xcc:
                                    if ((f & 0xFF) == 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        bankAccum -= 2;
                                        if (bankAccum < 0) {
                                            wBase -= 0x1000;
                                            bankAccum += 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        if (hiPage != null) {
                                            hiPage[bankAccum] = (byte) fAccum;
                                            hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                        } else {
                                            writeMemory(wBase + bankAccum, fAccum);
                                            writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 6;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                // CALL always costs 6. The return address is taken only after the
                                // operand bytes have been stepped over; reversing that order would
                                // make RET return into the operand.
                                case 0xcd: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        byte[] nextPage = pageRead[fBase >> 12];
                                    }
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    fBase = r16 & 0xF000;
                                    fAccum = r16 & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 6;
                                    break;
                                }
                                case 0xce: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    f = a + r8 + (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 0;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0xcf: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x08;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xd0:
                                    if ((f & 0x100) == 0) {
                                        int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                        bankAccum += 2;
                                        if (bankAccum > 0xFFF) {
                                            wBase += 0x1000;
                                            bankAccum -= 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 5;
                                        break;
                                    }
                                    cost = 2;
                                    break;
                                case 0xd1: {
                                    int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    pc = r16 >> 8 & 0xFF;
                                    sp = r16 & 0xFF;
                                    cost = 3;
                                    break;
                                }
                                case 0xd2:
                                    if ((f & 0x100) == 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 4;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xd4:
                                    if ((f & 0x100) == 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        bankAccum -= 2;
                                        if (bankAccum < 0) {
                                            wBase -= 0x1000;
                                            bankAccum += 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        if (hiPage != null) {
                                            hiPage[bankAccum] = (byte) fAccum;
                                            hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                        } else {
                                            writeMemory(wBase + bankAccum, fAccum);
                                            writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 6;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xd5:
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) sp;
                                        hiPage[bankAccum + 1] = (byte) pc;
                                    } else {
                                        writeMemory(wBase + bankAccum, sp);
                                        writeMemory(wBase + bankAccum + 1, pc);
                                    }
                                    cost = 4;
                                    break;
                                case 0xd6: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    f = a - r8;
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0xd7: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x10;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xd8:
                                    if ((f & 0x100) != 0) {
                                        int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                        bankAccum += 2;
                                        if (bankAccum > 0xFFF) {
                                            wBase += 0x1000;
                                            bankAccum -= 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 5;
                                        break;
                                    }
                                    cost = 2;
                                    break;
                                case 0xd9: {
                                    // RETI
                                    eiPending = true;
                                    // Both flags are set, so the ime = eiPending copy at the next
                                    // instruction keeps interrupts enabled. The next interrupt
                                    // check already sees ime true, so unlike EI there is no
                                    // one-instruction delay. The return address is then popped
                                    // exactly as in RET.
                                    ime = true;
                                    int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    fBase = r16 & 0xF000;
                                    fAccum = r16 & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xda:
                                    if ((f & 0x100) != 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 4;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xdc:
                                    if ((f & 0x100) != 0) {
                                        int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                                : readWord(fBase + fAccum);
                                        fAccum += 2;
                                        if (fAccum > 0xFFF) {
                                            fBase += 0x1000;
                                            fAccum -= 0x1000;
                                            byte[] nextPage = pageRead[fBase >> 12];
                                        }
                                        bankAccum -= 2;
                                        if (bankAccum < 0) {
                                            wBase -= 0x1000;
                                            bankAccum += 0x1000;
                                            hiPage = pageWrite[wBase >> 12];
                                        }
                                        if (hiPage != null) {
                                            hiPage[bankAccum] = (byte) fAccum;
                                            hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                        } else {
                                            writeMemory(wBase + bankAccum, fAccum);
                                            writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                        }
                                        fBase = r16 & 0xF000;
                                        fAccum = r16 & 0xFFF;
                                        cPage = pageRead[fBase >> 12];
                                        cost = 6;
                                        break;
                                    }
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xde: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    f = a - r8 - (f >> 8 & 1);
                                    hF = a ^ r8;
                                    nF = 1;
                                    a = f & 0xFF;
                                    cost = 2;
                                    break;
                                }
                                case 0xdf: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x18;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xe0: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // LDH (a8),A passes the 8-bit offset rather than a full
                                    // address, and writeIo handles the I/O area. It costs 3.
                                    writeIo(r8, a);
                                    cost = 3;
                                    break;
                                }
                                case 0xe1:
                                    r2 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    cost = 3;
                                    break;
                                case 0xe2:
                                    // Here the I/O offset comes from C.
                                    writeIo(oc, a);
                                    cost = 2;
                                    break;
                                case 0xe5:
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) r2;
                                        hiPage[bankAccum + 1] = (byte) (r2 >> 8);
                                    } else {
                                        writeWord(wBase + bankAccum, r2);
                                    }
                                    cost = 4;
                                    break;
                                case 0xe6: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    a = f = a & r8;
                                    hF = ~f;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xe7: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x20;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xe8: {
                                    byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    int r16 = wBase + bankAccum + r8;
                                    // ADD SP,e8: ORing in 1 keeps the zero flag reading clear. The
                                    // sum is split into page and offset again and hiPage is
                                    // re-fetched, because the signed offset can move SP onto a
                                    // neighbouring page.
                                    f = r16 >> 8 | 1;
                                    hF = (r8 ^ wBase ^ r16) >> 8 ^ f;
                                    nF = 0;
                                    wBase = r16 & 0xF000;
                                    bankAccum = r16 & 0xFFF;
                                    hiPage = pageWrite[wBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xe9: {
                                    // JP HL costs 1 and reloads cPage for the page HL points into.
                                    int r16 = r2;
                                    fBase = r16 & 0xF000;
                                    fAccum = r16 & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 1;
                                    break;
                                }
                                case 0xea: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    byte[] pageWrite8;
                                    // LD (a16),A stores directly only when the target page has a
                                    // write array.
                                    if ((pageWrite8 = pageWrite[r16 >> 12]) != null) {
                                        pageWrite8[r16 & 0xFFF] = (byte) a;
                                    } else {
                                        writeMemory(r16, a);
                                    }
                                    cost = 4;
                                    break;
                                }
                                case 0xee: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    int sum = a ^ r8;
                                    f = sum;
                                    hF = sum;
                                    a = sum;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xef: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x28;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xf0: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    // LDH A,(a8) reads through readIo using the same 8-bit offset
                                    // scheme.
                                    a = readIo(r8);
                                    cost = 3;
                                    break;
                                }
                                case 0xf1: {
                                    int r16 = hiPage != null ? hiPage[bankAccum] & 0xFF | (hiPage[bankAccum + 1] & 0xFF) << 8 : readWord(wBase + bankAccum);
                                    bankAccum += 2;
                                    if (bankAccum > 0xFFF) {
                                        wBase += 0x1000;
                                        bankAccum -= 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    a = r16 >> 8 & 0xFF;
                                    // POP AF rebuilds the packed flag state from the F byte. If Z
                                    // (bit 7) is set, f's low byte becomes 0, so zero reads set;
                                    // if Z is clear, the low byte is 0x80. C (bit 4) moves up to
                                    // bit 8. Example: F 0x90 gives f 0x100, so zero and carry both
                                    // read set.
                                    f = ~r16 & 0x80 | (r16 & 0x10) << 4;
                                    // H (bit 5 of F) lands in bit 4 of hF, and N (bit 6) becomes
                                    // nF as 0 or 1. A is taken from the high byte of the popped
                                    // word.
                                    hF = r16 >> 1;
                                    nF = r16 >> 6 & 1;
                                    cost = 3;
                                    break;
                                }
                                case 0xf2:
                                    a = readIo(oc);
                                    cost = 2;
                                    break;
                                case 0xf3:
                                    // DI clears both flags so the copy at the next instruction
                                    // cannot re-enable interrupts. It also drops the halted state,
                                    // the same way interrupt service does.
                                    ime = false;
                                    eiPending = false;
                                    halted = false;
                                    cost = 1;
                                    break;
                                case 0xf5:
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        // flagsFor packs f, hF and nF back into an F byte. F goes
                                        // to the lower address and A to the one above, mirroring
                                        // POP AF.
                                        hiPage[bankAccum] = (byte) flagsFor(f, hF, nF);
                                        hiPage[bankAccum + 1] = (byte) a;
                                    } else {
                                        writeMemory(wBase + bankAccum, flagsFor(f, hF, nF));
                                        writeMemory(wBase + bankAccum + 1, a);
                                    }
                                    cost = 4;
                                    break;
                                case 0xf6: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    int sum = a | r8;
                                    f = sum;
                                    hF = sum;
                                    a = sum;
                                    nF = 0;
                                    cost = 2;
                                    break;
                                }
                                case 0xf7: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x30;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                case 0xf8: {
                                    byte r8 = cPage != null ? cPage[fAccum] : (byte) readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    int r16 = wBase + bankAccum + r8;
                                    // LD HL,SP+e8 uses the same zero-clear rule as ADD SP,e8, but
                                    // SP itself is left unchanged and HL gets the sum masked to 16
                                    // bits.
                                    f = r16 >> 8 | 1;
                                    hF = (r16 ^ wBase ^ r8) >> 8 ^ f;
                                    nF = 0;
                                    r2 = r16 & 0xFFFF;
                                    cost = 3;
                                    break;
                                }
                                case 0xf9:
                                    // LD SP,HL replaces both halves of the stack pointer, so
                                    // hiPage must be re-fetched.
                                    wBase = r2 & 0xF000;
                                    bankAccum = r2 & 0xFFF;
                                    hiPage = pageWrite[wBase >> 12];
                                    cost = 3;
                                    break;
                                case 0xfa: {
                                    int r16 = fAccum < 0xFFF && cPage != null ? cPage[fAccum] & 0xFF | (cPage[fAccum + 1] & 0xFF) << 8
                                            : readWord(fBase + fAccum);
                                    fAccum += 2;
                                    if (fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    byte[] pageRead2;
                                    // LD A,(a16) picks the page from the fetched address, not from
                                    // PC.
                                    a = (pageRead2 = pageRead[r16 >> 12]) != null ? pageRead2[r16 & 0xFFF] & 0xFF : readByte2(r16);
                                    cost = 4;
                                    break;
                                }
                                case 0xfb:
                                    // Only eiPending is set here. ime picks it up at the start of
                                    // the next instruction, after that instruction's interrupt
                                    // check has already run with ime false. One more instruction
                                    // therefore executes before any interrupt can be taken.
                                    eiPending = true;
                                    cost = 1;
                                    break;
                                case 0xfe: {
                                    int r8 = cPage != null ? cPage[fAccum] & 0xFF : readByte2(fBase + fAccum);
                                    if (++fAccum > 0xFFF) {
                                        fBase += 0x1000;
                                        fAccum -= 0x1000;
                                        cPage = pageRead[fBase >> 12];
                                    }
                                    f = a - r8;
                                    hF = a ^ r8;
                                    nF = 1;
                                    cost = 2;
                                    break;
                                }
                                case 0xff: {
                                    bankAccum -= 2;
                                    if (bankAccum < 0) {
                                        wBase -= 0x1000;
                                        bankAccum += 0x1000;
                                        hiPage = pageWrite[wBase >> 12];
                                    }
                                    if (hiPage != null) {
                                        hiPage[bankAccum] = (byte) fAccum;
                                        hiPage[bankAccum + 1] = (byte) (fBase + fAccum >> 8);
                                    } else {
                                        writeMemory(wBase + bankAccum, fAccum);
                                        writeMemory(wBase + bankAccum + 1, fBase + fAccum >> 8);
                                    }
                                    int target = 0x38;
                                    fBase = target & 0xF000;
                                    fAccum = target & 0xFFF;
                                    cPage = pageRead[fBase >> 12];
                                    cost = 4;
                                    break;
                                }
                                default:
                                    // undefined opcodes lock the CPU like HALT
                                    halted = true;
                                    // This leaves the chunk the same way as HALT, without charging
                                    // a cost for the opcode.
                                    break execution;
                            }
                            // Costs are charged in budget units as cost << speedShift, so at shift
                            // 1 every cost counts double. The budget is only checked after an
                            // instruction has finished. The last instruction of a chunk can
                            // therefore overshoot and leave remaining negative. Example: remaining
                            // 2 and cost 4 at shift 1 gives remaining -6.
                            remaining -= cost << speedShift;
                        } while (remaining > 0);
                        // STOP may have changed speedShift inside the chunk. Its inverse is stored
                        // back so the next chunk starts at the new speed.
                        doubleSpeed = speedShift ^ 1;
                        // executed counts what was actually charged, overshoot included: limit 10
                        // with remaining -6 gives 16. advanceCycles receives that same count, so the
                        // rest of the machine stays in step with the CPU.
                        int executed = limit - remaining;
                        advanceCycles(executed);
                        c = executed;
                    } else {
                        // No instructions run here. skipHaltCycles reports how much of the slice it
                        // consumed, and that amount is subtracted like executed cycles.
                        c = skipHaltCycles(slice);
                    }
                    // An overshooting chunk drives slice below zero, which ends this pass. The
                    // overshoot is not carried into the next pass, which starts from a fresh
                    // cycleBudget.
                    slice -= c;
                } while (slice > 0);
                // After the first pass, every pass uses the full cycleBudget. The frame ends at
                // the first pass boundary where register 0x44 reads 0.
                phase = 1;
                // LY reached 144: start of vertical blank
                if (registers[0x44] == 0x90 && !ticked) {
                    // LY is checked only at pass boundaries, and line 144 can take two passes
                    // (10 and 218 cycles while the CPU runs): these calls run on the first only.
                    ticked = true;
                    tickFrame();
                    tickRtc();
                }
            } while (registers[0x44] > 0);
        }
        // The write-back happens once, after running has turned false. The split SP and PC are
        // recombined here into full 16-bit values.
        regB = cyc;
        regC = oc;
        regD = pc;
        regE = sp;
        regHL = r2;
        regA = a;
        // wBase + bankAccum is the full SP because wBase has zero low 12 bits. The same holds for
        // fBase + fAccum as PC.
        regSP = wBase + bankAccum;
        regPC = fBase + fAccum;
        flagResult = f;
        flagOperands = hF;
        flagSubtract = nF;
    }

    public final void reset() {
        initIo();
        initVideo();
        resetCpu();
        resetBanks();
    }

    public final void stop() {
        running = false;
    }

    public final void powerOn() {
        romBank = 1;
        ramBank = 0;
        reset();
    }

    /**
     * Memory is 16 pages of 4 KiB. A null page sends the access to the slow handler.
     */
    private final int readByte(int address) {
        byte[] page = readPages[address >> 12];

        if (page != null) {
            return page[address & 0xFFF] & 0xFF;
        } else {
            return readByte2(address);
        }
    }

    private final void writeByte(int address, int value) {
        byte[] page = writePages[address >> 12];

        if (page != null) {
            page[address & 0xFFF] = (byte)value;
        } else {
            writeMemory(address, value);
        }
    }

    private final int readWord(int address) {
        return readByte2(address) | readByte2(address + 1) << 8;
    }

    private final void writeWord(int address, int value) {
        writeMemory(address, value & 0xFF);
        writeMemory(address + 1, value >> 8 & 0xFF);
    }

    /**
     * Both bytes take the fast path only if address is not the last byte of a 4 KiB page. For
     * example, 0xC0FE writes in place, but 0xCFFF spills into the next page and goes through
     * writeWord.
     */
    private final void writeWordAligned(int address, int value) {
        // Fast path only when both bytes fall in the same mapped page
        if (((address + 1) & 0xFFF) != 0) {
            byte[] page = writePages[address >> 12];

            if (page != null) {
                page[address & 0xFFF] = (byte)value;
                page[(address & 0xFFF) + 1] = (byte)(value >> 8);
                return;
            }
        }

        writeWord(address, value);
    }

    private final int readIo(int address) {
        return readByte(address | 0xFF00);
    }

    private final void writeIo(int address, int value) {
        writeByte(address | 0xFF00, value);
    }

    /**
     * Sets a flag bit only on a rising edge: a bit in mask that was low in the stored line state.
     * A newly raised flag that is enabled while ime is set clears halted. The stored state is then
     * replaced for the bits in bits.
     */
    private final void setInterruptLines(int mask, int bits) {
        int before = this.interruptFlags;
        int masked = mask & (bits & 0x1F);
        this.interruptFlags |= masked & (this.interruptLines ^ masked);
        if ((this.interruptFlags & (this.interruptFlags ^ before) & this.interruptEnable) != 0 && this.ime)
            this.halted = false;

        this.interruptLines &= ~bits;
        this.interruptLines |= masked;
    }

    private final void dmaOam(int page) {
        int base = page << 8;

        for (int slot = 0; slot < this.sprites.length; slot++) {
            ObjectState entry = this.sprites[slot];

            entry.y = readByte(base);
            entry.x = readByte(base + 1);
            entry.tile = readByte(base + 2);
            entry.attributes = readByte(base + 3);
            entry.attributesChanged = true;
            base += 4;
        }
    }

    private final void hdmaTransfer(int value) {
        // If a transfer is pending (bit 7 of hdmaControl) or the new value has bit 7, only the
        // control value is recorded and nothing is copied yet.
        if (((this.hdmaControl | value) & 0x80) != 0) {
            this.hdmaControl = value;
            this.registers[0x55] = value & 0x7F;
            return;
        }

        int src = this.registers[0x51] << 8 | this.registers[0x52] & 0xF0;
        int dst = 0x8000 | (this.registers[0x53] & 0x1F) << 8 | this.registers[0x54] & 0xF0;
        // Copies (value + 1) * 16 bytes. For example, value 0x7F copies 2048 bytes.
        int count = value + 1 << 4;
        while (count-- != 0) writeByte(dst++, readByte(src++));

        this.registers[0x51] = src >> 8;
        this.registers[0x52] = src & 0xF0;
        this.registers[0x53] = 0x1F & dst >> 8;
        this.registers[0x54] = dst & 0xF0;
        // 255 reports that no transfer is in progress.
        this.registers[0x55] = 255;
    }

    /**
     * Copies one 16-byte block and counts the pending transfer down by one.
     */
    private final void hdmaStep() {
        int src = this.registers[0x51] << 8 | this.registers[0x52] & 0xF0;
        int dst = 0x8000 | (this.registers[0x53] & 0x1F) << 8 | this.registers[0x54] & 0xF0;
        int count = 16;

        while (count-- != 0) writeByte(dst++, readByte(src++));
        this.registers[0x51] = src >> 8;
        this.registers[0x52] = src & 0xF0;
        this.registers[0x53] = 0x1F & dst >> 8;
        this.registers[0x54] = dst & 0xF0;
        // HDMA5 stays a byte: after the last block it reads 0xFF.
        this.registers[0x55] = this.registers[0x55] - 1 & 0xFF;
        this.hdmaControl--;
    }

    private final void updateJoypadRegister() {
        int previous = this.registers[0];
        this.registers[0] &= 0x30;
        this.registers[0] |= 0xC0;

        // A cleared select bit enables a key group: bit 4 selects the low nibble of pressedKeys
        // and bit 5 the high nibble.
        if ((this.registers[0] & 0x10) == 0)
            this.registers[0] |= this.pressedKeys & 0xF;

        if ((this.registers[0] & 0x20) == 0)
            this.registers[0] |= this.pressedKeys >> 4;

        // Inverted, so a pressed key reads as 0.
        this.registers[0] ^= 0xF;

        // Interrupt only when some line went from 1 to 0, which is a new press.
        if ((previous & ~this.registers[0] & 0xF) != 0) {
            // Raise then drop the line, so the next key change can produce another edge.
            setInterruptLines(16, 16);
            setInterruptLines(0, 16);
        }
    }

    public final void pressKey(int keys) {
        // The call is ignored if any of the given bits is already pressed.
        if ((this.pressedKeys & keys) != 0)
            return;

        this.pressedKeys |= keys;
        updateJoypadRegister();
    }

    public final void releaseKey(int keys) {
        if ((this.pressedKeys & keys) == 0)
            return;

        this.pressedKeys &= ~keys;
        updateJoypadRegister();
    }

    private final void initIo() {
        this.pressedKeys = 0;
        this.interruptLines = 0;

        for (int i = 0; i < this.registers.length; i++)
            this.registers[i] = 0;

        this.registers[0] = 255;
        this.registers[0x40] = 145;
        this.registers[0x47] = 252;
        this.registers[0x48] = 255;
        this.registers[0x49] = 255;
        this.registers[0x70] = 1;
        this.registers[0x55] = 255;
        this.registers[0x4F] = 254;
        this.interruptFlags = 0;
    }

    /**
     * Pages 0-3 always hold bank 0. Pages 4-7 hold the selected bank.
     */
    private final void updateRomMapping() {
        byte[][] readMap = this.readPages;
        readMap[0] = this.romBanks[0];
        readMap[1] = this.romBanks[1];
        readMap[2] = this.romBanks[2];
        readMap[3] = this.romBanks[3];

        if (this.romBank < this.romBankCount * 2) {
            readMap[4] = this.romBanks[this.romBank * 4];
            readMap[5] = this.romBanks[this.romBank * 4 + 1];
            readMap[6] = this.romBanks[this.romBank * 4 + 2];
            readMap[7] = this.romBanks[this.romBank * 4 + 3];
        } else {
            // A bank outside the range is left unmapped, so reads go to readByte2.
            readMap[7] = readMap[6] = readMap[5] = readMap[4] = null;
        }

        readMap[8] = this.videoRam[this.registers[0x4F] & 1][0];
        readMap[9] = this.videoRam[this.registers[0x4F] & 1][1];

        // External RAM is mapped only when it is enabled and bit 3 of rtcSelect is clear. With bit
        // 3 set, accesses go to the clock registers.
        if (this.ramEnabled && (this.rtcSelect & 8) == 0) {
            readMap[10] = this.cartridgeRam[this.ramBank * 2];
            readMap[11] = this.cartridgeRam[this.ramBank * 2 + 1];
        } else {
            readMap[10] = readMap[11] = null;
        }

        readMap[12] = this.workRam[0];
        int bank = this.registers[0x70] & 7;
        // Bank 0 in register 0x70 maps to bank 1.
        readMap[13] = this.workRam[bank != 0 ? bank : 1];
        readMap[14] = this.workRam[0];
        // Page 15 holds OAM and I/O, so its accesses always go through the slow path.
        readMap[15] = null;

        byte[][] writeMap = this.writePages;
        // ROM and VRAM pages are never mapped for writes, so those writes always reach
        // writeMbcRegister or writeVram.
        writeMap[0] = writeMap[1] = writeMap[2] = writeMap[3] = null;
        writeMap[4] = writeMap[5] = writeMap[6] = writeMap[7] = null;
        writeMap[8] = writeMap[9] = null;

        if (this.ramEnabled && (this.rtcSelect & 8) == 0) {
            writeMap[10] = this.cartridgeRam[this.ramBank * 2];
            writeMap[11] = this.cartridgeRam[this.ramBank * 2 + 1];
        } else {
            writeMap[10] = writeMap[11] = null;
        }

        writeMap[12] = this.workRam[0];
        int bank2 = this.registers[0x70] & 7;
        writeMap[13] = this.workRam[bank2 != 0 ? bank2 : 1];
        writeMap[14] = this.workRam[0];
        writeMap[15] = null;
    }

    private final void writeIoRegister(int address, int value) {
        // Without cgbMode, writes to the colour-only registers are dropped.
        if (!this.cgbMode)
            switch (address) {
                case 77:
                case 79:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 104:
                case 105:
                case 106:
                case 107:
                case 112:
                    return;
            }

        switch (address) {
            case 0:
                this.registers[address] = value;
                updateJoypadRegister();
                break;

            case 2:
                // Bits 7 and 0 together complete the transfer at once: the data reads 255 and an
                // interrupt is pulsed.
                if ((value & 129) == 129) {
                    this.registers[1] = 255;
                    setInterruptLines(8, 8);
                    setInterruptLines(0, 8);
                }

                this.registers[2] = value;
                break;

            case 15:
                this.interruptFlags = value & 0x1F;
                break;

            case 77:
                // Only bit 0 is writable. Bit 7 keeps its stored value.
                this.registers[address] = (this.registers[address] & 0x80 | value & 0x01);
                break;

            case 85:
                hdmaTransfer(value);
                break;

            case 104:
                // Bit 6 is cleared. The index and the auto-increment bit in bit 7 are kept.
                this.registers[104] = (value & 191);
                this.registers[105] = this.paletteRam[value & 63];
                break;

            case 5:
            case 6:
            case 7:
            case 66:
            case 67:
            case 74:
            case 75:
                this.registers[address] = value;
                break;

            case 4:
                this.registers[address] = 0;
                break;

            case 64:
                setLcdControl(value);
                break;

            case 65:
                setLcdStatus(value);
                break;

            case 69:
                this.registers[address] = value;
                updateStatInterrupt();
                break;

            case 70:
                dmaOam(value);
                break;

            case 71:
                // An unchanged value skips rebuilding the tile rows.
                if (this.registers[71] == value) break;
                setDmgPalette(0, 0, value);
                setDmgPalette(8, 1, value);
                this.registers[71] = value;
                break;

            case 72:
                if (this.registers[72] == value) break;
                setDmgPalette(64, 2, value);
                this.registers[72] = value;
                break;

            case 73:
                if (this.registers[73] == value) break;
                setDmgPalette(72, 3, value);
                this.registers[73] = value;
                break;

            case 79:
                // Only bit 0 is significant. The other bits always read as 1.
                this.registers[address] = (value | 0xFE);
                updateRomMapping();
                break;

            case 81:
                this.registers[address] = value;
                break;

            case 82:
                this.registers[address] = (value & 0xF0);
                break;

            case 83:
                this.registers[address] = (value & 0x1F);
                break;

            case 84:
                this.registers[address] = (value & 0xF0);
                break;

            case 105:
                this.registers[105] = value;
                setPalette(this.registers[104] & 0x3F, value);

                if ((this.registers[104] & 0x80) != 0)
                    this.registers[104] = (this.registers[104] + 1 & 0xBF);
                break;

            case 106:
                this.registers[106] = value & 191;
                this.registers[107] = this.paletteRam[64 + (value & 63)];
                break;

            case 107:
                this.registers[107] = value;
                setPalette(64 + (this.registers[106] & 63), value);

                if ((this.registers[106] & 0x80) != 0)
                    this.registers[106] = (this.registers[106] + 1 & 0xBF);

                break;

            case 112:
                this.registers[address] = (value & 7);
                updateRomMapping();
                break;

            case 255:
                this.interruptEnable = value & 0x1F;
                break;

            default:
        }
    }

    private final int readIoRegister(int address) {
        switch (address) {
            case 2:
                int previous = this.registers[2];
                // Bit 7 is cleared after it is read, so it reads as set only once.
                this.registers[2] = (this.registers[2] & 0x7F);
                return previous;

            case 15:
                return this.interruptFlags;

            case 77:
            case 79:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 104:
            case 105:
            case 106:
            case 107:
            case 112:
                if (this.cgbMode)
                    return this.registers[address];

                break;

            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                return this.registers[address];

            case 255:
                return this.interruptEnable;

            default:
                return 255;
        }

        return 255;
    }

    private final void writeMbcRegister(int address, int value) {
        int region = address >> 12;

        switch (this.mbcType) {
            case 3:
                // Masking with 0xE pairs the 4 KiB regions into 8 KiB ranges.
                switch (region & 0xE) {
                    case 0:
                        this.ramEnabled = (value & 0xF) == 10;
                        break;

                    case 2:
                        // Bank 0 cannot be selected here. A write of 0 gives bank 1.
                        if ((value &= 0x7F) == 0) value = 1;
                        this.romBank = value & 0x7F;
                        break;

                    case 4:
                        this.rtcSelect = value & 0xF;
                        this.ramBank = value & 3;
                        break;

                    case 6:
                        setRtcLatch(value);
                        break;
                }

                break;

            case 2:
                if ((address & 0x100) == 0) {
                    this.ramEnabled = (value & 0xF) == 10;
                } else if ((address & 0xE100) == 8448) {
                    this.romBank = value & 0xF;
                }

                break;

            case 1:
                switch (region & 0xE) {
                    case 0:
                        this.ramEnabled = (value & 0xF) == 10;
                        break;

                    case 2:
                        if ((value &= 0x1F) == 0) value = 1;
                        this.romBank = (this.romBank & 0x60 | value & 0x1F);
                        break;

                    case 4:
                        if (this.ramBankingMode)
                            this.ramBank = value & 3;
                        else this.romBank = (this.romBank & 0x1F | (value & 3) << 5);
                        break;

                    case 6:
                        this.ramBankingMode = (value & 1) != 0;
                        break;
                }

                break;

            case 15:
                switch (region & 0xF) {
                    case 4:
                    case 5:
                        // The RAM bank is limited to 3 bits, and the write then falls through to
                        // type 5.
                        value &= 7;
                        break;
                }
                // then handled like type 5

            case 5:
                switch (region & 0xF) {
                    case 0:
                    case 1:
                        this.ramEnabled = (value & 0xF) == 10;
                        break;

                    case 2:
                        if ((value &= 0xFF) == 0) value = 1;
                        // The bank number is 9 bits: the low byte comes from region 2 and bit 8
                        // from region 3.
                        this.romBank = (this.romBank & 0x100 | value & 0xFF);
                        break;

                    case 3:
                        this.romBank = (this.romBank & 0xFF | (value & 1) << 8);
                        break;

                    case 4:
                    case 5:
                        this.ramBank = value & 0xF;
                        break;
                }

                break;

            case 195:
                switch (region & 0xE) {
                    case 0:
                        this.ramEnabled = (value & 0xF) == 10;
                        break;

                    case 2:
                        if ((value &= 0x7F) == 0) value = 1;
                        this.romBank = value;
                        break;

                    case 4:
                        this.rtcSelect = value & 0xF;
                        this.ramBank = value & 3;
                        break;

                    case 6:
                        setRtcLatch(value);
                        break;
                }

                break;

            case 193:
                switch (region & 0xE) {
                    case 0:
                        this.ramEnabled = (value & 0xF) == 10;
                        break;

                    case 2:
                        if ((value &= 0x1F) == 0) value = 1;
                        this.romBank = (this.romBank & 0x60 | value & 0x1F);
                        break;

                    case 4:
                        if (this.ramBankingMode)
                            this.ramBank = value & 3;
                        else this.romBank = (this.romBank & 0x1F | (value & 3) << 5);
                        break;

                    case 6:
                        this.ramBankingMode = (value & 1) != 0;
                        break;
                }

                break;
        }

        // The mask wraps bank numbers only when the counts are powers of two.
        this.romBank &= this.romBankCount - 1;
        this.ramBank &= this.ramBankCount - 1;
        updateRomMapping();
    }

    private final void writeMemory(int address, int value) {
        // Masking with 14 groups the address into 8 KiB regions.
        switch (address >> 12 & 14) {
            case 0:
            case 2:
            case 4:
            case 6:
                writeMbcRegister(address, value);
                break;

            case 8:
                writeVram(address & 8191, value);
                break;

            case 10:
                if (!this.ramEnabled) break;
                // With bit 3 of rtcSelect set, this range writes the clock register.
                if ((this.rtcSelect & 8) != 0) {
                    setRtcRegister(value);
                    break;
                }

                this.cartridgeRam[this.ramBank * 2 + (address >> 12 & 1)][address & 0xFFF] = (byte)value;
                break;

            case 12:
                // 0xC000-0xCFFF always goes to bank 0. 0xD000-0xDFFF follows register 0x70.
                if ((address & 0xF000) == 49152) {
                    this.workRam[0][address & 0xFFF] = (byte)value;
                    break;
                }
                int bank = this.registers[0x70] & 7;
                this.workRam[bank != 0 ? bank : 1][address & 0xFFF] = (byte)value;
                break;

            case 14:
                // Echo area mirrors 0xC000-0xDDFF
                if (address < 65024) {
                    writeMemory(address & 0xDFFF, value);
                    break;
                }

                if ((address & 0xFF00) == 65024) {
                    // 40 OAM slots of 4 bytes, 0xFE00-0xFE9F. Writes above that are dropped.
                    if (address < 65184) {
                        ObjectState slot = this.sprites[(address & 0xFF) >> 2];

                        switch (address & 3) {
                            case 0:
                                slot.y = value;
                                break;

                            case 1:
                                slot.x = value;
                                break;

                            case 2:
                                slot.tile = value;
                                slot.attributesChanged = true;
                                break;

                            case 3:
                                slot.attributes = value;
                                slot.attributesChanged = true;
                                break;
                        }
                    }

                    break;
                }

                // Writes to 0xFF10-0xFF3F are ignored.
                if (address < 65296 || address > 65343) {
                    // 0xFF80-0xFFFE is stored as plain bytes. 0xFFFF goes to writeIoRegister as
                    // the interrupt enable.
                    if ((address & 0xFF80) != 65408 || address == 65535) {
                        writeIoRegister(address & 0xFF, value);
                        break;
                    }

                    this.registers[address & 0xFF] = value;
                }

                break;
        }
    }

    private final int readByte2(int addr) {
        // Addresses are dispatched per 8KB region, and each region is stored as 4KB pages.
        switch (((addr >> 12) & 0x0E)) {
        case 0x0:
        case 0x2: // fixed ROM banks
            return (romBanks[(addr >> 12) & 3][addr & 0xfff]) & 0xff;
        case 0x4:
        case 0x6: // switchable ROM bank
            // Each switchable bank spans four 4KB pages. With romBank=3, 0x5123 reads
            // romBanks[13][0x123].
            return (romBanks[romBank * 4 + ((addr >> 12) & 3)][addr & 0xfff]) & 0xff;
        case 0x8: // vram0, vram1
            // Bit 0 of registers[0x4F] picks the bank, and address bit 12 picks the 4KB half.
            return videoRam[registers[0x4F] & 1][(addr >> 12) & 1][addr & 0xfff] & 0xff;
        case 0xA: // ram
            if (!ramEnabled && mbcType == 195) {
                return 0x01;
            } else if (!ramEnabled) {
                return 0xff;
            } else {
                if ((rtcSelect & 8) != 0) { // a latched register is selected instead of a RAM bank
                    return (rtcLatched[rtcSelect & 0x7]);
                } else {
                    // Each RAM bank is two 4KB arrays, indexed ramBank*2 plus address bit 12.
                    return (cartridgeRam[(ramBank * 2) + ((addr >> 12) & 1)][addr & 0xfff]) & 0xff;
                }
            }
        case 0xC: // work RAM
            if ((addr & 0xF000) == 0xC000)
                return workRam[0][addr & 0xfff] & 0xff;
            else {
                // A bank value of 0 reads bank 1, so 0xD000-0xDFFF never shows bank 0.
                int bank = registers[0x70] & 7;
                return workRam[bank != 0 ? bank : 1][addr & 0xfff] & 0xff;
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
                    ObjectState obj = sprites[((addr) & 0xff) >> 2];
                    switch (addr & 0x3) {
                    case 0:
                        return obj.y;
                    case 1:
                        return obj.x;
                    case 2:
                        return obj.tile;
                    case 3:
                        return obj.attributes;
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
    private final void resetBanks() {
        romBank = 1;
        ramBank = 0;
        ramEnabled = false;
        updateRomMapping();
    }

    /**
     * No check is made here. Any value of 1 or less behaves as 1 in tickFrame.
     */
    public void setFrameInterval(int interval) {
        this.frameInterval = interval;
    }

    /**
     * Rebuilds one row-packed tile only when tileDirty is set, clearing the flag first. Bit 9 of
     * tile picks the outer videoRam index, bit 8 the 4KB page, and the low 8 bits the
     * 16-byte tile, so tile must stay below 1024.
     */
    private final void decodeTile(int tile) {
        if (!tileDirty[tile]) {
            return;
        }
        tileDirty[tile] = false;
        byte[] tilebanks = videoRam[tile >> 9][(tile >> 8) & 1];

        for (int j = 0; j < 8; j++) {
            int index = (((tile & 0xff) << 4) | (j << 1));

            int packedRow = 0;

            int b1 = tilebanks[index];
            // Shifted left once so its bit lands at position 1, as the high bit of each 2-bit
            // colour id.
            int b2 = tilebanks[index + 1] << 1;

            // Bits are read from bit 0 upward while the result shifts left, so the leftmost pixel
            // ends in bits 0-1 and the rightmost in bits 14-15. For b1=0x80, b2=0x00 the row is
            // 0x0001.
            for (int i = 0; i < 8; i++) {
                packedRow = (packedRow << 2) | (b1 & 0x01) | (b2 & 0x02);
                b2 = b2 >> 1;
                b1 = b1 >> 1;
            }
            decodedTiles[tile][j] = (char) packedRow;
            // eight 2-bit colour ids packed per row
        }
    }

    private final void collectSprites() {
        lineSpriteCount = 0;
        if ((registers[0x40] & 2) == 0)
            return;

        for (int i = 0; i < 40; i++) {// objects
            ObjectState currentObject = sprites[i];
            int yPos = currentObject.y;
            int xPos = currentObject.x;
            boolean twoTiles = (registers[0x40] & 4) != 0;

            // y is compared with the current line. With y=20 and line 4, yTile is
            // 0. The row range is 0..15 for tall objects and 0..7 otherwise.
            if (currentLine >= yPos || currentLine + 2 * 8 < yPos)
                continue;
            if (!twoTiles && currentLine + 8 >= yPos)
                continue;

            int yTile = currentLine + 2 * 8 - yPos;

            // Attributes are decoded only while attributesChanged is set, then cached. Later lines
            // reuse the cached fields until attributesChanged is set again.
            if (currentObject.attributesChanged) {
                currentObject.attributesChanged = false;
                int ctile = currentObject.tile;
                int attr = currentObject.attributes;

                currentObject.flipX = (attr & 0x20) != 0; // X flip
                currentObject.flipY = (attr & 0x40) != 0; // Y flip
                if (cgbMode) {
                    // In cgb mode attribute bit 3 adds 512 to the tile index, which selects the
                    // other videoRam bank in decodeTile.
                    currentObject.tileIndex = ctile | ((attr & 8) << 6);
                    // Palette base in the line buffer: 32 plus 4 per palette, so attr&7 = 5 gives
                    // 52.
                    currentObject.paletteBase = 32 + ((attr & 7) << 2);
                } else {
                    currentObject.tileIndex = ctile;
                    currentObject.paletteBase = 32 + ((attr & 16) >> 2);
                }
                currentObject.behindBackground = (attr & 0x80) != 0;
            }
            if (twoTiles) { // 8x16 sprites
                // Tall objects always start from the even tile. The odd tile holds rows 8..15, and
                // Y flip swaps the two tiles and mirrors the row within the tile.
                currentObject.tileIndex &= 0xfffffffe;
                if (yTile >= 8) {
                    yTile = yTile - 8;
                    currentObject.tileIndex++;
                }
                if (currentObject.flipY) {
                    currentObject.tileIndex ^= 1;
                }
            }

            currentObject.screenX = xPos - 8;
            currentObject.tileRow = currentObject.flipY ? (7 - yTile) : yTile;
            decodeTile(currentObject.tileIndex);
            lineSprites[lineSpriteCount] = currentObject;

            lineSpriteCount++;
            // At most ten objects per line are kept, taken in slot order. Later slots on the same
            // line are dropped.
            if (lineSpriteCount == 10)
                break;
        }
    }

    private final void drawSprites() {
        int count = lineSpriteCount;
        if (count == 0)
            return;
        byte[] buffer = lineBuffer;

        // Walks the kept objects from last to first. Where writes are unconditional, the lowest
        // slot is written last and stays on top.
        while (count != 0) {
            ObjectState object = lineSprites[count - 1];

            int yPos = object.screenX;
            // Objects with x outside -7..159 are skipped. Adding SCAN_BUFFER_OFFSET (7) then keeps
            // indices within 0..173 of the 176-byte line.
            if (yPos >= 160 || yPos <= -8) {
                count--;
                continue;
            }
            yPos = yPos + SCAN_BUFFER_OFFSET;
            int palOffset = object.paletteBase;
            char chunks = decodedTiles[object.tileIndex][object.tileRow];

            // Sprite colour 0 is never written. With the visible bit, a pixel is written only
            // where the line's low two bits are 0.
            if (object.behindBackground) {
                // drawn only where the line still has colour 0
                if (object.flipX) {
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
                // A pixel is written when linePriority is set for it or the line there still has
                // colour 0.
                final boolean[] checks = linePriority;
                if (object.flipX) {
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

            } else if (object.flipX) {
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

        windowY = registers[0x4A];
    }

    /**
     * drawFrame runs on the first tick of each group of frameInterval frames. With an interval
     * of 3, frames 0, 3 and 6 are drawn, and renderLine and latchWindow do nothing on the others.
     * An interval of 1 or less renders every frame.
     */
    private final void tickFrame() {
        if (frameTick == 0) {
            canvas.drawFrame(frameInterval);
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
        currentLine = registers[0x44];

        scrollX = registers[0x43];

        // Wraps within the 256-pixel map. A scroll of 250 on line 10 gives row 4.
        bgY = (registers[0x42] + currentLine) & 0xFF;
        bgTileColumn = scrollX >> 3;
        bgTileRow = bgY >> 3;
        bgPixelX = scrollX & 0x7;
        bgPixelY = bgY & 0x7;
        windowX = registers[0x4B];
        // With line 50 and windowY 40 this gives tile row 1 and row-in-tile 2. It is negative when
        // the line is above windowY.
        windowTileRow = (currentLine - windowY) >> 3;
        windowPixelY = (currentLine - windowY) & 7;

        bgMapSelect = (registers[0x40] & 8) >> 3;
        windowMapSelect = (registers[0x40] & 0x40) >> 6;
        // This is 0 or 2, not 0 or 1.
        tileDataSelect = (registers[0x40] & 0x10) >> 3;

        // Must run before the fill calls so that lineSpriteCount is current when sprites are drawn.
        collectSprites();

        if (cgbMode) {

            fillBackgroundTilesAttr();
            fillWindowTilesAttr();
            if (lineSpriteCount != 0) {
                drawSprites();
            }
        } else {
            fillBackgroundTiles();
            fillWindowTiles();
            if (lineSpriteCount != 0) {
                drawSprites();
            }
        }
        canvas.drawLine(lineBuffer, SCAN_BUFFER_OFFSET, currentLine);
    }

    private final void updateColor(int index) {
        // Two table bytes per colour, low byte first, masked to 15 bits.
        final int col16 = (paletteRam[index << 1] | (paletteRam[(index << 1) | 1] << 8)) & 0x7fff;

        int r = (col16 & 0x1f) << 3;
        int g = (col16 & 0x03E0) >> 2;
        int b = (col16 & 0x7C00) >> 7;

        // Copies the top three bits into the low three so 5-bit 31 expands to 255, not 248.
        r = r | (r >> 5);
        g = g | (g >> 5);
        b = b | (b >> 5);

        canvas.setPalette(index, r, g, b);
    }

    private final void setPalette(int index, int value) {
        // Unchanged bytes return early, so canvas.setPalette runs only on a change.
        if (paletteRam[index] == value) {
            return;
        }
        paletteRam[index] = value;
        // Converts the byte index 0..127 into colour number 0..63.
        index >>= 1; // 2 bytes per colour
        updateColor(index);
    }

    /**
     * Converts the packed colour pairs of one palette to 15-bit palette entries.
     */
    private final void setDmgPalette(int base, int scheme, int bits) {
        int[] pairs = COLOR_SCHEMES[scheme];
        if (cgbMode) {
            return;
        }
        int i = 0;
        // Each step uses two bits of bits and writes two palette bytes, so four colours fill eight
        // bytes from base.
        while (i < 8) {
            int pair = pairs[(bits >> i) & 3];
            // Keeps the top five bits of each 8-bit channel of the 0xRRGGBB colour and packs them
            // into 15 bits, red lowest as colour palettes hold them, written low byte first. For
            // example, 0xFFFFFF becomes 0x7FFF and is written as 0xFF then 0x7F.
            int packed = (pair & 0xf80000) >> 19 | (pair & 0xf800) >> 6 | (pair & 0xf8) << 7;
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
        videoRam[bank][((address) >> 12) & 1][(address) & 4095] = (byte) value;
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
            setDmgPalette(0x00, 0x0, registers[71]);
            setDmgPalette(0x08, 0x1, registers[71]);
            setDmgPalette(0x40, 0x2, registers[72]);
            setDmgPalette(0x48, 0x3, registers[73]);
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
            sprites[i] = new ObjectState();
        }
    }

    private final void readTileIndices(int table, int row, int start, int count, int[] out) {
        // The two maps sit at 0x0800 and 0x0c00 within the upper 4K half of bank 0, with 32
        // entries per row. Columns wrap at 32 below.
        int base = (table != 0 ? 0x0c00 : 0x0800) + (row * 32);
        byte[] map = videoRam[0][1];
        if (cgbMode) {
            byte[] attrs = videoRam[1][1];
            for (int n = 0; n < count; ++n) {
                int col = (start + n) & 0x1f;
                byte tile = map[base + col];
                byte attr = attrs[base + col];
                // In unsigned mode tiles run 0–255. Otherwise the signed byte lands in 128–383,
                // e.g. 0x80 gives 128 and 0x7F gives 383. Attribute bit 3 adds 512 to select the
                // bank 1 tile, matching the tileDirty layout.
                out[n] = (tileDataSelect != 0 ? ((int) tile & 0xff) : 256 + (int) tile) | ((attr & 8) << 6);
                // Attributes are stored 32 slots after the indices, so out needs at least 32 +
                // count entries. Here count is at most 21, which fits the 64-entry arrays.
                out[n + 32] = attr;
            }
        } else {
            for (int n = 0; n < count; ++n) {
                byte tile = map[base + ((start + n) & 0x1f)];
                out[n] = tileDataSelect != 0 ? ((int) tile & 0xff) : 256 + (int) tile;
            }
        }
    }

    private final void fillBackgroundTiles() {
        int[] indices = bgTileIndices;
        readTileIndices(bgMapSelect, bgTileRow, bgTileColumn, 21, indices);
        // bgPixelX must stay within 0–7. The 21 tiles then write offsets up to 7 + 167 = 174,
        // inside the 176-byte line buffer.
        int offset = SCAN_BUFFER_OFFSET - bgPixelX;
        byte[] buf = lineBuffer;
        
        for (int i = 0; i < 21; i++) {
            int tileIndex = indices[i];
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][bgPixelY];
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
        int[] indices = bgTileIndices;
        readTileIndices(bgMapSelect, bgTileRow, bgTileColumn, 21, indices);
        int offset = SCAN_BUFFER_OFFSET - bgPixelX;
        byte[] buf = lineBuffer;
        boolean[] flags = linePriority;

        for (int i = 0; i < 21; i++) {
            int tileIndex = indices[i];
            int attr = indices[i + 32];
            // The palette number times four, plus the 2-bit colour, gives each pixel's value in
            // lineBuffer.
            int palette = (attr & 7) << 2;
            boolean flipX = (attr & 32) != 0;
            boolean flipY = (attr & 64) != 0;
            decodeTile(tileIndex);
            // A vertical flip reads row 7 - bgPixelY instead.
            char cell = decodedTiles[tileIndex][flipY ? 7 - bgPixelY : bgPixelY];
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
            // Priority flags are written only when lineSpriteCount is nonzero; otherwise
            // linePriority keeps its earlier contents.
            if (lineSpriteCount != 0) {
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
        // Skips the line when the start column is outside 0–166, or when windowY is negative or
        // above currentLine.
        if (!(windowX >= 0 && windowX < 167 && windowY >= 0 && windowY <= currentLine)) {
            return;
        }
        if ((registers[64] & 32) == 0) {
            return;
        }
        int[] indices = windowTileIndices;
        readTileIndices(windowMapSelect, windowTileRow, 0, 21 - (windowX >> 3), indices);
        int offset = windowX;
        byte[] buf = lineBuffer;
        // With windowX = 7 all 21 tiles are drawn; with windowX = 160 only one is. The last byte
        // written is at 168 + (windowX mod 8) at most, so every accepted windowX fits in 176
        // bytes.
        for (int i = 0; i < 21 - (windowX >> 3); i++) {
            int tileIndex = indices[i];
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][windowPixelY];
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
        if (!(windowX >= 0 && windowX < 167 && windowY >= 0 && windowY <= currentLine)) {
            return;
        }
        if ((registers[64] & 32) == 0) {
            return;
        }
        int[] indices = windowTileIndices;
        readTileIndices(windowMapSelect, windowTileRow, 0, 21 - (windowX >> 3), indices);
        int offset = windowX;
        byte[] buf = lineBuffer;
        boolean[] flags = linePriority;
        for (int i = 0; i < 21 - (windowX >> 3); i++) {
            int tileIndex = indices[i];
            int attr = indices[i + 32];
            int palette = (attr & 7) << 2;
            boolean flipX = (attr & 32) != 0;
            boolean flipY = (attr & 64) != 0;
            decodeTile(tileIndex);
            char cell = decodedTiles[tileIndex][flipY ? 7 - windowPixelY : windowPixelY];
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
            if (lineSpriteCount != 0) {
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
        // LCD_MODE_VALUES maps the current mode to its enable bit in register 65.
        if ((registers[65] & LCD_MODE_VALUES[registers[65] & 3]) != 0) {
            value = 2;
        }
        // A clear bit 7 of register 64 suppresses every request.
        if ((registers[64] & 128) == 0) {
            value = 0;
        }
        setInterruptLines(value, 2);
    }

    private final void setLcdStatus(int value) {
        // Only bits 3–6 are writable; bits 0–2 are kept.
        registers[65] = (registers[65] & 7) | (value & 120);
        if (!cgbMode && (registers[65] & 2) == 0) {
            setInterruptLines(2, 2);
        }
        updateStatInterrupt();
    }

    private final void setMode(int value) {
        int mode = value & 3;
        // Bits 2–6 are kept, so a mode change leaves the enable and coincidence bits alone.
        registers[65] = (registers[65] & 124) | mode;
        if (mode != 1) {
            setInterruptLines(0, 1);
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
                    if ((hdmaControl & 128) != 0) {
                        hdmaStep();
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
                        if (halted) {
                            // Request the VBlank interrupt.
                            setInterruptLines(1, 1);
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
                    // While bit 0 of interruptLines is clear, mode 1 is not left here; a request
                    // repeats every 218 cycles.
                    if ((interruptLines & 1) == 0) {
                        cycleBudget += 218;
                        setInterruptLines(1, 1);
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
                    if ((hdmaControl & 128) != 0) {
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
        if (((rtcLatch ^ value) & value & 1) != 0) {
            rtcLatched[0] = rtcSeconds;
            rtcLatched[1] = rtcMinutes;
            rtcLatched[2] = rtcHours;
            rtcLatched[3] = rtcDays & 255;
            // Packs rtcDays bit 8, rtcHalted and rtcDayCarry into bits 0, 6 and 7 of one byte.
            rtcLatched[4] = (rtcDays >> 8) | (rtcHalted << 6) | (rtcDayCarry << 7);
            rtcLatched[5] = 255;
            rtcLatched[6] = 255;
            rtcLatched[7] = 255;
        }
        rtcLatch = value;
    }

    private final void setRtcRegister(int value) {
        // Writes are ignored unless bit 3 of rtcSelect is set; its low three bits choose the
        // counter.
        if ((rtcSelect & 8) == 0) {
            return;
        }
        switch (rtcSelect & 7) {
            case 0:
                // The latched copy keeps the raw value, while the running counter is reduced below
                // 60. For example, 75 stores 75 and 15.
                rtcLatched[0] = value;
                rtcSeconds = value;
                while (rtcSeconds >= 60) {
                    rtcSeconds -= 60;
                }
                break;
            case 1:
                rtcLatched[1] = value;
                rtcMinutes = value;
                while (rtcMinutes >= 60) {
                    rtcMinutes -= 60;
                }
                break;
            case 2:
                rtcLatched[2] = value;
                rtcHours = value;
                while (rtcHours >= 24) {
                    rtcHours -= 24;
                }
                break;
            case 3:
                rtcLatched[3] = value;
                rtcDays = (rtcDays & 256) | value;
                break;
            case 4:
                rtcLatched[4] = value;
                rtcDays = (rtcDays & 255) | ((value & 1) << 8);
                rtcHalted = (value >> 6) & 1;
                rtcDayCarry = (value >> 7) & 1;
                break;
        }
    }

    private final void tickRtc() {
        // A nonzero rtcHalted, taken from bit 6 of a register 4 write, stops the clock.
        if (rtcHalted != 0) {
            return;
        }
        // Every 60 calls advance rtcSeconds by one. rtcSeconds, rtcMinutes, rtcHours and rtcDays
        // then carry at 60, 60, 24 and 365. The day wrap resets rtcDays to 0 and sets rtcDayCarry.
        if (++rtcFrames == 60) {
            if (++rtcSeconds == 60) {
                if (++rtcMinutes == 60) {
                    if (++rtcHours == 24) {
                        if (++rtcDays == 365) {
                            rtcDays = 0;
                            rtcDayCarry = 1;
                        }
                        rtcHours = 0;
                    }
                    rtcMinutes = 0;
                }
                rtcSeconds = 0;
            }
            rtcFrames = 0;
        }
    }

    /**
     * Reads the cartridge header, then loads the ROM banks and the cartridge RAM.
     */
    public final void loadHeader() {
        byte[] header = canvas.readRomBlock(0);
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
        mbcType = MAPPER_TYPES[type];
        hasBattery = HAS_BATTERY[type] != 0;
        hasRtc = HAS_TIMER[type] != 0;
        romBankCount = ROM_BANK_COUNTS[header[0x148] & 0xff];
        ramBankCount = RAM_BANK_COUNTS[header[0x149] & 0xff];
        // romBankCount counts in units of four banks; for example, 2 gives 8 banks.
        byte[][] banks = new byte[romBankCount * 4][];
        banks[0] = header;
        for (int bankIndex = 1; bankIndex < (romBankCount * 4); ++bankIndex) {
            banks[bankIndex] = canvas.readRomBlock(bankIndex);
            // A missing bank ends the load before romBanks is set, so run() keeps doing nothing.
            if (banks[bankIndex] == null) {
                return;
            }
        }
        romBanks = banks;
        cartridgeRam = canvas.loadRam(ramBankCount);
        romBank = 1;
        ramBank = 0;
        int cgbFlag = (int) header[0x143] & 0xff;
        // Only 0x80 and 0xC0 in byte 0x143 select colour mode.
        cgbMode = cgbFlag == 0x80 || cgbFlag == 0xc0;
        System.out.println("rom_name=" + this.romName);
        System.out.println("mbc_type=" + this.mbcType);
        System.out.println("mbc_batt=" + this.hasBattery);
        System.out.println("rtc_batt=" + this.hasRtc);
        System.out.println("mbc_romsize=" + this.romBankCount);
        System.out.println("mbc_ramsize=" + this.ramBankCount);
        System.out.println("hw_cgb=" + this.cgbMode);
    }

    public BlockCodec(GameBoyCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Frames run only after loadHeader has stored every ROM bank.
        if (this.romBanks != null) {
            execute();
        }
    }

}
