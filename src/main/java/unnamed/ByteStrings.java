/*
 * Converts strings to and from bytes, in UTF-8 unless ISO-8859-1 is asked for, and falls back to
 * the platform's default encoding when the runtime lacks the named one; also checks for blank
 * text, lower-cases and normalises line ends.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** Conversions between strings and bytes: UTF-8 on the wire, ISO-8859-1 where asked. */
public final class ByteStrings
{

    public static byte[] toBytes(String s, boolean utf8)
    {
        try
        {
            return s.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
        }
        catch(UnsupportedEncodingException e)
        {
            // The platform's default encoding is used when the named one is not supported.
            return s.getBytes();
        }
    }

    public static byte[] encode(String s)
    {
        return toBytes(s, true);
    }

    public static byte[] encodeString(String s)
    {
        return encode(s);
    }

    public static String decodeRange(byte data[], int offset, int length)
    {
        try
        {
            return new String(data, offset, length, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return new String(data, offset, length);
        }
    }

    public static String decode(byte data[])
    {
        return decodeRange(data, 0, data.length);
    }

    public static String decodeString(byte data[])
    {
        return decode(data);
    }

    public static boolean isBlank(String s)
    {
        // Null counts as blank, and so does text of only spaces or control characters.
        return s == null || s.trim().length() == 0;
    }

    /** The form in which texts are compared without case. */
    public static String normalize(String s)
    {
        return s.toLowerCase();
    }

    /** Gives every line end as CRLF. */
    public static String format(String s)
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // Every CR is dropped and one is put back before each LF, so "a\r\nb\nc" gives
            // "a\r\nb\r\nc", and a lone CR, as in "a\rb", gives "ab".
            if('\r' == ch)
                continue;
            if('\n' == ch)
                buf.append('\r');
            buf.append(ch);
        }
        return buf.toString();
    }
}
