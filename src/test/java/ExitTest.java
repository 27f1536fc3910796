/*
 * Checks that the 退出 command writes the settings to the GB4ME record store and that a new start
 * loads them into GameBoyCanvas's static fields. Between the exit and the second start the statics
 * are set back, so the later assertions pass only if the record was read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    /** Sets the A key's mask, the frame skip, the orientation, and full screen, fit and fps. */
    private static void settings(int keyA, int frameSkip, int orientation, boolean on) {
        GameBoyCanvas.keyMasks[4] = keyA;
        GameBoyCanvas.frameSkip = frameSkip;
        GameBoyCanvas.orientation = orientation;
        GameBoyCanvas.fullScreen = on;
        GameBoyCanvas.scaled = on;
        GameBoyCanvas.showFps = on;
    }

    @Test
    public void exitSavesTheSettingsRecordAndTheNextStartReadsIt() throws Exception {
        GB4ME midlet = Host.start();
        settings(512, 5, 1, true);
        Host.command(midlet, "退出");
        RecordStore store = RecordStore.openRecordStore("GB4ME", false);
        assertEquals(1, store.getNumRecords());
        // The settings record is 39 bytes long, so a change to its layout must change this length.
        assertEquals(39, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()).length);
        store.closeRecordStore();

        settings(1024, 3, 0, false); // the defaults
        Host.start();
        assertEquals(512, GameBoyCanvas.keyMasks[4]);
        assertEquals(2048, GameBoyCanvas.keyMasks[7]);
        assertEquals(5, GameBoyCanvas.frameSkip);
        assertEquals(1, GameBoyCanvas.orientation);
        assertTrue(GameBoyCanvas.fullScreen && GameBoyCanvas.scaled && GameBoyCanvas.showFps);
    }
}
