/*
 * Fetches the check address over HTTP on a thread of its own, reads the first line of the answer
 * and compares it with the running version; a difference is logged and shown in a message box. The
 * done flag turns true once the run ends, however it ends.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads the newest version, the first line at the check address, and tells the user when it
 * differs from the running one (key 19).
 */
public final class DailyCheck implements Runnable
{

    public DailyCheck(int kind)
    {
    }

    public static boolean isDone()
    {
        return done;
    }

    public void check()
    {
        new Thread(this).start();
    }

    public void run()
    {
        String address = Preferences.getString(Preferences.CHECK_ADDRESS);
        HttpConnection connection = null;
        InputStream in = null;
        try
        {
            // An empty address ends the run here, and the finally block still sets done.
            if(ByteStrings.isBlank(address))
                return;
            connection = (HttpConnection)Connector.open(address);
            connection.setRequestMethod(HttpConnection.GET);
            if(connection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception("http " + connection.getResponseCode());
            in = connection.openInputStream();
            // At most the first 100 bytes of the first line are read; reading stops at LF or at
            // the end of the stream.
            byte line[] = new byte[100];
            int length = 0;
            for(int ch = in.read(); ch >= 0 && ch != '\n' && length < line.length; ch = in.read())
                line[length++] = (byte)ch;
            // trim also drops a CR that comes before the LF.
            String version = ByteStrings.decodeRange(line, 0, length).trim();
            // Both sides are trimmed, so only a difference in the text itself counts.
            if(version.length() > 0 && !version.equals(Preferences.getString(19).trim()))
            {
                Diagnostics.log("new version " + version);
                new MessageBox(Strings.get("v"), version).show();
            }
        }
        catch(Exception e)
        {
            Diagnostics.log("check " + e);
        }
        finally
        {
            // Each close is wrapped on its own, so a stream or connection that was never opened
            // does not block the other close or the done flag.
            try { in.close(); } catch(Exception e) { }
            try { connection.close(); } catch(Exception e) { }
            done = true;
        }
    }

    /**
     * volatile because it is set on the check thread and read through isDone from other threads.
     */
    private static volatile boolean done;
}
