package unnamed;

/**
 * A contact's chat of this run: its messages, the menu to write, open the history or the open
 * chats, and close; left and right step to the neighbouring chats.
 */
final class ChatView extends TextView implements MenuListener
{

    ChatView(Account account)
    {
        super(ByteStrings.isBlank(account.getDisplayName()) ? account.getId()
                : account.getDisplayName());
        this.account = account;
        // These ids must match the cases in menuSelected.
        menu.addItem("w0", 1);
        menu.addItem("e4", 2);
        menu.addItem("o1", 3);
        menu.addItem("q0", 4);
        menu.addItem("r", 5);
        menu.setListener(this);
        setMenu(menu, 5);
        setListener((MenuListener)this);
    }

    public Account getAccount()
    {
        return account;
    }

    /** Shows a message (type 0 received, 1 sent) and keeps it in the contact's history. */
    void addMessage(String text, byte type)
    {
        long now = ByteWriter.now();
        String time = ByteWriter.formatTimestamp(now, false);
        // Received lines are headed with the chat title, sent ones with the nickname; styles 5 and
        // 6 tell them apart.
        addLabel((type == 0 ? getTitle() : account.owner.getNickname()) + " (" + time + "):",
                (byte)(type == 0 ? 5 : 6), 1, -1);
        addSpacer(0);
        addText(text, (byte)1, -1);
        addSpacer(-1);
        layout();
        scrollToBottom();
        // Both directions are kept; date and time come from one clock read.
        HistoryStore.forOwner(account).appendRecord(text, type, ByteWriter.formatDate(now), now);
    }

    protected void handleKey(int keyCode, int navigationCode, int eventType)
    {
        // The two stepping codes move chats on every event type but 3; all other keys go to the
        // text view.
        if(3 != eventType && (0x100009 == navigationCode || 0x10000a == navigationCode))
            ItemList.focusNeighbor(account, 0x100009 == navigationCode);
        else
            super.handleKey(keyCode, navigationCode, eventType);
    }

    public void menuSelected(ListMenu menu, int id)
    {
        switch(id)
        {
        case 1:
            new MessageEditor(account).show();
            break;
        case 2:
            HistoryStore.forOwner(account).openViewer();
            break;
        case 3:
            ItemList.rebuildMenu();
            break;
        case 4:
            // Leaves the open chats before going home.
            ItemList.remove(account);
            App.showHome();
            break;
        case 5:
            App.showHome();
            break;
        }
    }

    private final Account account;
    private final ListMenu menu = new ListMenu();
}
