/*
 * A Message in one of three shapes, chosen by which fields are set: a request (method, headers,
 * payload), a result (code and text), or empty. getKind reports these as 1, 2 and 3. toBytes
 * writes a 6-byte header: 0x2A, 4, two zero bytes, and the body length at offset 4. Each field
 * follows as a 2-byte tag, a 2-byte length and its bytes. ConnectionWorker.stamp later writes a
 * sequence number over the two zero bytes.
 */
package unnamed;

public final class ProtocolMessage extends Message
{

    public ProtocolMessage(String method, String headers, byte []payload)
    {
        this.method = method;
        this.headers = headers;
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
        resultCode = -1;
        resultMessage = null;
    }

    /**
     * A negative code leaves the message empty, since getKind needs resultCode >= 0 and method
     * stays null.
     */
    public ProtocolMessage(int resultCode, String resultMessage)
    {
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    public ProtocolMessage(byte tag)
    {
        this.method = null;
        this.headers = null;
        this.payload = null;
        this.resultCode = -1;
        this.resultMessage = null;
    }

    public ProtocolMessage()
    {
        this((byte)0);
    }
	
    public final int getKind()
    {
        if(method != null)
            return 1;
        if(resultCode >= 0)
            return 2;
        return 3;
    }

    public final int getCode()
    {
        if(getKind() == 2)
            return resultCode;
        else
            return -1;
    }

    /**
     * Example: a method that encodes to 3 bytes, empty headers and a 10-byte payload give a body
     * of 7 + 4 + 14 = 25 bytes in a 31-byte array. Request fields use tags 1, 5 and 6. A result
     * writes tag 8 with length 2 and the code, then tag 4 with the text. An empty message is the
     * 6-byte header alone, with length 0.
     */
    public final byte[] toBytes()
    {
        int len = 0;
        if(getKind() == 1)
        {
            // Each field takes a 2-byte tag plus a 2-byte length before its encoded bytes.
            len += 4 + ByteStrings.encode(method).length;
            len += 4 + ByteStrings.encode(headers).length;
            len += 4 + payload.length;
        } 
        else if(getKind() == 2)
        {
            // The result body is the 6-byte code field plus the 4-byte prefix of the text field.
            len += 6 + 4 + ByteStrings.encode(resultMessage).length;
        } 
        byte bytes[] = new byte[len + 6];
        bytes[0] = 0x2A;
        bytes[1] = 4;
        Message.writeLength(bytes, 4, len);
        if(getKind() == 1)
        {
            ByteWriter.writeShort(bytes, 6, 1);
            byte methodBytes[] = ByteStrings.encode(method);
            ByteWriter.writeShort(bytes, 8, methodBytes.length);
            System.arraycopy(methodBytes, 0, bytes, 10, methodBytes.length);
            int i = 10 + methodBytes.length;
            ByteWriter.writeShort(bytes, i, 5);
            byte headersBytes[] = ByteStrings.encode(headers);
            ByteWriter.writeShort(bytes, i + 2, headersBytes.length);
            System.arraycopy(headersBytes, 0, bytes, i + 4, headersBytes.length);
            i += 4 + headersBytes.length;
            ByteWriter.writeShort(bytes, i, 6);
            ByteWriter.writeShort(bytes, i + 2, payload.length);
            System.arraycopy(payload, 0, bytes, i + 4, payload.length);
        } 
        else if(getKind() == 2)
        {
            int i = 6;
            ByteWriter.writeShort(bytes, i, 8);
            ByteWriter.writeShort(bytes, i + 2, 2);
            ByteWriter.writeShort(bytes, i + 4, resultCode);
            i += 6;
            ByteWriter.writeShort(bytes, i, 4);
            byte resultMessageBytes[] = ByteStrings.encode(resultMessage);
            ByteWriter.writeShort(bytes, i + 2, resultMessageBytes.length);
            System.arraycopy(resultMessageBytes, 0, bytes, i + 4, resultMessageBytes.length);
        }
        return bytes;
    }

    private String method;
    public String headers;
    public byte payload[];
    private int resultCode;
    private String resultMessage;
}
