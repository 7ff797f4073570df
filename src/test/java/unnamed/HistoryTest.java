/*
 * Tests the history viewer over two accounts, 5001 and 5002, that share one AccountGroup. Each
 * test fills the stores with fill(), opens the viewer for a through view() and drives it through
 * menu ids, keys and search forms. shown() waits for the display's serial queue to drain before
 * reading the current screen, so results of queued calls are seen. The viewer is closed with menu
 * id -10002 after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.*;

public class HistoryTest {

  /**
   * b takes a.owner so both accounts live in the same group and export-all and delete-all reach
   * both stores.
   */
  static Account a = new ServerEntry(new AccountGroup(), "5001"), b = new ServerEntry(a.owner, "5002");
  static HistoryView v;

  @BeforeClass
  public static void start() throws Exception {
    SignOnTest.start();
    a.owner.accounts.addElement(a);
    a.owner.accounts.addElement(b);
  }

  @After
  public void close() {
    v.menuSelected(null, -10002);
  }

  /**
   * Deletes the store first, so records start from a known state. Types alternate 0, 1, 0, ... by
   * index, and all records carry the same date and a 0 time value.
   */
  static void fill(Account owner, String... texts) {
    HistoryStore s = HistoryStore.forOwner(owner);
    s.deleteStore();
    for(int i = 0; i < texts.length; i++)
      s.appendRecord(texts[i], (byte)(i % 2), "01.02.2024", 0L);
  }

  static void view(String... texts) {
    fill(a, texts);
    HistoryStore.forOwner(a).openViewer();
    v = (HistoryView)App.getCurrent();
  }

  static Object shown() throws Exception {
    // callSerially runs after calls queued earlier, so once the latch opens any screen change they
    // made has taken place. An Alert is returned as its text so tests can compare result messages.
    java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
    App.display().callSerially(queued::countDown);
    queued.await();
    Displayable d = App.display().getCurrent();
    return d instanceof Alert ? ((Alert)d).getString() : d;
  }

  /**
   * Counts pixels of the given colour in one list row, ignoring alpha. Rows start below the title,
   * which is one font height plus 2 pixels, and each row is one font height tall. With a font
   * height of 10, row 1 spans y 22 to 31.
   */
  static int count(int px[], int row, int colour) {
    int n = 0, h = TextView.fonts[0].getHeight(), w = Screen.width();
    for(int i = (h + 2 + row * h) * w; i < (h + 2 + row * h + h) * w; i++)
      n += (px[i] & 0xffffff) == colour ? 1 : 0;
    return n;
  }

  /**
   * Opens the search form with menu id 1, fills the text and the up and match-case flags, and
   * confirms it. A failed search shows an Alert, so its text is returned; otherwise the selected
   * index is returned as a string.
   */
  static Object find(String text, boolean up, boolean matchCase) throws Exception {
    v.menuSelected(null, 1);
    InputForm f = (InputForm)shown();
    ((TextField)f.get(0)).setString(text);
    ((ChoiceGroup)f.get(1)).setSelectedFlags(new boolean[] { up, matchCase });
    v.commandAction(f.okCommand, f);
    Object d = shown();
    return d instanceof String ? d : "" + v.getSelectedIndex();
  }

  /** Rows by type, newest first, steps, detail view and menu, copy, search, info. */
  @Test
  public void browseAndSearch() throws Exception {
    view("Alpha one", "beta", "ALPHA two www.x.org", "gamma");
    int px[] = WidgetTest.pixels(v);
    // Newest records come first, so row 0 holds "gamma" (type 1) and row 1 holds "ALPHA two" (type
    // 0), and each must show its type's palette colour.
    assertTrue(count(px, 0, Theme.palette[5]) > 0 && count(px, 1, Theme.palette[6]) > 0);
    Screen.key(-3, 1);
    TextView detail = (TextView)App.getCurrent();
    assertEquals("01.02.2024", detail.getTitle());
    Screen.key(-6, 1);
    ListMenu m = (ListMenu)Screen.current();
    m.select(7);
    assertEquals(7, m.getSelectedId());
    m.activate(3);
    assertEquals("<< " + v.getTitle() + "\nALPHA two www.x.org\n", MessageComposer.getQuote());
    m.activate(7);
    assertEquals("C0", ((TextView)App.getCurrent()).getTitle());
    m.activate(30);
    m.select(7);
    assertEquals(30, m.getSelectedId());
    m.activate(31);
    m.activate(33);
    assertSame(v, App.getCurrent());
    assertEquals(2, v.getSelectedIndex());
    Screen.key(-5, 1);
    assertSame(detail, App.getCurrent());

    // "alpha" without case matching finds "ALPHA two" at index 2. The other searches show how the
    // direction and case flags change the hit, and a case-sensitive miss gives the "Gamma\nh4"
    // alert text.
    assertEquals("2", find("alpha", true, false));
    assertEquals("0", find("ALPHA o", true, false));
    assertEquals("3", find("GAMMA", false, false));
    assertEquals("Gamma\nh4", find("Gamma", false, true));
    v.menuSelected(null, 4);
    assertTrue(((String)shown()).startsWith("b4: 4\nd4: "));
  }

  /** Export this and all to a picked folder; BOM and charset by option 133. */
  @Test
  public void export() throws Exception {
    // Account b gets a record too, so exporting all has a second store to write.
    fill(b, "b");
    view("\u00e41");
    String dir, name = new java.text.SimpleDateFormat("yyMM'.txt'").format(new java.util.Date()),
        entry = " 5001 (" + v.getTitle().substring(11) + "):\r\n\u00e41\r\n";
    for(int id = 5; id < 7; id++) {
      // id 5 runs with preference 133 at 1 and id 6 with it at 0. Only the second writes the UTF-8
      // byte-order mark and UTF-8 text; the first writes ISO-8859-1.
      Preferences.setInt(133, 6 - id);
      v.restore();
      v.menuSelected(null, id);
      FileBrowser fb = (FileBrowser)shown();
      fb.commandAction(List.SELECT_COMMAND, fb);
      // The picked folder is resolved under MicroEmulator's file-system root in the user's home.
      // The exported file name is hist_ plus the account number, then the year and month.
      dir = System.getProperty("user.home") + "/.microemulator/filesystem/"
          + fb.getTitle().substring(8) + "hist_500";
      File f = new File(dir + "1_" + name);
      f.delete();
      fb.commandAction(fb.okCommand, fb);
      // Export runs in the background; this waits up to 5 s for the "64" result alert.
      for(int i = 0; i < 100 && !"64".equals(shown()); i++)
        Thread.sleep(50);
      assertEquals("64", shown());
      byte bytes[] = Files.readAllBytes(f.toPath());
      assertEquals(id == 6, bytes[0] == (byte)0xEF);
      assertTrue(new String(bytes, id == 5 ? "ISO-8859-1" : "UTF-8").endsWith(entry));
    }
    // The progress gauge still names 5002, so exporting all reached the second account's store.
    assertEquals("5002", Progress.gauge.getLabel());
  }

  /** Delete the others, this, all; an empty store finds nothing. */
  @Test
  public void delete() throws Exception {
    view("x", "y");
    // Expected existence of hist5001 and hist5002 after menu ids 41, 40 and 42 in turn: the others
    // removed, this one removed, all removed.
    String left[] = { "true false", "false true", "false false" };
    for(int i = 0; i < 3; i++) {
      fill(b, "b");
      v.menuSelected(null, 2);
      ((ListMenu)Screen.current()).activate(new int[] { 41, 40, 42 }[i]);
      assertEquals(i > 0, "e4".equals(v.getTitle()));
      String all = java.util.Arrays.toString(RecordStore.listRecordStores());
      assertEquals(left[i], all.contains("hist5001") + " " + all.contains("hist5002"));
    }
    // With both stores gone, a search reports not found instead of selecting a row.
    assertEquals("a\nh4", find("a", true, false));
  }
}
