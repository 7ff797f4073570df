package unnamed;

/** The bytes of one frame as SocketTransport carries it. */
public final class Frame
{

    public Frame(byte data[])
    {
        // Keeps the caller's array itself, not a copy, so later changes to it show here.
        this.data = data;
    }

    public byte data[];
}
