// Game Boy CPU interpreter. Registers live in fields between runs and in locals while
// instructions execute; memory is reached through 4 KiB read and write pages, with
// fallbacks for unmapped pages.
public final class BlockCodec implements Runnable {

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
    private static final int[] flagTable;

    // registers B, C, D, E, HL and A
    private int cyclesLeft, dmaDestination;
    private int offset, bias;
    private int regHL, ramOffset;
    // SP and PC
    private int bankOffset, columnOffset;
    // flag state: result (zero when the low byte is 0, carry in bit 8), half-carry operand, subtract
    private int flagResult, flagHalf, flagSubtract;
    /**
     * Set by HALT and by undefined opcodes. Cleared by interrupt service and by DI.
     */
    private boolean active;   // halted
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
    private int oamCounter;   // speed bit; selects the cycle cost shift
    /**
     * Caps every chunk and sets the length of every pass after the first in a frame.
     */
    private int cycleBudget;
    private boolean running;
    private boolean stateFlag;
    private int stateCounter;
    private boolean modeFlag;

    /**
     * One slot per 4 KiB page of the 64 KiB address space, indexed by address >> 12. A null slot
     * sends that page through the fallback methods. Reads and writes use separate tables, so a
     * page can be read from an array while its writes go through writeMemory.
     */
    private final byte[][] readPages = new byte[16][], writePages = new byte[16][];
    /**
     * Indexed 0..255. Index 0x44 is read as LY and index 0x4D as the speed-switch register.
     */
    private final int[] registers = new int[256];
    private final GameBoyCanvas source;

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
        int cyc = cyclesLeft, oc = dmaDestination, pc = offset, sp = bias, r2 = regHL, a = ramOffset, f = flagResult, hF = flagHalf, nF = flagSubtract;
        // The stack pointer is split into a 4 KiB page base (low 12 bits always zero) and an
        // offset 0..0xFFF into that page, so pushes and pops index a cached array directly.
        // Example: SP 0xDFFE gives wBase 0xD000 and bankAccum 0xFFE. hiPage must always equal
        // writePages[wBase >> 12]; every change of wBase below re-fetches it.
        int wBase = bankOffset & 0xF000, bankAccum = bankOffset & 0xFFF;
        // Stack reads go through this write-page array as well as stack writes. The stack is
        // therefore only served from an array on pages that have a write array; otherwise readWord
        // and writeMemory handle it.
        byte[] hiPage = pageWrite[wBase >> 12];
        // The program counter gets the same split: fBase is the page base, fAccum the offset, and
        // cPage the read array for that page. Example: PC 0x0150 gives fBase 0 and fAccum 0x150.
        // Any path that changes fBase must also reload cPage before the next fetch, or bytes would
        // come from the old page.
        int fBase = columnOffset & 0xF000, fAccum = columnOffset & 0xFFF;
        byte[] cPage = pageRead[fBase >> 12];
        // Nothing in this method clears running. The loop keeps producing frames until running
        // turns false, and only then are the registers written back.
        running = true;
        while (running) {
            // idle and latchWindow run once per frame, before its first pass.
            source.idle();
            latchWindow();
            // phase 0 marks the first pass of a frame, which uses the fixed 2280 slice. Every
            // later pass uses cycleBudget.
            int phase = 0;
            do {
                // the first pass runs a fixed 2280 cycles, later passes the full budget
                int slice = phase != 0 ? cycleBudget : 2280;
                // The slice is consumed in chunks. Each chunk either runs instructions or is
                // handed to takeBytes, and c is how much it really used, which can exceed what was
                // left.
                do {
                    int c;
                    // Instructions are interpreted unless the CPU is halted with interrupts
                    // enabled (active and ime both true). In that state the whole slice is handed
                    // to takeBytes.
                    if (!active || !ime) {
                        // A chunk never runs past cycleBudget, even during the fixed 2280-cycle
                        // first pass. With a budget below 2280, the first pass takes several
                        // chunks.
                        int limit = Math.min(slice, cycleBudget);
                        int cost = 1;
                        // speedShift is the inverse of the stored speed bit. A shift of 1 doubles
                        // every charged cost; a shift of 0 charges costs as listed. Example: a
                        // 3-unit instruction deducts 6 from remaining at shift 1 and 3 at shift 0.
                        int speedShift = oamCounter ^ 1;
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
                                active = false;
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
                                    r2++;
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
                                    // Shifted down by 2, the same value indexes flagTable, and
                                    // that entry shifted left by 4 supplies the bits of f above A.
                                    a = a + idx & 0xFF;
                                    f = flagTable[idx >> 2] << 4 | a;
                                    // hF = ~f is the form AND, CPL and BIT also use. OR, XOR, SCF
                                    // and CCF instead store hF equal to f or the result.
                                    hF = ~f;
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
                                    r2++;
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
                                    r2--;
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
                                    r2--;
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
                                    active = true;
                                    // HALT leaves the chunk at once without charging a cost for
                                    // this opcode. While ime is also true, later chunks go to
                                    // takeBytes instead of running instructions.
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
                                            // 7 back into the result. Example: B 0x82 becomes
                                            // 0xC1.
                                            hF = f = (byte) cyc >> 1 | cyc << 8;
                                            cyc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x29:
                                            hF = f = (byte) oc >> 1 | oc << 8;
                                            oc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2a:
                                            hF = f = (byte) pc >> 1 | pc << 8;
                                            pc = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2b:
                                            hF = f = (byte) sp >> 1 | sp << 8;
                                            sp = f & 0xFF;
                                            nF = 0;
                                            cost = 2;
                                            break dispatch;
                                        case 0x2c: {
                                            int value = r2 >> 8 & 0xFF;
                                            hF = f = (byte) value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = result << 8 | r2 & 0xFF;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x2d: {
                                            int value = r2 & 0xFF;
                                            hF = f = (byte) value >> 1 | value << 8;
                                            int result = f & 0xFF;
                                            nF = 0;
                                            r2 = r2 & 0xFF00 | result;
                                            cost = 2;
                                            break dispatch;
                                        }
                                        case 0x2e: {
                                            byte[] pageRead2;
                                            int value = (pageRead2 = pageRead[r2 >> 12]) != null ? pageRead2[r2 & 0xFFF] & 0xFF : readByte2(r2);
                                            hF = f = (byte) value >> 1 | value << 8;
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
                                            hF = f = (byte) a >> 1 | a << 8;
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
                                    active = false;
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
                                    active = true;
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
                        oamCounter = speedShift ^ 1;
                        // executed counts what was actually charged, overshoot included: limit 10
                        // with remaining -6 gives 16. advance receives that same count, so the
                        // rest of the machine stays in step with the CPU.
                        int executed = limit - remaining;
                        advance(executed);
                        c = executed;
                    } else {
                        // No instructions run here. takeBytes reports how much of the slice it
                        // consumed, and that amount is subtracted like executed cycles.
                        c = takeBytes(slice);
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
                if (registers[0x44] == 0x90) {
                    // LY is checked only at pass boundaries, so these calls run on every pass that
                    // ends with LY at 144.
                    tickFrame();
                    tickRtc();
                }
            } while (registers[0x44] > 0);
        }
        // The write-back happens once, after running has turned false. The split SP and PC are
        // recombined here into full 16-bit values.
        cyclesLeft = cyc;
        dmaDestination = oc;
        offset = pc;
        bias = sp;
        regHL = r2;
        ramOffset = a;
        // wBase + bankAccum is the full SP because wBase has zero low 12 bits. The same holds for
        // fBase + fAccum as PC.
        bankOffset = wBase + bankAccum;
        columnOffset = fBase + fAccum;
        flagResult = f;
        flagHalf = hF;
        flagSubtract = nF;
    }
}
