package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * A screen with a message and a bar from 0 to 100 percent, for long work such as an export.
 */
public final class Progress
{

    public static void setMessage(String text)
    {
        gauge.setLabel(text);
    }

    public static void setValue(int percent)
    {
        gauge.setValue(percent);
    }

    /**
     * Does nothing while there is no display.
     */
    public static void open()
    {
        Display display = App.display();
        if(display != null)
            display.setCurrent(form);
    }

    /**
     * Non-interactive, with a maximum of 100 and a start of 0, so setValue takes a percent
     * directly.
     */
    static final Gauge gauge = new Gauge(null, false, 100, 0);
    private static final Form form = new Form(null, new Item[] { gauge });
}
