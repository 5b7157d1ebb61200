package org.brabevo.streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A representation of an entity that can be written to a stream.
 */
public interface Streamable {

    String getMimeType();

    /**
     * @return the length in bytes, -1 when unknown
     */
    long getLength();

    /**
     * @return the number of bytes written
     */
    long writeTo(OutputStream out) throws IOException;

    /**
     * Whether each call opens a new stream depends on the class: a file opens one each time, while
     * StreamableStream returns its single stream.
     */
    InputStream getInputStream() throws IOException;
}
