package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/** Displays a chat history. */
final class HistoryView extends MenuListView
implements MenuListener, Runnable, CommandListener {

  private HistoryStore store;

  // Search form
  private InputForm form;

  // Cache of the entries read; cleared when it grows beyond 50 entries
  private Hashtable entryCache = new Hashtable();

  // Main option menu
  private ListMenu menu = new ListMenu();

  // History elements to export (null = save all histories)
  private HistoryStore exportSource;

  // Path for file export
  private String exportPath;

  // Options for detail view
  private ListMenu detailMenu = new ListMenu();

  // View details form
  private TextView detailForm = new TextView(null);
    
  /**
   * Constructor. Opens the store and selects the last entry.
   * @param store  the record store storing the history
   *    to view.
   */
  public HistoryView(HistoryStore store) {
    super(Strings.get("e4"));
    this.store = store;
    this.store.open(false);
    int count = this.store.getRecordCount();
    // Start on the newest entry; records are read in insertion order, so the last index is the
    // most recent one. An empty store leaves the selection untouched.
    if (count != 0) setSelectedIndex(count - 1);
  } // HistoryView

  protected final void showAbout() {
    Screen.setSoftKeys("h1", "k2", "r");
  } // showAbout

  /** Returns a history entry. */
  private HistoryEntry getEntry(int idx) {
    Integer key = new Integer(idx);
    HistoryEntry entry = (HistoryEntry)entryCache.get(key);
    if (entry != null) return entry;
         
    // The cache is emptied as a whole instead of evicting single entries; it can therefore reach
    // 51 entries before the next read clears it.
    if (entryCache.size() > 50) {
      entryCache.clear();
    }
    entry = store.readRecord(idx);
    // readRecord never returns null in the shown store (a failed read yields empty fields), so a
    // broken record is cached like a good one.
    if (entry != null) {
      entryCache.put(key, entry);
    }
    return entry;
  } // getEntry

  /** Clears the history cache and executes a garbage collection. */
  private void clearCache() {
    entryCache.clear();
    System.gc();
  } // clearCache

  /** Updates the title of the History form. */
  protected final void updateTitle() {
    HistoryEntry entry = getEntry(getSelectedIndex());
    if(entry == null) return;
    setTitle(entry.date + " " + entry.time); // title
  } // updateTitle

  protected final void refresh() { showDetail(); }

  /** Handles the navigation code of a key press; true when it took it. */
  public final boolean handleKey(int navigationCode) {
    switch (navigationCode) {
    case 0x100009:
      moveSelection( 1); break;
    case 0x10000a:
      moveSelection(-1); break;
    case 0x10000d:
      buildMenu().activate(0);
      break;
    default:
      return false;
    }
    return true;
  }

  protected final ListMenu buildMenu() {
    menu.clear();
    // Entry-related options exist only when there is at least one record; the close item is always
    // added so the menu is never empty.
    if (store.getRecordCount() > 0) {
      menu.addLocalizedItem("k2", 0);
      menu.addItem(         "s0", 1);
      menu.addItem(         "B", 2);
      menu.addLocalizedItem("M", 3);
      menu.addLocalizedItem("f4", 4);
      // Both export options need file access; without it neither item can be chosen.
      if (FileAccess.isAvailable()) {
        menu.addLocalizedItem("44", 5);
        menu.addLocalizedItem("54", 6);
      }
    }
    menu.addLocalizedItem("r", -10002);
    menu.setListener(this);
    return menu;
  } // buildMenu

  /** Moves the selection by the given offset. */
  private void moveSelection(int offset) {
    moveBy(offset);
    showDetail();
  } // moveSelection

  /** Starts the history export by opening a file browser. */
  private void startExport(HistoryStore exportSource) {
    // A null source makes run() export every account of the owner's group instead of this store
    // alone.
    this.exportSource = exportSource;
    FileBrowser browser = new FileBrowser(true);
    browser.listener = this;
    browser.start();
  } // startExport

  /** Does nothing. */
  public final void setMessage(String text) {}

  /** Stores the export path and starts the export thread. */
  public final void startExportThread(String path) {
    exportPath = path;
    new Thread(this).start();
  } // startExportThread

  /** Executes the history export. */
  public final void run() {
    Progress.setMessage(Strings.get("84"));
    Progress.setValue(0);
    Progress.open();
    // This runs on its own thread (started by startExportThread), so exportPath and exportSource
    // must be set before the thread starts.
    if (exportSource == null) {
      Vector v = store.owner.getGroup().accounts;
      for (int i = 0; i < v.size(); i++) {
        // This local variable shadows the field; each account gets a fresh HistoryStore rather
        // than the one this view keeps open.
        HistoryStore store = HistoryStore.forOwner((Account)v.elementAt(i));
        exportHistory(store);
      }
    }
    else
      exportHistory(exportSource);
    // The home screen and the final message are shown even if a write failed; failures are only
    // reported inside writeHistory.
    App.showHome();
    new MessageBox(null, Strings.get("64")).show();
  } // run

  /**
   * Writes a history to a file.
   * @param store  the record store containing the history
   *    to export.
   * @param path   the path of the history text file to
   *    write.
   */
  private static void writeHistory(HistoryStore store, String path) {
    int count = 0;
    boolean withoutBom = false;
    FileAccess out = null;
    OutputStream os = null;

    try {   
      count = store.getRecordCount();
      if (count > 0) {      
        out = FileAccess.getInstance();
        out.open(path);
        os = out.openOutputStream();
        // The BOM is written only when flag 133 is off, and the same flag selects the byte
        // encoding passed to toBytes below, so the marker and the text stay consistent.
        withoutBom = Preferences.isEnabled(133);
        if (!withoutBom) {
          // utf8 bom - <0xEF><0xBB><0xBF>
          os.write(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF});
        }
        // The count is read again after the file is opened; getRecordCount caches its value, so
        // this normally matches the first read.
        count = store.getRecordCount();
        if (count > 0) {
          String uid = store.owner.getId();
          String name =
            0 < store.owner.getDisplayName().length() ?
              store.owner.getDisplayName() : uid;
          Progress.setMessage(name);
          Progress.setValue(0);

          StringBuffer buf = new StringBuffer();
          buf.append("\r\n\t").append(Strings.get("g4"));
          buf.append(name).append(" (").append(uid).append(")\r\n\t");
          buf.append(Strings.get("74"));
          buf.append(ByteWriter.formatNow(false)).append("\r\n\r\n");
          os.write(ByteStrings.toBytes(buf.toString(), !withoutBom));
          String ownName = Strings.get("g1");
          
          // The flush and progress interval grows with the history size, e.g. 1000 records give 10
          // * 5 = 50 entries between updates, and anything under 200 records gives 5.
          int progress = Math.max(count / 100, 1) * 5;
          int cnt = 0;
          for (int i = 0; i < count; i++) {
            HistoryEntry e = store.readRecord(i);
            os.write(ByteStrings.toBytes(" " +
              (e.type == 0 ? name : ownName) + 
              " (" + e.time + "):\r\n", !withoutBom));
            os.write(ByteStrings.toBytes(ByteStrings.format(e.text.trim()) + "\r\n", !withoutBom));
            cnt++;
            if (cnt > progress) {
              os.flush();
              // Progress is derived from the loop index, so it stays below 100 until the loop
              // ends.
              Progress.setValue((100 * i) / count);
              cnt = 0;
            }
          }
          os.flush();
        }
        os.close();
        out.close();
      }
    }
    catch (Exception e) {
      // A failed write closes the stream and the file as far as they were opened.
      try { os.close(); } catch (Exception x) { }
      try { out.close(); } catch (Exception x) { }
      ProtocolException.report(new ProtocolException(191, 5, 0));
    }
  } // writeHistory

  /**
   * Writes the given store to a file.
   * @param store  the record store containing the history
   *    to export.
   */
  private void exportHistory(HistoryStore store) {
    StringBuffer path = new StringBuffer();
    int[] date = ByteWriter.toDateParts(ByteWriter.now());
    path.append(exportPath).append("hist_").append(store.owner.getId());
    // The file name carries date parts 5 and 4 as two digits each, with part 5 reduced modulo 100,
    // e.g. 2024 gives "24".
    path.append('_').append(ByteWriter.twoDigits(date[5] % 100));
    path.append(ByteWriter.twoDigits(date[4])).append(".txt");

    writeHistory(store, path.toString());
  } // exportHistory

  /** Searches in the history. */
  public final void commandAction(Command c, Displayable d) {
    if (form.okCommand == c) {
      String pattern  = form.getText(1000);
      int idx = getSelectedIndex();
      boolean matchCase = form.isSelected(1001, 1);
      boolean goUp      = form.isSelected(1001, 0);
      // The search starts at the selected entry itself, so pressing OK again without moving finds
      // the same match.
      idx = search(store, pattern, idx, goUp, matchCase);
      if (idx < 0)
        new MessageBox("s0", pattern + "\n" + 
          Strings.get("h4")).show();
      else {
        setSelectedIndex(idx);
        restore();
      }
    }
    else
     if (form.cancelCommand == c) {
      restore();
    }
  } // commandAction

  /**
   * Returns the index of the first entry, starting at start and moving in
   * the given direction, whose text contains the pattern; -1 if none does.
   */
  private static int search(HistoryStore store, String pattern, int start,
      boolean goUp, boolean matchCase) {
    int count = store.getRecordCount();
    // An out-of-range start, including -1 when nothing is selected or an empty store, ends the
    // search with no match.
    if (start < 0 || start >= count) return -1;
    // Without case matching, both the pattern and every entry text are passed through the same
    // normalize call, so they are compared in the same form.
    if (!matchCase) pattern = ByteStrings.normalize(pattern);
    int step = goUp ? -1 : 1;
    for (int i = start; i >= 0 && i < count; i += step) {
      HistoryEntry entry = store.readRecord(i);
      String text = matchCase ? entry.text : ByteStrings.normalize(entry.text);
      if (text.indexOf(pattern) != -1) return i;
    }
    return -1;
  } // search

  /** Displays a detailed view of the active history entry. */
  private void showDetail() {
    // An empty store or a stale selection shows nothing instead of reading past the end.
    if (getSelectedIndex() >= store.getRecordCount()) return;
    HistoryEntry entry = store.readRecord(getSelectedIndex());

    detailMenu.clear();
    detailMenu.addLocalizedItem("x1", 30);
    detailMenu.addLocalizedItem("Y1", 31);
    detailMenu.addLocalizedItem("M", 3);
    // The open-link option appears only when findLink finds something in the entry text.
    if (null != ByteWriter.findLink(entry.text))
      detailMenu.addLocalizedItem("C0", 7);

    detailMenu.addLocalizedItem("r", 33);
    detailMenu.setListener(this);

    detailForm.setMenu(detailMenu, 33);
    detailForm.setListener(this);
    detailForm.removeAll();
    detailForm.scrollToTop();
    detailForm.addLabel(entry.time + ":", (byte)1, 1, -1);
    detailForm.addSpacer(-1);
    detailForm.addText(entry.text, (byte)1, -1);
    detailForm.addSpacer(-1);
    detailForm.setTitle(entry.date);
    detailForm.layout();
    detailForm.show();
  } // showDetail

  protected final int getItemCount() {
    return store.getRecordCount();
  } // getItemCount

  protected final void paintItem(Graphics g, int index, 
      int top, int width, int bottom) {
    HistoryEntry entry = getEntry(index);
    if (entry == null || null == entry.getLabel()) return; // no record 

    // Vertically center the label using the font height
    Font f = getFont();
    g.setFont(f);

    // Draw the entry label
    g.setColor( entry.type == 0 
      ? (byte) 5 : (byte) 6);
    // The y coordinate centers the font height in the row, e.g. top 0, bottom 20, height 14 gives
    // 3.
    g.drawString( entry.getLabel(), 2, (top + bottom - f.getHeight()) / 2, 
      20);
  } // paintItem

  protected final int getItemHeight(int index) {
    return getFont().getHeight();
  } // getItemHeight

  public final void menuSelected(ListMenu menu, int id) {
    switch (id) {
      case -10002:
        hide();
        clearCache();
        // Closing the view releases the store, so it must be opened again before the next use.
        this.store.release();
        break;
      case 0:
       showDetail();
      break;
      case 1:
        if (form == null) {
          form = new InputForm(
            "s0", "s0", "r", this);
          form.addTextField(1000, "j4", "", 64, 0);
          form.addChoiceGroup(1001, "I1", 2);
          form.addChoice(1001, "94", true);
          form.addChoice(1001, "a4", false);
        }
        form.show();
      break;
      case 2:
        ListMenu optionMenu = new ListMenu();
        optionMenu.addLocalizedItem("T", null, 40);
        optionMenu.addLocalizedItem("f", null, 41);
        optionMenu.addLocalizedItem("g", null, 42);
        optionMenu.setListener(this);
        optionMenu.show();
      break;
      case 3:
        int idx = getSelectedIndex();
        // Both a missing selection and a missing entry leave the view as it is, without restoring.
        if (idx == -1) return;
        HistoryEntry entry = getEntry(idx);
        if (entry == null) return;
        MessageComposer.compose(
          entry.type == 0, entry.time, entry.date, entry.text);
        restore();
      break;
      case 4:
        // The size figures come straight from the record store and are shown in kilobytes, rounded
        // down; if the store is not open, the exception is swallowed and no box appears.
        RecordStore rs = this.store.store;
        try {
          String info =
            Strings.get("b4")  + ": " + 
              this.store.getRecordCount() + "\n" +
            Strings.get("d4")   + ": " + rs.getSize() / 1024  + "\n" +
            Strings.get("c4") + ": " + rs.getSizeAvailable() / 1024  + "\n";

          new MessageBox("f4", info).show();
        }
        catch (Exception e) {}
      break;
      case 5:
        startExport(this.store);
      break;
      case 6:
        startExport(null);
      break;
      case 7:
        new TextView(Strings.get("C0")).showText(getEntry(getSelectedIndex()).text);
      break;
      case 30:
      case 31:
        moveSelection(id == 30 ? 1 : -1);
      break;
      case 33:
        restore();
      break;
      case 40:
        // Deleting this store closes it first; the cache is then cleared so no deleted entries are
        // painted.
        this.store.deleteStore();
        clearCache();
        setTitle(Strings.get("e4"));
        restore();
      break;
      case 41:
        // Only the other accounts' histories are deleted, so this view's cache stays valid and is
        // not cleared.
        this.store.deleteOtherStores(this.store.owner);
        restore();
      break;
      case 42:
        this.store.deleteOtherStores(null);
        clearCache();
        setTitle(Strings.get("e4"));
        restore();
      break;
    }
  } // menuSelected
} // HistoryView
