/*
 * Carries framed messages over a socket, each frame being a two-byte length header followed by its
 * data. connect opens the socket and its streams and starts a reader thread that runs run(), which
 * reads whole frames and hands them to the listener, while send writes frames under a lock on the
 * output stream. The closed flag is shared across threads: close, a failed write and reportError
 * set it, the reader stops at its next check and then closes and nulls every stream. Connection
 * and read failures are logged through ProtocolException.log instead of being thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketTransport implements Runnable {

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private MessageListener listener;
    volatile boolean closed;
    private Thread readerThread;

    public SocketTransport(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Failures are logged, not thrown: 126 for an unknown address, 127 for a malformed one and 125
     * for other I/O errors.
     */
    public final synchronized void connect(String address) {
        try {
            socket = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE);

            input = socket.openInputStream();
            output = socket.openOutputStream();
            // Reset before the reader starts, so a transport that closed earlier can read again on
            // the new socket.
            closed = false;

            readerThread = new Thread(this);
            readerThread.start();

        } catch (ConnectionNotFoundException e) {
            reportError(new ProtocolException(126, 0));
        } catch (IllegalArgumentException e) {
            reportError(new ProtocolException(127, 0));
        } catch (IOException e) {
            reportError(new ProtocolException(125, 0));
        }
    }
    public final void send(Frame packet) throws ProtocolException {
        // Output is null before connect and after the reader has cleaned up, so sending then fails
        // with 128.
        if (output == null) {
            throw new ProtocolException(128, 0);
        }
        // The lock keeps frames from interleaving when several threads send.
        synchronized (output) {
            try {
                // two-byte length header followed by the packet data
                byte[] frame = new byte[2 + packet.data.length];
                ByteWriter.writeHeader(frame, 0, packet.data.length, false);
                System.arraycopy(packet.data, 0, frame, 2, packet.data.length);
                output.write(frame);
                output.flush();
                // Traffic is counted with 51 extra bytes per frame; a 10-byte packet is a 12-byte
                // frame counted as 63.
                RateLimiter.recordSent(frame.length + 51);
            } catch (IOException e) {
                // A failed write marks the link closed, so the reader stops at its next check.
                closed = true;
                throw new ProtocolException(125, 2);
            }
        }
    }

    /** Closes the link; the reader then ends without reporting an error. */
    final void close() {
        closed = true;
        try { socket.close(); } catch (Exception ignored) {}
        try { input.close(); } catch (Exception ignored) {}
    }

    public final int getLocalPort() {
        try {
            // Returns 0 when the port cannot be read.
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    public final byte[] getLocalAddress() {
        try {
            // Returns a new four-byte array when the address cannot be read.
            return ByteWriter.ipToBytes(socket.getLocalAddress());
        } catch (IOException e) {
            return new byte[4];
        }
    }

    private void readFully(byte[] buffer) throws IOException {
        int totalRead = 0;
        while (true) {
            // A single read may return fewer bytes than asked for, so reading loops until the
            // buffer is full. End of stream raises IOException, which ends the reader.
            int bytesRead = input.read(buffer, totalRead, buffer.length - totalRead);
            if (bytesRead == -1) {
                throw new IOException();
            }
            totalRead += bytesRead;
            if (totalRead >= buffer.length) {
                return;
            }
        }
    }

    public final void run() {
        try {
            byte[] header = new byte[2];
            while (!closed) {
                // With preference 166, the reader polls every 250 ms, so a close can be noticed
                // without blocking in read.
                if (Preferences.isEnabled(166)) {
                    while (!closed && 0 == input.available()) {
                        Thread.sleep(250L);
                    }
                }
                if (closed) {
                    break;
                }

                readFully(header);
                // The header gives the payload size; reception is counted as 53 plus header plus
                // payload, so a 100-byte payload counts 155.
                byte[] payload = new byte[ByteWriter.readLength(header, 0, false)];
                readFully(payload);
                RateLimiter.recordReceived(53 + header.length + payload.length);
                listener.onPacket(new Frame(payload));
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
            // After close(), the resulting read failure is expected and is not reported.
            if (!closed) {
                reportError(new ProtocolException(125, 1));
            }
        } catch (ProtocolException error) {
            // Errors thrown by the listener are always reported.
            reportError(error);
        } catch (Exception e) {
            if (!closed) {
                reportError(new ProtocolException(125, 3));
            }
        }
        // Cleanup runs however the loop ended; nulling the streams makes later sends fail with
        // 128.
        closed = true;
        try { input.close(); } catch (Exception ignored) {}
        input = null;
        try { output.close(); } catch (Exception ignored) {}
        output = null;
        try { socket.close(); } catch (Exception ignored) {}
        socket = null;
        Thread.yield();
    }

    private void reportError(ProtocolException error) {
        // Marks the link closed so the reader loop stops.
        closed = true;
        ProtocolException.log(error);
    }
}
