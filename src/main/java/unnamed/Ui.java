package unnamed;

/** Repaints what the screen shows. */
public final class Ui
{

    public static void refresh()
    {
        // The home view's title is brought up to date before the repaint.
        if(App.home != null)
            App.home.updateTitle();
        Screen.repaintCurrent();
    }
}
