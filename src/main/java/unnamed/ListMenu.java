/*
 * A popup list of items, each a label, an optional icon and an id, held in a Vector; a null label
 * paints as a separator line. recalculateLayout sizes the popup from the widest label and the
 * tallest icon and places it on screen. paintList draws the frame, a scrollbar when the items
 * overflow, and the visible rows. Key and pointer input move the selection through selectIndex or
 * pass an item id to activate, which calls the MenuListener. updateScroll, called repeatedly,
 * slides a selected label that is too wide to the left; after items change, refresh recomputes the
 * layout before repainting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class ListMenu extends Widget
{
    public ListMenu()
    {
        clear();
    }

    protected final void showAbout()
    {
        Screen.setSoftKeys("k2", null, "r");
    }

    /**
     * Row height is the larger of the font height and the tallest icon, plus one pixel of spacing.
     * The view is centered horizontally and placed a third of the way down. Example: a
     * 240-pixel-wide screen and a 100-pixel view give originX (240 - 100) / 2 - 1 = 69.
     */
    protected final void recalculateLayout()
    {
        labelOffset = 0;
        scrollTicks = 0;
        rowHeight = font.getHeight();
        maxLabelWidth = 0;
        maxIconWidth = 0;
        int n = items.size();
        for (int i = 0; i < n; i++)
        {
            Dimensions icon;
            if((icon = itemAt(i).icon) != null)
            {
                rowHeight = Math.max(rowHeight, icon.height);
                maxIconWidth = Math.max(maxIconWidth, icon.width);
            }
            // A separator (null label) takes no label width.
            if(itemAt(i).label != null)
                maxLabelWidth = Math.max(maxLabelWidth, font.stringWidth(itemAt(i).label));
        }
        rowHeight++;
        viewWidth = Math.min(Screen.width() - 4, listWidth());
        viewHeight = Math.min(Screen.height() - 5, rowHeight*items.size());
        originX = (Screen.width() - viewWidth) / 2 - 1;
        originY = (Screen.height() - viewHeight) / 3;
    }

    public final void refresh()
    {
        recalculateLayout();
        invalidate();
    }

    protected final void paintList(Graphics g)
    {
        int n;
        int visibleRows = Math.min(viewHeight / rowHeight, n = items.size());
        boolean hasScrollbar = n > visibleRows;
        int lw = listWidth();
        int w = lw + 2 + (hasScrollbar ? Widget.scrollbarWidth : 0);
        int h = visibleRows * rowHeight + 1 + 1;
        int selected = this.selected;
        // The three clamps keep one row visible below the selection, leave no empty rows at the
        // bottom, and keep one row visible above it; the last clamp wins. Example: 5 visible rows
        // of 10 items, selected 6 and firstVisible 0. The max gives 3 and both mins keep 3, so
        // rows 3 to 7 show.
        if (hasScrollbar)
        {
            firstVisible = Math.max(firstVisible, clampIndex(selected, 2 - visibleRows));
            firstVisible = Math.min(firstVisible, clampIndex(n, -visibleRows));
            firstVisible = Math.min(firstVisible, clampIndex(selected, -1)); 
        }
        else
        {
            firstVisible = 0;
        }
        int x = originX;
		int y = originY;

		Widget.paintBackground(g, background);
        g.setStrokeStyle(0);
        
        g.drawFrame(x, y, w, h, (byte)29, (byte)30, (byte)28);
        x++;
        y++;
        
        g.setClip(x, y, w + 1, h - 1);
        if(hasScrollbar)
        {
            g.drawScrollbar(x + 1 + lw, y, Widget.scrollbarWidth, h - 2, firstVisible, visibleRows, n);
        }
        int rowWidth = listWidth();
        int contentWidth = rowWidth - (maxIconWidth + 2 + 4);
        int iconCenterX = x + 2 + maxIconWidth / 2;
        int iconCenterY = y + 1 + (rowHeight - 1) / 2;
        int labelX = x + 2 + maxIconWidth + 2;
        int labelY = y + 1 + (rowHeight - 1) / 2 - font.getHeight() / 2;
        g.setFont(font);
        int index = firstVisible;
        for(int row = visibleRows; row > 0; row--)
        {
            // Each row is clipped to its own box, then narrowed to the label column, so a long or
            // scrolled label cannot paint over the icon or the scrollbar.
            g.setClip(x, y, rowWidth + 1, rowHeight + 1);
            if(selected == index)
            {
                g.setColor((byte)32);
                int color = Graphics.getColor((byte)32);
                g.fillGradient(color, Graphics.shade(color, -32), x, y, rowWidth, rowHeight);
                g.setColor((byte)33);
                g.drawRect(x, y, rowWidth, rowHeight);
            }
            ListItem listItem = itemAt(index);
            g.drawIconCentered(listItem.icon, iconCenterX, iconCenterY);
            g.setClip(labelX, y + 1 - 1, contentWidth, rowHeight - 1 + 2);
            if(listItem.label == null)
            {
            	int lineY = y + rowHeight/2;
				int lineEnd = x + rowWidth;
				g.setColor((byte)28);
				g.drawLine(lineEnd - 5, lineY, lineEnd - 3, lineY + 1);
				g.drawLine(x + 3, lineY + 1, lineEnd - 3, lineY + 1);
				g.setColor((byte)30);
				g.drawLine(x + 2, lineY, lineEnd - 4, lineY);
            }
            else
            {
                if(selected == index)
                {
                    g.setColor((byte)34);
                    g.drawString(listItem.label, labelX - labelOffset, labelY, 0x14);
                }
                else
                {
                    g.setColor((byte)31);
                    g.drawString(listItem.label, labelX, labelY, 0x14);
                }
            }
            y += rowHeight;
            iconCenterY += rowHeight;
            labelY += rowHeight;
            index++;
        }
    }

    private ListItem itemAt(int idx)
    {
        return (ListItem)items.elementAt(idx);
    }

    private int visibleRows()
    {
        return Math.min(viewHeight / rowHeight, items.size());
    }

    private int clampIndex(int idx, int offset)
    {
        return Math.max(Math.min(idx + offset, items.size() - 1), 0);
    }

    /**
     * px and py are relative to the list interior. The method walks down from firstVisible,
     * subtracting one row height per item. It returns -1 right of the label column or below the
     * last item. Example: rowHeight 13, firstVisible 2 and py 30 go 30, 17, 4, which gives index
     * 4.
     */
    private int indexAt(int px, int py)
    {
        if(px < listWidth())
        {
            int n = items.size();
            int row = firstVisible;
            while(row < n) 
            {
                if(py < rowHeight)
			    {
			        return row;
			    }
			    py -= rowHeight;
			    row++;
            }
        }
        return -1;
    }
    
    /**
     * The hit box is as tall as the visible rows and as wide as the list, plus the scrollbar when
     * there is one.
     */
    private boolean containsPoint(int x, int y)
	{
		int n = items.size();
		int visibleCount = visibleRows();
		int actualHeight = visibleCount * rowHeight;
		int actualWidth = listWidth();
		if(n > visibleCount)
		    actualWidth += Widget.scrollbarWidth + 1;
		return x >= 0 && x < actualWidth && y >= 0 && y < actualHeight;
	}

    /**
     * Pressing is handled like releasing, so the item under the pointer is selected but not
     * activated.
     */
    protected final void onPointerDown(int id, int x, int y)
    {
        onPointerUp(id, x, y);
    }

    protected final void onPointerUp(int id, int x, int y)
    {
        // Converts screen coordinates to the list interior, past the one-pixel frame.
        x = x - originX - 1;
		y = y - originY - 1;
		int i;
		if(!containsPoint(x, y))
            return;
		if (x < listWidth()) 
		{
			if ((i = indexAt(x, y)) != -1) {
				selectIndex(i);
			}
		}
        else
        {
            int n = items.size();
			// A point on the scrollbar maps in proportion onto all items. Example: y 30 with 20
			// items and 5 rows of 13 pixels selects 600 / 65 = 9.
			selectIndex((y * n) / (visibleRows() * rowHeight));
        }
    }

    /**
     * Moving the pointer over an item selects and activates it. Moving it outside the popup closes
     * the popup.
     */
    protected final void onPointerMove(int x, int y, boolean dragged)
    {
        x = x - originX - 1;
		y = y - originY - 1;
		int i;
		if(containsPoint(x, y))
		{        
    		if (x < listWidth()) {
    			if (-1 != (i = indexAt(x, y)))
    			{
    				selectIndex(i);
    				activate(itemAt(i).id);
    			}
    		}
            else
            {
                int n = items.size();
    			// Maps the visible track onto all items, as onPointerUp does.
    			selectIndex((y * n) / (visibleRows() * rowHeight));
            }
        }
        else
        {
            close();
        }
    }
    
    public final void setListener(MenuListener listener)
    {
        this.listener = listener;
    }

    /**
     * Unless eventType is 3, codes 0x10000c and 0x10000b move to the next or previous item and
     * wrap around; with 5 items, previous from 0 gives (0 + 4) % 5 = 4. Every other key acts only
     * when eventType is 1. KEY_NUM1 and KEY_NUM7 jump to the first and last item, and KEY_NUM3 and
     * KEY_NUM9 move back or forward one page. 0x100000, 0x100009 and 0x10000d activate the
     * selection, while 0x100001 to 0x100003 and 0x10000a close the menu.
     */
    protected final void handleKey(int keyCode, int navigationKeyCode, int eventType)
    {
        if(eventType != 3)
        switch(navigationKeyCode)
        {
            case 0x10000b:
            case 0x10000c:
                int dir = 0x10000c == navigationKeyCode ? 1 : 0;
                int n = items.size();
                selectIndex((selected + (0 != dir ? 1 : (n - 1))) % n);
                return;
        }
        if(eventType != 1)
            return;
        switch(keyCode)
        {
            case Canvas.KEY_NUM1: 
                selectIndex(0);
                return;

            case Canvas.KEY_NUM3: 
            case Canvas.KEY_NUM9:
            {
                int amount;
                amount = visibleRows();
                if(Canvas.KEY_NUM3 == keyCode)
                    amount = -amount;
                // selectIndex clamps the index, so paging past either end stops at the first or
                // last item.
                selectIndex(selected + amount);
                return;
            }

            case Canvas.KEY_NUM7:
                selectIndex(items.size() - 1);
                return;

            case 0x100000:
                activate(itemAt(selected).id);
                return;

            case 0x100001: 
            case 0x100002: 
            case 0x100003: 
                close();
                return;
        }
        switch(navigationKeyCode)
        {
            case 0x100009:
            case 0x10000d:
                activate(itemAt(selected).id);
                break;

            case 0x10000a:
                close();
                break;
        }
    }

    /**
     * Called once per tick. A label at offset 0 waits 8 ticks, then moves 2 pixels per tick until
     * the area's right edge is more than 10 pixels past the label's end. It then waits 4 ticks and
     * starts again from 0. Example: a 100-pixel label in a 60-pixel area stops at offset 52, since
     * 52 + 60 > 110.
     */
    protected final void updateScroll()
    {
        scrollTicks++;
        if(labelOffset == 0 && scrollTicks < 8)
            return;
        // A selected separator (null label) has nothing to scroll.
        if(itemAt(selected).label == null)
            return;
        int labelWidth = font.stringWidth(itemAt(selected).label);
		int viewAreaWidth = listWidth() - (maxIconWidth + 2 + 4);
		if(labelWidth <= viewAreaWidth)
			return;
		if(labelOffset + viewAreaWidth > labelWidth + 10)
		{
			if(scrollTicks < 4)
				return;
			labelOffset = 0;
		} 
		else
		{
			labelOffset += 2;
		}
		scrollTicks = 0;
		invalidate();
    }

    private int listWidth()
    {
        // Label width plus the icon column, 2 pixels of gap and 4 of padding. The result is capped
        // so the frame, scrollbar and margins still fit on the screen.
        return Math.min(maxLabelWidth + maxIconWidth + 2 + 4, Screen.width() - (6 + Widget.scrollbarWidth + 3 + 4));
    }

    public final void clear()
    {
        selected = 0;
		items.removeAllElements();
    }

    public final void addItem(String label, Dimensions icon, int id)
    {
        items.addElement(new ListItem(label, icon, id));
    }

    public final void addItem(String label, int id)
    {
        // Like addLocalizedItem, this passes the label through Strings.get.
        addItem(Strings.get(label), null, id);
    }

    public final void addLocalizedItem(String label, Dimensions icon, int id)
    {
        addItem(Strings.get(label), icon, id);
    }

    public final void addLocalizedItem(String label, int id)
    {
        addLocalizedItem(label, null, id);
    }

    /**
     * Ignores an unknown id, and changes neither layout nor display; refresh does both.
     */
    public final void setItemText(int id, String label, Dimensions icon)
    {
        int idx;
        if((idx = indexOfId(id)) < 0)
            return;
        itemAt(idx).label = label;
		itemAt(idx).icon = icon;
    }

    public final void setLocalizedItemText(int id, String label, Dimensions icon)
    {
        setItemText(id, Strings.get(label), icon);
    }

    /**
     * Clamps idx into the item range and restarts the label scroll from its beginning.
     */
    private void selectIndex(int idx)
    {
        selected = clampIndex(idx, 0);
		labelOffset = 0;
		scrollTicks = 0;
		invalidate();
    }

    /**
     * An unknown id selects the first item.
     */
    public final void select(int id)
    {
        int idx = indexOfId(id);
		selected = idx < 0 ? 0 : idx;
		labelOffset = 0;
		invalidate();
    }

    private int indexOfId(int id)
    {
        int n = items.size();
		int idx = 0;
		for(; idx < n; idx++)
			if(((ListItem)items.elementAt(idx)).id == id)
				return idx;
		return -1;
    }

    /**
     * Returns -10000 when no valid item is selected, as in an empty list.
     */
    public final int getSelectedId()
    {
        if(selected >= 0 && selected < items.size())
            return itemAt(selected).id;
        return -10000;
    }
	
	/**
	 * The id -10001 closes the menu. Other ids reach the listener only if an item has that id,
	 * and exceptions thrown by the listener are swallowed.
	 */
	public final void activate(int id)
	{
        if(-10001 == id)
        {
		    close();
            return;
		}
		try
		{
			if(0 <= indexOfId(id))
				listener.menuSelected(this, id);
		}
		catch(Exception exception) { }
	}

    private Vector items = new Vector();
    private MenuListener listener;
    private int selected;
    private int firstVisible;
    private int labelOffset;
    private int scrollTicks;
    private int originX;
    private int originY;
    private int viewWidth;
    private int viewHeight;
    private int rowHeight;
    private int maxLabelWidth;
    private int maxIconWidth;
    /**
     * One small plain system font, shared by all menus, for measuring and drawing labels.
     */
    private static Font font;

    static 
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
