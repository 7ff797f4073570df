package unnamed;

/** Gets the id of the item chosen in a ListMenu. */
public interface MenuListener
{

    /**
     * id is the one given to the chosen ListItem; -10002 is the close item.
     */
    public abstract void menuSelected(ListMenu menu, int id);
}
