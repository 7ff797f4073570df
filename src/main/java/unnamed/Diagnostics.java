package unnamed;

import java.util.Vector;

/** Event log: codes of the events met and lines of text, newest last. */
public final class Diagnostics
{

    public static synchronized void record(byte event)
    {
        log("event " + event);
    }

    public static synchronized void log(String line)
    {
        // Keeps the last 50 lines, dropping the oldest first.
        if(lines.size() >= 50)
            lines.removeElementAt(0);
        lines.addElement(line);
        System.out.println(line);
    }

    static final Vector lines = new Vector();
}
