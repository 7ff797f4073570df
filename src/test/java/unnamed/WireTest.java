/*
 * Tests the client's wire layer against one StandInServer that is started for the whole class and
 * stopped after it. The tests cover frames parsed and written back, length-checked block reads,
 * connection workers on the plain and the length-prefixed port, connecting to a closed port, and
 * how a socket transport behaves when it is closed or its peer resets. The worker tests read the
 * server's ports, so setUp must run first. Replies are awaited through next, which waits up to
 * about five seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer;

public class WireTest
{

    private static StandInServer server;

    @BeforeClass
    public static void setUp() throws Exception
    {
        Midp.init();
        // Ports of 0 let the server take any free ones, which the tests then read back through
        // plainPort and framedPort.
        server = StandInServer.start("stubs/accounts.txt", 0, 0);
    }

    @AfterClass
    public static void tearDown()
    {
        server.stop();
    }

    @Test
    public void signOffFramesParseAndWriteBack() throws Exception
    {
        ByteWriter cookie = new ByteWriter();
        cookie.writeField(1, ByteStrings.encode("J\u00fcrgen"));
        cookie.writeField(5, ByteStrings.encode("h\u00f6st:5190"));
        cookie.writeField(6, new byte[] { 9, 8, 7 });
        ByteWriter error = new ByteWriter();
        error.writeField(8, 5);
        error.writeField(4, ByteStrings.encode("\u043f\u0430\u0440\u043e\u043b\u044c"));
        byte bodies[][] = { cookie.toByteArray(), error.toByteArray(), new byte[0] };
        // Body i is expected to parse as kind i: the cookie answer as 1, the error as 2 and the
        // empty body as 3.
        for(int kind = 1; kind <= 3; kind++)
        {
            // The header takes six bytes: 0x2A, channel 4, a sequence of zero in bytes 2 and 3,
            // and the body length at offset 4. For the empty body the frame is just those six
            // bytes, with length 0.
            byte frame[] = new byte[6 + bodies[kind - 1].length];
            frame[0] = 0x2A;
            frame[1] = 4;
            ByteWriter.writeShort(frame, 4, bodies[kind - 1].length);
            System.arraycopy(bodies[kind - 1], 0, frame, 6, bodies[kind - 1].length);
            ProtocolMessage message = (ProtocolMessage)Message.parse(frame, bodies[kind - 1]);
            assertEquals(kind, message.getKind());
            // Writing back must reproduce the whole frame byte for byte, the zero sequence
            // included.
            assertArrayEquals(frame, message.toBytes());
        }
    }

    @Test
    public void readBlockGivesNullForFieldPastEnd()
    {
        // Bytes 0,1 give type 1 and bytes 0,2 give length 2, so the value is 1,2. With length 3,
        // only two bytes follow the four-byte head, so null is expected.
        assertArrayEquals(new byte[] { 1, 2 }, ByteWriter.readBlock(new byte[] { 0, 1, 0, 2, 1, 2 }, 0));
        assertNull(ByteWriter.readBlock(new byte[] { 0, 1, 0, 3, 1, 2 }, 0));
    }

    /** Kind 0 on the plain port and kind 2 on the framed one: hello in, plain sign-on out and back. */
    @Test
    public void workersDeliverHelloAndSignOn() throws Exception
    {
        // Ports are indexed by kind, and index 1 is never read because only kinds 0 and 2 run.
        int ports[] = { server.plainPort(), 0, server.framedPort() };
        for(int kind = 0; kind <= 2; kind += 2)
        {
            ConnectionWorker worker = ConnectionWorker.create(kind);
            final AtomicInteger changes = new AtomicInteger();
            final AtomicInteger errors = new AtomicInteger();
            worker.setListener(new WorkerListener()
            {
                public void onChanged()
                {
                    changes.incrementAndGet();
                }

                public void onError(ProtocolException error)
                {
                    errors.incrementAndGet();
                }
            });
            worker.connect("localhost:" + ports[kind]);
            AuthMessage hello = (AuthMessage)next(worker);
            assertEquals(1, hello.getStage());
            assertTrue(changes.get() > 0);
            worker.sendMessage(new AuthMessage("1002", "pass2"));
            ProtocolMessage reply = (ProtocolMessage)next(worker);
            assertEquals(1, reply.getKind());
            // The server answers with field 5 set to "localhost:" and the port the client reached,
            // so each kind must see its own port.
            assertEquals("localhost:" + ports[kind], reply.headers);
            worker.stop();
            // Errors are read after stop, so stopping the worker must not report one.
            assertEquals(0, errors.get());
        }
    }

    @Test
    public void connectToClosedPortThrows() throws Exception
    {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        // Binding to port 0 and closing the socket at once leaves a port with no listener.
        socket.close();
        for(int kind = 0; kind <= 2; kind += 2)
        {
            try
            {
                ConnectionWorker.create(kind).connect("localhost:" + port);
                // fail throws an AssertionError, which the catch below does not take.
                fail("kind " + kind + " connected to a closed port");
            }
            catch(ProtocolException expected) { }
        }
    }

    /** Polling before reading (166): the reader ends once closed, and a failed send throws. */
    @Test
    public void transportEndsWhenClosedAndTellsOfAFailedSend() throws Exception
    {
        Preferences.setInt(166, 1);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try
        {
            SocketTransport transport = new SocketTransport(null);
            transport.connect("localhost:" + server.getLocalPort());
            Socket peer = server.accept();
            // This gives the transport's reader time to start before it is closed.
            Thread.sleep(300);
            transport.closed = true;
            peer.setSoTimeout(2000);
            // The transport must close its socket within the two-second timeout; a timeout would
            // throw and fail the test.
            assertEquals(-1, peer.getInputStream().read());

            transport = new SocketTransport(null);
            transport.connect("localhost:" + server.getLocalPort());
            peer = server.accept();
            // A linger of 0 makes close send a reset instead of a normal close, so the transport's
            // next write fails instead of being buffered.
            peer.setSoLinger(true, 0);
            peer.close();
            Thread.sleep(300);
            try
            {
                transport.send(new Frame(new byte[] { 1 }));
                fail("a failed send was taken as sent");
            }
            catch(ProtocolException expected) { }
        }
        finally
        {
            // The preference is put back so that later tests run without polling.
            Preferences.setInt(166, 0);
            server.close();
        }
    }

    private static Message next(ConnectionWorker worker) throws InterruptedException
    {
        Message message = null;
        // Polls up to 250 times, 20 ms apart, which is about five seconds. It returns null if
        // nothing comes, and the caller's next use of that null then fails the test.
        for(int i = 0; i < 250 && (message = worker.poll()) == null; i++)
            Thread.sleep(20);
        return message;
    }
}
