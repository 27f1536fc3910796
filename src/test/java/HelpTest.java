/*
 * Opens 帮助 from the main list, checks the form's title and that its first text item starts with
 * GBforME, then goes back to the main list with 返回.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpShowsTheFormAndItsCommandGoesBack() throws Exception {
        GB4ME midlet = Host.start();
        Host.choose(midlet, "帮助");
        Form help = Host.current(midlet, Form.class);
        assertEquals("帮助", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("GBforME"));
        Host.command(midlet, "返回");
        Host.mainList(midlet);
    }
}
