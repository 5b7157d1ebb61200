/*
 * Serves an in-memory byte array either whole or as a byte range, with its length known in
 * advance.
 */
package org.brabevo.streamable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes held in memory.
 */
public class StreamableData implements PartialStreamable {

    private final byte[] data;
    private final String mime;

    public StreamableData(byte[] data, String mime) {
        this.data = data;
        this.mime = mime;
    }

    public byte[] getData() {
        // Returns the array itself, not a copy, so changes to it show up in later writes.
        return data;
    }

    public String getMimeType() {
        return mime;
    }

    public long getLength() {
        return data.length;
    }

    public long writeTo(OutputStream out) throws IOException {
        out.write(data);
        return data.length;
    }

    public long writeTo(OutputStream out, long offset, long length) throws IOException {
        // An offset equal to the length is already past the last byte: offset 10 on 10 bytes gives
        // -1.
        if (offset >= data.length) return -1;
        // Clips the range to the bytes that remain: with 10 bytes, offset 6 and length 8 write 4
        // bytes and return 4. The int cast cannot overflow, because the result is at most
        // data.length.
        int len = (int) Math.min(length, data.length - offset);
        out.write(data, (int) offset, len);
        return len;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }
}
