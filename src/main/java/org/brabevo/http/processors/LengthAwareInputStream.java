package org.brabevo.http.processors;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream makes sure that it doesn't go past the defined stream
 * length.
 * 
 */
public class LengthAwareInputStream extends FilterInputStream
{
    /**
     * Bytes consumed so far, including skipped ones. Reads stop once this reaches length.
     */
    private long total = 0;
    private long length;
    private boolean closed = false;

    public LengthAwareInputStream(InputStream inputStream, long length)
    {
        super(inputStream);
        this.length = length;
    }

    /**
     * @see java.io.FilterInputStream#close()
     */
    public void close() throws IOException
    {
        // don't close the underlying stream
        closed = true;
    }

    /**
     * @see java.io.FilterInputStream#skip(long)
     */
    public long skip(long l) throws IOException
    {
        // Skips are counted and, like reads, never pass the defined length.
        long s = in.skip(Math.min(l, length - total));
        total += s;
        return s;
    }

    /**
     * @see java.io.FilterInputStream#available()
     */
    public int available() throws IOException
    {
        return in.available();
    }

    /**
     * @see java.io.FilterInputStream#markSupported()
     */
    public boolean markSupported()
    {
        // Mark is refused because reset would make the byte count wrong.
        return false;
    }

    /**
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (closed)
        {
            throw new IOException("stream is closed");
        }
        if (total >= length)
        {
            return -1;
        }
        // never read past the defined length
        int r = in.read(b, off, (int) Math.min(len, length - total));
        if (r > 0)
        {
            total += r;
        }
        return r;
    }

    /**
     * @see java.io.FilterInputStream#read(byte[])
     */
    public synchronized int read(byte[] b) throws IOException
    {
        if (closed)
        {
            throw new IOException("stream is closed");
        }
        if (total >= length)
        {
            return -1;
        }
        // never read past the defined length
        int r = in.read(b, 0, (int) Math.min(b.length, length - total));
        if (r > 0)
        {
            total += r;
        }
        return r;
    }

    /**
     * @see java.io.FilterInputStream#read()
     */
    public synchronized int read() throws IOException
    {
        if (closed)
        {
            throw new IOException("stream is closed");
        }
        if (total >= length)
        {
            return -1;
        }
        int r = in.read();
        if (r >= 0)
        {
            total++;
        }
        return r;
    }

}
