package unnamed;

/** A contact of the roster, in the group its server list names. */
public class RosterNode extends Account
{

    RosterNode(AccountGroup owner, String id)
    {
        super(owner, id);
    }

    public final void setActive(boolean active)
    {
        setEnabled(active);
    }

    /** Sets the contact's standing in the server list (2: missing from it). */
    public final void setState(byte state, boolean notify)
    {
        // With notify false, several changes can be made before a single update.
        this.state = state;
        if(notify)
            update();
    }

    public final void setSession(SessionItem item)
    {
        // No item gives group id 0.
        groupId = item == null ? 0 : item.id;
    }

    int groupId;
    byte state;
}
