package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A ScrollList of LineLayout lines made from labels, texts, icons and spacers. Up and down scroll
 * by a line; the left soft key shows the menu, and back or the right soft key give its back id to
 * the listener, or close the view when there is no listener.
 */
public class TextView extends ScrollList
{

    public TextView(String title)
    {
        super(title);
    }

    public final void setMenu(ListMenu menu, int backId)
    {
        this.menu = menu;
        this.backId = backId;
    }

    public final void setListener(MenuListener listener)
    {
        this.listener = listener;
    }

    /**
     * Adds a text in the font fonts[fontIndex] (1 is bold). anchor is -1: texts run on along the
     * line, as all callers pass.
     */
    public final void addLabel(String text, byte style, int fontIndex, int anchor)
    {
        // Only the text, font and style are stored; the anchor is not.
        cells.addElement(new Cell(null, text, fontIndex, style));
    }

    /** Adds a text in the plain font; see addLabel. */
    public final void addText(String text, byte style, int anchor)
    {
        addLabel(text, style, 0, anchor);
    }

    /** Ends the line and leaves an empty one of the height; -1 is half a line of plain text. */
    public final void addSpacer(int height)
    {
        Cell spacer = new Cell(null, null, 0, (byte)0);
        // -1 with a 14-pixel plain font gives 7.
        spacer.height = (short)(height < 0 ? fonts[0].getHeight() / 2 : height);
        cells.addElement(spacer);
    }

    public final void removeAll()
    {
        // Lines are cleared too, so nothing old is painted before the next layout.
        cells.removeAllElements();
        lines.removeAllElements();
    }

    public final void scrollToTop()
    {
        setSelectedIndex(0);
    }

    public final void scrollToBottom()
    {
        setSelectedIndex(getItemCount() - 1);
    }

    /**
     * Lays the cells out into lines as wide as the screen less the scrollbar. Texts are split
     * after spaces and at newlines; a word wider than a whole line is cut.
     */
    public final void layout()
    {
        lines.removeAllElements();
        line = null;
        // Lines are sized as if the scrollbar always shows, less 4 pixels of margin; paintItem
        // starts them at x 2. A 240-pixel screen gives 232.
        int width = getWidth() - Widget.scrollbarWidth - 4;
        int n = cells.size();
        for(int i = 0; i < n; i++)
        {
            Cell cell = (Cell)cells.elementAt(i);
            if(cell.icon != null)
            {
                makeRoom(cell.icon.width + 1, width);
                line.addCell(cell, fonts);
            }
            else if(cell.text == null)
            {
                newLine();
                // The spacer's line takes the spacer's height. Setting line to null makes the next
                // cell start another line.
                line.maxHeight = cell.height;
                line = null;
            }
            else
            {
                addWords(cell, width);
            }
        }
        repaint();
    }

    private void addWords(Cell cell, int width)
    {
        Font font = fonts[cell.fontIndex];
        String text = cell.text;
        int start = 0;
        while(start < text.length())
        {
            int end = start;
            // A word runs up to a space or newline; a trailing space stays with the word, so its
            // width counts.
            while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
                end++;
            if(end < text.length() && text.charAt(end) == ' ')
                end++;
            String word = text.substring(start, end);
            // A word that does not fit moves to a fresh line before any cutting, unless the
            // current line is empty.
            makeRoom(font.stringWidth(word), width);
            while(font.stringWidth(word) > width)
            {
                int cut = word.length() - 1;
                // Shortens the piece until it fits within the line width.
                while(cut > 1 && font.stringWidth(word.substring(0, cut)) > width)
                    cut--;
                line.addCell(new Cell(null, word.substring(0, cut), cell.fontIndex, cell.style), fonts);
                newLine();
                word = word.substring(cut);
            }
            // An empty word stands for a blank line and keeps it one line of text high.
            line.addCell(new Cell(null, word, cell.fontIndex, cell.style), fonts);
            if(end < text.length() && text.charAt(end) == '\n')
            {
                // After a newline the next word starts a new line; the newline itself is consumed.
                line = null;
                end++;
            }
            start = end;
        }
    }

    /** Starts a new line unless the cell's width fits on this one or this one is empty. */
    private void makeRoom(int cellWidth, int width)
    {
        // An empty line takes any cell, so a cell wider than the line does not keep opening new
        // lines.
        if(line == null || !line.cells.isEmpty() && cellWidth > width - line.totalWidth())
            newLine();
    }

    private void newLine()
    {
        line = new LineLayout();
        lines.addElement(line);
    }

    /** Removes everything, shows the text and shows the view. */
    public final void showText(String text)
    {
        removeAll();
        // Style 1, with texts running on along the line.
        addText(text, (byte)1, -1);
        layout();
        show();
    }

    /**
     * Scrolls by offset lines: the selection goes to the line just beyond the edge of the view.
     */
    public final void moveBy(int offset)
    {
        // With first 10 and a page of 5, offset 1 selects 15 and offset -1 selects 9, so the view
        // moves one line.
        setSelectedIndex(offset < 0 ? first + offset : first + getPageSize() - 1 + offset);
    }

    protected final int getItemCount()
    {
        return lines.size();
    }

    protected final int getItemHeight(int index)
    {
        return ((LineLayout)lines.elementAt(index)).maxHeight;
    }

    protected final void paintItem(Graphics g, int index, int top, int width, int bottom)
    {
        ((LineLayout)lines.elementAt(index)).paintRow(fonts, 2, top, g);
    }

    protected final void showAbout()
    {
        // Text ids; the left label shows only when there is a menu.
        Screen.setSoftKeys(menu == null ? null : "h1", null, "r");
    }

    protected void handleKey(int keyCode, int navigationCode, int eventType)
    {
        // All of these act on press only. 0x100000 is the left soft key; 0x100001 and 0x100003 are
        // the right soft key and back.
        if(eventType == 1 && keyCode == 0x100000 && menu != null)
            menu.show();
        else if(eventType == 1 && (keyCode == 0x100001 || keyCode == 0x100003))
        {
            if(listener == null)
                close();
            else
                listener.menuSelected(menu, backId);
        }
        else
            super.handleKey(keyCode, navigationCode, eventType);
    }

    /** Fonts by Cell.fontIndex: 0 plain, 1 bold. */
    static final Font fonts[] = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
    private final Vector cells = new Vector();
    final Vector lines = new Vector();
    private LineLayout line;
    private ListMenu menu;
    private int backId;
    private MenuListener listener;
}
