/*
 * Tests the custom LCDUI widgets — popup ListMenu, IconGrid, SpriteSheet, TextView, MenuListView —
 * and the ConfigSection parser inside MicroEmulator. Widgets are painted into offscreen images and
 * compared pixel by pixel, and driven with Screen.key codes and pointer calls. The listener record
 * stores the last menu id it receives in chosen for the assertions.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetTest
{

    @BeforeClass
    public static void setUp() throws Exception
    {
        Midp.init();
        // Image.createImage(name) reads resources through the current MIDlet.
        new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
    }

    int chosen;
    /**
     * Stores each id a widget sends, so a test can check which item was activated.
     */
    MenuListener record = new MenuListener() {
        public void menuSelected(ListMenu menu, int id)
        {
            chosen = id;
        }
    };

    static void key(int code)
    {
        Screen.key(code, 1);
    }

    /**
     * Paints the widget into a screen-sized image and returns its ARGB pixels row by row, at index
     * y * width + x.
     */
    static int[] pixels(Widget w)
    {
        Image img = Image.createImage(Screen.width(), Screen.height());
        w.paintList(new Graphics(img.getGraphics()));
        int rgb[] = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Left, top, right, bottom of where a popup differs from the view beneath it. */
    static int[] box(Widget popup)
    {
        int a[] = pixels(popup), b[] = pixels(popup.background), w = Screen.width();
        // Starts inverted (left = width, top = pixel count, right and bottom -1), so the first
        // differing pixel sets all four. A difference at index 3 * w + 5 gives left 5 and top 3.
        int box[] = { w, a.length, -1, -1 };
        for(int i = 0; i < a.length; i++)
            if(a[i] != b[i])
                box = new int[] { Math.min(box[0], i % w), Math.min(box[1], i / w),
                        Math.max(box[2], i % w), Math.max(box[3], i / w) };
        return box;
    }

    ListMenu menu(TextView view, String label, Dimensions icon, int n)
    {
        // The view is shown first so the menu pops up over it, and box() can compare the menu with
        // the view beneath.
        view.showText("beneath");
        ListMenu menu = new ListMenu();
        // Item ids are 0 to n - 1, matching their positions.
        for(int i = 0; i < n; i++)
            menu.addItem(label + i, icon, i);
        menu.setListener(record);
        menu.show();
        return menu;
    }

    @Test
    public void menuIsACentredPopupSizedByItsItems()
    {
        TextView view = new TextView("v");
        int small[] = box(menu(view, "a", null, 2));
        int wide[] = box(menu(view, "a long label", null, 2));
        Image img = Image.createImage(8, 30);
        int tall[] = box(menu(view, "a", new Dimensions(img, 0, 0, 8, 30), 2));
        assertTrue(small[0] > 0 && small[1] > 0 && small[3] < Screen.height() - 1);
        // Left plus right equals width minus 1, within 3 pixels, only when the popup is centred
        // horizontally.
        assertEquals(Screen.width() - 1, small[0] + small[2], 3);
        assertTrue(wide[2] - wide[0] > small[2] - small[0]);
        // Each of the 2 rows is at least the 30-pixel icon height, so the box is taller than 60.
        assertTrue(tall[3] - tall[1] > 2 * 30);
    }

    @Test
    public void menuKeys()
    {
        TextView view = new TextView("v");
        ListMenu m = menu(view, "i", null, 30);
        // With 30 items, up from the first wraps to id 29 and down from the last wraps to 0.
        key(-1);
        assertEquals(29, m.getSelectedId());
        key(-2);
        assertEquals(0, m.getSelectedId());
        // Keys '7' and '3' jump to the last and first item; '1' then '9' must land past id 1.
        key('7');
        assertEquals(29, m.getSelectedId());
        key('1');
        key('9');
        assertTrue(m.getSelectedId() > 1);
        key('3');
        assertEquals(0, m.getSelectedId());
        // A separator (null label) is laid out, and resting on it lets the ticks pass.
        m.addItem(null, null, 30);
        m.refresh();
        key(-1);
        for(int i = 0; i < 9; i++)
            m.updateScroll();
        // Nine scroll ticks still leave the selection on the separator, id 30, which up reached by
        // wrapping from the first item.
        assertEquals(30, m.getSelectedId());
        key(-2);
        int choose[] = { -5, -4, -6 };
        // Each pass moves down one and activates with -5, -4 or -6, so chosen goes 1, 2, 3 while
        // the menu stays open.
        for(int i = 0; i < 3; i++)
        {
            key(-2);
            key(choose[i]);
            assertEquals(i + 1, chosen);
        }
        int close[] = { -3, -7, 0x100003 };
        // Each of these three keys closes a reshown menu and returns to the view beneath.
        for(int i = 0; i < 3; i++)
        {
            m.show();
            key(close[i]);
            assertSame(view, Screen.current());
        }
    }

    @Test
    public void menuPointer() throws Exception
    {
        TextView view = new TextView("v");
        ListMenu m = menu(view, "i", null, 30);
        // Rows are one font height plus 1 pixel tall. The taps aim 2 pixels into a row, below the
        // box's 1-pixel top edge and 8 pixels in from its left edge.
        int b[] = box(m), row = TextView.fonts[0].getHeight() + 1;
        m.onPointerDown(0, b[0] + 8, b[1] + 1 + 2 * row + 2);
        assertEquals(2, m.getSelectedId());
        m.onPointerUp(0, b[2] - 2, b[3] - 3);
        assertEquals(29, m.getSelectedId());
        // A drag that stays on the selected row keeps the selection; a drag onto row 3 activates
        // id 3.
        m.onPointerMove(b[2] - 2, b[3] - 3, true);
        assertEquals(29, m.getSelectedId());
        m.onPointerMove(b[0] + 8, b[1] + 1 + 3 * row + 2, true);
        assertEquals(3, chosen);
        // A drag to the corner, outside the popup, closes it.
        m.onPointerMove(0, 0, true);
        assertSame(view, Screen.current());

        m = menu(view, "a label far too long to fit across this small screen at all", null, 2);
        // A label too wide for the popup moves over time, so the pixels painted 1.5 s apart must
        // differ.
        int before[] = pixels(m);
        Thread.sleep(1500);
        assertFalse(java.util.Arrays.equals(before, pixels(m)));
    }

    @Test
    public void smileyGrid()
    {
        ConfigSection smiles = (ConfigSection)sections("/smiles.txt").elementAt(0);
        IconGrid grid = new IconGrid(SpriteSheet.create("/smiles.png"), smiles.keys, smiles.values);
        grid.listener = record;
        grid.show();
        pixels(grid);
        // 8 columns of 21 px: smile ... cool, then kiss ... angel.
        int keys[] = { -3, -4, -1, -2, '7', '1', '9', '3' };
        String titles[] = { "angel", "smile", "cool", "smile", "kiss", "smile", "kiss", "smile" };
        for(int i = 0; i < keys.length; i++)
        {
            key(keys[i]);
            assertEquals(titles[i], grid.getTitle());
        }
        // Grid cells start below the title, one font height plus 2 pixels, and the taps aim 5
        // pixels into a cell.
        int y = grid.getFont().getHeight() + 2 + 5;
        grid.onPointerDown(0, 2 * 21 + 5, y + 21);
        assertEquals("neutral", grid.getTitle());
        // A tap past the last label of a row, or a drag onto that row, selects its last label.
        grid.onPointerDown(0, 6 * 21 + 5, y + 21);
        assertEquals("angel", grid.getTitle());
        grid.onPointerDown(0, 7 * 21 + 5, y);
        grid.onPointerMove(7 * 21 + 5, y + 21, true);
        assertEquals("angel", grid.getTitle());
        chosen = -1;
        // Both -5 and -6 send id 0 for the selected smiley, and getSelectedValue gives its text;
        // the listener is set again before the grid is shown a second time.
        key(-5);
        assertEquals(0, chosen);
        assertEquals("O:-)", grid.getSelectedValue());
        grid.listener = record;
        grid.show();
        chosen = -1;
        key(-6);
        assertEquals(0, chosen);
        TextView beneath = new TextView("v");
        beneath.show();
        grid.show();
        // This key closes the grid and returns to the view shown before it.
        key(0x100003);
        assertSame(beneath, Screen.current());

        // Fewer labels than columns: down from the last label and up from the first stay on labels.
        grid = new IconGrid(SpriteSheet.create("/smiles.png"), new String[] { "a", "b", "c" },
                new String[] { "1", "2", "3" });
        grid.show();
        String steps[] = { "b", "c", "a" };
        for(int i = 0; i < steps.length; i++)
        {
            key(-2);
            assertEquals(steps[i], grid.getTitle());
        }
        key(-1);
        assertEquals("c", grid.getTitle());
        assertEquals("3", grid.getSelectedValue());
    }

    @Test
    public void spriteSheetCutsFrames() throws Exception
    {
        SpriteSheet sheet = SpriteSheet.create("/smiles.png");
        // Without a frame count, the 192-pixel-wide sheet is cut into 16-pixel frames: 12 of them,
        // the last at left 11 * 16 = 176.
        assertEquals(12, sheet.getFrameCount());
        assertEquals(11 * 16, sheet.getFrame(11).left);
        assertNull(sheet.getFrame(12));
        // Six frames across 192 pixels make each 32 wide.
        sheet.loadFrames("/smiles.png", 6);
        assertEquals(32, sheet.getFrame(5).width);
        // 48 by 8 cells give 4 per row, so frame 7 is in the second row at top 8.
        sheet.loadFrameGrid("/smiles.png", 48, 8);
        assertEquals(8, sheet.getFrameCount());
        assertEquals(8, sheet.getFrame(7).top);
        assertEquals(192, SpriteSheet.loadImage("/smiles.png").getWidth());
        // A resource that is not an image loads as null and makes an empty sheet.
        assertNull(SpriteSheet.loadImage("/smiles.txt"));
        assertEquals(0, SpriteSheet.create("/smiles.txt").getFrameCount());
    }

    @Test
    public void textViewLaysOutLines()
    {
        TextView t = new TextView("t");
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < 150; i++)
            text.append("w").append(i).append(' ');
        t.addLabel("Label", (byte)1, 1, -1);
        t.addSpacer(7);
        t.addText(text.toString(), (byte)1, -1);
        t.layout();
        t.show();
        LineLayout first = (LineLayout)t.lines.elementAt(0);
        int label = TextView.fonts[1].stringWidth("Label");
        assertEquals(label, first.cellAt(0).width);
        assertEquals(7, t.getItemHeight(1));
        StringBuffer joined = new StringBuffer();
        for(int i = 2; i < t.getItemCount(); i++)
        {
            LineLayout line = (LineLayout)t.lines.elementAt(i);
            // Each wrapped line must fit the width left after the scrollbar and 4 more pixels.
            assertTrue(line.totalWidth() <= Screen.width() - Widget.scrollbarWidth - 4);
            for(int c = 0; c < line.cells.size(); c++)
                joined.append(line.cellAt(c).text);
        }
        // Joining the cells of every line gives back the exact text, so wrapping drops and adds no
        // characters.
        assertEquals(text.toString(), joined.toString());

        key(-2);
        assertEquals(1, t.first);
        key(-1);
        assertEquals(0, t.first);
        key('7');
        // '7' scrolls to the last page, where the first shown line plus the page size reaches the
        // line count.
        assertEquals(t.getItemCount(), t.first + t.getPageSize());

        ListMenu menu = new ListMenu();
        menu.addItem("back", 9);
        t.setMenu(menu, 9);
        t.setListener(record);
        key(-6);
        assertSame(menu, Screen.current());
        // The first -7 closes the menu; the second, on the view, sends 9, the id passed to
        // setMenu.
        key(-7);
        key(-7);
        assertEquals(9, chosen);
    }

    @Test
    public void menuListViewKeysAndTaps()
    {
        final ListMenu menu = new ListMenu();
        menu.addItem("close", -10002);
        menu.setListener(record);
        final int refreshed[] = { 0 };
        // Three items of 20 pixels each, with painting left empty; refreshed counts calls to
        // refresh().
        MenuListView v = new MenuListView("m") {
            protected ListMenu buildMenu() { return menu; }
            protected int getItemCount() { return 3; }
            protected int getItemHeight(int index) { return 20; }
            protected void paintItem(Graphics g, int index, int top, int width, int bottom) { }
            protected void refresh() { refreshed[0]++; }
        };
        v.show();
        key(-6);
        assertSame(menu, Screen.current());
        key(-7);
        key(-2);
        key(-5);
        int top = v.getFont().getHeight() + 2;
        // top + 25 falls in item 1 and top + 45 in item 2, given the 20-pixel items below the
        // title.
        v.onPointerDown(0, 5, top + 25);
        v.onPointerDown(0, 5, top + 45);
        assertEquals(2, refreshed[0]);
        assertEquals(2, v.getSelectedIndex());
        key(-7);
        // -7 on the view sends the menu's close item, -10002.
        assertEquals(-10002, chosen);
    }

    static Vector sections(String resource)
    {
        Vector v = new Vector();
        ConfigSection.parseFile(ConfigSection.readResource(resource), v);
        return v;
    }

    @Test
    public void configFiles()
    {
        ConfigSection prefs = (ConfigSection)sections("/prefs.txt").elementAt(0);
        StringBuffer pairs = new StringBuffer(prefs.header);
        for(int i = 0; i < prefs.keys.length; i++)
            pairs.append(' ').append(prefs.keys[i]).append('=').append(prefs.values[i]);
        assertTrue(pairs.toString().startsWith("prefs 19=1.0 20=unnamed "));
        // Key 200 has an empty value and 202 holds a host and port, in file order.
        assertTrue(pairs.toString().indexOf(" 200= 202=localhost:5190 ") > 0);
        ConfigSection smiles = (ConfigSection)sections("/smiles.txt").elementAt(0);
        assertEquals(12, smiles.keys.length);
        assertEquals(";-)", smiles.values[1]);
    }

    @Test
    public void configSyntax()
    {
        Vector v = new Vector();
        // Only section b has entries, and only it is kept, so empty sections such as a and c are
        // dropped. A backslash lets a key begin with ';' or '[' and lets '=' appear in a value.
        // Spaces around '=' are trimmed, and ";;" after a value stays part of it; only lines that
        // start with ";;" are comments.
        ConfigSection.parseFile("[a]\n;; c\n[b]\n;; d\n\\;k=v\\=1\nx = y ;; z\n\\[q=2\n[c]\n", v);
        assertEquals(1, v.size());
        ConfigSection s = (ConfigSection)v.elementAt(0);
        assertEquals("b", s.header);
        assertEquals(";k,x,[q", s.keys[0] + "," + s.keys[1] + "," + s.keys[2]);
        assertEquals("v=1,y ;; z,2", s.values[0] + "," + s.values[1] + "," + s.values[2]);
    }
}
