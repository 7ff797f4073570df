/*
 * Builds the home list from the session's groups and roster nodes, paints group headers in bold
 * and contacts with their first decoration icon, and handles the options menu and the sign-on
 * form. getItemCount rebuilds the rows into shown, and paintItem and selected read that vector by
 * index, so they see the rows of the latest count. Menu item 1 opens an InputForm whose commands
 * come back to commandAction. On OK it stores the fields in Preferences, empties the roster and
 * chats when the user changes, keeps user and password in the session and calls signOn to start an
 * Engine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * The home list: the account's groups and contacts with their status icons, the sign-on progress
 * in the title, and the menu to sign on and off, open chats and histories, and exit.
 */
final class HomeView extends MenuListView implements MenuListener, CommandListener
{

    HomeView(AccountGroup session)
    {
        // The default title from preference 20; updateTitle replaces it once an engine exists.
        super(Preferences.getString(20));
        this.session = session;
    }

    /** Groups, each followed by its contacts, then the contacts of no known group. */
    private Vector rows()
    {
        Vector rows = new Vector();
        Vector groups = session.groups;
        Vector nodes = session.getNodes();
        // The loop runs one pass past the last group with item null, which collects nodes whose
        // group id matches no known group. For example, with groups [A id 1] and nodes in groups 1
        // and 9, pass 0 adds the node of group 1 with A inserted before it, and pass 1 adds the
        // node of group 9.
        for(int g = 0; g <= groups.size(); g++)
        {
            SessionItem item = g < groups.size() ? (SessionItem)groups.elementAt(g) : null;
            // Remembers where this group's nodes begin, so the header can be inserted in front of
            // them after they are added.
            int first = rows.size();
            for(int i = 0; i < nodes.size(); i++)
            {
                RosterNode node = (RosterNode)nodes.elementAt(i);
                if(item == null ? session.getItem(node.groupId) == null : item.id == node.groupId)
                    rows.addElement(node);
            }
            // A group with id 0 gets no header row, though its nodes are still listed. A group
            // with no nodes still gets a header, inserted at the end of the rows.
            if(item != null && item.id != 0)
                rows.insertElementAt(item, first);
        }
        return rows;
    }

    private Account selected()
    {
        int idx = getSelectedIndex();
        // The index is checked against shown because it may be -1 or past the rows. A group header
        // row gives null, as does a missing row.
        Object row = idx < 0 || idx >= shown.size() ? null : shown.elementAt(idx);
        return row instanceof Account ? (Account)row : null;
    }

    protected int getItemCount()
    {
        // Rebuilt on every count, so the list follows changes to groups and nodes without any
        // other notice.
        shown = rows();
        return shown.size();
    }

    protected int getItemHeight(int index)
    {
        return getFont().getHeight() + 2;
    }

    protected void paintItem(Graphics g, int index, int top, int width, int bottom)
    {
        Object row = shown.elementAt(index);
        Font font = getFont();
        // The top of the text, placed so the font's height is centred between top and bottom.
        int y = (top + bottom - font.getHeight()) / 2;
        if(row instanceof SessionItem)
        {
            // Group headers use the bold system font at the list font's size; anchor 20 is TOP |
            // LEFT.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, font.getSize()));
            g.setColor((byte)6);
            g.drawString(((SessionItem)row).name, 2, y, 20);
            return;
        }
        Account account = (Account)row;
        // fillDecorations fills up to seven slots, but only slot 0 is drawn, centred at x 10. A
        // null slot draws nothing.
        Dimensions icons[] = new Dimensions[7];
        account.fillDecorations(icons);
        g.drawIconCentered(icons[0], 10, (top + bottom) / 2);
        g.setFont(font);
        g.setColor((byte)5);
        String name = account.getDisplayName();
        // A blank display name falls back to the contact's id.
        g.drawString(ByteStrings.isBlank(name) ? account.getId() : name, 20, y, 20);
    }

    protected void showAbout()
    {
        Screen.setSoftKeys("h1", "k2", "x0");
    }

    protected void refresh()
    {
        // Fire or a tap on a contact opens it; on a group row nothing happens.
        Account account = selected();
        if(account != null)
            account.open();
    }

    protected void updateTitle()
    {
        // No engine shows the default title, an engine still signing on shows the user and its
        // progress percent, and an active one shows the nickname.
        Engine engine = session.engine;
        if(engine == null)
            setTitle(Preferences.getString(20));
        else if(!engine.active)
            setTitle(session.user + " " + engine.getProgress() + "%");
        else
            setTitle(session.getNickname());
    }

    protected ListMenu buildMenu()
    {
        // The one menu is cleared and refilled on each call, so its items match the current engine
        // and selection.
        menu.clear();
        if(session.engine == null)
            menu.addItem("l0", 1);
        else
            menu.addItem("l1", 2);
        if(selected() != null)
        {
            menu.addItem("o0", 3);
            menu.addItem("e4", 4);
        }
        // The o1 item is offered only while ItemList holds items.
        if(ItemList.items.size() > 0)
            menu.addItem("o1", 5);
        // -10002 is the id that MenuListView activates for the right soft key and back, so those
        // keys exit the application from this view.
        menu.addItem("x0", -10002);
        menu.setListener(this);
        return menu;
    }

    public void menuSelected(ListMenu menu, int id)
    {
        switch(id)
        {
        case 1:
            // The form is kept in a field because commandAction reads its values later; the
            // password field starts from session.cache.
            form = new InputForm("l0", "k2", "r", this);
            form.addTextField(USER, "u0", Preferences.getString(Preferences.USER), 32, TextField.ANY);
            form.addTextField(PASSWORD, "p0", session.cache == null ? "" : session.cache, 32,
                    TextField.PASSWORD);
            form.addTextField(SERVER, "s1", Preferences.getString(Preferences.SERVER), 64, TextField.ANY);
            form.addChoiceGroup(KIND, "c0", ChoiceGroup.EXCLUSIVE);
            // Three exclusive choices, c1 to c3; the one whose index equals the stored KIND starts
            // selected.
            for(int kind = 0; kind < 3; kind++)
                form.addChoice(KIND, "c" + (kind + 1), kind == Preferences.getInt(Preferences.KIND));
            form.addTextField(PROXY, "p1", Preferences.getString(Preferences.PROXY), 64, TextField.ANY);
            form.addChoiceGroup(HASHED, "o2", ChoiceGroup.MULTIPLE);
            form.addChoice(HASHED, "h0", Preferences.isEnabled(144));
            form.addTextField(CHECK, "v0", Preferences.getString(Preferences.CHECK_ADDRESS), 128,
                    TextField.URL);
            form.show();
            break;
        case 2:
            restore();
            Engine engine = session.engine;
            // While the engine is still signing on, its task is cancelled; once it is active, or
            // when there is none, the session is aborted instead.
            if(engine != null && !engine.active)
                engine.task.cancel(2);
            else
                session.abort();
            break;
        case 3:
            refresh();
            break;
        case 4:
            HistoryStore.forOwner(selected()).openViewer();
            break;
        case 5:
            ItemList.rebuildMenu();
            break;
        case -10002:
            App.exit();
            break;
        }
    }

    /** Takes the sign-on form: keeps its values and signs on. */
    public void commandAction(Command c, Displayable d)
    {
        // The home view is shown for both commands first, so cancel only returns here.
        App.showHome();
        if(form.okCommand != c)
            return;
        Preferences.setString(Preferences.USER, form.getText(USER));
        Preferences.setString(Preferences.SERVER, form.getText(SERVER));
        Preferences.setString(Preferences.PROXY, form.getText(PROXY));
        Preferences.setString(Preferences.CHECK_ADDRESS, form.getText(CHECK));
        // KIND is an exclusive group, so at most one index matches and that one is stored.
        for(int kind = 0; kind < 3; kind++)
            if(form.isSelected(KIND, kind))
                Preferences.setInt(Preferences.KIND, kind);
        Preferences.setInt(144, form.isSelected(HASHED, 0) ? 1 : 0);
        // Settings are saved before signing on, so they persist even if sign-on fails.
        Preferences.save();
        // The kept roster and the open chats belong to the user who signed on: another user starts
        // from an empty roster, which the chats would join again after sign-on.
        if(!form.getText(USER).equals(session.user))
        {
            ItemList.items.removeAllElements();
            session.nickname = null;
            session.update(new Vector(), new Vector());
            session.commit();
        }
        // signOn reads the user and password from the session, so they are set first.
        session.user = form.getText(USER);
        session.cache = form.getText(PASSWORD);
        signOn();
    }

    /** Signs on with the kept user, password and server. */
    void signOn()
    {
        try
        {
            // The server always comes from Preferences. If the Engine or LoginSession cannot be
            // built, the ProtocolException is reported and nothing starts.
            new Engine(session, new LoginSession(session.user, session.cache,
                    Preferences.getString(Preferences.SERVER))).start();
        }
        catch(ProtocolException error)
        {
            ProtocolException.report(error);
        }
        // Runs whether or not the engine started, so the title and menu show the new state.
        Ui.refresh();
    }

    /**
     * The form's item ids must be distinct, because InputForm keeps its items in a table by id.
     */
    private static final int USER = 1, PASSWORD = 2, SERVER = 3, KIND = 4, PROXY = 5, HASHED = 6,
            CHECK = 7;
    private final AccountGroup session;
    private final ListMenu menu = new ListMenu();
    private InputForm form;
    /**
     * Starts empty, so selected gives null before the first count.
     */
    private Vector shown = new Vector();
}
