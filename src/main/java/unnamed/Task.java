package unnamed;

/** A job that the engine runs over its link, message by message, until it is done or fails. */
public abstract class Task
{

    public abstract void connect() throws ProtocolException;

    /** Handles a message; false when it was not meant for this task. */
    public abstract boolean handleMessage(Message message) throws ProtocolException;

    public abstract boolean isReady();

    public abstract boolean isOpen();

    public abstract boolean isAlive();

    public abstract boolean isTimedOut();

    /** Percent done; 100 ends the task. */
    public abstract int getProgress();

    public abstract void cancel(int type);

    /**
     * Goes out through the engine's current worker, which stamps the message and synchronizes the
     * write. A write failure throws here.
     */
    protected final void send(Message message) throws ProtocolException
    {
        connection.link.sendMessage(message);
    }

    protected final AccountGroup getOwner()
    {
        return session;
    }

    /** Ends the task with the error and shows it. */
    protected final void reportError(ProtocolException error)
    {
        // The engine takes the error; the task does not end itself.
        connection.fail(error);
    }

    protected Engine connection;
    protected AccountGroup session;
}
