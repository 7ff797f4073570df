package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * A titled list of rows across the screen. Subclasses give the rows through getItemCount,
 * getItemHeight and paintItem; a scrollbar shows when the rows overflow. The selected row is
 * always scrolled into view.
 */
public abstract class ScrollList extends Widget
{

    public ScrollList(String title)
    {
        this.title = title;
    }

    protected abstract int getItemCount();

    protected abstract int getItemHeight(int index);

    /** Paints row index between the y coordinates top and bottom; rows start at x 0. */
    protected abstract void paintItem(Graphics g, int index, int top, int width, int bottom);

    /**
     * Called when a tap has selected the row under it, with x; returns true when it took the tap,
     * so a tap on the row already selected does not call refresh.
     */
    protected boolean pointerPressedAt(int relX)
    {
        return false;
    }

    /**
     * Called on a drag over a row, with x; returns true when it took the drag, so the selection
     * does not follow it.
     */
    protected boolean pointerDraggedAt(int relX)
    {
        return false;
    }

    /** Called when the row already selected is tapped. */
    protected void refresh()
    {
    }

    /** Called after each setSelectedIndex while the list has rows. */
    protected void updateTitle()
    {
    }

    /** The selected row; it may lie past the rows when they have become fewer. */
    public final int getSelectedIndex()
    {
        return selected;
    }

    /** Selects the row, clamped to the rows there are, and scrolls it into view. */
    public final void setSelectedIndex(int index)
    {
        int n = getItemCount();
        // Clamped to 0..n-1; with no rows this gives 0.
        selected = Math.max(0, Math.min(index, n - 1));
        if(selected < first)
            first = selected;
        // The page size depends on first, so it is worked out again on each step. The loop ends
        // because the page size is at least 1.
        while(selected >= first + getPageSize())
            first++;
        // updateTitle runs only when there are rows.
        if(n > 0)
            updateTitle();
        repaint();
    }

    public void moveBy(int offset)
    {
        setSelectedIndex(getSelectedIndex() + offset);
    }

    /** The rows that fit from the first row shown, at least one. */
    public final int getPageSize()
    {
        int room = Screen.height() - titleHeight();
        int n = getItemCount();
        int i = first;
        // Only rows that fit whole are counted. With 100 pixels of room and 30-pixel rows, 3 fit
        // (90 pixels); a fourth would leave -20.
        while(i < n && (room -= getItemHeight(i)) >= 0)
            i++;
        // At least 1, so a row taller than the area still forms a page, and a page move always
        // moves.
        return Math.max(1, i - first);
    }

    public final void setTitle(String title)
    {
        this.title = title;
        repaint();
    }

    public final String getTitle()
    {
        return title;
    }

    public final void repaint()
    {
        invalidate();
    }

    public final void hide()
    {
        close();
    }

    public final Font getFont()
    {
        return font;
    }

    public final int getWidth()
    {
        return Screen.width();
    }

    protected void paintList(Graphics g)
    {
        int w = getWidth();
        int h = Screen.height();
        int top = titleHeight();
        int n = getItemCount();
        int selected = getSelectedIndex();
        // Keeps first within the rows after they have become fewer; with no rows it is 0.
        first = Math.max(0, Math.min(first, n - 1));
        // Rows overflow when some lie above first or below the page.
        boolean overflow = first > 0 || first + getPageSize() < n;
        // When there is a scrollbar, rows lose its width plus a 1-pixel gap.
        int rowWidth = overflow ? w - Widget.scrollbarWidth - 1 : w;
        g.setClip(0, 0, w, h);
        g.setColor((byte)0);
        g.getGraphics().fillRect(0, 0, w, h);
        g.setColor((byte)3);
        g.getGraphics().fillRect(0, 0, w, top);
        g.setColor((byte)4);
        g.setFont(font);
        if(title != null)
            g.drawString(title, 2, 1, 0x14);
        if(overflow)
            g.drawScrollbar(rowWidth + 1, top, Widget.scrollbarWidth, h - top, first, getPageSize(), n);
        // Stops at the bottom of the area; the last row may be partly drawn, and the clip cuts it.
        for(int i = first; i < n && top < h; i++)
        {
            int bottom = top + getItemHeight(i);
            g.setClip(0, top, rowWidth, Math.min(bottom, h) - top);
            if(marksSelection && i == selected)
            {
                int color = Graphics.getColor((byte)2);
                g.fillGradient(color, Graphics.shade(color, -32), 0, top, rowWidth, bottom - top);
            }
            paintItem(g, i, top, rowWidth, bottom);
            top = bottom;
        }
    }

    /** Up and down move; 1, 3, 7 and 9 go to the first row, a page up, the last row, a page down. */
    protected void handleKey(int keyCode, int navigationCode, int eventType)
    {
        // Releases are ignored. Up and down act on press and repeat; the number keys act on press
        // only.
        if(eventType == 3)
            return;
        if(navigationCode == 0x10000b || navigationCode == 0x10000c)
        {
            // Goes through moveBy so that subclasses can change the step.
            moveBy(navigationCode == 0x10000b ? -1 : 1);
            return;
        }
        if(eventType != 1)
            return;
        switch(keyCode)
        {
            case Canvas.KEY_NUM1:
                setSelectedIndex(0);
                break;
            case Canvas.KEY_NUM3:
                moveBy(-getPageSize());
                break;
            case Canvas.KEY_NUM7:
                setSelectedIndex(getItemCount() - 1);
                break;
            case Canvas.KEY_NUM9:
                moveBy(getPageSize());
                break;
        }
    }

    protected void onPointerDown(int id, int x, int y)
    {
        int row = rowAt(y);
        if(row < 0)
            return;
        int old = getSelectedIndex();
        setSelectedIndex(row);
        // The hook runs after the selection has moved. refresh runs only for a tap on the row that
        // was already selected, and only when the hook did not take the tap.
        if(!pointerPressedAt(x) && row == old)
            refresh();
    }

    protected void onPointerMove(int x, int y, boolean dragged)
    {
        int row = rowAt(y);
        if(row >= 0 && !pointerDraggedAt(x))
            setSelectedIndex(row);
    }

    private int rowAt(int y)
    {
        int bottom = titleHeight();
        // Taps on the title, or below the last row, give -1.
        if(y < bottom)
            return -1;
        int n = getItemCount();
        for(int i = first; i < n; i++)
            if(y < (bottom += getItemHeight(i)))
                return i;
        return -1;
    }

    private static int titleHeight()
    {
        // Same formula as the Screen's soft key bar.
        return font.getHeight() + 2;
    }

    /** Set by lists that highlight the selected row behind paintItem. */
    protected boolean marksSelection;
    private String title;
    private int selected;
    /** The first row shown. */
    protected int first;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
