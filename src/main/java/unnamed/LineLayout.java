/*
 * Holds one row of cells, each an icon or a text run. Each cell is measured as it is added, and
 * the row paints the cells left to right with their bottoms aligned to the tallest cell.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class LineLayout
{

    LineLayout()
    {
        cells = new Vector();
        maxHeight = 0;
        anchor = -1;
    }

    final Cell cellAt(int idx)
    {
        return (Cell)cells.elementAt(idx);
    }

    final void addCell(Cell cell, Font fonts[])
    {
        // An icon cell keeps any larger preset size and takes one extra pixel of width as spacing.
        // A cell with neither icon nor text takes no space.
        if(cell.icon != null) {
        	cell.height = (short)Math.max(cell.icon.height, cell.height);
        }
        else if(cell.text == null) {
        	cell.height = 0;
        }
        else {
        	cell.height = (short)fonts[cell.fontIndex].getHeight();
        }
        if(cell.icon != null) {
        	cell.width = (short)Math.max(cell.icon.width + 1, cell.width);
        }
        else if(cell.text == null) {
        	cell.width = 0;
        }
        else {
    	    cell.width = (short)fonts[cell.fontIndex].stringWidth(cell.text);
        }
        cells.addElement(cell);
        maxHeight = Math.max(maxHeight, cell.height);
    }

    final int totalWidth()
    {
        int i = 0;
        int n = cells.size();
        for(int j = n - 1; j >= 0; j--)
            i += cellAt(j).width;

        return i;
    }

    public final void paintRow(Font fonts[], int xOffset, int yOffset, Graphics graphics)
    {
        int n = cells.size();
        int offset = xOffset;
        for(int idx = 0; idx < n; idx++)
        {
            Cell cell = cellAt(idx);
            // Example: with maxHeight 14, a 10-pixel cell is drawn 4 pixels below yOffset, so all
            // cells share a bottom edge.
            int y = yOffset + maxHeight - cell.height;
            if (cell.icon != null)
            {
			    graphics.drawIcon(cell.icon, offset, y);
            }
            else if (cell.text != null)
            {
			    graphics.setColor(cell.style);
			    graphics.setFont(fonts[cell.fontIndex]);
			    graphics.drawString(cell.text, offset, y, 0x14);
            } 
		    offset += cell.width; 
        }
    }

    final Vector cells;
    public int maxHeight;
    int anchor;
    char alignment;
}
