/**
 * Test helper: builds a cartridge from opcodes and runs it on the game canvas, as GB4ME starts a
 * game. Programs start at 0x150 with SP at 0xDFF0 and cartridge RAM enabled, leave their results in
 * cartridge RAM from 0xA000, and end with {@link #done()}.
 */
final class Rom {
    final byte[] bytes;
    private int at;

    /** A 32 KiB MBC1+RAM+battery cartridge with 8 KiB of RAM. */
    Rom() {
        this(0x03, 0, 2, false);
    }

    Rom(int type, int romSize, int ramSize, boolean cgb) {
        // The header size code: 32 KiB << romSize, so 0 is 32 KiB and 5 is 1 MiB.
        bytes = new byte[0x8000 << romSize];
        bytes[0x100] = 0x00; // NOP
        bytes[0x101] = (byte) 0xC3; // JP 0x0150
        bytes[0x102] = 0x50;
        bytes[0x103] = 0x01;
        bytes[0x134] = 'T';
        // 0x80 at 0x143 marks a colour game.
        bytes[0x143] = (byte) (cgb ? 0x80 : 0x00);
        bytes[0x147] = (byte) type;
        bytes[0x148] = (byte) romSize;
        bytes[0x149] = (byte) ramSize;
        at = 0x150;
        // The stack sits in work RAM, away from the results in cartridge RAM.
        op(0x31, 0xF0, 0xDF); // LD SP,0xDFF0
        // Any write of 0x0A to 0x0000 to 0x1FFF turns cartridge RAM on; results and the end mark
        // need it.
        op(0x3E, 0x0A, 0xEA, 0x00, 0x00); // LD A,0x0A; LD (0x0000),A: cartridge RAM on
    }

    /** Emits bytes at the current place. */
    Rom op(int... code) {
        for (int b : code) {
            bytes[at++] = (byte) b;
        }
        return this;
    }

    /** Moves the place where the next bytes go, e.g. to an interrupt vector. */
    Rom at(int address) {
        at = address;
        return this;
    }

    /** The address where the next bytes go. */
    int here() {
        return at;
    }

    /** LD A,value; LD (address),A, or LDH (address),A for 0xFFxx. */
    Rom poke(int address, int value) {
        op(0x3E, value);
        // 0xFFxx takes the two-byte LDH form; other addresses go low byte first.
        return address >= 0xFF00 ? op(0xE0, address & 0xFF) : op(0xEA, address & 0xFF, address >> 8);
    }

    /** LD (0xA000 + n),A: keeps A as result n. */
    Rom keepA(int n) {
        // n up to 0xFFF stays within 0xA000 to 0xAFFF, the part run() returns.
        return op(0xEA, n & 0xFF, 0xA0 + (n >> 8));
    }

    /** PUSH AF; POP BC; LD A,C; LD (0xA000 + n),A; LD A,B: keeps the flags as result n. */
    Rom keepF(int n) {
        // LD A,C clobbers A, so LD A,B puts the old A back.
        return op(0xF5, 0xC1, 0x79).keepA(n).op(0x78);
    }

    /** LD A,0xA5; LD (0xBFFF),A; JR -2: marks the results ready and loops. */
    Rom done() {
        // 0xBFFF is the last byte of the 8 KiB window; JR 0xFE jumps to itself.
        return op(0x3E, 0xA5, 0xEA, 0xFF, 0xBF, 0x18, 0xFE);
    }

    /** Starts the cartridge under the given file name and returns the canvas that runs it. */
    GameBoyCanvas start(String name) throws Exception {
        Host.addRom(name, bytes);
        return new GameBoyCanvas(name, Host.start());
    }

    /** Starts the cartridge and waits for the program's end mark; the caller stops the core. */
    GameBoyCanvas show(String name) throws Exception {
        final GameBoyCanvas canvas = start(name);
        // The mark at 0xBFFF is read at [1][0xFFF], so each cartridgeRam row covers 0x1000 bytes
        // of the window.
        Host.waitFor("the program reaches its end", () -> canvas.core.cartridgeRam[1][0xFFF] == (byte) 0xA5);
        return canvas;
    }

    /** Runs the program to its end mark and returns the first 4 KiB of cartridge RAM. */
    int[] run(String name) throws Exception {
        GameBoyCanvas canvas = show(name);
        canvas.core.stop();
        // Row 0: results 0 to 0xFFF.
        int[] ram = new int[0x1000];
        for (int i = 0; i < ram.length; i++) {
            ram[i] = canvas.core.cartridgeRam[0][i] & 0xFF;
        }
        return ram;
    }

    /** Asserts the first results of a run. */
    static void expect(int[] ram, int... results) {
        org.junit.Assert.assertArrayEquals(results, java.util.Arrays.copyOf(ram, results.length));
    }
}
