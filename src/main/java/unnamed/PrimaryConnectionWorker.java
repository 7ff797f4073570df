/*
 * Carries frames over a plain socket. connect closes any earlier link, opens a new one through
 * open, and starts a reader thread that runs run. That reader reads each frame's 6-byte header and
 * body, counts them in RateLimiter and passes them to handleFrame. The thread field marks the
 * current reader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/** Frames over a direct socket. */
public class PrimaryConnectionWorker extends ConnectionWorker
{

    public final void connect(String address)
        throws ProtocolException
    {
        // The old reader sees it is no longer the worker's thread and ends without reporting.
        thread = null;
        // Closing the old streams makes a read blocked in the old reader fail, so that thread
        // leaves its loop.
        onClose();
        open(address);
        // This is set only after open has succeeded; if open throws, thread stays null and no
        // reader starts.
        sequence = deriveCode();
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    /** Opens the socket and readies it for frames; kinds that go through a proxy override it. */
    protected void open(String address)
        throws ProtocolException
    {
        try
        {
            socket = (SocketConnection)Connector.open("socket://" + address, Connector.READ_WRITE);
            in = socket.openInputStream();
            out = socket.openOutputStream();
        }
        catch(ConnectionNotFoundException e)
        {
            // This releases whatever was already opened, such as a socket whose stream failed to
            // open.
            onClose();
            throw new ProtocolException(126, 0);
        }
        catch(IllegalArgumentException e)
        {
            onClose();
            throw new ProtocolException(127, 0);
        }
        catch(IOException e)
        {
            onClose();
            throw new ProtocolException(125, 0);
        }
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        // The stream is held locally, so a later connect that replaces the in field cannot switch
        // this reader to the new stream.
        InputStream input = in;
        int channel = 0;
        try
        {
            while(thread == self)
            {
                byte header[] = new byte[6];
                readFully(input, header);
                // The body length is the field at header offset 4. A zero length reads no body.
                byte body[] = new byte[ByteWriter.readUShort(header, 4)];
                if(body.length > 0)
                    readFully(input, body);
                RateLimiter.recordReceived(header.length + body.length);
                // The channel of the last frame read is kept so the catch can tell a sign-off from
                // a lost link.
                channel = header[1];
                handleFrame(header, body);
            }
        }
        catch(IOException e)
        {
            // The server closes the link after its sign-off frame (channel 4).
            if(thread == self && channel != 4)
                reportError(new ProtocolException(125, 1));
        }
    }

    public final synchronized void sendMessage(Message message)
        throws ProtocolException
    {
        // Being synchronized keeps frames from different threads from interleaving on the stream.
        write(stamp(message));
    }

    public final synchronized void sendText(String s)
        throws ProtocolException
    {
        write(ByteStrings.toBytes(s, false));
    }

    private void write(byte bytes[])
        throws ProtocolException
    {
        try
        {
            out.write(bytes);
            out.flush();
        }
        catch(Exception e)
        {
            // Any exception, including one from a null stream after onClose, becomes error 125.2.
            throw new ProtocolException(125, 2);
        }
        // Bytes are counted only after a write has succeeded.
        RateLimiter.recordSent(bytes.length);
    }

    protected void onClose()
    {
        // Each close has its own try, so one failure, or a null on the first connect, does not
        // skip the rest.
        try { in.close(); } catch(Exception e) { }
        try { out.close(); } catch(Exception e) { }
        try { socket.close(); } catch(Exception e) { }
        in = null;
        out = null;
        socket = null;
    }

    private SocketConnection socket;
    InputStream in;
    private OutputStream out;
}
