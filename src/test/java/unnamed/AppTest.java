/*
 * Starts the MIDlet in the emulator, shows the home view and paints it offscreen to check that its
 * title row is drawn in a colour other than the bottom row's. It then opens the home menu with key
 * -6 and closes it with key -7.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator's context on the home view. */
public class AppTest
{

    @Test
    public void theMidletStartsOnTheHomeViewWhichPaintsAndOpensItsMenu() throws Exception
    {
        SignOnTest.start();
        assertNotNull(App.home);
        App.showHome();
        assertSame(App.home, App.getCurrent());
        Image image = Image.createImage(Screen.width(), Screen.height());
        App.home.paintList(new Graphics(image.getGraphics()));
        int title[] = new int[Screen.width()];
        // Row 2 lies inside the title bar, and the bottom row's first pixel stands for the list
        // background.
        image.getRGB(title, 0, title.length, 0, 2, title.length, 1);
        int background[] = new int[1];
        image.getRGB(background, 0, 1, 0, Screen.height() - 1, 1, 1);
        assertTrue(title[0] != background[0]);
        Screen.key(-6, 1);
        assertTrue(Screen.current() instanceof ListMenu);
        Screen.key(-7, 1);
        assertSame(App.home, App.getCurrent());
    }
}
