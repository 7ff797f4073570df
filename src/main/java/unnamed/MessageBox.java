package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * A message shown over the Screen until the user dismisses it; the title is a text id or null.
 */
public final class MessageBox extends Alert
{

    public MessageBox(String title, String text)
    {
        super(Strings.get(title), text, null, null);
        setTimeout(FOREVER);
    }

    public final void show()
    {
        Display display = App.display();
        if(display != null)
            display.setCurrent(this, Screen.canvas());
    }
}
