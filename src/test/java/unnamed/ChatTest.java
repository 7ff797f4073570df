package unnamed;

import static org.junit.Assert.*;

import org.junit.*;

public class ChatTest {

  /**
   * Other signed-on users made by a test, kept here so end() can abort them even when an assertion
   * fails midway.
   */
  static AccountGroup others[] = new AccountGroup[2];

  @BeforeClass
  public static void start() throws Exception {
    SignOnTest.start();
  }

  @After
  public void end() {
    for(AccountGroup other : others)
      if(other != null)
        other.abort();
    App.session.abort();
    App.session.accounts.removeAllElements();
    ItemList.items.removeAllElements();
    // openChats sets preference 147 to 0 before its sign-on; this puts it back to 1 for the next
    // test.
    Preferences.setInt(147, 1);
  }

  static void signOn() throws Exception {
    SignOnTest.signOn("1001", "secret", SignOnTest.local(SignOnTest.server.plainPort()));
  }

  /**
   * Polls the owner's history up to 100 times at 50 ms, about 5 s, until the newest record's text
   * equals text. A null text returns the newest record at once, and after the 100th try the record
   * is returned whatever it holds. The store is closed on each pass.
   */
  static HistoryEntry last(Account a, String text) throws Exception {
    HistoryStore s = HistoryStore.forOwner(a);
    for(int i = 0;; i++, Thread.sleep(50)) {
      HistoryEntry e = s.readRecord(s.getRecordCount() - 1);
      s.close();
      if(i == 100 || text == null || e.text.equals(text))
        return e;
    }
  }

  static Object icon(Account a, int frame) {
    // fillDecorations writes into a 7-slot array. Slot 0 must be the very frame object taken from
    // the shared icon sheet, so assertSame rather than equals is used.
    Dimensions d[] = new Dimensions[7];
    a.fillDecorations(d);
    assertNotNull(d[0]);
    assertSame(Account.icons().getFrame(frame), d[0]);
    return d[0];
  }

  /** Receive unread, open from home, write with smiley and quote, send; kept if away. */
  @Test
  public void chat() throws Exception {
    signOn();
    AccountGroup bob = others[0] = SignOnTest.other("1002", "pass2");
    Account toBob = App.session.getNode("1002");
    App.showHome();
    bob.getNode("1001").send("hello alice");
    // Waits up to 5 s for the incoming message to mark the chat unread before checking the home
    // list.
    for(int i = 0; i < 100 && !toBob.unread; i++)
      Thread.sleep(50);
    assertTrue(ItemList.items.contains(toBob));
    // Frame 2 is shown while the chat is unread; after opening it the icon drops to frame 1.
    icon(toBob, 2);
    App.home.setSelectedIndex(1);
    App.home.buildMenu().activate(3);
    ChatView chat = (ChatView)App.getCurrent();
    assertSame(toBob, chat.getAccount());
    icon(toBob, 1);
    chat.menuSelected(null, 2);
    ((HistoryView)App.getCurrent()).menuSelected(null, 3);
    Screen.key(0x100003, 1);
    chat.menuSelected(null, 1);
    MessageEditor ed = (MessageEditor)HistoryTest.shown();
    ed.setString("hi ");
    ed.commandAction(ed.smileyCommand, ed);
    Screen.key(-7, 1);
    assertSame(ed, HistoryTest.shown());
    ed.commandAction(ed.smileyCommand, ed);
    Screen.key(-5, 1);
    ed.commandAction(ed.quoteCommand, ed);
    ed.commandAction(ed.sendCommand, ed);
    HistoryEntry sent = last(toBob, null);
    assertEquals(1, sent.type);
    // The sent text is "hi", the smiley picked from the grid, then the quote: "<< ", a
    // 10-character date, a 5-character time, a newline and the quoted message.
    assertTrue(sent.text.matches("hi :-\\)<< [\\d.]{10} [\\d:]{5}\nhello alice\n"));
    // The same text arrives at bob's side as type 0, while the sender stored it as type 1.
    assertEquals(0, last(bob.getNode("1001"), sent.text).type);

    // Sending before 1003 is signed on; the message must still reach carol once she signs on.
    App.session.getNode("1003").send("for carol");
    others[1] = SignOnTest.other("1003", "pass3");
    assertEquals("for carol", last(others[1].getNode("1001"), "for carol").text);
  }

  /** Open chats: selection, icons, updates, choice, neighbours, closing, sign-on. */
  @Test
  public void openChats() throws Exception {
    Account a[] = new Account[4];
    for(int i = 0; i < 4; i++)
      a[i] = new ServerEntry(App.session, "200" + i);
    // Only three chats are opened here; a[3] joins the open chats later when it receives a
    // message.
    for(int i = 0; i < 3; i++)
      a[i].open();
    Screen.key(-6, 1);
    ((ListMenu)Screen.current()).activate(3);
    assertEquals(2, ((ListMenu)Screen.current()).getSelectedId());
    a[1].setStatus(1);
    ItemList.rebuildMenu();
    ListMenu m = (ListMenu)Screen.current();
    assertEquals(1, m.getSelectedId());
    a[3].receive("x");
    m.select(3);
    assertEquals(3, m.getSelectedId());
    m.select(1);
    for(int i = 0; i < 4; i++)
      icon(a[i], i == 3 ? 2 : i % 2);
    // Each key moves from the current chat to a neighbour, and chats lists the account expected
    // after each press, in order.
    int keys[] = { -5, -3, -3, -4, -4 }, chats[] = { 1, 0, 3, 0, 1 };
    for(int i = 0; i < keys.length; i++) {
      Screen.key(keys[i], 1);
      assertSame(a[chats[i]], App.getCurrent().getAccount());
    }
    ((ChatView)App.getCurrent()).menuSelected(null, 4);
    assertFalse(ItemList.items.contains(a[1]));
    assertSame(App.home, App.getCurrent());

    // With preference 147 at 0, sign-on must keep the local chat a[0] and still add the roster
    // entry 1002.
    Preferences.setInt(147, 0);
    signOn();
    assertTrue(App.session.accounts.contains(a[0]) && App.session.getNode("1002") != null);
  }
}
