package unnamed;

/**
 * A view on the Screen. The hooks get the keys, pointer events and scroll ticks while the widget
 * is shown.
 */
public abstract class Widget
{

    public static final int scrollbarWidth = 4;

    /**
     * Paints the view beneath a popup, or clears the widget area when there is none, and leaves
     * the clip on the whole area.
     */
    public static void paintBackground(Graphics g, Widget background)
    {
        if(background == null)
        {
            g.setColor((byte)0);
            // Screen.width and Screen.height give the widget area, above the soft key bar.
            g.getGraphics().fillRect(0, 0, Screen.width(), Screen.height());
        }
        else
        {
            background.paintList(g);
        }
        // paintList can leave the clip on a single row, so the clip is reset for whatever paints
        // on top.
        g.setClip(0, 0, Screen.width(), Screen.height());
    }

    /**
     * Shows this widget over the one shown now, which becomes its background. A ListMenu whose
     * choice leads here is left behind: the view beneath it becomes the background, and a widget
     * shown again from its own menu keeps the background it has.
     */
    public void show()
    {
        Widget shown = App.getCurrent();
        // Showing the widget already shown keeps its background, so it never becomes its own
        // background.
        if(shown != this)
            background = shown;
        // Runs before Screen.show, so the first paint uses the new layout.
        recalculateLayout();
        restore();
    }

    /**
     * Shows this widget again without changing its background.
     */
    public void restore()
    {
        // Screen.show clears the soft key labels, so showAbout must follow it.
        Screen.show(this);
        showAbout();
    }

    /**
     * Shows the background again; without one the widget stays.
     */
    public void close()
    {
        // The background is restored with its own background kept. Without one, nothing changes.
        if(background != null)
            background.restore();
    }

    public final void invalidate()
    {
        Screen.repaintCurrent();
    }

    /** The contact of a chat view; null for other views. */
    public Account getAccount()
    {
        return null;
    }

    protected abstract void paintList(Graphics g);

    /** Called on each show; sets the soft key labels. */
    protected void showAbout()
    {
    }

    /** Called by show before the widget is painted. */
    protected void recalculateLayout()
    {
    }

    /**
     * eventType is 1 pressed, 2 repeated, 3 released.
     */
    protected void handleKey(int keyCode, int navigationCode, int eventType)
    {
    }

    protected void onPointerDown(int id, int x, int y)
    {
    }

    protected void onPointerUp(int id, int x, int y)
    {
    }

    protected void onPointerMove(int x, int y, boolean dragged)
    {
    }

    /** Called on the Screen's scroll tick, about every 100 ms. */
    protected void updateScroll()
    {
    }

    protected Widget background;
}
