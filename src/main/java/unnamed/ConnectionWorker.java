/*
 * Base for a background link worker. Subclasses implement connect, the send methods and onClose,
 * and pass received bytes to handlePacket or handleFrame. Those methods parse the bytes with
 * Message.parse, queue each Message in pending and call the listener's onChanged, while other
 * threads drain the queue with poll. pending is locked for every access, and stamp gives outgoing
 * frames a rolling 16-bit sequence number. setListener must be called before any frame arrives or
 * stop runs, because the listener is called without a null check.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class ConnectionWorker implements Runnable
{

    public ConnectionWorker()
    {
        stopped = false;
        readCount = 0;
        pending = new Vector();
    }

    // Folds the shifted partial sums of the counter into its low three bits
    public static int deriveCode()
    {
        // Example: counter 16 gives one shift step and sum 2. (-2 ^ 16) & 7 is 6, 6 ^ 16 is 22,
        // and the result is 25. The bits above the low three always come straight from the
        // counter.
        int value = ByteWriter.counter();
        int sum = 0;
        int shifted = value;
        while((shifted >>= 3) != 0)
            sum += shifted;
        return ((0 - sum ^ (byte)value) & 7 ^ value) + 3;
    }

    /**
     * Chooses one of three subclasses by kind, and returns null for any other value.
     */
    public static ConnectionWorker create(int kind)
    {
        switch(kind)
        {
        case 0:
            return new PrimaryConnectionWorker();
        case 1:
            return new SecondaryConnectionWorker();
        case 2:
            return new TertiaryConnectionWorker();
        default:
            return null;
        }
    }

    public final void setListener(WorkerListener listener)
    {
        this.listener = listener;
    }

    /** Opens the link to address ("host:port"), closing any link opened before. */
    public abstract void connect(String address)
        throws ProtocolException;

    public abstract void sendMessage(Message message)
        throws ProtocolException;

    public abstract void sendText(String s)
        throws ProtocolException;

    /**
     * Errors reported after stop are dropped.
     */
    protected final void reportError(ProtocolException protocolException)
    {
        if(isRunning())
            listener.onError(protocolException);
    }

    protected abstract void onClose();

    /**
     * Fills buffer completely, asking for at most 255 bytes per call. A null stream, or the end of
     * the stream before the buffer is full, raises IOException, so a partial read is never
     * returned.
     */
    protected static void readFully(InputStream in, byte buffer[])
        throws IOException
    {
        if(in == null)
            throw new IOException();
        int total = 0;
        int read;
        do
        {
            if(-1 == (read = in.read(buffer, total, Math.min(buffer.length - total, 0xff))))
                throw new IOException();
        } while((total += read) < buffer.length);
    }

    /**
     * Frames for which Message.parse returns null are dropped silently. The listener hears only of
     * queued messages and, while running, of parse errors.
     */
    protected final void handleFrame(byte header[], byte data[])
    {
        Message message;
        try
        {
            if((message = Message.parse(header, data)) == null)
                return;
        }
        catch(ProtocolException protocolException)
        {
            reportError(protocolException);
            return;
        }
        synchronized(pending)
        {
            pending.addElement(message);
        }
        listener.onChanged();
    }

    /**
     * The first six bytes are the header and the rest are the data. A packet shorter than six
     * bytes gives a negative array size and throws.
     */
    protected final void handlePacket(byte packet[])
    {
        byte header[] = new byte[6];
        byte data[] = new byte[packet.length - header.length];
        System.arraycopy(packet, 0, header, 0, header.length);
        System.arraycopy(packet, header.length, data, 0, data.length);
        handleFrame(header, data);
    }

	public final void stop()
	{
        // stopped is set before onClose, so reportError suppresses any error raised while closing.
        stopped = true;
        onClose();
        listener.onChanged();
        thread = null;
    }

    public final boolean isRunning()
    {
        return !stopped;
    }
	
    public final int pendingCount()
    {
        synchronized(pending)
        {
            return pending.size();
        }
    }

    public int getRetryCount()
    {
        return 3;
    }

    public int protocolVersion()
    {
        return 1;
    }

    public int defaultFlags()
    {
        return 0;
    }

    /**
     * Returns messages in arrival order, or null when none are queued.
     */
    public final Message poll()
    {
        synchronized(pending)
        {
            if (pending.size() == 0)
                return null; 
            Message obj = (Message)pending.elementAt(0);
            pending.removeElementAt(0);
            return obj;
        }
    }

    /** The message's frame with the next sequence number, counted from connect. */
    protected final byte[] stamp(Message message)
    {
        byte bytes[] = message.toBytes();
        // Writes sequence as a short at offset 2 of the frame, then advances it modulo 65536, so
        // 65535 is followed by 0.
        ByteWriter.writeShort(bytes, 2, sequence);
        sequence = sequence + 1 & 0xffff;
        return bytes;
    }

    public byte[] newHeader()
    {
        return new byte[4];
    }

    protected volatile Thread thread;
    protected volatile boolean stopped;
    protected Vector pending;
    private WorkerListener listener;
    protected int readCount;
    protected int sequence;

    static 
    {
        int data[] = {
            5695, 23595, 23620, 23049, 10374, 9363, 23620, 23049, 2853, 17372, 
            1255, 1796, 1657, 13606, 1930, 23918, 31234, 30120, 7146, 21314, 
            12492, 8852, 22167, 9722, 13059, 1930, 4037, 9686, 9966, 30064, 
            32563, 20116, 1993, 29497, 17064
        };
    }
}
