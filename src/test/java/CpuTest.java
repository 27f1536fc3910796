import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CpuTest {
    @Test
    public void addAndSubtractSetZeroSubtractHalfCarryAndCarry() throws Exception {
        int[] r = new Rom()
                .op(0x3E, 0x0F, 0xC6, 0x01).keepF(0).keepA(1) // 0x0F + 0x01: half carry
                .op(0x3E, 0xF0, 0xC6, 0x10).keepF(2).keepA(3) // 0xF0 + 0x10: zero, carry
                .op(0x3E, 0x10, 0xD6, 0x01).keepF(4).keepA(5) // 0x10 - 0x01: subtract, half carry
                .op(0x3E, 0x01, 0xD6, 0x02).keepF(6).keepA(7) // 0x01 - 0x02: subtract, half, carry
                .done().run("cpu-alu.gb");
        assertEquals(0x20, r[0]);
        assertEquals(0x10, r[1]);
        assertEquals(0x90, r[2]);
        assertEquals(0x00, r[3]);
        assertEquals(0x60, r[4]);
        assertEquals(0x0F, r[5]);
        assertEquals(0x70, r[6]);
        assertEquals(0xFF, r[7]);
    }
}
