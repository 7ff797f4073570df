package unnamed;

/** Gets each packet that a SocketTransport reads. */
public interface MessageListener
{

    public abstract void onPacket(Packet2 packet) throws ProtocolException;
}
