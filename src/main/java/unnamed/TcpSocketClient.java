/*
 * Connecting, writing and closing the socket all run in submission order on one single-thread
 * executor, while a daemon thread per connection blocks on reads. The two sides share the volatile
 * closed flag, which also makes reportClosed fire at most once. connect must be queued before send
 * for frames to go out: a send that runs before the connect task, or one made after close, is
 * dropped. close shuts down quietly, whereas reportClosed closes the socket and tells the sink.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The whiteboard TCP connection: connects and sends on a single writer thread, reads
 * length-prefixed frames on its own thread, handing each frame's body to the sink. A failed
 * connect, a read error or the peer's close reports onSocketClosed once.
 */
public class TcpSocketClient {
    /**
     * Milliseconds allowed for the connect before it fails and reports closure.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Upper bound of 1 MiB on a frame's length field; a larger or negative length ends the read
     * loop and closes the connection instead of allocating the buffer.
     */
    private static final int MAX_FRAME = 1024 * 1024;

    private final Sink sink;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile boolean closed;

    public TcpSocketClient(Sink sink) {
        this.sink = sink;
    }

    /**
     * Connects on the writer thread, so frames sent from now on go out after the connect, in order;
     * the reader thread starts once connected.
     */
    public void connect(final String ip, final int port) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                final Socket s = new Socket();
                socket = s;
                try {
                    s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                } catch (IOException e) {
                    AppLog.logInfo("SIP", "TcpSocketClient: " + e);
                    reportClosed();
                    return;
                }
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(s);
                    }
                }, "wb-tcp");
                reader.setDaemon(true);
                reader.start();
            }
        });
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (!closed) {
                // readInt throws EOFException when the peer closes the stream, which lands in the
                // catch and then reports closure.
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                // The body is delivered on the reader thread, and size always equals body.length.
                sink.onPacketReceived(body, length);
            }
        } catch (IOException e) {
            AppLog.logInfo("SIP", "TcpSocketClient: " + e);
        }
        // Runs after every kind of exit, so a peer close, a bad length and an I/O error all
        // report; after close() the closed flag already suppresses it.
        reportClosed();
    }

    private void reportClosed() {
        // closed is already true after close(), so a shutdown started locally is never reported to
        // the sink.
        if (!closed) {
            closed = true;
            closeSocket();
            sink.onSocketClosed();
        }
    }

    public void send(final SocketMessage message) {
        // After close nothing more is queued.
        if (closed) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                // Also drops the frame when the connect failed or has not run yet.
                if (s == null || !s.isConnected() || s.isClosed()) {
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(message.toBytes());
                    out.flush();
                } catch (IOException e) {
                    // A failed write is only logged; this task does not itself report closure.
                    AppLog.logInfo("SIP", "TcpSocketClient send: " + e);
                }
            }
        });
    }

    /**
     * Closes without reporting back to the sink. Frames sent before (a leave, say) still go out:
     * the socket is closed on the writer thread after them.
     */
    public void close() {
        closed = true;
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    closeSocket();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException alreadyClosed) {
            // If an earlier close already shut the executor down, the socket is closed on the
            // calling thread instead.
            closeSocket();
        }
        // shutdown lets the tasks already queued finish in order, so earlier sends go out before
        // the socket-closing task runs.
        writer.shutdown();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
