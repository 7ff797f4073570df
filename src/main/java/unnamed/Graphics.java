package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Wraps the lcdui Graphics: colours are picked by their index in Theme.palette, and adds the
 * gradients, frames, scrollbars and icons the widgets draw.
 */
public final class Graphics
{

    public Graphics(javax.microedition.lcdui.Graphics g)
    {
        this.g = g;
    }

    public final javax.microedition.lcdui.Graphics getGraphics()
    {
        return g;
    }

    /**
     * An index outside Theme.palette, including any negative byte, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getColor(byte index)
    {
        return Theme.palette[index];
    }

    /**
     * Adds delta to each of red, green and blue, kept within 0..255.
     */
    public static int shade(int rgb, int delta)
    {
        int result = 0;
        for(int shift = 16; shift >= 0; shift -= 8)
        {
            // Each channel is clamped on its own, and bits above red are dropped: 0x20F0FF with
            // delta 32 gives 0x40FFFF.
            int c = Math.max(0, Math.min(255, ((rgb >> shift) & 0xff) + delta));
            result |= c << shift;
        }
        return result;
    }

    public final void setColor(byte index)
    {
        g.setColor(getColor(index));
    }

    public final void setStrokeStyle(int style)
    {
        g.setStrokeStyle(style);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public final void setFont(Font font)
    {
        g.setFont(font);
    }

    public final void drawString(String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    /**
     * Fills w x h from rgb1 on the top line to rgb2 on the bottom line.
     */
    public final void fillGradient(int rgb1, int rgb2, int x, int y, int w, int h)
    {
        for(int i = 0; i < h; i++)
        {
            int rgb = 0;
            for(int shift = 16; shift >= 0; shift -= 8)
            {
                int c1 = (rgb1 >> shift) & 0xff;
                int c2 = (rgb2 >> shift) & 0xff;
                // Multiplying before dividing keeps precision. With h = 4 and red going from 0 to
                // 0x40, the rows get 0, 0x10, 0x20 and 0x30.
                rgb |= (c1 + (c2 - c1) * i / h) << shift;
            }
            g.setColor(rgb);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * Fills the box and draws its top and left edges light, its bottom and right edges dark; the
     * edges lie on x + w and y + h, as drawRect draws them.
     */
    public final void drawFrame(int x, int y, int w, int h, byte fill, byte light, byte dark)
    {
        setColor(fill);
        g.fillRect(x, y, w, h);
        setColor(light);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        setColor(dark);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * A track of height h with a thumb showing which visible items of total start at first.
     */
    public final void drawScrollbar(int x, int y, int w, int h, int first, int visible, int total)
    {
        setColor((byte)30);
        g.fillRect(x, y, w, h);
        // The thumb is at least 3 pixels, and a total of 0 counts as 1. With h 60, visible 10 and
        // total 40, the thumb is 15.
        int thumb = Math.max(3, h * visible / Math.max(total, 1));
        // With those numbers and first 15, top is y + 45 * 15 / 30, which is y + 22. It reaches y
        // + h - thumb when first is total - visible.
        int top = y + (h - thumb) * first / Math.max(total - visible, 1);
        setColor((byte)28);
        g.fillRect(x, top, w, thumb);
    }

    /**
     * Draws the icon with its top-left corner at x, y; a null icon draws nothing.
     */
    public final void drawIcon(Dimensions icon, int x, int y)
    {
        // Anchor 0x14 is TOP | LEFT, and transform 0 draws the region unrotated.
        if(icon != null)
            g.drawRegion(icon.image, icon.left, icon.top, icon.width, icon.height, 0, x, y, 0x14);
    }

    public final void drawIconCentered(Dimensions icon, int centreX, int centreY)
    {
        // Half sizes round down, so an odd-sized icon sits one pixel up and left of centre.
        if(icon != null)
            drawIcon(icon, centreX - icon.width / 2, centreY - icon.height / 2);
    }

    private final javax.microedition.lcdui.Graphics g;
}
