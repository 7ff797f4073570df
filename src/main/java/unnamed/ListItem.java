package unnamed;

/**
 * One row of a ListMenu: a label (null for a separator), an optional icon and the id it reports.
 */
final class ListItem
{

    ListItem(String label, Dimensions icon, int id)
    {
        this.label = label;
        this.icon = icon;
        this.id = id;
    }

    /**
     * Label and icon may change later, but the id stays fixed.
     */
    String label;
    Dimensions icon;
    final int id;
}
