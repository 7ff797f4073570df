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
        // With no timeout, the box stays until the user dismisses it.
        setTimeout(FOREVER);
    }

    /**
     * Shows the box once the display has taken the Screen back from a form, so that the form's
     * text input no longer gets the keys; a popup menu beneath is closed.
     */
    public final void show()
    {
        final Display display = App.display();
        if(display == null)
            return;
        if(Screen.current() instanceof ListMenu)
            Screen.current().close();
        display.setCurrent(Screen.canvas());
        // The alert is shown on a later event-thread turn, after the switch to the canvas. When
        // dismissed, it returns to the canvas.
        display.callSerially(new Runnable() {
            public void run()
            {
                display.setCurrent(MessageBox.this, Screen.canvas());
            }
        });
    }
}
