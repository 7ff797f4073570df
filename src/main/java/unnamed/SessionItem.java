package unnamed;

/** A group of contacts as the server list gives it. */
public final class SessionItem
{

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * The id that RosterNode.setSession copies as groupId.
     */
    int id;
    String name;
    int status;
}
