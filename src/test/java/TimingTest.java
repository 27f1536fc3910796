import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Divider, timer and LCD timing, measured by programs against their own loops. */
public class TimingTest {
    /** LD B,n; loop: DEC B; JR NZ,loop: 4 machine cycles a turn. */
    private static final int[] LOOP_128 = {0x06, 0x80, 0x05, 0x20, 0xFD};

    @Test
    public void dividerCountsEvery64MachineCyclesAndWrapsToZero() throws Exception {
        int[] r = new Rom().op(0xE0, 0x04).op(0x06, 0x00, 0x05, 0x20, 0xFD) // reset DIV; 1024 cycles
                .op(0xF0, 0x04).keepA(0)
                .op(0xF0, 0x04, 0xFE, 0xFF, 0x20, 0xFA, 0xF0, 0x04, 0xFE, 0xFF, 0x28, 0xFA) // past 0xFF
                .op(0xFE, 0x00).keepF(1) // CP 0: zero, no carry
                .done().run("divider.gb");
        // LD B,0 wraps to 256 turns of 4 cycles, or 1024 cycles, so DIV should read 1024 / 64 =
        // 16. One either side covers the instructions outside the loop.
        assertTrue("DIV after 1024 cycles: " + r[0], r[0] >= 15 && r[0] <= 17);
        // 0xC0 is Z and N set with carry clear, so DIV read back exactly 0 right after 0xFF.
        assertEquals(0xC0, r[1]);
    }

    @Test
    public void timerRatesFollowTac() throws Exception {
        Rom rom = new Rom();
        int[] tacs = {0x04, 0x05, 0x06, 0x07};
        for (int i = 0; i < tacs.length; i++) {
            rom.poke(0xFF07, tacs[i]).op(0xAF, 0xE0, 0x05).op(LOOP_128).op(0xF0, 0x05).keepA(i);
        }
        int[] r = rom.done().run("timer-rates.gb");
        int[] expected = {2, 128, 32, 8}; // 512 machine cycles at 256, 4, 16 and 64 cycles a step
        for (int i = 0; i < tacs.length; i++) {
            // The slack is one step plus an eighth: exactly 1 to 3 at the slowest rate, 111 to 145
            // at the fastest.
            assertTrue("TAC " + tacs[i] + ": " + r[i], Math.abs(r[i] - expected[i]) <= 1 + expected[i] / 8);
        }
    }

    @Test
    public void timerOverflowReloadsTmaAndRequestsItsInterrupt() throws Exception {
        // TIMA starts two steps below overflow. IF is cleared so only a fresh timer request can
        // end the HALT.
        Rom rom = new Rom().poke(0xFF06, 0xF0).poke(0xFF05, 0xFE).poke(0xFFFF, 0x04).op(0xAF, 0xE0, 0x0F)
                .poke(0xFF07, 0x05).op(0xFB, 0x76) // EI; HALT until the timer interrupt
                .op(0xF0, 0x05).keepA(1).done();
        rom.at(0x50).poke(0xA000, 0x50).op(0xD9);
        int[] r = rom.run("timer-overflow.gb");
        assertEquals(0x50, r[0]);
        // After the reload TIMA counts on from TMA 0xF0, so a value below that means it wrapped to
        // zero instead.
        assertTrue("TIMA after the reload: " + r[1], r[1] >= 0xF0);
    }

    @Test
    public void lyRunsTo153ThenWrapsAndVBlankComesAtLine144InMode1() throws Exception {
        Rom rom = new Rom().op(0xF0, 0x44, 0xFE, 0x99, 0x20, 0xFA, 0xF0, 0x44, 0xFE, 0x99, 0x28, 0xFA) // past 153
                .keepA(0)
                .poke(0xFFFF, 0x01).op(0xAF, 0xE0, 0x0F, 0xFB, 0x76) // VBlank interrupt; EI; HALT
                .op(0xF0, 0x41, 0xE6, 0x03).keepA(2).done(); // STAT mode
        rom.at(0x40).op(0xF0, 0x44).keepA(1).op(0xD9);
        Rom.expect(rom.run("ly.gb"), 0, 144, 1);
    }

    @Test
    public void visibleLinesGoThroughModes2Then3Then0() throws Exception {
        int[] r = new Rom().op(0xF0, 0x44, 0xFE, 0x10, 0x20, 0xFA) // wait for LY 16
                .op(0x21, 0x10, 0xA0, 0x06, 0x80) // 128 samples of STAT's mode at 0xA010
                .op(0xF0, 0x41, 0xE6, 0x03, 0x22, 0x05, 0x20, 0xF8)
                .done().run("stat-modes.gb");
        int seen = 0;
        for (int i = 0x10; i < 0x90; i++) {
            seen |= 1 << r[i];
            int next = r[i + 1];
            // Sample 0x8F is the last of the 128, so it has no successor to check.
            if (i < 0x8F && next != r[i]) {
                assertEquals("mode after " + r[i], r[i] == 2 ? 3 : r[i] == 3 ? 0 : 2, next);
            }
        }
        // 0x0D means modes 0, 2 and 3 were seen and mode 1 never was.
        assertEquals(0x0D, seen);
    }

    @Test
    public void lycMatchSetsStatBit2AndRequestsTheStatInterrupt() throws Exception {
        Rom rom = new Rom().poke(0xFF45, 0x40).poke(0xFF41, 0x40).poke(0xFFFF, 0x02).op(0xAF, 0xE0, 0x0F)
                .op(0xFB, 0x76).done(); // EI; HALT until the STAT interrupt
        // Vectors are 8 bytes apart, too few to hold this handler before 0x50.
        rom.at(0x48).op(0xC3, 0x00, 0x03); // JP 0x0300
        rom.at(0x300).op(0xF0, 0x44).keepA(0).op(0xF0, 0x41, 0xE6, 0x04).keepA(1).op(0xD9);
        Rom.expect(rom.run("lyc.gb"), 0x40, 0x04);
    }
}
