package unnamed;

/** Makes the packets that the client sends once its roster is in. */
public final class MessageFactory
{

    /** Sets the status to sign on with (key 91). */
    public static Packet createStatusRequest(AccountGroup session, byte version)
    {
        ByteWriter writer = new ByteWriter();
        // The status is read from key 91, and is 0 when unset.
        writer.writeField(6, Preferences.getInt(91));
        writer.writeField(12, version);
        // Every packet made here has request id 0.
        return new Packet(1, 30, 0L, writer.toByteArray());
    }

    /** Asks whether the roster kept under its timestamp and count is still current. */
    public static Packet createSyncRequest(AccountGroup session)
    {
        ByteWriter writer = new ByteWriter();
        // The timestamp goes as two 16-bit halves, high first, so 0x12345678 sends 0x1234 and then
        // 0x5678.
        writer.writeField(1, session.timestamp >>> 16);
        writer.writeField(2, session.timestamp & 0xffff);
        writer.writeField(3, session.count);
        return new Packet(19, 5, 0L, writer.toByteArray());
    }

    /** Asks for the account's own details. */
    public static Packet createRefreshRequest(AccountGroup session)
    {
        return new Packet(1, 14, 0L);
    }

    public static Packet createPingRequest()
    {
        return new Packet(1, 22, 0L);
    }

    /** Tells the server the client's name and version. */
    public static Packet createLoginMessage(AccountGroup owner, String appVersion, String appId)
    {
        // Field 3 carries the name and field 23 the version.
        ByteWriter writer = new ByteWriter();
        writer.writeField(3, ByteStrings.encode(appId));
        writer.writeField(23, ByteStrings.encode(appVersion));
        return new Packet(1, 17, 0L, writer.toByteArray());
    }

    /** Sets the account's profile text. */
    public static Packet createNoticeMessage(AccountGroup owner, String text)
    {
        ByteWriter writer = new ByteWriter();
        // The nickname goes with the text in field 1.
        writer.writeField(1, ByteStrings.encode(owner.getNickname()));
        writer.writeField(5, ByteStrings.encode(text));
        return new Packet(2, 4, 0L, writer.toByteArray());
    }

    /** A text for the contact. */
    public static Packet createTextMessage(Account to, String text)
    {
        ByteWriter writer = new ByteWriter();
        writer.writeField(1, ByteStrings.encode(to.getId()));
        writer.writeField(2, ByteStrings.encode(text));
        return new Packet(4, 6, 0L, writer.toByteArray());
    }
}
