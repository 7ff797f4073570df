package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The one full-screen Canvas. It paints the Widget shown above a bar of soft key labels, and
 * passes it keys, pointer events and a scroll tick.
 */
public final class Screen
{

    /** Width of the area widgets get. */
    public static int width()
    {
        return canvas().getWidth();
    }

    /** Height of the area widgets get: the canvas less the soft key bar. */
    public static int height()
    {
        // The bar is the small font's height plus 2; with a 14-pixel font, a 320-pixel canvas
        // leaves 304.
        return canvas().getHeight() - barHeight();
    }

    /** Labels drawn at the left, centre and right of the bottom bar; null leaves one out. */
    public static void setSoftKeys(String left, String centre, String right)
    {
        softKeys = new String[] { left, centre, right };
        repaintCurrent();
    }

    /**
     * Soft key codes (0x100000 to 0x100003) as they are; otherwise the navigation code of the
     * key: 0x100009 right, 0x10000a left, 0x10000b up, 0x10000c down, 0x10000d fire, or the key
     * code itself.
     */
    public static int getGameAction(int keyCode)
    {
        // Soft key codes pass through unchanged, so the game action lookup cannot reinterpret
        // them.
        if(keyCode >= 0x100000 && keyCode <= 0x100003)
            return keyCode;
        switch(canvas().getGameAction(keyCode))
        {
            case Canvas.RIGHT:
                return 0x100009;
            case Canvas.LEFT:
                return 0x10000a;
            case Canvas.UP:
                return 0x10000b;
            case Canvas.DOWN:
                return 0x10000c;
            case Canvas.FIRE:
                return 0x10000d;
        }
        // Keys with no navigation meaning keep their own code.
        return keyCode;
    }

    public static void repaintCurrent()
    {
        canvas().repaint();
    }

    /** The widget shown, or null. */
    public static Widget current()
    {
        return shown;
    }

    /**
     * Shows the widget with no soft key labels (its showAbout sets them) and brings the canvas to
     * the display.
     */
    static void show(Widget widget)
    {
        shown = widget;
        // Labels are cleared here, so the widget's showAbout must run after show to set them.
        softKeys = new String[3];
        Display display = App.display();
        if(display != null)
            display.setCurrent(canvas());
        repaintCurrent();
    }

    static synchronized Canvas canvas()
    {
        // Synchronized so that only one canvas and one scroll timer are ever made; the timer first
        // fires after 100 ms, then every 100 ms.
        if(canvas == null)
        {
            canvas = new View();
            new Timer().schedule(new TimerTask() {
                public void run()
                {
                    // Read once, so a change to shown between the check and the call cannot
                    // matter.
                    Widget widget = shown;
                    // An exception here would stop the timer for good.
                    try
                    {
                        if(widget != null)
                            widget.updateScroll();
                    }
                    catch(RuntimeException e) { }
                }
            }, 100, 100);
        }
        return canvas;
    }

    /**
     * A key event as the canvas gets it; eventType is 1 pressed, 2 repeated, 3 released. The
     * soft keys -6, -7 and -8 become 0x100000, 0x100001 and 0x100002.
     */
    static void key(int code, int eventType)
    {
        // -6 gives 0x100000, -7 gives 0x100001, -8 gives 0x100002.
        int keyCode = code <= -6 && code >= -8 ? 0x100000 - 6 - code : code;
        Widget widget = shown;
        if(widget != null)
            widget.handleKey(keyCode, getGameAction(keyCode), eventType);
    }

    private static int barHeight()
    {
        return font.getHeight() + 2;
    }

    private static final class View extends Canvas
    {

        View()
        {
            // Full screen mode, so the bottom bar drawn here takes the place of the platform's
            // soft key labels.
            setFullScreenMode(true);
        }

        protected void paint(javax.microedition.lcdui.Graphics lg)
        {
            Graphics g = new Graphics(lg);
            int w = getWidth();
            int h = height();
            // Widgets paint only above the bar.
            g.setClip(0, 0, w, h);
            Widget.paintBackground(g, shown);
            g.setClip(0, h, w, barHeight());
            g.setColor((byte)3);
            lg.fillRect(0, h, w, barHeight());
            g.setColor((byte)4);
            g.setFont(font);
            // setSoftKeys replaces the whole array, so this local copy stays consistent while
            // painting.
            String keys[] = softKeys;
            // Top-left, top-centre and top-right anchors. With w 240 the x values are 2, 120 and
            // 238.
            int anchors[] = { 0x14, 0x11, 0x18 };
            for(int i = 0; i < 3; i++)
                if(keys[i] != null)
                    g.drawString(keys[i], 2 + i * (w - 4) / 2, h + 1, anchors[i]);
        }

        protected void keyPressed(int code)
        {
            key(code, 1);
        }

        protected void keyRepeated(int code)
        {
            key(code, 2);
        }

        protected void keyReleased(int code)
        {
            key(code, 3);
        }

        protected void pointerPressed(int x, int y)
        {
            Widget widget = shown;
            if(widget != null)
                widget.onPointerDown(0, x, y);
        }

        protected void pointerReleased(int x, int y)
        {
            Widget widget = shown;
            if(widget != null)
                widget.onPointerUp(0, x, y);
        }

        protected void pointerDragged(int x, int y)
        {
            Widget widget = shown;
            if(widget != null)
                widget.onPointerMove(x, y, true);
        }
    }

    private static Canvas canvas;
    private static Widget shown;
    private static String softKeys[] = new String[3];
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
