package unnamed;

/** A contact: its user id, name and status, its icons and its chat of this run. */
public class Account implements Decorated
{

    Account(AccountGroup owner, String id)
    {
        this.owner = owner;
        this.id = id;
        // Starts empty rather than null, so getDisplayName never returns null; blank names fall
        // back to the id in update and ChatView.
        name = "";
    }

    public final String getId()
    {
        return id;
    }

    public final String getDisplayName()
    {
        return name;
    }

    public final AccountGroup getGroup()
    {
        return owner;
    }

    public final int getStatus()
    {
        return status;
    }

    final void setStatus(int status)
    {
        this.status = status;
        ItemList.dispatch(this, 1);
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Brings the chat and the lists that show this contact up to date. */
    public final void update()
    {
        if(chat != null)
            chat.setTitle(ByteStrings.isBlank(name) ? id : name);
        ItemList.updateMenu();
        Ui.refresh();
    }

    public final void fillDecorations(Dimensions icons[])
    {
        // Unread wins over status: frame 2 while unread, 1 for any positive status, else 0.
        icons[0] = icons().getFrame(unread ? 2 : status > 0 ? 1 : 0);
    }

    static SpriteSheet icons()
    {
        // Loaded on first use and shared by all contacts.
        if(icons == null)
            icons = SpriteSheet.create("/status.png");
        return icons;
    }

    /** Adds the chat to the open chats and shows it. */
    public final void open()
    {
        ItemList.add(this);
        chat().show();
        // Cleared before update so the refreshed lists show the chat as read.
        unread = false;
        update();
    }

    final ChatView chat()
    {
        if(chat == null)
            chat = new ChatView(this);
        return chat;
    }

    /** Sends a text to the contact and keeps it in the chat and the history. */
    final void send(String text) throws ProtocolException
    {
        owner.send(MessageFactory.createTextMessage(this, text));
        // Type 1 marks the text as sent; addMessage also keeps it in the history.
        chat().addMessage(text, (byte)1);
    }

    /** Keeps a text the contact sent; its chat joins the open chats as unread. */
    final void receive(String text)
    {
        chat().addMessage(text, (byte)0);
        ItemList.add(this);
        // Unread only when this chat is not the view the user is in; a popup menu over the chat
        // does not count.
        unread = App.getCurrent() != chat;
        ItemList.dispatch(this, 1);
    }

    final AccountGroup owner;
    final String id;
    String name;
    int status;
    boolean enabled;
    boolean unread;
    private ChatView chat;
    private static SpriteSheet icons;
}
