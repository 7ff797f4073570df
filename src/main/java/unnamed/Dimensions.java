/*
 * Names the region of an image that one icon occupies: its source image, its top-left corner and
 * its size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An icon: a region of an image.
 */
public final class Dimensions
{

    public Dimensions(Image img, int x, int y, int w, int h)
    {
        image = img;
        left = x;
        top = y;
        width = w;
        height = h;
    }

    final Image image;
    final int left;
    final int top;
    public final int width;
    public final int height;
}
