/*
 * Serves one accepted client connection on its own thread. run builds an HttpSession over the
 * socket's streams and a temporary-file manager from the server, then executes requests one after
 * another until the socket closes or an exception escapes. It then closes the output stream, input
 * and socket, and reports itself to the server's asyncRunner so the runner can drop it. closeAll
 * lets other code close the input and socket from outside this thread.
 */
package unnamed;

import com.nanohttpd.protocols.http.NanoHTTPD;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class HttpWorker implements Runnable {

    private final NanoHTTPD server;

    private final InputStream input;

    private final Socket socket;

    public HttpWorker(NanoHTTPD server, InputStream input, Socket socket) {
        this.server = server;
        this.input = input;
        this.socket = socket;
    }

    public void closeAll() {
        NanoHTTPD.safeClose(input);
        NanoHTTPD.safeClose(socket);
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            outputStream = this.socket.getOutputStream();
            // The factory's product is cast to InMemoryCache; any other type throws
            // ClassCastException, which the catch below logs as severe.
            InMemoryCache tempFileManager = (InMemoryCache) this.server.getTempFileManagerFactory().create();
            HttpSession session =
                    new HttpSession(this.server, tempFileManager, this.input, outputStream, this.socket.getInetAddress());
            while (!this.socket.isClosed()) {
                session.execute();
            }
        } catch (Exception e) {
            // A SocketException carrying the shutdown message or a
            // SocketTimeoutException ends the keep-alive loop above
            // quietly; anything else gets logged.
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
                NanoHTTPD.LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
            }
        } finally {
            NanoHTTPD.safeClose(outputStream);
            NanoHTTPD.safeClose(this.input);
            NanoHTTPD.safeClose(this.socket);
            this.server.asyncRunner.closed(this);
        }
    }
}
