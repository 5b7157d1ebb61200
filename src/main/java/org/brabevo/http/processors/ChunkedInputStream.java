package org.brabevo.http.processors;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.brabevo.http.HeaderReader;

/**
 * Decodes the chunked transfer coding. Returns -1 after the last chunk and its trailer have been
 * read; closing reads to that point and leaves the underlying stream open.
 */
public class ChunkedInputStream extends FilterInputStream {

    /**
     * bytes left in the current chunk
     */
    private long left = 0;
    /**
     * Once the zero chunk and its trailer are read, later reads return -1 without touching the
     * underlying stream.
     */
    private boolean done = false;

    public ChunkedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Moves to the next chunk when the current one is used up.
     *
     * @return false at the end of the body
     */
    private boolean nextChunk() throws IOException {
        if (done) return false;
        if (left > 0) return true;
        String size = HeaderReader.readLine(in);
        // After a chunk's data, its closing CRLF is still waiting on the stream; it reads as an
        // empty line before the next size line.
        if (size.length() == 0) size = HeaderReader.readLine(in); // the CRLF that ends the previous chunk
        int ext = size.indexOf(';');
        // Chunk extensions are ignored: "1a;name=x" gives a chunk of 26 bytes.
        if (ext != -1) size = size.substring(0, ext);
        try {
            left = Long.parseLong(size.trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + size);
        }
        if (left == 0) {
            // the trailer runs up to an empty line
            while (HeaderReader.readLine(in).length() > 0) {
            }
            done = true;
            return false;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!nextChunk()) return -1;
        int c = in.read();
        if (c == -1) throw new EOFException("end of stream inside chunk");
        left--;
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (!nextChunk()) return -1;
        // Reading at most what is left keeps the next chunk's CRLF and size line out of the data.
        int c = in.read(b, off, (int) Math.min(len, left));
        if (c == -1) throw new EOFException("end of stream inside chunk");
        left -= c;
        return c;
    }

    @Override
    public long skip(long n) throws IOException {
        long total = 0;
        byte[] buf = new byte[4096];
        int c;
        // Going through read honours chunk boundaries and stops at the end of the body, even for
        // Long.MAX_VALUE.
        while (total < n && (c = read(buf, 0, (int) Math.min(buf.length, n - total))) != -1) {
            total += c;
        }
        return total;
    }

    @Override
    public int available() throws IOException {
        // Bytes past the current chunk are not counted, since they may belong to a size line.
        return done ? 0 : (int) Math.min(left, in.available());
    }

    @Override
    public boolean markSupported() {
        // A mark could not restore the chunk state held in left and done.
        return false;
    }

    @Override
    public void close() throws IOException {
        // Draining to the end of the body leaves the underlying stream at whatever follows the
        // body.
        skip(Long.MAX_VALUE);
    }
}
