/*
 * Checks that the main list, titled GBforME, shows the four game ROMs in this order, followed by
 * 设置, 按键 and 帮助.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainListShowsTheGamesThenSettingsKeysAndHelp() throws Exception {
        GB4ME midlet = Host.start();
        List list = Host.current(midlet, List.class);
        assertEquals("GBforME", list.getTitle());
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        assertArrayEquals(new String[] {"dmg.gb", "cgb.gb", "keys.gb", "save.gb", "设置", "按键", "帮助"}, items);
    }
}
