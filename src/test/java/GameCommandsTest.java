/*
 * Drives the in-game commands on a ROM whose cartridge RAM counts boots at byte 0 and VBlank
 * interrupts at byte 1. Each test reads those counters through ram, which play points at bank 0 of
 * the core shown after save.gb is chosen. Each test stops the core at its end.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class GameCommandsTest {
    private GB4ME midlet;
    private GameBoyCanvas canvas;
    private byte[] ram;

    /** Starts save.gb: it counts its boots at 0xA000 and its frames (VBlank interrupts) at 0xA001. */
    @Before
    public void startTheGame() throws Exception {
        Rom rom = new Rom().op(0x21, 0x00, 0xA0, 0x34); // LD HL,0xA000; INC (HL)
        // Writing 0x01 to IE enables only VBlank; JR 0xFD jumps three bytes back to the HALT, so
        // the CPU sleeps between frames.
        rom.op(0x3E, 0x01, 0xE0, 0xFF, 0xFB, 0x76, 0x18, 0xFD); // IE = VBlank; EI; loop: HALT; JR loop
        // 0x40 is the VBlank vector; its count at 0xA001 is what the tests watch to see frames
        // run.
        rom.at(0x40).op(0x21, 0x01, 0xA0, 0x34, 0xD9); // VBlank: INC (0xA001); RETI
        Host.addRom("save.gb", rom.bytes);
        midlet = Host.start();
        play();
    }

    private void play() throws Exception {
        Host.choose(midlet, "save.gb");
        canvas = Host.current(midlet, GameBoyCanvas.class);
        // play refreshes canvas and ram on each call, so after a restart they refer to the core
        // then shown.
        ram = canvas.core.cartridgeRam[0];
        Host.waitFor("the game runs", () -> ram[1] != 0);
    }

    @Test
    public void saveWritesTheRecordNamedAfterTheRomAndTheNextStartReadsIt() throws Exception {
        int boots = ram[0];
        Host.command(midlet, "存盘");
        assertEquals("存盘成功", canvas.fpsText);
        RecordStore store = RecordStore.openRecordStore("save.gb", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(8192, record.length);
        // record[0] is the boot count at save time; after 中止 and a restart, only a loaded record
        // plus this boot's INC gives boots + 1.
        assertEquals(boots, record[0]);
        Host.command(midlet, "中止");
        Host.current(midlet, List.class);
        play();
        Host.waitFor("the saved count read back, and one more boot", () -> ram[0] == boots + 1);
        canvas.core.stop();
    }

    @Test
    public void saveOnAFullPhoneSaysItFailed() throws Exception {
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager records = host.getRecordStoreManager();
        // A manager that reports no space makes the save fail; the old manager is put back before
        // the assertion, so a failing check still leaves the host as it was.
        host.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        Host.command(midlet, "存盘");
        host.setRecordStoreManager(records);
        assertEquals("存盘失败", canvas.fpsText);
        canvas.core.stop();
    }

    @Test
    public void pauseStopsTheGameAndResumeGoesOn() throws Exception {
        Host.command(midlet, "暂停");
        int frames = ram[1];
        // 200 ms is about twelve frames at 60 per second, so an unchanged byte 1 shows the VBlank
        // handler did not run.
        Thread.sleep(200);
        assertEquals(frames, ram[1]);
        Host.command(midlet, "继续");
        Host.waitFor("frames run again", () -> ram[1] != frames);
        canvas.core.stop();
    }

    @Test
    public void resetPowersTheGameOnAgain() throws Exception {
        int boots = ram[0];
        Host.command(midlet, "Reset");
        Host.waitFor("a second boot", () -> ram[0] == boots + 1);
        canvas.core.stop();
    }

    @Test
    public void fitToScreenStretchesTheFrameAndBack() throws Exception {
        // First pixel of the middle row: black while the frame is drawn 1:1 in the centre, covered
        // once fit-to-screen stretches it.
        int left = (canvas.getHeight() / 2) * canvas.getWidth();
        assertEquals(0, Host.screen(canvas)[left]);
        Host.command(midlet, "适合屏幕");
        Host.waitFor("the frame reaches the left edge", () -> Host.screen(canvas)[left] != 0);
        Host.command(midlet, "适合屏幕");
        Host.waitFor("black beside the frame", () -> Host.screen(canvas)[left] == 0);
        Host.expectPixel(canvas, 0, 72, BlockCodec.COLOR_SCHEMES[0][0]);
        canvas.core.stop();
    }
}
