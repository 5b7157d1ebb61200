/*
 * Holds one byte range as public start, end and entity total, with -1 marking an open end or an
 * unknown total. getLength turns a closed range into its byte count. equals and hashCode both use
 * all three fields, so ranges differing only in total are unequal and can be told apart in hash
 * collections.
 */
package org.brabevo.http;

/**
 * Class to represent a range in a byte stream
 * 
 *
 */
public class ByteRange {
    public long from;
    public long to; 
    /**
     * Every constructor overwrites this, so -1 only documents the "unknown total" convention.
     */
    public long total = -1;
    
    public ByteRange (long from, long to, long total) {
        this.from = from;
        this.to = to;
        this.total = total;
    }
    
    public ByteRange (long from, long to) {
        this (from, to, -1); 
    }
    
    public String toString () {
        return "from:"+from+" to:"+to+" total:"+total;
    }

    /**
     * Fully open range (-1, -1, -1); getLength reports -1 for it.
     */
    public ByteRange () {
        this (-1, -1);
    }
    
    /**
     * Returns -1 if either end is open; otherwise the count of the inclusive range, e.g. from 10,
     * to 50 gives 41.
     */
    public long getLength () {
        if (to == -1 || from == -1) {
            return -1;
        } else {
            return to - from + 1;
        }
    }

    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof ByteRange)) return false;

        final ByteRange byteRange = (ByteRange) o;

        if (from != byteRange.from) return false;
        if (to != byteRange.to) return false;
        if (total != byteRange.total) return false;

        return true;
    }

    public int hashCode () {
        int result;
        // Each long is folded by XOR-ing its high 32 bits into its low 32 bits before the usual
        // 31-multiplier combination.
        result = (int) (from ^ (from >>> 32));
        result = 31 * result + (int) (to ^ (to >>> 32));
        result = 31 * result + (int) (total ^ (total >>> 32));
        return result;
    }    
}
