/*
 * Fills in the 设置 form and checks which of GameBoyCanvas's static settings and BlockCodec's colour
 * table change on 确定 and on 取消. fillIn picks the same choices each time, so only the frame skip
 * text differs between calls.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {
    /** Opens 设置 and fills it in: frame skip text, 全屏, 右旋90度, 适应屏幕 是, fps 显示, 标准 colours. */
    private static void fillIn(GB4ME midlet, String frameSkip) throws Exception {
        Host.choose(midlet, "设置");
        Form form = Host.current(midlet, Form.class);
        assertEquals(6, form.size());
        ((TextField) form.get(0)).setString(frameSkip);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
    }

    /** Asserts the frame skip, the orientation, and 全屏, 适应屏幕 and fps shown all on or all off. */
    private static void expectSettings(int frameSkip, boolean on, int orientation) {
        assertEquals(frameSkip, GameBoyCanvas.frameSkip);
        assertEquals(on, GameBoyCanvas.fullScreen);
        assertEquals(orientation, GameBoyCanvas.orientation);
        assertEquals(on, GameBoyCanvas.scaled);
        assertEquals(on, GameBoyCanvas.showFps);
    }

    @Test
    public void okAppliesAllAndAnEmptyFrameSkipKeepsTheOldOne() throws Exception {
        GB4ME midlet = Host.start();
        fillIn(midlet, "");
        Host.command(midlet, "确定");
        Host.current(midlet, List.class);
        // The empty text leaves frame skip at its value before the form, 3; choice index 2 of the
        // third group gives orientation 2.
        expectSettings(3, true, 2);
        // The colour choice is written into row 2 of COLOR_SCHEMES; this checks entry 0 of that
        // row.
        assertEquals(0xc8e9f0, BlockCodec.COLOR_SCHEMES[2][0]);
        fillIn(midlet, "5");
        Host.command(midlet, "确定");
        assertEquals(5, GameBoyCanvas.frameSkip);
    }

    @Test
    public void cancelKeepsAll() throws Exception {
        GB4ME midlet = Host.start();
        fillIn(midlet, "5");
        Host.command(midlet, "取消");
        Host.current(midlet, List.class);
        // After 取消 every value stays as before the form opened: frame skip 3, orientation 0 and
        // the three toggles off.
        expectSettings(3, false, 0);
        // Entry 1 of row 2 keeps this value when the form is cancelled.
        assertEquals(0x95d5a4, BlockCodec.COLOR_SCHEMES[2][1]);
    }
}
