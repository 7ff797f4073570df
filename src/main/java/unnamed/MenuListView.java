package unnamed;

/**
 * A ScrollList with an options menu: the left soft key shows the menu from buildMenu, the right
 * soft key and back choose its close item (-10002), and fire or a tap on the selected row calls
 * refresh.
 */
public abstract class MenuListView extends ScrollList
{

    public MenuListView(String title)
    {
        super(title);
        marksSelection = true;
    }

    protected abstract ListMenu buildMenu();

    /** Tried first with the navigation code of each key press; returns true when it took it. */
    public boolean handleKey(int navigationCode)
    {
        return false;
    }

    protected void handleKey(int keyCode, int navigationCode, int eventType)
    {
        // Only event type 1 is handled here; other types go straight to ScrollList.
        if(eventType == 1)
        {
            // A subclass that takes the navigation code here stops the soft keys and fire below.
            if(handleKey(navigationCode))
                return;
            switch(keyCode)
            {
                case 0x100000:
                    buildMenu().show();
                    return;

                case 0x100001:
                case 0x100003:
                    // This needs the built menu to hold item -10002.
                    buildMenu().activate(-10002);
                    return;
            }
            if(navigationCode == 0x10000d)
            {
                refresh();
                return;
            }
        }
        // Keys not taken above go to ScrollList.
        super.handleKey(keyCode, navigationCode, eventType);
    }
}
