/*
 * Starts the app once: loads the stored roster into the shared session and builds the home view,
 * which later calls reach through the static fields. On destroy it stops any sign-on or session
 * and saves the preferences.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: reads the kept roster and shows the home list. */
public final class App extends MIDlet
{

    protected void startApp()
    {
        // startApp is called again after a pause, and this return keeps the roster from loading
        // twice.
        if(instance != null)
            return;
        instance = this;
        session = AccountGroup.load();
        home = new HomeView(session);
        showHome();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        session.abort();
        Preferences.save();
    }

    public static Display display()
    {
        // null until startApp has run.
        return instance == null ? null : Display.getDisplay(instance);
    }

    public static void showHome()
    {
        home.restore();
    }

    /** The view the user is in, beneath any popup menu. */
    public static Widget getCurrent()
    {
        Widget shown = Screen.current();
        // When a popup ListMenu is on top, the widget beneath it is returned.
        return shown instanceof ListMenu ? shown.background : shown;
    }

    static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    static App instance;
    static AccountGroup session;
    static HomeView home;
}
