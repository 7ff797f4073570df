/*
 * Holds the signed-on user's roster: a vector of groups and one of contacts, stored as a single
 * record by commit and read back by load at start. load and commit must agree on the record's
 * layout: the nickname, the group count, a name and id per group, then the contact count and an
 * id, group id and name per contact. getItem and getNode search those vectors in order, and update
 * can replace both vectors at once. send and abort act on the Engine held in the volatile engine
 * field.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The signed-on account: its roster of contacts and groups, kept in the record store "roster" so
 * that the next start shows it before sign-on.
 */
public final class AccountGroup
{

    /** Reads the roster that commit kept. */
    public static AccountGroup load()
    {
        // The user always comes from the preferences, so a roster that cannot be read still yields
        // a group that knows its user and can fall back to it as nickname.
        AccountGroup group = new AccountGroup();
        group.user = Preferences.getString(Preferences.USER);
        try
        {
            DataInputStream in = Preferences.kept("roster");
            group.nickname = in.readUTF();
            for(int n = in.readInt(); n > 0; n--)
            {
                // Goes through getItem, so a group name already read is reused rather than added
                // again; two records named "Friends" with ids 3 then 5 leave one group with id 5.
                SessionItem item = group.getItem(in.readUTF());
                item.setId(in.readInt());
            }
            for(int n = in.readInt(); n > 0; n--)
            {
                ServerEntry entry = new ServerEntry(group, in.readUTF());
                // Fields are read in the order commit writes them: group id, then name.
                entry.configure(0, in.readInt(), in.readUTF(), false);
                group.accounts.addElement(entry);
            }
        }
        catch(Exception e) { }
        // Any read failure, a missing record included, ends reading silently, and what was read
        // before it stays in the group.
        return group;
    }

    /** Keeps the roster for the next start. */
    public void commit()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            // Writes the nickname as getNickname gives it, so a blank nickname is stored as the
            // user id.
            out.writeUTF(getNickname());
            out.writeInt(groups.size());
            for(int i = 0; i < groups.size(); i++)
            {
                SessionItem item = (SessionItem)groups.elementAt(i);
                out.writeUTF(item.name);
                out.writeInt(item.id);
            }
            out.writeInt(accounts.size());
            for(int i = 0; i < accounts.size(); i++)
            {
                // Each element is cast to RosterNode, and its fields go out in the order load
                // reads them back: id, group id, name.
                RosterNode node = (RosterNode)accounts.elementAt(i);
                out.writeUTF(node.id);
                out.writeInt(node.groupId);
                out.writeUTF(node.name);
            }
            // Nothing is stored if any write fails, since the record is stored only after the
            // whole buffer is built.
            Preferences.keep("roster", baos.toByteArray());
        }
        catch(Exception e) { }
    }

    public byte getVersion()
    {
        return version;
    }

    public String getNickname()
    {
        // A null or whitespace-only nickname gives the user instead.
        return ByteStrings.isBlank(nickname) ? user : nickname;
    }

    /** The group of that name; a new one is added when there is none. */
    public SessionItem getItem(String name)
    {
        // name must not be null, as equals is called on it; the first group whose name matches
        // exactly is returned.
        for(int i = 0; i < groups.size(); i++)
        {
            SessionItem item = (SessionItem)groups.elementAt(i);
            if(name.equals(item.name))
                return item;
        }
        SessionItem item = new SessionItem();
        item.setName(name);
        groups.addElement(item);
        return item;
    }

    public SessionItem getItem(int id)
    {
        for(int i = 0; i < groups.size(); i++)
        {
            SessionItem item = (SessionItem)groups.elementAt(i);
            if(id == item.id)
                return item;
        }
        // null when no group has that id.
        return null;
    }

    public RosterNode getNode(String id)
    {
        for(int i = 0; i < accounts.size(); i++)
        {
            RosterNode node = (RosterNode)accounts.elementAt(i);
            if(node.id.equals(id))
                return node;
        }
        return null;
    }

    public Vector getNodes()
    {
        // The roster vector itself, not a copy, so callers that change it change the roster.
        return accounts;
    }

    public boolean isLoggedIn()
    {
        // Engine.stop sets connected back to 0.
        return connected > 0;
    }

    /** Stops the sign-on or the session. */
    public void abort()
    {
        // The volatile field is read once, so the engine cannot turn null between the check and
        // the stop call.
        Engine current = engine;
        if(current != null)
            current.stop();
    }

    public void updateCounts(int timestamp, int count)
    {
        this.timestamp = timestamp;
        this.count = count;
    }

    /** Takes the groups and contacts of the server list. */
    public void update(Vector items, Vector entries)
    {
        // The given vectors become the roster themselves, so later changes to them show here.
        groups = items;
        accounts = entries;
        Ui.refresh();
    }

    public boolean isRegistered(Account account)
    {
        return accounts.contains(account);
    }

    public void register(Account account)
    {
        accounts.addElement(account);
        Ui.refresh();
    }

    /** Sends over the session; fails when not signed on. */
    void send(Message message) throws ProtocolException
    {
        // Same single read as in abort; the message goes out only while that engine is active.
        Engine current = engine;
        if(current == null || !current.active)
            throw new ProtocolException(128, 1);
        current.link.sendMessage(message);
    }

    Vector accounts = new Vector();
    Vector groups = new Vector();
    String cache;
    String user;
    String nickname;
    byte version = 1;
    int connected;
    int serverId;
    int timestamp;
    int count;
    volatile Engine engine;
}
