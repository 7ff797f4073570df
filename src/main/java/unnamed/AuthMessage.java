package unnamed;

/**
 * A sign-on frame (channel 1). The body starts with a 4-byte version and goes on with fields.
 */
public final class AuthMessage extends Message
{

    /** The hello: the version alone. */
    public AuthMessage()
    {
        // The body is just the 4 version bytes.
        body = start().toByteArray();
    }

    /** The plain sign-on: user and password, the password xor-ed with KEY. */
    public AuthMessage(String user, String password)
    {
        ByteWriter writer = start();
        writer.writeField(1, ByteStrings.encode(user));
        byte secret[] = ByteStrings.encode(password);
        for(int i = 0; i < secret.length; i++)
            secret[i] ^= KEY[i % KEY.length];
        writer.writeField(2, secret);
        // Both plain and cookie sign-ons end with the client fields, flag set.
        writeCredentials(writer, true);
        body = writer.toByteArray();
    }

    /** The sign-on with the cookie got from the first server. */
    public AuthMessage(byte cookie[])
    {
        ByteWriter writer = start();
        writer.writeField(6, cookie);
        writeCredentials(writer, true);
        body = writer.toByteArray();
    }

    /** Appends the client's own fields: 3 the app name, 0x16 the flag. */
    public static void writeCredentials(ByteWriter writer, boolean flag)
    {
        writer.writeField(3, ByteStrings.encode(Preferences.getString(20)));
        writer.writeField(0x16, flag ? 1 : 0);
    }

    /** The version; 1 in the server's hello. */
    public int getStage()
    {
        // A body under 4 bytes reads as 0 instead of past the end.
        return body.length < 4 ? 0 : (int)ByteWriter.readUInt(body, 0);
    }

    public byte[] toBytes()
    {
        return Message.frame(1, body);
    }

    private static ByteWriter start()
    {
        ByteWriter writer = new ByteWriter();
        // Version 1 as four bytes: 00 00 00 01.
        writer.writeShort(0);
        writer.writeShort(1);
        return writer;
    }

    private static final byte KEY[] = { 0x5C, 0x21, 0x7E, 0x13, 0x46, 0x6B, 0x38 };

    byte body[];
}
