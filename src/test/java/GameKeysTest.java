import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameKeysTest {
    @Test
    public void theGameSeesTheMappedKeyGoDownAndUp() throws Exception {
        // IE bit 4 is the joypad interrupt.
        Rom rom = new Rom().op(0x3E, 0x10, 0xE0, 0xFF, 0xFB); // IE = joypad; EI
        // 0x10 clears bit 5 and so selects the buttons. With none down P1 reads 0xDF; A pressed
        // clears bit 0, giving 0xDE.
        rom.op(0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00); // loop: LD A,0x10; LDH (P1),A: buttons; LDH A,(P1)
        // 0xF5 is -11, back over the 11 bytes of the loop.
        rom.keepA(0).op(0x18, 0xF5); // LD (0xA000),A; JR loop
        // 0x60 is the joypad vector.
        rom.at(0x60).op(0x21, 0x01, 0xA0, 0x34, 0xD9); // joypad interrupt: INC (0xA001); RETI
        Host.addRom("keys.gb", rom.bytes);
        GB4ME midlet = Host.start();
        Host.choose(midlet, "keys.gb");
        final byte[] ram = Host.current(midlet, GameBoyCanvas.class).core.cartridgeRam[0];
        Host.waitFor("P1 reads no button", () -> ram[0] == (byte) 0xDF);
        Host.key(midlet, Canvas.GAME_B, true); // A is on GAME_B
        // The count must stay at 1: only a press raises the interrupt.
        Host.waitFor("P1 reads A down, one joypad interrupt", () -> ram[0] == (byte) 0xDE && ram[1] == 1);
        Host.key(midlet, Canvas.GAME_B, false);
        Host.waitFor("P1 reads A up", () -> ram[0] == (byte) 0xDF && ram[1] == 1);
        Host.current(midlet, GameBoyCanvas.class).core.stop();
    }
}
