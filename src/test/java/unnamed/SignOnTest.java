package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/** Sign-on from the home view against the stand-in server. */
public class SignOnTest
{

    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        Midp.init();
        // The server and the MIDlet are shared by every test class, so later calls only make sure
        // MIDP is set up.
        if(server != null)
            return;
        server = StandInServer.start("stubs/accounts.txt", 0, 0);
        // Preference 174 stays 0 except inside the version-check test, which sets it to 1 and
        // restores 0 in its finally block.
        Preferences.setInt(174, 0);
        if(App.instance == null)
            new App().startApp();
    }

    @After
    public void signOff() throws Exception
    {
        App.session.abort();
        Preferences.setInt(144, 0);
        Preferences.setInt(Preferences.KIND, 0);
    }

    /** Signs the MIDlet on as the form does and waits until it is on or has stopped. */
    static void signOn(String user, String password, String address) throws Exception
    {
        Diagnostics.lines.removeAllElements();
        Preferences.setString(Preferences.SERVER, address);
        App.session.user = user;
        App.session.cache = password;
        App.home.signOn();
        waitFor(App.session);
    }

    static void waitFor(AccountGroup session) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 40000;
        // Waits until the engine is gone (stopped) or active, for at most 40 s. The extra 200 ms
        // lets roster and presence updates that follow the sign-on arrive.
        while(session.engine != null && !session.engine.active && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Thread.sleep(200);
    }

    static String local(int port)
    {
        return "localhost:" + port;
    }

    static boolean logged(String text)
    {
        // Vector.toString joins all lines, so the search also matches text spread across entries.
        return Diagnostics.lines.toString().indexOf(text) >= 0;
    }

    /** A second user signed on beside the MIDlet, through the same classes. */
    static AccountGroup other(String user, String password) throws Exception
    {
        AccountGroup other = new AccountGroup();
        other.user = user;
        // Bypasses the home view: the session gets its own Engine with its own login, so it does
        // not touch App.session.
        new Engine(other, new LoginSession(user, password, local(server.plainPort()))).start();
        waitFor(other);
        return other;
    }

    @Test
    public void plainSignOnFillsTheRosterWithPresenceAndKeepsIt() throws Exception
    {
        AccountGroup bob = other("1002", "pass2");
        signOn("1001", "secret", local(server.plainPort()));
        assertTrue(App.session.engine.active);
        assertEquals("1001", App.home.getTitle());
        // Three items are expected on the home view after sign-on, and 1002 is online because bob
        // signed on first.
        assertEquals(3, App.home.getItemCount());
        RosterNode node = App.session.getNode("1002");
        assertEquals("Bob", node.getDisplayName());
        assertTrue(node.getStatus() > 0);
        assertEquals(0, App.session.getNode("1003").getStatus());
        bob.abort();
        // Gives the server time to send bob's sign-off as presence, which drops node 1002 to
        // status 0.
        Thread.sleep(500);
        assertEquals(0, node.getStatus());
        // load() reads what the session stored, so the roster names and groups persist after
        // sign-on.
        AccountGroup kept = AccountGroup.load();
        assertEquals("Carol", kept.getNode("1003").getDisplayName());
        assertEquals("Friends", ((SessionItem)kept.groups.elementAt(0)).name);
    }

    @Test
    public void anotherUserStartsFromAnEmptyRoster() throws Exception
    {
        signOn("1003", "pass3", local(server.plainPort()));
        // Opens a chat as 1003, so the next user would see a leftover entry if the roster were not
        // reset.
        App.session.getNode("1002").open();
        App.session.abort();
        Preferences.setString(Preferences.USER, "1002");
        App.session.cache = "pass2";
        // Menu id 1 shows the sign-on form, and confirming it signs on as the stored user 1002.
        App.home.menuSelected(null, 1);
        App.home.commandAction(((InputForm)HistoryTest.shown()).okCommand, null);
        waitFor(App.session);
        assertEquals(1, App.session.accounts.size());
        assertNull(App.session.getNode("1002"));
    }

    @Test
    public void hashedSignOn() throws Exception
    {
        Preferences.setInt(144, 1);
        signOn("1001", "secret", local(server.plainPort()));
        assertTrue(App.session.isLoggedIn());
    }

    @Test
    public void kindTwoCarriesFramesThroughSocketTransport() throws Exception
    {
        Preferences.setInt(Preferences.KIND, 2);
        signOn("1001", "secret", local(server.framedPort()));
        assertTrue(App.session.isLoggedIn());
    }

    @Test
    public void kindOneGoesThroughAnHttpProxy() throws Exception
    {
        File conf = File.createTempFile("tinyproxy", ".conf");
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        FileWriter out = new FileWriter(conf);
        out.write("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n");
        out.close();
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).start();
        try
        {
            Thread.sleep(500);
            Preferences.setInt(Preferences.KIND, 1);
            Preferences.setString(Preferences.PROXY, local(port));
            signOn("1001", "secret", local(server.plainPort()));
            assertTrue(App.session.isLoggedIn());
        }
        finally
        {
            proxy.destroy();
        }
    }

    @Test
    public void theErrorsOfTheSignOnAreShown() throws Exception
    {
        // An empty password fails with 117 before any engine is kept.
        signOn("1001", "", local(server.plainPort()));
        assertTrue(logged("error 117"));
        assertNull(App.session.engine);

        // A wrong password gives 111 and also clears the cached password.
        signOn("1001", "wrong", local(server.plainPort()));
        assertTrue(logged("error 111"));
        assertNull(App.session.cache);

        signOn("9999", "secret", local(server.plainPort()));
        assertTrue(logged("error 112"));

        // Binding and closing a port leaves one with no listener, so the connection is refused and
        // gives 125.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        signOn("1001", "secret", local(port));
        assertTrue(logged("error 125"));
        assertFalse(App.session.isLoggedIn());
    }

    @Test
    public void noAnswerEndsIn118AndSignOffCancels() throws Exception
    {
        // The socket accepts connections but never answers, so the sign-on times out with 118.
        ServerSocket silent = new ServerSocket(0);
        signOn("1001", "secret", local(silent.getLocalPort()));
        assertTrue(logged("error 118"));

        Diagnostics.lines.removeAllElements();
        App.session.cache = "secret";
        App.home.signOn();
        Thread.sleep(3000);
        // Menu id 2 during a pending sign-on must drop the engine and log no error in the next 500
        // ms.
        App.home.menuSelected(null, 2);
        assertNull(App.session.engine);
        Thread.sleep(500);
        assertFalse(logged("error"));
        silent.close();
    }

    @Test
    public void theWeeklyCheckTellsOfAnotherVersionAndStoresTheNextDay() throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers with version "2.0" and a notes line, the form the check reads.
        http.createContext("/v", exchange -> {
            byte body[] = "2.0\r\nnotes\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try
        {
            Preferences.setString(Preferences.CHECK_ADDRESS, "http://" + local(http.getAddress().getPort()) + "/v");
            // Preference 19 holds the running version, "1.0" in prefs.txt; 64 at 0 makes the check
            // due now.
            Preferences.setString(19, "1.0");
            Preferences.setInt(174, 1);
            Preferences.setInt(64, 0);
            signOn("1001", "secret", local(server.plainPort()));
            for(int i = 0; i < 250 && !DailyCheck.isDone(); i++)
                Thread.sleep(20);
            assertTrue(logged("new version 2.0"));
            // Day number since the epoch: the check stores today plus 6 in preference 64 as the
            // next due day.
            int today = (int)(System.currentTimeMillis() / 86400000L);
            assertEquals(today + 6, Preferences.getInt(64));
            Preferences.setString(19, "2.0");
            Diagnostics.lines.removeAllElements();
            // With the running version equal to the offered one, a direct run logs no "new
            // version".
            new DailyCheck(0).run();
            assertFalse(logged("new version"));
        }
        finally
        {
            Preferences.setInt(174, 0);
            http.stop(0);
        }
    }
}
