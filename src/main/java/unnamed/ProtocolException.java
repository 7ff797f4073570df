package unnamed;

/** An error with its code; codes below 150 end the sign-on. */
public final class ProtocolException extends Exception
{

    public ProtocolException(int code, int detail, int kind)
    {
        // The message is "code.detail": code 125 with detail 2 gives "125.2".
        super(code + "." + detail);
        this.code = code;
        this.detail = detail;
        fatal = code < 150;
    }

    public ProtocolException(int code, int detail)
    {
        this(code, detail, 0);
    }

    /** Shows the error to the user. */
    public static void report(ProtocolException error)
    {
        log(error);
        // The text id is "e" followed by the code, for example "e125".
        new MessageBox(Strings.get("e"), Strings.get("e" + error.code) + " (" + error.getMessage() + ")").show();
    }

    public static void log(ProtocolException error)
    {
        Diagnostics.log("error " + error.getMessage());
    }

    public final int code;
    public final int detail;
    public final boolean fatal;
}
