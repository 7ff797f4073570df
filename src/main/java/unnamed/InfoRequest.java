package unnamed;

/** A family 21 request about a user; type 60 asks for the messages kept while the user was away. */
public final class InfoRequest extends Packet
{

    public InfoRequest(String user, int type, byte a[], byte b[])
    {
        super(21, 2, 2L, data(user, type, a, b));
    }

    private static byte[] data(String user, int type, byte a[], byte b[])
    {
        ByteWriter writer = new ByteWriter();
        writer.writeField(1, ByteStrings.encode(user));
        writer.writeField(2, type);
        // Fields 3 and 4 are left out when their arrays are empty. A null array throws
        // NullPointerException.
        if(a.length > 0)
            writer.writeField(3, a);
        if(b.length > 0)
            writer.writeField(4, b);
        return writer.toByteArray();
    }
}
