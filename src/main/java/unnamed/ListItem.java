package unnamed;

/**
 * One row of a ListMenu: a label (null for a separator), an optional icon and the id it reports.
 */
final class ListItem
{

    ListItem(String label, Dimensions size, int id)
    {
        this.label = label;
        this.size = size;
        this.id = id;
    }

    String label;
    Dimensions size;
    final int id;
}
