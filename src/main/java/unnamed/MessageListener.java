package unnamed;

/** Gets each packet that a SocketTransport reads. */
public interface MessageListener
{

    /**
     * Called once for each frame read, and it may throw ProtocolException.
     */
    public abstract void onPacket(Frame packet) throws ProtocolException;
}
