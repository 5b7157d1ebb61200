package org.brabevo.streamable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A streamable that can write a part of itself, as byte ranges need.
 */
public interface PartialStreamable extends Streamable {

    /**
     * Writes at most length bytes starting at offset.
     *
     * @return the number of bytes written, -1 when the offset is past the end
     */
    long writeTo(OutputStream out, long offset, long length) throws IOException;
}
