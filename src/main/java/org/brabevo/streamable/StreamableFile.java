/*
 * Streams a file's contents whole or by byte range. The file is opened again on each call, so the
 * length and bytes are whatever is on disk at that moment.
 */
package org.brabevo.streamable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The contents of a file.
 */
public class StreamableFile implements PartialStreamable {

    private final File file;
    private final String mime;

    public StreamableFile(File file, String mime) {
        this.file = file;
        this.mime = mime;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mime;
    }

    public long getLength() {
        // File.length gives 0 for a missing file, so a missing file looks empty here instead of
        // failing.
        return file.length();
    }

    public long writeTo(OutputStream out) throws IOException {
        try (InputStream in = getInputStream()) {
            // transferTo copies to the end and returns the byte count, and try-with-resources
            // closes the file even when the copy fails.
            return in.transferTo(out);
        }
    }

    public long writeTo(OutputStream out, long offset, long length) throws IOException {
        // An offset at or past the end returns -1 without opening the file.
        if (offset >= file.length()) return -1;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[8192];
            long total = 0;
            int c;
            // Asks for at most the requested bytes still owed, in pieces of up to 8192, and stops
            // early at end of file: offset 0 and length 20000 on a 10000-byte file return 10000.
            while (total < length && (c = raf.read(buf, 0, (int) Math.min(buf.length, length - total))) != -1) {
                out.write(buf, 0, c);
                total += c;
            }
            return total;
        }
    }

    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close.
        return new FileInputStream(file);
    }
}
