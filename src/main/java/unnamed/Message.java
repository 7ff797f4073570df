/*
 * Turns a received frame into a message by its channel byte: an AuthMessage holding the raw body
 * for sign-on, a Packet for data, a ProtocolMessage for sign-off and null for a keep-alive. A bad
 * header byte, an unknown channel, a short data body or a broken sign-off field throws
 * ProtocolException, each with its own code. frame builds the outgoing bytes that subclasses'
 * toBytes return.
 */
package unnamed;

/**
 * A frame: header 0x2A, channel, sequence(2), body length(2), then the body. Channel 1 is sign-on,
 * 2 data, 4 sign-off, 5 keep-alive.
 */
public abstract class Message
{

    /** The message in a frame; null for a keep-alive. */
    public static Message parse(byte header[], byte body[])
        throws ProtocolException
    {
        if(header[0] != 0x2A)
            throw new ProtocolException(100, 1);
        switch(header[1])
        {
        case 1:
            AuthMessage auth = new AuthMessage();
            auth.body = body;
            return auth;
        case 2:
            // A data body needs at least its 10-byte prefix: family 2, command 2, flags 2 and
            // request id 4.
            if(body.length < 10)
                throw new ProtocolException(100, 2);
            byte data[] = new byte[body.length - 10];
            System.arraycopy(body, 10, data, 0, data.length);
            // Family from offset 0, command from 2 and the request id from 6; the flags at 4 are
            // set afterwards.
            Packet packet = new Packet(ByteWriter.readUShort(body, 0), ByteWriter.readUShort(body, 2),
                    ByteWriter.readUInt(body, 6), data);
            packet.flags = ByteWriter.readUShort(body, 4);
            return packet;
        case 4:
            return parseSignOff(body);
        case 5:
            return null;
        default:
            throw new ProtocolException(100, 3);
        }
    }

    private static ProtocolMessage parseSignOff(byte body[])
        throws ProtocolException
    {
        String user = null, address = "", text = "";
        byte cookie[] = new byte[0];
        int code = -1;
        // Fields are tag(2), length(2) and value, so each step moves 4 plus the value's length.
        // For example, tag 8 with length 2 and value 00 05 sets code to 5 and moves 6 bytes.
        // Unknown tags are skipped.
        for(int off = 0; off < body.length;)
        {
            byte value[] = ByteWriter.readBlock(body, off);
            if(value == null)
                throw new ProtocolException(100, 4);
            switch(ByteWriter.readUShort(body, off))
            {
            case 1:
                user = ByteStrings.decode(value);
                break;
            case 4:
                text = ByteStrings.decode(value);
                break;
            case 5:
                address = ByteStrings.decode(value);
                break;
            case 6:
                cookie = value;
                break;
            case 8:
                if(value.length >= 2)
                    code = ByteWriter.readUShort(value, 0);
                break;
            }
            off += 4 + value.length;
        }
        // An error code wins over a user; with neither, the message is empty.
        if(code >= 0)
            return new ProtocolMessage(code, text);
        if(user != null)
            return new ProtocolMessage(user, address, cookie);
        return new ProtocolMessage();
    }

    /** Writes a 2-byte big-endian length at off. */
    public static void writeLength(byte frame[], int off, int length)
    {
        ByteWriter.writeShort(frame, off, length);
    }

    /** The frame on the given channel around the body; the sequence is left 0 for the worker. */
    static byte[] frame(int channel, byte body[])
    {
        // Six header bytes; bytes 2 and 3, the sequence, stay zero here.
        byte bytes[] = new byte[6 + body.length];
        bytes[0] = 0x2A;
        bytes[1] = (byte)channel;
        writeLength(bytes, 4, body.length);
        System.arraycopy(body, 0, bytes, 6, body.length);
        return bytes;
    }

    /** The whole frame, header included. */
    public abstract byte[] toBytes();
}
