// Stand-in for the response class of the app's NanoHTTPD 3.0 fork (not served under this package):
// a status with an optional byte body, written as an HTTP/1.1 response.
package com.nanohttpd.protocols.http.response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Response {

    private final int status;
    private final String description;
    private final String mimeType;
    private final byte[] data;

    private Response(int status, String description, String mimeType, byte[] data) {
        this.status = status;
        this.description = description;
        this.mimeType = mimeType;
        this.data = data == null ? new byte[0] : data;
    }

    /** 200 with the bytes as the body, or 500 with no body when there are none. */
    public static Response newFixedLengthResponse(byte[] data) {
        if (data == null) {
            return new Response(500, "Internal Server Error", "text/plain", null);
        }
        return new Response(200, "OK", "application/octet-stream", data);
    }

    public int getStatus() {
        return status;
    }

    public void send(OutputStream out) throws IOException {
        // Writes no Date header and always says keep-alive, whereas NanoHTTPD's response adds a
        // Date header and says close when keep-alive is off.
        String head = "HTTP/1.1 " + status + " " + description + "\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + data.length + "\r\n"
                + "Connection: keep-alive\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }
}
