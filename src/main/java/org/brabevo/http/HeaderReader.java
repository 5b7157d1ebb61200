package org.brabevo.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Reads one header block from a connection, up to and including its empty line, and not a byte
 * of the body.
 */
public class HeaderReader {

    /**
     * The logger is named after the processor package, not after this class.
     */
    static Logger log = Logger.getLogger("org.brabevo.http.processor");

    /**
     * A request line sets method, request path and protocol version, and its headers become
     * request headers. A status line sets protocol version, response code and term after clearing
     * the response headers, and its headers become response headers.
     *
     * @throws IOException at the end of the stream before a line
     * @throws IllegalArgumentException for a method or status line that cannot be read
     */
    public RequestContext parseHeaders(RequestContext c) throws IOException {
        InputStream in = c.getConnection().getInputStream();
        // Leading empty lines are skipped until a non-empty line arrives; a stream that ends first
        // makes readLine throw EOFException.
        String first = readLine(in);
        // empty lines before a message are allowed
        while (first.length() == 0) first = readLine(in);
        // The block collects the raw header text for logging and tracing, always with CRLF line
        // ends, even when the wire used bare LF.
        StringBuilder block = new StringBuilder(first).append("\r\n");

        // A limit of 3 keeps the spaces inside a reason phrase: "HTTP/1.1 404 Not Found" gives
        // "HTTP/1.1", "404" and "Not Found".
        String[] parts = first.split(" ", 3);
        boolean response = first.startsWith("HTTP/");
        if (response) {
            if (parts.length < 2) throw new IllegalArgumentException("bad status line: " + first);
            // Clearing first means a context reused for another response does not keep the
            // previous response's headers.
            c.clearResponseHeaders();
            c.setProtocolVersion(parts[0]);
            // A code that is not a number throws NumberFormatException, which is an
            // IllegalArgumentException, as documented.
            c.setResponseCode(Integer.parseInt(parts[1]));
            c.setResponseTerm(parts.length > 2 ? parts[2] : "");
        } else {
            if (parts.length < 3) throw new IllegalArgumentException("bad request line: " + first);
            // valueOf is case sensitive and throws IllegalArgumentException for a method not in
            // Http.Method.
            c.setMethod(Http.Method.valueOf(parts[0]));
            c.setRequestPath(parts[1]);
            c.setProtocolVersion(parts[2]);
        }

        String line;
        while ((line = readLine(in)).length() > 0) {
            block.append(line).append("\r\n");
            int colon = line.indexOf(':');
            // A line with no colon, or one that starts with a colon, stays in the logged block but
            // sets no header.
            if (colon <= 0) continue;
            String key = line.substring(0, colon).trim();
            // One header line can yield several values; each one is added under the same key.
            for (String value : HeaderHandler.splitHeader(line.substring(colon + 1).trim())) {
                if (response) c.addResponseHeader(key, value);
                else c.addRequestHeader(key, value);
            }
        }
        block.append("\r\n");
        log.fine("read headers:\n" + block);
        HeaderHandler.trace(c, block.toString());
        return c;
    }

    /**
     * @return true when the next bytes on the stream start a status line, not a request line
     */
    static boolean isStatusLineNext(InputStream in) throws IOException {
        // mark and reset need a stream that supports them, such as the BufferedInputStream of
        // HttpConnection. Fewer than 5 bytes before the end of the stream give false.
        in.mark(5);
        byte[] b = in.readNBytes(5);
        in.reset();
        return new String(b, StandardCharsets.US_ASCII).equals("HTTP/");
    }

    /**
     * Reads a line ended by LF, dropping any CR.
     *
     * @throws EOFException at the end of the stream before the line ends
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Each byte becomes one char, so header text is read byte for byte, with no multi-byte
        // decoding.
        while ((c = in.read()) != '\n') {
            if (c == -1) throw new EOFException("end of stream inside a line");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
