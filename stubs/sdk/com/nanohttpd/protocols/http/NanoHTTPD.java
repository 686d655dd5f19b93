// Stand-in for the app's fork of NanoHTTPD 3.0 (org.nanohttpd, repackaged as com.nanohttpd and not
// served under that name): a small HTTP/1.1 server on one host and port, one HttpWorker thread per
// connection, each request answered by serve(HttpSession).
package com.nanohttpd.protocols.http;

import com.nanohttpd.protocols.http.response.Response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.HttpSession;
import unnamed.HttpWorker;
import unnamed.InMemoryCache;

public abstract class NanoHTTPD {

    public static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());

    /** Makes the per-connection temporary storage of a session. */
    public interface TempFileManagerFactory {
        Object create();
    }

    /** Runs the connection workers and keeps track of the open ones. */
    public static class AsyncRunner {
        private final List<HttpWorker> running = new ArrayList<HttpWorker>();

        public synchronized void exec(HttpWorker worker) {
            running.add(worker);
            Thread t = new Thread(worker, "NanoHttpd Request Processor");
            t.setDaemon(true);
            t.start();
        }

        public synchronized void closed(HttpWorker worker) {
            running.remove(worker);
        }

        public synchronized void closeAll() {
            for (HttpWorker worker : new ArrayList<HttpWorker>(running)) {
                worker.closeAll();
            }
        }
    }

    private final String hostname;
    private final int port;
    private volatile ServerSocket serverSocket;
    private Thread listenThread;
    public AsyncRunner asyncRunner = new AsyncRunner();
    private final TempFileManagerFactory tempFileManagerFactory = new TempFileManagerFactory() {
        @Override
        public Object create() {
            // Sessions keep temporary data in memory, whereas NanoHTTPD's default factory makes a
            // manager backed by files in the system temp directory.
            return new InMemoryCache();
        }
    };

    public NanoHTTPD(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public static void safeClose(Object closeable) {
        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            } else if (closeable instanceof Socket) {
                ((Socket) closeable).close();
            } else if (closeable instanceof ServerSocket) {
                ((ServerSocket) closeable).close();
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not close", e);
        }
    }

    public TempFileManagerFactory getTempFileManagerFactory() {
        return tempFileManagerFactory;
    }

    public boolean isAlive() {
        return serverSocket != null && !serverSocket.isClosed() && listenThread != null && listenThread.isAlive();
    }

    /** Starts listening; does nothing when already started. */
    public synchronized void start() throws IOException {
        if (isAlive()) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        // A null hostname makes InetSocketAddress throw IllegalArgumentException; NanoHTTPD binds
        // to all interfaces in that case.
        socket.bind(new InetSocketAddress(hostname, port));
        serverSocket = socket;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        client.setSoTimeout(5000);
                        InputStream in = client.getInputStream();
                        asyncRunner.exec(new HttpWorker(NanoHTTPD.this, in, client));
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            LOG.log(Level.FINE, "accept failed", e);
                        }
                    }
                }
            }
        }, "NanoHttpd Main Listener");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public synchronized void stop() {
        safeClose(serverSocket);
        asyncRunner.closeAll();
        if (listenThread != null) {
            try {
                listenThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        serverSocket = null;
    }

    /** Answers one request of a session (called by the session). */
    public Response handle(HttpSession session) {
        return serve(session);
    }

    protected abstract Response serve(HttpSession session);
}
