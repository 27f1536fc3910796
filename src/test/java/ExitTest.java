import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsRecordAndTheNextStartReadsIt() throws Exception {
        GB4ME midlet = Host.start();
        GameBoyCanvas.keyMasks[4] = 512;
        GameBoyCanvas.initialMode = 5;
        GameBoyCanvas.orientation = 1;
        GameBoyCanvas.fullScreen = true;
        GameBoyCanvas.scaled = true;
        GameBoyCanvas.showFps = true;
        Host.command(midlet, "退出");
        RecordStore store = RecordStore.openRecordStore("GB4ME", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(39, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()).length);
        store.closeRecordStore();

        GameBoyCanvas.keyMasks[4] = 1024;
        GameBoyCanvas.initialMode = 3;
        GameBoyCanvas.orientation = 0;
        GameBoyCanvas.fullScreen = false;
        GameBoyCanvas.scaled = false;
        GameBoyCanvas.showFps = false;
        Host.start();
        assertEquals(512, GameBoyCanvas.keyMasks[4]);
        assertEquals(2048, GameBoyCanvas.keyMasks[7]);
        assertEquals(5, GameBoyCanvas.initialMode);
        assertEquals(1, GameBoyCanvas.orientation);
        assertTrue(GameBoyCanvas.fullScreen && GameBoyCanvas.scaled && GameBoyCanvas.showFps);
    }
}
