package org.brabevo.http.util;

/**
 * Base64 as Basic authentication uses it.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // The standard alphabet with padding, and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException when s is not Base64
     */
    public static byte[] decode(String s) {
        // The basic decoder rejects whitespace and line breaks inside s.
        return java.util.Base64.getDecoder().decode(s);
    }
}
