/*
 * Owns one DatagramSocket aimed at a single target. connect and every send run in order on one
 * writer thread. A daemon reader thread blocks on receive and passes copies of incoming datagrams
 * to the Sink. close sets the shared closed flag, stops the writer and closes the socket, which
 * ends the reader. socket and target are volatile because the writer thread sets them while close
 * reads them on the caller's thread.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The whiteboard UDP channel: sends datagrams to the relay and hands every datagram received to
 * the sink's onAckReceived.
 */
public class UdpSocketClient {
    /**
     * 64 KiB is more than the largest IPv4 UDP payload, so no datagram is cut short.
     */
    private static final int MAX_DATAGRAM = 64 * 1024;

    private final Sink sink;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress target;
    private volatile boolean closed;

    public UdpSocketClient(Sink sink) {
        this.sink = sink;
    }

    /**
     * Opens the socket on the writer thread, so datagrams sent from now on go out after it, in
     * order; the reader thread starts once it is open.
     */
    public void connect(final String ip, final int port) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                final DatagramSocket s;
                try {
                    // The socket is bound to any free local port and each DatagramPacket names the
                    // target itself, so the socket is never connected.
                    s = new DatagramSocket();
                } catch (IOException e) {
                    AppLog.logInfo("SIP", "UdpSocketClient: " + e);
                    return;
                }
                target = new InetSocketAddress(ip, port);
                socket = s;
                // close() may have run before the socket was stored; this check closes the new
                // socket so it does not outlive the client.
                if (closed) {
                    s.close();
                    return;
                }
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(s);
                    }
                }, "wb-udp");
                reader.setDaemon(true);
                reader.start();
            }
        });
    }

    private void read(DatagramSocket s) {
        try {
            // One buffer is reused for every receive, so each datagram is copied out before the
            // Sink sees it.
            byte[] buffer = new byte[MAX_DATAGRAM];
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Blocks until a datagram arrives. Closing the socket makes it throw, which ends
                // the loop through the catch below.
                s.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                sink.onAckReceived(data, data.length);
            }
        } catch (IOException e) {
            AppLog.logInfo("SIP", "UdpSocketClient: " + e);
        }
    }

    public void send(final SocketMessage message) {
        // After close() the writer is shut down, so returning here keeps later sends from being
        // handed to it.
        if (closed) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                DatagramSocket s = socket;
                InetSocketAddress to = target;
                // A send queued before connect() ran, or after socket creation failed, finds no
                // socket or target and is dropped.
                if (s == null || to == null || closed) {
                    return;
                }
                try {
                    byte[] data = message.toBytes();
                    s.send(new DatagramPacket(data, data.length, to));
                } catch (IOException e) {
                    AppLog.logInfo("SIP", "UdpSocketClient send: " + e);
                }
            }
        });
    }

    public void close() {
        closed = true;
        // shutdown still runs the sends already queued; each one sees closed and returns without
        // sending.
        writer.shutdown();
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
