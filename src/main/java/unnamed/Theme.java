package unnamed;

/**
 * Colours of the user interface, indexed by the bytes the widgets pass to Graphics.setColor.
 */
public final class Theme
{

    /** Draws selections with rounded corners. */
    public static boolean rounded;

    /**
     * 0 background, 1 text, 2 selected cell, 3 bars, 4 bar text, 5 and 6 incoming and outgoing
     * history entries, 13 selection frame, 28 to 34 popup menu (dark edge, fill, light edge,
     * label, selected row, selected row frame, selected label), 41 rounded selected cell.
     */
    public static final int palette[] = {
        0xffffff, 0x000000, 0xb0c8f0, 0x204080, 0xffffff, 0xa00000, 0x0000a0, 0, 0, 0,
        0, 0, 0, 0x204080, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0x606060, 0xe0e8f0,
        0xf8f8ff, 0x000000, 0x4060c0, 0x203060, 0xffffff, 0, 0, 0, 0, 0,
        0, 0xb0c8f0
    };
}
