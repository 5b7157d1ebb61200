package org.brabevo.http.processors;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the chunked transfer coding: each non-empty write is one chunk. Closing writes the last
 * chunk and flushes, leaving the underlying stream open.
 */
public class ChunkedOutputStream extends FilterOutputStream {

    private boolean closed = false;

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte is sent as its own chunk, "1\r\nX\r\n", so many small writes are best
        // buffered.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("chunked stream is closed");
        // An empty chunk would read as the last chunk and end the body early.
        if (len == 0) return;
        // The size is in lowercase hex: 300 bytes give "12c".
        out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b, off, len);
        out.write('\r');
        out.write('\n');
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        // This is the last chunk followed by an empty trailer. A second close writes nothing.
        out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
