package unnamed;

import java.util.Vector;

/**
 * Runs a task over its link on its own thread: polls the messages that arrive and gives them to
 * the task until it is done or fails, then handles what arrives after sign-on.
 */
public final class Engine implements WorkerListener, Runnable
{

    public Engine(AccountGroup session, Task task)
    {
        // The link kind comes from the preferences at construction.
        link = ConnectionWorker.create(Preferences.getInt(Preferences.KIND));
        link.setListener(this);
        this.session = session;
        this.task = task;
        // The task is wired to this engine and session before any thread runs.
        task.connection = this;
        task.session = session;
    }

    public void start()
    {
        // Set before the thread starts so abort can reach a sign-on still in progress.
        session.engine = this;
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            task.connect();
            // The sign-on loop ends at progress 100, on timeout, or when stopped.
            while(!stopped && task.getProgress() < 100 && !task.isTimedOut())
            {
                Message message = link.poll();
                // With nothing queued, waits up to 100 ms or until onChanged.
                if(message == null)
                    waitForChange();
                else if(!task.handleMessage(message))
                    handle(message);
                Ui.refresh();
            }
        }
        catch(ProtocolException error)
        {
            // fail stops the engine, so the session loop below is skipped.
            fail(error);
        }
        if(stopped)
            return;
        ItemList.refreshAll();
        Ui.refresh();
        while(!stopped)
        {
            Message message = link.poll();
            if(message == null)
                waitForChange();
            else
                handle(message);
        }
    }

    /** Percent of the sign-on done. */
    public int getProgress()
    {
        return task.getProgress();
    }

    /** Signs on no more: ends the task, signs off when signed on and closes the link. */
    public void stop()
    {
        synchronized(this)
        {
            // Only the first call goes on; the flag is set under the lock so two threads cannot
            // both sign off.
            if(stopped)
                return;
            stopped = true;
        }
        // Sign-off only when active; a send failure is ignored so the link still closes.
        if(active)
        {
            try
            {
                link.sendMessage(new ProtocolMessage());
            }
            catch(ProtocolException e) { }
        }
        active = false;
        link.stop();
        session.connected = 0;
        // Cleared only when no newer engine took its place.
        if(session.engine == this)
            session.engine = null;
        Vector nodes = session.getNodes();
        for(int i = 0; i < nodes.size(); i++)
            ((Account)nodes.elementAt(i)).status = 0;
        Ui.refresh();
    }

    /** Stops with the error and shows it, unless stopped already. */
    void fail(ProtocolException error)
    {
        // An error after the stop is not reported, so a failure shows once.
        if(stopped)
            return;
        stop();
        ProtocolException.report(error);
    }

    public void onChanged()
    {
        synchronized(this)
        {
            // Wakes waitForChange before its 100 ms run out.
            notifyAll();
        }
    }

    public void onError(ProtocolException error)
    {
        fail(error);
    }

    private synchronized void waitForChange()
    {
        try
        {
            // Checked under the lock; the 100 ms cap bounds the wait either way.
            if(!stopped && link.pendingCount() == 0)
                wait(100L);
        }
        catch(InterruptedException e) { }
    }

    /** Handles a message that is not part of the sign-on: texts and presence. */
    private void handle(Message message)
    {
        if(!(message instanceof Packet))
            return;
        Packet packet = (Packet)message;
        byte body[] = packet.getBody();
        // Field 1 holds the user id; packets without it are dropped.
        byte id[] = field(body, 1);
        if(id == null)
            return;
        String user = ByteStrings.decode(id);
        // Group 4 command 7 carries a text in field 2; a missing text is taken as empty.
        if(4 == packet.group && 7 == packet.command)
        {
            byte text[] = field(body, 2);
            contact(user).receive(text == null ? "" : ByteStrings.decode(text));
        }
        else if(3 == packet.group && (11 == packet.command || 12 == packet.command))
        {
            RosterNode node = session.getNode(user);
            byte status[] = field(body, 6);
            // Command 12 sets 0; command 11 sets at least 1, so a field 6 of 0 still reads online.
            // Unknown users are ignored here, unlike texts.
            if(node != null)
                node.setStatus(12 == packet.command ? 0
                        : Math.max(1, status == null ? 1 : ByteWriter.readUShort(status, 0)));
        }
    }

    /** The contact with that user id; one that is not in the roster is added to it. */
    private Account contact(String user)
    {
        RosterNode node = session.getNode(user);
        if(node == null)
        {
            ServerEntry entry = new ServerEntry(session, user);
            // A sender not in the roster is added with the id as name, so its text is kept.
            entry.configure(0, 0, user, false);
            session.register(entry);
            node = entry;
        }
        return node;
    }

    /** The value of the first field of that type in the data, or null. */
    static byte[] field(byte data[], int type)
    {
        int offset = 0;
        byte value[];
        while((value = ByteWriter.readBlock(data, offset)) != null)
        {
            // The type is each field's first 2 bytes; on a miss the scan skips 4 + value length:
            // 00 01 00 03 xx xx xx moves offset by 7.
            if(ByteWriter.readUShort(data, offset) == type)
                return value;
            offset += 4 + value.length;
        }
        return null;
    }

    public ConnectionWorker link;
    public volatile boolean active;
    private final AccountGroup session;
    final Task task;
    private volatile boolean stopped;
}
