package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small working stand-in for the messaging service the client signs on to, which can't be had.
 * It is written from what the client sends and waits for: accounts from a text file, the plain and
 * the hashed sign-on with real checks, cookies, the contact list, presence, and messages (kept for
 * users who are away until they ask for them).
 *
 * One port speaks plain frames (2A, channel, sequence(2), length(2), body); the other puts a 2-byte
 * little-endian length before each frame. Both listen on the loopback address only.
 *
 * Run: java stubs/StandInServer.java [accounts.txt] [plainPort] [framedPort]
 */
public final class StandInServer {

    /** The key the client xors its password with in the plain sign-on. */
    private static final byte[] KEY = {0x5C, 0x21, 0x7E, 0x13, 0x46, 0x6B, 0x38};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> cookies = new HashMap<>();
    private final Map<String, Client> online = new HashMap<>();
    private final Map<String, List<byte[]>> stored = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private ServerSocket plain;
    private ServerSocket framed;

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? args[0] : "stubs/accounts.txt",
                args.length > 1 ? Integer.parseInt(args[1]) : 5190,
                args.length > 2 ? Integer.parseInt(args[2]) : 5191);
        System.out.println("plain frames on " + server.plainPort() + ", framed on "
                + server.framedPort());
    }

    /** Reads the accounts and listens; a port of 0 takes any free one. */
    public static StandInServer start(String accountsPath, int plainPort, int framedPort)
            throws IOException {
        StandInServer server = new StandInServer();
        for (String line : Files.readAllLines(Paths.get(accountsPath), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3 || words[0].startsWith("#")) {
                continue;
            }
            Account account = new Account(words[1], words[2]);
            for (int i = 3; i < words.length; i++) {
                String[] group = words[i].split("=", 2);
                account.groups.put(group[0], group.length < 2 || group[1].isEmpty()
                        ? new ArrayList<>() : Arrays.asList(group[1].split(",")));
            }
            server.accounts.put(words[0], account);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.plain = new ServerSocket(plainPort, 50, loopback);
        server.framed = new ServerSocket(framedPort, 50, loopback);
        server.listen(server.plain, false);
        server.listen(server.framed, true);
        return server;
    }

    public int plainPort() {
        return plain.getLocalPort();
    }

    public int framedPort() {
        return framed.getLocalPort();
    }

    public void stop() {
        close(plain);
        close(framed);
        synchronized (this) {
            for (Client client : clients) {
                close(client.socket);
            }
        }
    }

    private void listen(ServerSocket server, boolean withLength) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Client client = new Client(server.accept(), withLength);
                    synchronized (this) {
                        clients.add(client);
                    }
                    new Thread(client).start();
                }
            } catch (IOException stopped) {
                // the server socket was closed
            }
        });
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static final class Account {
        final String password;
        final String nickname;
        final Map<String, List<String>> groups = new LinkedHashMap<>();

        Account(String password, String nickname) {
            this.password = password;
            this.nickname = nickname;
        }

        boolean lists(String user) {
            for (List<String> contacts : groups.values()) {
                if (contacts.contains(user)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One client connection, served on its own thread. */
    private final class Client implements Runnable {
        final Socket socket;
        final boolean withLength;
        OutputStream out;
        int sequence = RANDOM.nextInt(0x10000);
        String user;
        int status;
        String key;
        String keyUser;

        Client(Socket socket, boolean withLength) {
            this.socket = socket;
            this.withLength = withLength;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                send(1, new byte[] {0, 0, 0, 1});
                boolean going = true;
                while (going) {
                    byte[] header = new byte[6];
                    byte[] body;
                    if (withLength) {
                        byte[] frame = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                        in.readFully(frame);
                        header = Arrays.copyOf(frame, 6);
                        body = Arrays.copyOfRange(frame, Math.min(6, frame.length), frame.length);
                    } else {
                        in.readFully(header);
                        body = new byte[u16(header, 4)];
                        in.readFully(body);
                    }
                    if (header[0] != 0x2A) {
                        break;
                    }
                    going = handle(header[1], body);
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or sent something this server does not read
            } finally {
                close(socket);
                goOffline();
            }
        }

        /** Returns false when the connection is to be closed. */
        private boolean handle(int channel, byte[] body) throws IOException {
            if (channel == 1) {
                return signOn(fields(body, 4));
            } else if (channel == 2 && body.length >= 10) {
                return packet(u16(body, 0), u16(body, 2), u16(body, 6) << 16
                        | u16(body, 8), Arrays.copyOfRange(body, 10, body.length));
            }
            return channel != 4;
        }

        private boolean signOn(Map<Integer, byte[]> fields) throws IOException {
            if (fields.containsKey(6)) {
                synchronized (StandInServer.this) {
                    user = cookies.get(hex(fields.get(6)));
                }
                if (user == null) {
                    send(4, new Out().field(8, 4).field(4, utf8("unknown cookie")).done());
                    return false;
                }
                Out families = new Out();
                for (int family : new int[] {1, 2, 3, 4, 19, 21, 23}) {
                    families.u16(family);
                }
                sendPacket(1, 3, 0, families.done());
            } else if (fields.containsKey(1) && fields.containsKey(2)) {
                String name = text(fields.get(1));
                byte[] password = fields.get(2);
                for (int i = 0; i < password.length; i++) {
                    password[i] ^= KEY[i % KEY.length];
                }
                Account account = accounts.get(name);
                send(4, answer(name, account != null
                        && Arrays.equals(password, utf8(account.password))));
                return false;
            }
            return true;
        }

        private boolean packet(int family, int command, int id, byte[] data) throws IOException {
            Map<Integer, byte[]> fields = fields(data, 0);
            if (family == 23 && command == 6) {
                keyUser = new String(data, 3, u16(data, 1), StandardCharsets.UTF_8);
                key = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
                sendPacket(23, 7, id, new Out().string(key).done());
            } else if (family == 23 && command == 2) {
                String name = text(fields.get(1));
                Account account = accounts.get(name);
                boolean good = account != null && key != null && name.equals(keyUser)
                        && Arrays.equals(fields.get(37), md5(concat(utf8(key),
                                md5(utf8(account.password)))));
                byte[] answer = answer(name, good);
                sendPacket(23, 3, id, answer);
                send(4, answer);
                return false;
            } else if (user == null) {
                return true;
            } else if (family == 1 && command == 23) {
                sendPacket(1, 24, id, new byte[0]);
                sendPacket(1, 19, id, new byte[0]);
            } else if (family == 1 && command == 6) {
                sendPacket(1, 7, id, new Out().u16(0).done());
            } else if (family == 1 && command == 30) {
                goOnline(u16(fields.get(6), 0));
            } else if (family == 19 && command == 4) {
                sendPacket(19, 6, id, roster(accounts.get(user)));
            } else if (family == 4 && command == 6) {
                deliver(text(fields.get(1)), new Out().field(1, utf8(user))
                        .field(2, fields.get(2)).done());
            } else if (family == 21 && command == 2 && u16(fields.get(2), 0) == 60) {
                List<byte[]> messages;
                synchronized (StandInServer.this) {
                    messages = stored.remove(user);
                }
                for (byte[] message : messages == null ? new ArrayList<byte[]>() : messages) {
                    sendPacket(4, 7, id, message);
                }
            } else if (family == 2 && command == 2 || family == 3 && command == 2
                    || family == 4 && command == 4 || family == 9 && command == 2) {
                // the limits of a family: answered empty, so the client goes on after the list
                sendPacket(family, command + 1, id, new byte[0]);
            }
            return true;
        }

        /** Fields 1 user, 5 address, 6 cookie; or 8 error code and 4 text. */
        private byte[] answer(String name, boolean passwordGood) {
            if (!accounts.containsKey(name)) {
                return new Out().field(8, 7).field(4, utf8("unknown user")).done();
            }
            if (!passwordGood) {
                return new Out().field(8, 5).field(4, utf8("bad password")).done();
            }
            byte[] cookie = new byte[16];
            RANDOM.nextBytes(cookie);
            synchronized (StandInServer.this) {
                cookies.put(hex(cookie), name);
            }
            return new Out().field(1, utf8(name))
                    .field(5, utf8("localhost:" + socket.getLocalPort())).field(6, cookie).done();
        }

        /** Groups (type 1) and their contacts (type 0), then a 4-byte timestamp. */
        private byte[] roster(Account account) {
            Out items = new Out();
            int count = 0;
            int groupId = 0;
            int itemId = 0;
            for (Map.Entry<String, List<String>> group : account.groups.entrySet()) {
                groupId++;
                items.string(group.getKey()).u16(groupId).u16(0).u16(1).u16(0);
                count++;
                for (String contact : group.getValue()) {
                    Account known = accounts.get(contact);
                    byte[] data = known == null ? new byte[0]
                            : new Out().field(305, utf8(known.nickname)).done();
                    items.string(contact).u16(groupId).u16(++itemId).u16(0).u16(data.length)
                            .bytes(data);
                    count++;
                }
            }
            int now = (int) (System.currentTimeMillis() / 1000);
            return new Out().u8(0).u16(count).bytes(items.done()).u16(now >>> 16).u16(now).done();
        }

        private void goOnline(int newStatus) throws IOException {
            synchronized (StandInServer.this) {
                status = newStatus;
                online.put(user, this);
                for (List<String> contacts : accounts.get(user).groups.values()) {
                    for (String contact : contacts) {
                        Client other = online.get(contact);
                        if (other != null && other != this) {
                            sendPacket(3, 11, 0, presence(contact, other.status));
                        }
                    }
                }
                tellWatchers(11, presence(user, status));
            }
        }

        private void goOffline() {
            synchronized (StandInServer.this) {
                clients.remove(this);
                if (user != null && online.get(user) == this) {
                    online.remove(user);
                    tellWatchers(12, new Out().field(1, utf8(user)).done());
                }
            }
        }

        /** Sends family 3 to every other online user whose list has this user. */
        private void tellWatchers(int command, byte[] data) {
            for (Map.Entry<String, Client> entry : online.entrySet()) {
                Client other = entry.getValue();
                if (other != this && accounts.get(entry.getKey()).lists(user)) {
                    try {
                        other.sendPacket(3, command, 0, data);
                    } catch (IOException gone) {
                        close(other.socket);
                    }
                }
            }
        }

        private byte[] presence(String name, int userStatus) {
            return new Out().field(1, utf8(name)).field(6, userStatus).done();
        }

        private void deliver(String to, byte[] message) throws IOException {
            synchronized (StandInServer.this) {
                Client other = online.get(to);
                if (other != null) {
                    other.sendPacket(4, 7, 0, message);
                } else if (accounts.containsKey(to)) {
                    stored.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
                }
            }
        }

        void sendPacket(int family, int command, int id, byte[] data) throws IOException {
            send(2, new Out().u16(family).u16(command).u16(0).u16(id >>> 16).u16(id).bytes(data)
                    .done());
        }

        synchronized void send(int channel, byte[] body) throws IOException {
            Out frame = new Out();
            if (withLength) {
                frame.u8(6 + body.length).u8(6 + body.length >> 8);
            }
            frame.u8(0x2A).u8(channel).u16(sequence++).u16(body.length).bytes(body);
            out.write(frame.done());
            out.flush();
        }
    }

    /** Big-endian bytes. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out u8(int value) {
            bytes.write(value);
            return this;
        }

        Out u16(int value) {
            return u8(value >> 8).u8(value);
        }

        Out bytes(byte[] data) {
            bytes.write(data, 0, data.length);
            return this;
        }

        Out string(String s) {
            byte[] data = utf8(s);
            return u16(data.length).bytes(data);
        }

        Out field(int type, byte[] value) {
            return u16(type).u16(value.length).bytes(value);
        }

        Out field(int type, int value) {
            return u16(type).u16(2).u16(value);
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }

    /** The fields from off on, by type; a field running past the end ends the list. */
    private static Map<Integer, byte[]> fields(byte[] b, int off) {
        Map<Integer, byte[]> fields = new HashMap<>();
        while (off + 4 <= b.length && off + 4 + u16(b, off + 2) <= b.length) {
            int length = u16(b, off + 2);
            fields.put(u16(b, off), Arrays.copyOfRange(b, off + 4, off + 4 + length));
            off += 4 + length;
        }
        return fields;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
