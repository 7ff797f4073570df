/*
 * Runs a multi-step login as a numbered state machine: the constructor checks the credentials,
 * connect() opens the link to host, and each later message passed to handleMessage moves state
 * from 1 up to 10, sending authentication, credential and setup packets. In state 3 it can
 * reconnect to a session address sent by the server. In state 8, handleConfigMessage parses the
 * entry list into the hashtables and vectors, pushes them to the session and moves on to state 9.
 * handleMessage and connect refresh state, busy and lastActivityTime, which isTimedOut reads to
 * fail the session after timeoutMillis of idle time, and getProgress maps state to a percentage.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LoginSession extends Task {

    /**
     * Iterated in state 5 to build that step's packet body.
     */
    private static short[] EMPTY_SHORTS = new short[0];

    /**
     * Maps an entry name to the flags value of a type 14 record; read back by lookupCount when
     * counts are applied to entries.
     */
    private Hashtable hiddenCounts = new Hashtable();

    /**
     * Maps an entry name to the flags value of a type 3 record.
     */
    private Hashtable unreadCounts = new Hashtable();

    /**
     * Maps an entry name to the flags value of a type 2 record.
     */
    private Hashtable seenCounts = new Hashtable();

    /**
     * ServerEntry objects built from type 0 records, kept across list packets until they are
     * pushed to the session.
     */
    private Vector entries = new Vector();

    /**
     * Session items from type 1 records with a nonzero id.
     */
    private Vector sessionItems = new Vector();

    /**
     * Four-byte value read after the last record of a list packet and passed to updateCounts.
     */
    private int timestamp;

    /**
     * Record count from the latest list packet header, also passed to updateCounts.
     */
    private int entryCount;

    /**
     * Set only by cancel(2); once set, handleMessage ignores messages and a pending retry loop
     * returns without connecting.
     */
    private volatile boolean cancelled = false;

    private static byte[] payload = new byte[0];

    /**
     * Idle limit of 20 seconds, used both to stop connection retries and by isTimedOut.
     */
    private static int timeoutMillis = 20000;

    /**
     * Appended after the encrypted password before the second encryption in state 2.
     */
    private static final byte[] trailer = new byte[0];

    private String userName;

    private String password;

    private String host;

    /**
     * -1 means failed; 0 to 10 are the login steps, each handled by one branch of handleMessage.
     */
    private volatile int state;

    /**
     * Refreshed on every step; isTimedOut compares it with the current time.
     */
    private long lastActivityTime = 0L;

    /**
     * True while connecting or handling a message, so isTimedOut does not fail the session in the
     * middle of a step.
     */
    private volatile boolean busy;

    /**
     * Address for the second connection, taken from field 5 or from a kind 1 message's headers.
     */
    private String sessionId;

    /**
     * Sent back to the server in state 4 once the second connection is up.
     */
    private byte[] challenge;

    public LoginSession(String userName, String password, String host)
            throws ProtocolException {
        this.userName = userName;
        this.password = password;
        this.host = host;
        // Starting the clock here makes the idle timeout count from construction.
        lastActivityTime = System.currentTimeMillis();
        // An empty user name or password fails at once with code 117 and marks the session failed;
        // a null one throws NullPointerException from length().
        if (userName.length() == 0 || password.length() == 0) {
            state = -1;
            throw new ProtocolException(117, 0, 0);
        }
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean isOpen() {
        return true;
    }

    private void connectWithRetry(String address) throws ProtocolException {
        // Each attempt sleeps 2 seconds first, including the first one. A retry count of zero or
        // less skips the loop and returns without connecting.
        int retries = super.connection.link.getRetryCount();
        while (retries > 0) {
            try { Thread.sleep(2000L); } catch (Exception ignored) {}
            // Refreshed before every attempt, so the timeout check below measures how long this
            // single attempt took.
            lastActivityTime = System.currentTimeMillis();
            if (cancelled) {
                return;
            }
            try {
                super.connection.link.connect(address);
                return;
            } catch (ProtocolException error) {
                // The link is stopped after each failed attempt before the next one. With a retry
                // count of 3, the third failure rethrows; an attempt that overruns timeoutMillis
                // rethrows at once.
                super.connection.link.stop();
                if (retries <= 1
                        || lastActivityTime + timeoutMillis
                                < System.currentTimeMillis()) {
                    state = -1;
                    throw error;
                }
                retries--;
            }
        }
    }

    public final void connect() throws ProtocolException {
        // busy keeps isTimedOut from failing the session during the retry sleeps; a thrown failure
        // leaves state at -1, set in connectWithRetry.
        busy = true;
        state = 0;
        lastActivityTime = System.currentTimeMillis();
        connectWithRetry(host);
        state = 1;
        busy = false;
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Returns whether the message was consumed. Some states act on any message, which only serves
     * as a trigger, and leave the return value false.
     */
    public final boolean handleMessage(Message message) throws ProtocolException {
        if (cancelled) {
            return false;
        }
        busy = true;
        lastActivityTime = System.currentTimeMillis();
        try {
            boolean handled = false;
            // State 1 waits for the first-stage AuthMessage. Preference 144 picks the packet-based
            // login, which goes through state 2, instead of sending the credentials directly and
            // going to state 3.
            if (1 == state) {
                if (message instanceof AuthMessage
                        && 1 == ((AuthMessage) message).getStage()) {
                    if (Preferences.isEnabled(144)) {
                        send(new AuthMessage());
                        ByteWriter writer = new ByteWriter();
                        writer.writeByte(1);
                        writer.writeString(userName);
                        byte[] body = new byte[0];
                        writer.writeField(75, body);
                        // Group 23, command 6 carries the user name; state 2 expects the reply as
                        // group 23, command 7.
                        send(new Packet(23, 6, -1L, writer.toByteArray()));
                        state = 2;
                    } else {
                        send(new AuthMessage(userName, password));
                        state = 3;
                    }
                    handled = true;
                }
            } else if (2 == state) {
                // Any other packet in state 2 is error 100. A message that is not a Packet is
                // still reported as handled and leaves the state unchanged.
                if (message instanceof Packet) {
                    Packet packet = (Packet) message;
                    if (23 != packet.group || 7 != packet.command) {
                        throw new ProtocolException(100, 0, 0);
                    }
                    ByteWriter writer = new ByteWriter();
                    writer.writeField(1, userName.getBytes());
                    byte[] body = packet.getBody();
                    // The reply body starts with a two-byte length followed by that many key
                    // bytes; for a length of 16, bytes 2 to 17 are copied.
                    int length = ByteWriter.readUShort(body, 0);
                    byte[] keyData = new byte[length];
                    System.arraycopy(body, 2, keyData, 0, length);
                    // The password is encrypted, joined after the key bytes and before the
                    // trailer, and the whole buffer is encrypted again into field 37.
                    byte[] passBytes = ByteStrings.encodeString(password);
                    Cipher cipher = new Cipher();
                    byte[] encrypted = cipher.encrypt(passBytes);
                    byte[] result = new byte[keyData.length + encrypted.length
                            + trailer.length];
                    System.arraycopy(keyData, 0, result, 0, keyData.length);
                    int offset = keyData.length;
                    System.arraycopy(encrypted, 0, result, offset,
                            encrypted.length);
                    offset += encrypted.length;
                    System.arraycopy(trailer, 0, result, offset, trailer.length);
                    Cipher cipher2 = new Cipher();
                    byte[] finalData = cipher2.encrypt(result);
                    writer.writeField(37, finalData);
                    AuthMessage.writeCredentials(writer, true);
                    send(new Packet(23, 2, -1L, writer.toByteArray()));
                    state = 3;
                }
                handled = true;
            } else if (3 == state) {
                // -1 means the server reported no error for this message.
                int errorCode = -1;
                if (Preferences.isEnabled(144)) {
                    if (message instanceof Packet) {
                        Packet packet = (Packet) message;
                        if (23 == packet.group && 3 == packet.command) {
                            byte[] body = packet.getBody();
                            int offset = 0;
                            // Each field is a four-byte header, whose first two bytes are read as
                            // the id, followed by the block returned by readBlock. Field 5 is the
                            // session address, 6 the challenge and 8 an error code.
                            while (offset < body.length) {
                                byte[] fieldData = ByteWriter.readBlock(body,
                                        offset);
                                int fieldId = ByteWriter.readUShort(body, offset);
                                offset += 4 + fieldData.length;
                                if (5 == fieldId) {
                                    sessionId = ByteStrings.decodeString(fieldData);
                                } else if (6 == fieldId) {
                                    challenge = fieldData;
                                } else if (8 == fieldId) {
                                    errorCode = ByteWriter.readUShort(fieldData, 0);
                                }
                            }
                        }
                    } else if (message instanceof ProtocolMessage) {
                        handled = true;
                    }
                } else if (message instanceof ProtocolMessage) {
                    // Without preference 144, a kind 1 message carries the challenge in its
                    // payload and the session address in its headers, while kind 2 carries an
                    // error code.
                    ProtocolMessage msg = (ProtocolMessage) message;
                    if (1 == msg.getKind()) {
                        byte[] chal = null;
                        if (msg.getKind() == 1) {
                            chal = new byte[msg.payload.length];
                            System.arraycopy(msg.payload, 0, chal, 0,
                                    msg.payload.length);
                        }
                        challenge = chal;
                        sessionId = msg.getKind() == 1 ? msg.headers : null;
                    } else if (2 == msg.getKind()) {
                        errorCode = msg.getCode();
                    }
                    handled = true;
                }
                // Server codes are grouped into local error codes; for example, server code 5
                // becomes 111, which also clears the owner's cache, and unlisted codes become 100.
                // The original code travels as the second constructor argument.
                if (-1 != errorCode) {
                    int mappedError = 100;
                    switch (errorCode) {
                        case 1:
                            mappedError = 110;
                            break;
                        case 4:
                        case 5:
                            mappedError = 111;
                            break;
                        case 7:
                        case 8:
                            mappedError = 112;
                            break;
                        case 21:
                        case 22:
                            mappedError = 113;
                            break;
                        case 24:
                        case 29:
                            mappedError = 114;
                            break;
                        default:
                            break;
                    }
                    if (111 == mappedError) {
                        getOwner().cache = null;
                    }
                    throw new ProtocolException(mappedError, errorCode, 0);
                }
                // sessionId and challenge are fields, so they persist across messages. The
                // reconnect happens only once both are known and the current message was marked
                // handled.
                if (handled & sessionId != null & challenge != null) {
                    connectWithRetry(sessionId);
                    state = 4;
                }
            } else if (4 == state) {
                // State 4 runs on the new connection and answers its first-stage AuthMessage with
                // the challenge.
                if (message instanceof AuthMessage
                        && ((AuthMessage) message).getStage() == 1) {
                    send(new AuthMessage(challenge));
                    state = 5;
                    handled = true;
                }
            } else if (5 == state) {
                // Any message in state 5 triggers this packet; the next state waits for the
                // server's reply.
                ByteWriter writer = new ByteWriter();
                for (int i = 0; i < EMPTY_SHORTS.length; i++) {
                    writer.writeShort(EMPTY_SHORTS[i]);
                }
                send(new Packet(1, 23, 23L, writer.toByteArray()));
                state = 6;
            } else if (6 == state) {
                if (message instanceof Packet) {
                    Packet packet = (Packet) message;
                    // Only group 1, command 19 moves on; other packets leave state 6 unchanged.
                    if (1 == packet.group && 19 == packet.command) {
                        send(new Packet());
                        state = 7;
                    }
                }
            } else if (7 == state) {
                // Any message in state 7 triggers this whole batch of setup packets, sent without
                // waiting for replies between them.
                ByteWriter writer = new ByteWriter();
                writer.writeByte(1);
                writer.writeByte(2);
                writer.writeByte(3);
                writer.writeByte(4);
                writer.writeByte(5);
                send(new Packet(1, 8, 1867382784L, writer.toByteArray()));
                send(new Packet(1, 14, 735903744L));
                writer = new ByteWriter();
                writer.writeField(11, 255);
                send(new Packet(19, 2, 2L, writer.toByteArray()));
                send(new Packet(19, 4, 123928576L));
                send(new Packet(2, 2, 2L));
                writer = new ByteWriter();
                writer.writeField(5, 11);
                send(new Packet(3, 2, 2L, writer.toByteArray()));
                send(new Packet(4, 4, 4L));
                send(new Packet(9, 2, 2L));
                state = 8;
            } else if (8 == state) {
                if (message instanceof Packet) {
                    Packet packet = (Packet) message;
                    // Only handleConfigMessage moves on from state 8, to state 9, once a list has
                    // been fully delivered.
                    handled = handleConfigMessage(packet);
                }
            } else if (9 == state) {
                // State 9 sends the post-login requests, marks the connection active and reaches
                // state 10, the final state, which no later branch handles.
                byte version = getOwner().getVersion();
                send(MessageFactory.createStatusRequest(super.session, version));
                send(MessageFactory.createSyncRequest(super.session));
                send(MessageFactory.createRefreshRequest(super.session));
                send(MessageFactory.createPingRequest());
                send(new InfoRequest(userName, 60, new byte[0],
                        new byte[0]));
                super.session.connected = Preferences.getInt(91);
                Diagnostics.record((byte) 3);
                super.connection.active = true;
                state = 10;
                if (Preferences.isEnabled(174)
                        && !DailyCheck.isDone()) {
                    // Days since the epoch. If the stored due day is not later than today, the
                    // check runs and the next due day is stored six days ahead; on day 19000 the
                    // next check is due on day 19006.
                    int days = (int) (System.currentTimeMillis() / 86400000L);
                    if (Preferences.getInt(64) <= days) {
                        DailyCheck check = new DailyCheck(0);
                        check.check();
                        days += 6;
                        Preferences.setInt(64, days);
                        Preferences.save();
                    }
                }
            }
            // Every non-throwing path refreshes the activity time and clears busy before
            // returning.
            lastActivityTime = System.currentTimeMillis();
            busy = false;
            return handled;
        } catch (ProtocolException error) {
            busy = false;
            // Only fatal errors end the session; other errors leave state unchanged, so a later
            // message can retry the same step.
            if (error.fatal) {
                state = -1;
            }
            throw error;
        }
    }

    private boolean handleConfigMessage(Packet packet) throws ProtocolException {
        boolean handled = false;
        // Only type 19 packets belong to the list. Status 15 finishes the list without parsing
        // anything, and status 6 carries records.
        if (19 != packet.getType()) {
            return false;
        }
        boolean needsNotification = false;
        if (15 == packet.getStatus()) {
            needsNotification = true;
            handled = true;
        } else if (6 == packet.getStatus()) {
            // An extra value of 1 means more list packets follow, so records accumulate in the
            // fields and the session is not updated yet.
            if (1 != packet.getExtra()) {
                needsNotification = true;
            }
            byte[] body = packet.getBody();
            int offset = 0;
            // Body layout: one skipped byte, a two-byte record count, the records, then a
            // four-byte timestamp. The second argument of error 115 marks the place where parsing
            // failed.
            if (body.length < 3) {
                throw new ProtocolException(115, 0, 0);
            }
            // the leading byte is skipped
            offset++;
            entryCount = ByteWriter.readUShort(body, 1);
            offset += 2;
            for (int i = 0; i < entryCount; i++) {
                if (body.length < offset + 2) {
                    throw new ProtocolException(115, 1, 0);
                }
                int nameLength = ByteWriter.readUShort(body, offset);
                offset += 2;
                // After its two-byte length, a record needs the name plus four two-byte values:
                // item id, flags, type and data length. With the offset at 5 and a name length of
                // 5, the body must be at least 18 bytes long.
                if (body.length < offset + nameLength + 2 + 2 + 2 + 2) {
                    throw new ProtocolException(115, 2, 0);
                }
                String name = ByteStrings.decodeRange(body, offset, nameLength);
                offset += nameLength;
                int itemId = ByteWriter.readUShort(body, offset);
                int flags = ByteWriter.readUShort(body, offset + 2);
                int type = ByteWriter.readUShort(body, offset + 4);
                offset += 6;
                int dataLength = ByteWriter.readUShort(body, offset);
                offset += 2;
                if (body.length < offset + dataLength) {
                    throw new ProtocolException(115, 3, 0);
                }
                // Type 0 data is a run of tags, each four header bytes plus a block. Tag 305
                // overrides the display name and tag 102 sets the seen flag. The tags must use up
                // dataLength exactly, or the packet fails with position 5.
                if (type == 0) {
                    String displayName = name;
                    boolean seenFlag = false;
                    while (dataLength > 0) {
                        byte[] tagData = ByteWriter.readBlock(body, offset);
                        if (tagData == null) {
                            throw new ProtocolException(115, 4, 0);
                        }
                        int tagId = ByteWriter.readUShort(body, offset);
                        if (305 == tagId) {
                            displayName = ByteStrings.decodeString(tagData);
                        } else if (102 == tagId) {
                            seenFlag = true;
                        }
                        dataLength -= 4;
                        dataLength -= tagData.length;
                        offset += 4 + tagData.length;
                    }
                    if (dataLength != 0) {
                        throw new ProtocolException(115, 5, 0);
                    }
                    // An existing session node with this name is reused; otherwise a new entry is
                    // created. Any exception while configuring an entry is swallowed, and parsing
                    // continues with the next record.
                    try {
                        ServerEntry entry = (ServerEntry) super.session.getNode(name);
                        if (entry == null) {
                            entry = new ServerEntry(super.session, name);
                        }
                        // With no display name tag, an existing non-blank display name is kept
                        // instead of being reset to the raw name.
                        if (displayName.equals(name) && !ByteStrings.isBlank(entry.getDisplayName())) {
                            displayName = entry.getDisplayName();
                        }
                        entry.configure(flags, itemId, displayName, seenFlag);
                        entries.addElement(entry);
                    } catch (Exception ignored) {
                    }
                } else if (1 == type) {
                    offset += dataLength;
                    // Records with item id 0 are skipped. An unknown id takes the owner's item for
                    // that name and assigns the id to it.
                    if (itemId != 0) {
                        SessionItem item;
                        if ((item = super.session.getItem(itemId)) == null) {
                            item = getOwner().getItem(name);
                            item.setId(itemId);
                        }
                        item.setName(name);
                        // This literal name gets status 1, and every other item gets 127.
                        if ("Not In List".equals(name)) {
                            item.setStatus(1);
                        } else {
                            item.setStatus(127);
                        }
                        sessionItems.addElement(item);
                    }
                } else if (2 == type) {
                    offset += dataLength;
                    // For count records, the flags field holds the count itself; the data is
                    // skipped.
                    seenCounts.put(name, new Integer(flags));
                } else if (3 == type) {
                    offset += dataLength;
                    unreadCounts.put(name, new Integer(flags));
                } else if (14 == type) {
                    offset += dataLength;
                    hiddenCounts.put(name, new Integer(flags));
                } else if (4 == type) {
                    // Type 4 tags follow the same layout as type 0. Tag 202 copies the record's
                    // flags into the session's server id.
                    while (dataLength > 0) {
                        byte[] serverData = ByteWriter.readBlock(body, offset);
                        if (serverData == null) {
                            throw new ProtocolException(115, 110, 0);
                        }
                        int serverTag = ByteWriter.readUShort(body, offset);
                        if (202 == serverTag) {
                            super.session.serverId = flags;
                        }
                        dataLength -= 4;
                        dataLength -= serverData.length;
                        offset += 4 + serverData.length;
                    }
                    if (dataLength != 0) {
                        throw new ProtocolException(115, 111, 0);
                    }
                } else {
                    // Records of unknown types are skipped by their data length.
                    offset += dataLength;
                }
            }
            // Exactly the four timestamp bytes must remain after the last record.
            if (body.length != offset + 4) {
                throw new ProtocolException(115, 6, 0);
            }
            timestamp = (int) ByteWriter.readUInt(body, offset);
            handled = true;
        }
        if (needsNotification) {
            // With preference 147, session nodes missing from the new list are kept and marked
            // with state 2, active and detached from the session. The loop walks backwards over
            // the node vector.
            if (Preferences.isEnabled(147)) {
                Vector nodes = super.session.getNodes();
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    RosterNode node = (RosterNode) nodes.elementAt(i);
                    if (!entries.contains(node)) {
                        node.setActive(true);
                        node.setState((byte) 2, false);
                        node.setSession(null);
                        entries.addElement(node);
                    }
                }
                lastActivityTime = System.currentTimeMillis();
            }
            // Names without a count record get 0 from lookupCount.
            for (int i = 0; i < entries.size(); i++) {
                ServerEntry entry = (ServerEntry) entries.elementAt(i);
                String name = entry.getId();
                entry.setUnreadCount(lookupCount(unreadCounts, name));
                entry.setSeenCount(lookupCount(seenCounts, name));
                entry.setHiddenCount(lookupCount(hiddenCounts, name));
            }
            // The session gets the counts, items and entries and commits them before the follow-up
            // packets are sent.
            super.session.updateCounts(timestamp, entryCount);
            super.session.update(sessionItems, entries);
            super.session.commit();
            send(new Packet(19, 7, new byte[0]));
            ByteWriter writer = new ByteWriter();
            // One of these header bytes is derived from the nickname length and describes the
            // nickname string written right after the block.
            writer.writeBytes(new byte[]{
                    0x00, 0x05, 0x72, 0x75, 0x2D, 0x52, 0x55,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x01,
                    0x00, 0x00, 0x00, 0x02,
                    0x00, 0x00, 0x00, 0x01,
                    0x00, 0x01,
                    0x00, (byte) 0xD1,
                    0x00, (byte) (4 + getOwner().getNickname().length()),
                    0x00, 0x01
            });
            writer.writeString(getOwner().getNickname());
            writer.writeBytes(new byte[]{
                    
            });
            send(new Packet(
                0x25,
                2,
                10646L,
                writer.toByteArray()
            ));
            
            ByteWriter writer2 = new ByteWriter();
            writer2.writeBytes(new byte[]{
                
            });
            send(new Packet(2, 4, 0L, writer2.toByteArray()));
            send(MessageFactory.createPingRequest());
            send(MessageFactory.createSyncRequest(super.session));
            send(new Packet(1, 2, payload));
            send(new Packet(1, 4, 1796931584L, new byte[]{
                    0, (byte) 24
            }));
            String appVersion = Preferences.getString(19);
            String appId = Preferences.getString(20);
            send(MessageFactory.createLoginMessage(getOwner(), appVersion,
                    appId));
            send(MessageFactory.createNoticeMessage(
                    getOwner(), appVersion + " " + appId));
            // The next message of any kind then runs the state 9 branch.
            state = 9;
        }
        return handled;
    }

    /**
     * A missing key counts as 0.
     */
    private static int lookupCount(Hashtable hashtable, String key) {
        Integer value = (Integer) hashtable.get(key);
        if (value == null) {
            return 0;
        }
        return value.intValue();
    }

    public final boolean isAlive() {
        // The session counts as alive when cancelled or when it is still not logged in.
        if (!cancelled && !super.session.isLoggedIn()) {
            return false;
        }
        return true;
    }

    public final boolean isTimedOut() {
        // Only a session that is neither cancelled nor still logging in can time out. A failed one
        // stays failed, and an idle one fails once it is not busy: with lastActivityTime at t and
        // the clock at t + 20001, error 118 is reported.
        if (isAlive()) {
            return false;
        }
        if (state == -1) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (!busy && lastActivityTime + timeoutMillis < now) {
            state = -1;
            reportError(new ProtocolException(118, 0, 0));
        }
        return state == -1;
    }

    public final int getProgress() {
        // Each login step maps to a percentage; -1 and unknown states report 0.
        switch (state) {
            case 0:
                return 0;
            case 1:
                return 12;
            case 2:
                return 25;
            case 3:
                return 37;
            case 4:
                return 50;
            case 5:
                return 62;
            case 6:
                return 68;
            case 7:
                return 69;
            case 8:
                return 75;
            case 9:
                return 90;
            case 10:
                return 100;
            default:
                return 0;
        }
    }

    public final void cancel(int type) {
        // Type 2 marks the session cancelled, aborts it and then falls through to the refresh;
        // type 1 only refreshes; other types do nothing.
        switch (type) {
            case 2:
                cancelled = true;
                super.session.abort();
            case 1:
                Ui.refresh();
                break;
            default:
                break;
        }
    }
}
