/*
 * Holds a data frame's family, command, flags, request id and data. toBytes writes the 10-byte
 * prefix and the data, then wraps them in a channel 2 frame; Message.parse builds incoming packets
 * and sets their flags. Packets made here keep flags 0.
 */
package unnamed;

/**
 * A data frame (channel 2). Body: family(2) command(2) flags(2) request id(4), then the data.
 */
public class Packet extends Message
{

    /** The rate-limits request. */
    public Packet()
    {
        // Family 1, command 6, request id 6, with no data.
        this(1, 6, 6L, new byte[0]);
    }

    public Packet(int group, int command, long requestId)
    {
        this(group, command, requestId, new byte[0]);
    }

    public Packet(int group, int command, byte data[])
    {
        this(group, command, 0L, data);
    }

    public Packet(int group, int command, long requestId, byte data[])
    {
        this.group = group;
        this.command = command;
        this.requestId = requestId;
        this.data = data;
    }

    public final byte[] getBody()
    {
        return data;
    }

    /** The family. */
    public final int getType()
    {
        return group;
    }

    /** The command. */
    public final int getStatus()
    {
        return command;
    }

    /** The flags; 1 says more packets follow. */
    public final int getExtra()
    {
        return flags;
    }

    public final byte[] toBytes()
    {
        ByteWriter writer = new ByteWriter();
        writer.writeShort(group);
        writer.writeShort(command);
        writer.writeShort(flags);
        // The request id goes out as 4 bytes, high half first; 0x00010002 is written as 0001 then
        // 0002.
        writer.writeShort((int)(requestId >> 16));
        writer.writeShort((int)requestId);
        writer.writeBytes(data);
        return Message.frame(2, writer.toByteArray());
    }

    public int group, command;
    /**
     * Left 0 by every constructor; only Message.parse sets it from the received body.
     */
    int flags;
    private long requestId;
    private byte data[];
}
