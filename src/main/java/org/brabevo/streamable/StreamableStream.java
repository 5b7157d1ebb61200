/*
 * Wraps a single input stream whose size is unknown, so getLength always reports -1.
 */
package org.brabevo.streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream read directly, of unknown length.
 */
public class StreamableStream implements Streamable {

    private final InputStream in;
    private final String mime;

    public StreamableStream(InputStream in, String mime) {
        this.in = in;
        this.mime = mime;
    }

    public String getMimeType() {
        return mime;
    }

    public long getLength() {
        return -1;
    }

    public long writeTo(OutputStream out) throws IOException {
        // Reads the wrapped stream to its end, so a second writeTo or getInputStream sees only
        // whatever is left.
        return in.transferTo(out);
    }

    public InputStream getInputStream() {
        // Returns the same stream every time, not a new one.
        return in;
    }
}
