/*
 * A roster contact filled from the server list. configure sets its item, group and name and
 * returns its state to 0, which clears a state of 2.
 */
package unnamed;

/** A contact as the server list gives it. */
public final class ServerEntry extends RosterNode
{

    public ServerEntry(AccountGroup owner, String id)
    {
        super(owner, id);
    }

    public void configure(int itemId, int groupId, String name, boolean seen)
    {
        this.itemId = itemId;
        this.groupId = groupId;
        this.name = name;
        state = 0;
    }

    /**
     * These setters store the counts as given.
     */
    public void setUnreadCount(int count)
    {
        unreadCount = count;
    }

    public void setSeenCount(int count)
    {
        seenCount = count;
    }

    public void setHiddenCount(int count)
    {
        hiddenCount = count;
    }

    int itemId;
    int unreadCount;
    int seenCount;
    int hiddenCount;
}
