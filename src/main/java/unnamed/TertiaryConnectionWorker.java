/*
 * Lets a SocketTransport read on its own thread. connect replaces any earlier transport, incoming
 * frames reach handlePacket through onPacket, and each send wraps its bytes in a Frame.
 */
package unnamed;

/** Frames carried by a SocketTransport, each behind a 2-byte length. */
public final class TertiaryConnectionWorker extends ConnectionWorker implements MessageListener
{

    public final void connect(String address)
        throws ProtocolException
    {
        onClose();
        transport = new SocketTransport(this);
        transport.connect(address);
        // The transport can come back closed without throwing; that case becomes error 125.
        if(transport.closed)
            throw new ProtocolException(125, 0);
        // These are set only once the transport is live.
        sequence = deriveCode();
        stopped = false;
    }

    public final void onPacket(Frame packet)
    {
        handlePacket(packet.data);
    }

    public final synchronized void sendMessage(Message message)
        throws ProtocolException
    {
        send(stamp(message));
    }

    public final synchronized void sendText(String s)
        throws ProtocolException
    {
        send(ByteStrings.toBytes(s, false));
    }

    private void send(byte bytes[])
        throws ProtocolException
    {
        // A null transport, before connect or after onClose, gives 128.
        if(transport == null)
            throw new ProtocolException(128, 0);
        // The transport marks itself closed when its link is lost.
        if(transport.closed)
            throw new ProtocolException(125, 2);
        transport.send(new Frame(bytes));
    }

    /** The transport reads on its own thread. */
    public final void run()
    {
    }

    protected final void onClose()
    {
        if(transport != null)
            transport.close();
        // Dropping it makes a later send fail with 128.
        transport = null;
    }

    private SocketTransport transport;
}
