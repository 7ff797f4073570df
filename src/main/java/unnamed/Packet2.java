package unnamed;

/** The bytes of one frame as SocketTransport carries it. */
public final class Packet2
{

    public Packet2(byte data[])
    {
        this.data = data;
    }

    public byte data[];
}
