/*
 * Turns INI-style text into ConfigSection objects, one per "[header]" block. parseFile scans to
 * each '[' and reads the header up to ']'. parseSection then reads "key = value" lines from there
 * until a '[' at the start of an entry, and stores keys and values as arrays. Comments start with
 * ';' and run to the end of the line. A backslash makes the next character part of a key, so an
 * escaped '=' does not end it. charOrNewline reads every position past the end as '\n', so the
 * last line closes even without a trailing newline.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ConfigSection
{

    public ConfigSection()
    {
    }

    /**
     * Returns "" when the resource is missing or any read fails. A null stream makes the first
     * read throw, the empty catch absorbs it, and the close attempt is guarded the same way.
     */
    public static String readResource(String fileName)
    {
        byte bytes[] = null;
        String context = "";
        InputStream inputStream = null;
        try
        {
            inputStream = ConfigSection.class.getResourceAsStream(fileName);
            // available() and a single read may give less than the whole resource, so it is read
            // to its end.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            bytes = new byte[256];
            for(int n; (n = inputStream.read(bytes)) > 0; )
                all.write(bytes, 0, n);
            context = ByteStrings.decode(all.toByteArray());
        }
        catch(Exception exception) { }
        try
        {
            inputStream.close();
        }
        catch(Exception exception1) { }
        return context;
    }

    private static char charOrNewline(String text, int index)
    {
        if(index < text.length())
            return text.charAt(index);
        else
            return '\n';
    }

    /**
     * Expects index at a ';' and prints a warning unless the next character is a second ';'.
     * Returns the index of the newline that ends the comment, at most context.length(). Callers
     * store that value minus one so their loop increment lands on the newline.
     */
    private int skipComment(String context, int index)
    {
        int next;
        if(';' != charOrNewline(context, next = index + 1))
            System.out.println((new StringBuffer()).append("Warning! Comment is written in bad style at ").append(header).append(":").append(index).toString());
        for(; next <= context.length(); next++)
            if('\n' == charOrNewline(context, next))
                return next;

        return next;
    }

    /**
     * States: 1 waits for an entry, 2 reads a key, 3 consumes the character after a backslash, and
     * 4 reads the value to the end of the line. On a '[' met in state 1 it returns the index just
     * before it, so parseFile finds that '[' next. At the end of the text it returns
     * context.length() + 1, which ends parseFile's loop. Example: "a = b\n" gives key "a" and
     * value "b" after trimming.
     */
    public final int parseSection(String context, int index)
    {
        Vector keys = new Vector();
        Vector values = new Vector();
        int state = 1;
        int start = index;
        int i = index;
        while(i <= context.length()) 
        {
            char ch = charOrNewline(context, i);
            switch(state)
            {
            case 1: 
                // Only state 1 treats '[' as the next section; inside a key or value it is
                // ordinary text.
                if('[' == ch)
                    /* Start of next section */
                {
                    this.keys = toArray(keys);
                    this.values = toArray(values);
                	 
                	return i - 1;
                }
                if(' ' == ch || '\n' == ch)
                    break;
                if(';' == ch)
                {
                    i = skipComment(context, i) - 1;
                }
                else if('\\' == ch)
                {
                    start = i;
                    state = 3;
                } else {
                    start = i;
                    state = 2;
                }
            	break;
            case 2: 
                // A key line with no '=' stays in state 2 across newlines, so the key takes in the
                // following lines up to the next '='.
                if('=' == ch)
                {
                    keys.addElement(unescape(context.substring(start, i)));
                    start = i + 1;
                    state = 4;
                } else
                if('\\' == ch)
                {
                    state = 3;
                }
            	break;
            case 3: 
                state = 2;
            	break;
            case 4:
                if('\n' == ch)
                {
                    // A trailing '\r' from CRLF text stays in this substring and is removed by the
                    // trim in unescape.
                    values.addElement(unescape(context.substring(start, i)));
                    state = 1;
                }
                break;
            case 5:
                if('\n' == ch)
                    state = 1;
                break;
            }
            i++;
        }
        this.keys = toArray(keys);
        this.values = toArray(values);
        return i;
    }

    /**
     * Key lines before the first '[' are never read, because the scan below skips straight to a
     * '['. A ConfigSection that collected no keys is reused for the next header, so empty sections
     * never reach the vector. An exception is printed, and the sections added up to then stay in
     * the vector.
     */
    public static void parseFile(String context, Vector vector)
    {
        try
        {
            ConfigSection ini = new ConfigSection();
            int i = 0;
            while(i < context.length()) 
            {
                int pos = i;
                int start = pos;
                // When no '[' remains, pos ends at context.length() + 1. parseSection then reads
                // nothing and returns that position, which ends the outer loop.
                for(; pos <= context.length(); pos++)
                {
                    char ch = charOrNewline(context, pos);
                    if('[' == ch)
                    {
                        start = pos + 1;
                        break;
                    }
                    if(';' == ch)
                    {
                        pos = ini.skipComment(context, pos) - 1;
                    }
                }

                int end;
                // If no ']' follows, the header keeps its earlier value and parsing resumes past
                // the end of the text.
                while(true)
                {
                    if(pos > context.length())
                    {
                        end = pos;
                        break;
                    }
                    if(']' == charOrNewline(context, pos))
                    {
                        ini.header = unescape(context.substring(start, pos));
                        end = pos + 1;
                        break;
                    }
                    pos++;
                }
                i = ini.parseSection(context, end);
                if(!ini.isEmpty())
                {
                    vector.addElement(ini);
                    ini = new ConfigSection();
                }
            }
            if(!ini.isEmpty())
                vector.addElement(ini);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Trims first, then drops each backslash that is not itself escaped. The characters a\\b
     * become a\b, and a lone trailing backslash vanishes.
     */
    private static String unescape(String name)
    {
    
        name = name.trim();
        if(-1 == name.indexOf('\\'))
            return name;
        StringBuffer buf = new StringBuffer();
        boolean escaped = false;
        for(int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);
            // escaped is true only right after an unescaped backslash, so that backslash is
            // skipped and the next character is appended whatever it is.
            if(escaped = !escaped && '\\' == ch)
                continue;
            buf.append(ch);
        }

        return buf.toString();
    }

    private static String[] toArray(Vector data)
    {
        String arr[] = new String[data.size()];
        data.copyInto(arr);
        return arr;
    }

    /**
     * keys is null until parseSection has run.
     */
    private final boolean isEmpty()
    {
        return keys == null || 0 == keys.length;
    }

    public String header;
    /**
     * values[k] belongs to keys[k]. keys holds one extra entry only when the text ends inside a
     * key with no '='.
     */
    public String keys[];
    public String values[];
}
