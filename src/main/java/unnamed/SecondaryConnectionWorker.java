/*
 * Opens the socket to the proxy named in Preferences and asks it, with CONNECT, to tunnel to the
 * address. Only a 200 status leaves the link open for frames.
 */
package unnamed;

import java.io.IOException;

/** Frames through an HTTP proxy, after a CONNECT to the server. */
public final class SecondaryConnectionWorker extends PrimaryConnectionWorker
{

    protected void open(String address)
        throws ProtocolException
    {
        super.open(Preferences.getString(Preferences.PROXY));
        // connect has not started the reader yet, so the reply is read here.
        sendText("CONNECT " + address + " HTTP/1.0\r\n\r\n");
        String status = null;
        try
        {
            // The reply ends with an empty line; the first line is "HTTP/1.x code reason".
            StringBuffer line = new StringBuffer();
            for(int total = 0; total < 4096; total++)
            {
                // Reading byte by byte consumes nothing past the blank line, so later frames stay
                // in the stream.
                int ch = in.read();
                if(ch < 0)
                    break;
                if(ch != '\n')
                {
                    if(ch != '\r')
                        line.append((char)ch);
                    continue;
                }
                if(line.length() == 0)
                    break;
                if(status == null)
                    status = line.toString();
                line.setLength(0);
            }
        }
        catch(IOException e)
        {
            onClose();
            throw new ProtocolException(125, 0);
        }
        // For "HTTP/1.0 200 OK", the space is at index 8 and "200" begins at 9. A null status,
        // with no line before the stream ended, gives -1 and fails.
        int space = status == null ? -1 : status.indexOf(' ');
        if(space < 0 || !status.startsWith("200", space + 1))
        {
            onClose();
            throw new ProtocolException(129, 0);
        }
    }
}
