package unnamed;

/** Keeps a quote of a history entry for the message editor. */
public final class MessageComposer
{

    public static void compose(boolean incoming, String time, String date, String text)
    {
        // A new quote replaces the old one. Received lines get "<< ", sent ones ">> ", and the
        // quote ends with a newline.
        quote = (incoming ? "<< " : ">> ") + date + " " + time + "\n" + text + "\n";
    }

    /** The kept quote, or "" when there is none. */
    public static String getQuote()
    {
        return quote;
    }

    private static String quote = "";
}
