package unnamed;

/**
 * One piece of a LineLayout line: an icon, or a text in a font and a colour. LineLayout sets the
 * width and height when the cell is added.
 */
final class Cell
{

    Cell(Dimensions icon, String text, int fontIndex, byte style)
    {
        this.icon = icon;
        this.text = text;
        this.fontIndex = fontIndex;
        this.style = style;
    }

    Dimensions icon;
    String text;
    /**
     * Short: sizes stay at 0 until LineLayout sets them.
     */
    short width;
    short height;
    int fontIndex;
    byte style;
}
