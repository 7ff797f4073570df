/*
 * Cuts an image resource into equal rectangles stored as Dimensions, row by row from the top left.
 * loadFrames splits the full-height image into a given number of columns, while loadFrameGrid
 * takes an explicit frame size, where -1 picks a default. create builds a sheet and ignores load
 * failures, leaving it with zero frames, and loadImage returns null instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SpriteSheet {

	 private Dimensions[] frames;
       
    protected int frameWidth = 0;

    
    protected int frameHeight = 0;

   
   

  
    public Dimensions getFrame(int n)
    {
        // Indexes outside the loaded frames give null.
        if(n >= 0 && n < getFrameCount())
        {
            return frames[n];
        } else {
            return null;
        }
    }

   
    public int getFrameCount()
    {
        // A sheet with nothing loaded has zero frames.
        if (frames == null)
        {
            return 0;
        }
        return frames.length;
    }

  
    public final int getFrameWidth()
    {
        return frameWidth;
    }

    
    public final int getFrameHeight()
    {
        return frameHeight;
    }

  
    public final void loadFrames(String image, int frameCount) throws IOException
    {
    	Image img = Image.createImage(image);

        int height = img.getHeight();
        int width = img.getWidth();
        // Integer division drops leftover columns: a 100-pixel width split into 3 gives 33-pixel
        // frames at x 0, 33 and 66. A frame count of 0 throws ArithmeticException.
        frameWidth = width / frameCount;
        frameHeight = height;

        Vector images = new Vector();
        // The frame height equals the image height, so this outer loop runs once and yields a
        // single row.
        for(int y = 0; y < height; y += frameHeight)
        {
        	for(int x = 0; x + frameWidth <= width; x += frameWidth)
            {
                images.addElement(new Dimensions(img, x, y, frameWidth, frameHeight));
            }
        }

        frames = new Dimensions[images.size()];
        images.copyInto(frames);
    }

    public void loadFrameGrid(String image, int frameWidth, int frameHeight) throws IOException
    {
        Image img = Image.createImage(image);

        int height = img.getHeight();
        int width = img.getWidth();
        if(frameWidth == -1)
        {
        	// The default width is the smaller image side, so a 128 by 32 strip gives 32 by 32
        	// frames, four of them.
        	frameWidth = Math.min(height, width);
        }
        if(frameHeight == -1)
        {
        	frameHeight = height;
        }
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        Vector images = new Vector();
        for(int y = 0; y < height; y += frameHeight)
        {
            for(int x = 0; x + frameWidth <= width; x += frameWidth)
            {
                images.addElement(new Dimensions(img, x, y, frameWidth, frameHeight));
            }
        }

        frames = new Dimensions[images.size()];
        images.copyInto(frames);
    }

    
    public static SpriteSheet create(String resource)
    {
    	SpriteSheet spriteSheet = new SpriteSheet();
        try
        {
        	// Both sizes use the defaults; any failure is ignored, and the sheet reports zero
        	// frames.
        	spriteSheet.loadFrameGrid(resource, -1, -1);
        } catch(Exception ex) { }
        return spriteSheet;
    }
    
    public static Image loadImage (String image) {
    	Image img = null;
    	try {
    		img = Image.createImage(image);
    	}
    	catch (Exception e) {}
    	catch (OutOfMemoryError r) {}
    	return img;
	}
    
   
}
