package unnamed;

/** One stored message of a chat history; type 0 received, 1 sent. */
public final class HistoryEntry
{

    /** The row text: time and the first line of the message. */
    public String getLabel()
    {
        // A text with no newline is shown whole.
        int end = text.indexOf('\n');
        return time + " " + (end < 0 ? text : text.substring(0, end));
    }

    public byte type;
    public String date;
    public String text;
    public String time;
}
