package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * A growable byte buffer written big-endian, with the static helpers for reading frames and fields
 * and for formatting dates.
 */
public final class ByteWriter
{

    public ByteWriter()
    {
        buffer = new byte[64];
        size = 0;
    }

    public void writeByte(int value)
    {
        if(size == buffer.length)
        {
            // Doubles: 64, 128, 256; the start size of 64 means it never grows from 0.
            byte grown[] = new byte[size * 2];
            System.arraycopy(buffer, 0, grown, 0, size);
            buffer = grown;
        }
        buffer[size++] = (byte)value;
    }

    public void writeShort(int value)
    {
        // High byte first; writeByte keeps the low 8 bits, so 0x1234 writes 12 34.
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeBytes(byte data[])
    {
        for(int i = 0; i < data.length; i++)
            writeByte(data[i]);
    }

    /** A 2-byte length, then the UTF-8 bytes. */
    public void writeString(String s)
    {
        byte data[] = ByteStrings.encode(s);
        // The length counts bytes, not chars; the encoded string must fit in 65535 bytes.
        writeShort(data.length);
        writeBytes(data);
    }

    /** A field: type(2) length(2) value. */
    public void writeField(int type, byte value[])
    {
        writeShort(type);
        writeShort(value.length);
        writeBytes(value);
    }

    /** A field with a 2-byte value. */
    public void writeField(int type, int value)
    {
        writeShort(type);
        // The length is fixed at 2: type(2) 00 02 value(2), 6 bytes in all.
        writeShort(2);
        writeShort(value);
    }

    public byte[] toByteArray()
    {
        byte data[] = new byte[size];
        System.arraycopy(buffer, 0, data, 0, size);
        return data;
    }

    public static int readUShort(byte b[], int off)
    {
        // & 0xff undoes sign extension: bytes FF 10 give 65296.
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    public static long readUInt(byte b[], int off)
    {
        // A long keeps values from 2^31 up positive: FF FF FF FF gives 4294967295.
        return (long)readUShort(b, off) << 16 | (long)readUShort(b, off + 2);
    }

    public static void writeShort(byte b[], int off, int value)
    {
        b[off] = (byte)(value >> 8);
        b[off + 1] = (byte)value;
    }

    /** The value of the field at off, or null when the field runs past the end. */
    public static byte[] readBlock(byte b[], int off)
    {
        // Type and length take 4 bytes; a cut header or value gives null, which ends the scan in
        // Engine.field.
        if(off + 4 > b.length)
            return null;
        int length = readUShort(b, off + 2);
        if(off + 4 + length > b.length)
            return null;
        byte value[] = new byte[length];
        System.arraycopy(b, off + 4, value, 0, length);
        return value;
    }

    /** Writes a 2-byte length at off. */
    public static void writeHeader(byte frame[], int off, int length, boolean bigEndian)
    {
        if(bigEndian)
        {
            writeShort(frame, off, length);
        }
        else
        {
            // Low byte first: 300 writes 2C 01.
            frame[off] = (byte)length;
            frame[off + 1] = (byte)(length >> 8);
        }
    }

    public static int readLength(byte b[], int off, boolean bigEndian)
    {
        if(bigEndian)
            return readUShort(b, off);
        return b[off] & 0xff | (b[off + 1] & 0xff) << 8;
    }

    public static byte[] ipToBytes(String dotted)
    {
        byte ip[] = new byte[4];
        int start = 0;
        for(int i = 0; i < 4; i++)
        {
            int end = dotted.indexOf('.', start);
            // The last part runs to the end of the string.
            if(end < 0)
                end = dotted.length();
            try
            {
                // A part that is no number stays 0; over 255 only the low byte is kept, so 256
                // becomes 0.
                ip[i] = (byte)Integer.parseInt(dotted.substring(start, end));
            }
            catch(Exception e) { }
            start = end + 1;
            // Fewer than four parts leave the rest 0: "10.1" gives 10.1.0.0.
            if(start >= dotted.length())
                break;
        }
        return ip;
    }

    /** A number from the clock, never negative (ConnectionWorker.deriveCode loops forever on one). */
    public static int counter()
    {
        // Drops 4 bits and keeps 15, so values run 0 to 32767.
        return (int)(now() >> 4 & 0x7fff);
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    /** second, minute, hour, day, month (1-12), year in the phone's time zone. */
    public static int[] toDateParts(long ms)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(ms));
        // Calendar.MONTH counts from 0, hence the +1.
        return new int[] {
            calendar.get(Calendar.SECOND), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1, calendar.get(Calendar.YEAR)
        };
    }

    public static String twoDigits(int value)
    {
        // 7 gives "07".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** "hh:mm", or "hh:mm:ss" with seconds. */
    public static String formatTimestamp(long ms, boolean withSeconds)
    {
        int parts[] = toDateParts(ms);
        String s = twoDigits(parts[2]) + ":" + twoDigits(parts[1]);
        return withSeconds ? s + ":" + twoDigits(parts[0]) : s;
    }

    /** "dd.mm.yyyy" */
    public static String formatDate(long ms)
    {
        int parts[] = toDateParts(ms);
        return twoDigits(parts[3]) + "." + twoDigits(parts[4]) + "." + parts[5];
    }

    /** "dd.mm.yyyy hh:mm", with seconds if asked. */
    public static String formatNow(boolean withSeconds)
    {
        long ms = now();
        // One clock read serves both parts, so date and time cannot straddle midnight.
        return formatDate(ms) + " " + formatTimestamp(ms, withSeconds);
    }

    /** The first http://, https:// or www. link in the text, up to whitespace; null if none. */
    public static String findLink(String text)
    {
        String lower = text.toLowerCase();
        String starts[] = { "http://", "https://", "www." };
        int start = -1;
        for(int i = 0; i < starts.length; i++)
        {
            int at = lower.indexOf(starts[i]);
            if(at >= 0 && (start < 0 || at < start))
                start = at;
        }
        if(start < 0)
            return null;
        int end = start;
        // Stops at a space or any control character.
        while(end < text.length() && text.charAt(end) > ' ')
            end++;
        return text.substring(start, end);
    }

    private byte buffer[];
    private int size;
}
