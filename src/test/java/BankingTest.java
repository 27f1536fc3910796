import org.junit.Test;

/** Memory bank controllers: each ROM bank starts with its own number. */
public class BankingTest {
    /**
     * Bank 0 holds the header and the program, so only banks from 1 up get their number at their
     * first byte; reading 0x4000 then names the mapped bank. Example: romSize 5 gives 0x8000 << 5
     * = 1 MiB, or 64 banks of 16 KiB.
     */
    private static Rom numberedBanks(int type, int romSize, int ramSize) {
        Rom rom = new Rom(type, romSize, ramSize, false);
        for (int bank = 1; bank < rom.bytes.length / 0x4000; bank++) {
            rom.bytes[bank * 0x4000] = (byte) bank;
        }
        return rom;
    }

    @Test
    public void mbc1SelectsRomBanksWithUpperBitsAndRamBanksInMode1() throws Exception {
        // Results and done() write through 0xA000, so every RAM read is first copied into B and
        // RAM bank 0 is mapped back before the result is kept.
        int[] r = numberedBanks(0x03, 5, 3) // 1 MiB ROM, 32 KiB RAM
                .poke(0x2000, 5).op(0xFA, 0x00, 0x40).keepA(0)
                .poke(0x2000, 0).op(0xFA, 0x00, 0x40).keepA(1) // bank 0 gives bank 1
                .poke(0x4000, 1).op(0xFA, 0x00, 0x40).keepA(2) // upper bits in mode 0: bank 33
                .poke(0x6000, 1).poke(0x4000, 2).poke(0xA100, 0x22) // mode 1: RAM bank 2
                .poke(0x4000, 0).op(0xFA, 0x00, 0xA1).keepA(3) // RAM bank 0 has no 0x22
                .poke(0x4000, 2).op(0xFA, 0x00, 0xA1, 0x47).poke(0x4000, 0).op(0x78).keepA(4)
                .poke(0x0000, 0x00).op(0xFA, 0x00, 0xA0, 0x47).poke(0x0000, 0x0A).op(0x78).keepA(5) // RAM off
                .done().run("mbc1.gb");
        // Bank 0 reads as bank 1; 0x22 is in RAM bank 2 only; a read with RAM off gives 0xFF.
        Rom.expect(r, 5, 1, 33, 0x00, 0x22, 0xFF);
    }

    @Test
    public void mbc2TellsRamEnableFromBankSelectByAddressBit8() throws Exception {
        // 0x2100 has address bit 8 set and selects bank 3. The value 5 written to 0x2000 is not
        // 0x0A, so RAM goes off: the bank stays 3 and 0xA000 reads 0xFF into C until 0x0A turns
        // RAM on again.
        int[] r = numberedBanks(0x06, 2, 0)
                .poke(0x2100, 3).op(0xFA, 0x00, 0x40).keepA(0)
                .poke(0x2000, 5).op(0xFA, 0x00, 0x40, 0x47) // bit 8 clear: RAM enable, not a bank
                .op(0xFA, 0x00, 0xA0, 0x4F).poke(0x0000, 0x0A).op(0x78).keepA(1).op(0x79).keepA(2)
                .done().run("mbc2.gb");
        Rom.expect(r, 3, 3, 0xFF);
    }

    @Test
    public void mbc3BanksAndItsClockCarriesSecondsToDaysWhenLatched() throws Exception {
        Rom rom = numberedBanks(0x10, 2, 2) // MBC3 + timer + RAM + battery
                .poke(0x2000, 5).op(0xFA, 0x00, 0x40).keepA(0);
        // The registers are seconds 0x08, minutes 0x09, hours 0x0A, day high 0x0C (bit 0 is day
        // bit 8) and day low 0x0B: 0x16C is 364.
        int[][] clock = {{0x08, 59}, {0x09, 59}, {0x0A, 23}, {0x0C, 0x01}, {0x0B, 0x6C}}; // day 364
        for (int[] register : clock) {
            rom.poke(0x4000, register[0]).poke(0xA000, register[1]);
        }
        // Start of the latch loop, which runs until the next second has passed: 23:59:59 of day
        // 364 rolls to day 365.
        int wait = rom.here();
        // A JR offset counts from the byte after the two-byte JR, hence wait - here - 2, kept to
        // one byte.
        rom.poke(0x6000, 0).poke(0x6000, 1).poke(0x4000, 0x08).op(0xFA, 0x00, 0xA0, 0xB7) // latch, seconds
                .op(0x20, wait - rom.here() - 2 & 0xFF); // until they read 0
        int[] copies = {0x47, 0x4F, 0x57, 0x5F}; // LD B,A; LD C,A; LD D,A; LD E,A
        // While a clock register is mapped at 0xA000, writes there reach the clock, so the values
        // wait in B to E.
        for (int i = 0; i < 4; i++) {
            rom.poke(0x4000, 0x09 + i).op(0xFA, 0x00, 0xA0, copies[i]); // minutes, hours, day, day high
        }
        // Maps RAM bank 0 again before the results are kept.
        rom.poke(0x4000, 0).op(0x78).keepA(1).op(0x79).keepA(2).op(0x7A).keepA(3).op(0x7B).keepA(4);
        // Day 365 leaves 0 in the nine day bits and sets the carry, bit 7 of day high: 0x80.
        Rom.expect(rom.done().run("mbc3.gb"), 5, 0, 0, 0, 0x80); // day 365 wraps to 0 with the carry bit
    }

    @Test
    public void mbc5SelectsBanksPastThirtyOneWithTheLowByte() throws Exception {
        // ramSize 3 is 32 KiB, four RAM banks; 0x33 goes to bank 3, so bank 0 reads 0x00.
        int[] r = numberedBanks(0x1B, 5, 3)
                .poke(0x2000, 33).op(0xFA, 0x00, 0x40).keepA(0)
                .poke(0x3000, 1).op(0xFA, 0x00, 0x40).keepA(1) // bit 8 keeps the low byte
                .poke(0x4000, 3).poke(0xA100, 0x33).poke(0x4000, 0).op(0xFA, 0x00, 0xA1).keepA(2)
                .done().run("mbc5.gb");
        Rom.expect(r, 33, 33, 0x00);
    }
}
