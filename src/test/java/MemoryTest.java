import org.junit.Test;

/** The memory map, work RAM banks and the two DMA kinds, read back through the CPU. */
public class MemoryTest {
    @Test
    public void echoRamOamHighRamAndIoRegisters() throws Exception {
        // Expected, in order: echo, echo write, last OAM byte, past OAM 0xFF, high RAM, unused
        // 0xFF, sound 0, IF 0x1F.
        int[] r = new Rom()
                .poke(0xC123, 0x5A).op(0xFA, 0x23, 0xE1).keepA(0) // echo 0xE123 reads 0xC123
                .poke(0xF000, 0x6B).op(0xFA, 0x00, 0xD0).keepA(1) // 0xF000 writes 0xD000
                .poke(0xFE9F, 0x77).op(0xFA, 0x9F, 0xFE).keepA(2) // last OAM byte
                .op(0xFA, 0xA0, 0xFE).keepA(3) // past OAM: 0xFF
                .poke(0xFF80, 0x99).op(0xF0, 0x80).keepA(4) // high RAM
                .op(0xF0, 0x03).keepA(5) // an unused I/O register: 0xFF
                .op(0xF0, 0x10).keepA(6) // sound registers read 0
                .poke(0xFF0F, 0xFF).op(0xF0, 0x0F).keepA(7) // IF keeps five bits
                .done().run("memory-map.gb");
        // IF's top three bits read 0, so writing 0xFF reads back 0x1F.
        Rom.expect(r, 0x5A, 0x6B, 0x77, 0xFF, 0x99, 0xFF, 0x00, 0x1F);
    }

    /** Writes 0x22 and 0x33 to 0xD000 under SVBK 2 and 3, then reads it under SVBK 0 and 2. */
    private static int[] workRamBanks(boolean cgb) throws Exception {
        return new Rom(0x03, 0, 2, cgb).poke(0xFF70, 2).poke(0xD000, 0x22).poke(0xFF70, 3).poke(0xD000, 0x33)
                .poke(0xFF70, 0).op(0xFA, 0x00, 0xD0).keepA(0)
                .poke(0xFF70, 2).op(0xFA, 0x00, 0xD0).keepA(1)
                .poke(0xC000, 0x44).op(0xFA, 0x00, 0xC0).keepA(2) // 0xC000 is bank 0 always
                .done().run(cgb ? "wram-cgb.gb" : "wram-dmg.gb");
    }

    @Test
    public void workRamBanksSwitchInColourGamesOnly() throws Exception {
        // In colour mode SVBK 0 maps bank 1, which holds 0x00.
        Rom.expect(workRamBanks(true), 0x00, 0x22, 0x44);
        // Without colour SVBK is not honoured: both writes land in one bank and the last one,
        // 0x33, is read.
        Rom.expect(workRamBanks(false), 0x33, 0x33, 0x44);
    }

    @Test
    public void oamDmaAndHdmaCopyTheirBlocks() throws Exception {
        Rom rom = new Rom(0x03, 0, 2, true);
        for (int i = 0; i < 0x40; i++) {
            rom.bytes[0x400 + i] = (byte) (0x40 + i);
        }
        // HL = 0xC100; XOR A; loop: LD (HL+),A; INC A; CP 0xA0; JR NZ,loop.
        rom.op(0x21, 0x00, 0xC1, 0xAF, 0x22, 0x3C, 0xFE, 0xA0, 0x20, 0xFA) // 0xC100 + i = i for i < 0xA0
                .poke(0xFF46, 0xC1) // OAM DMA from 0xC100
                .op(0xFA, 0x05, 0xFE).keepA(0).op(0xFA, 0x9F, 0xFE).keepA(1)
                .poke(0xFF51, 0x04).poke(0xFF52, 0x00).poke(0xFF53, 0x01).poke(0xFF54, 0x00) // 0x0400 to 0x8100
                .poke(0xFF55, 0x01) // general DMA, two blocks
                .op(0xF0, 0x55).keepA(2).op(0xFA, 0x00, 0x81).keepA(3).op(0xFA, 0x1F, 0x81).keepA(4)
                .op(0xFA, 0x20, 0x81).keepA(5) // no third block
                .poke(0xFF55, 0x81) // HBlank DMA, two blocks: 0x0420 on to 0x8120
                .op(0xF0, 0x55, 0xFE, 0xFF, 0x20, 0xFA).keepF(6) // wait until HDMA5 reads 0xFF
                .op(0xFA, 0x20, 0x81).keepA(7).op(0xFA, 0x3F, 0x81).keepA(8)
                .done();
        int[] r = rom.run("dma.gb");
        // The HBlank copy goes on from where the general copy stopped: 0x8120 to 0x813F holds 0x60
        // to 0x7F.
        Rom.expect(r, 0x05, 0x9F, 0xFF, 0x40, 0x5F, 0x00, 0xC0, 0x60, 0x7F);
    }
}
