/*
 * Maps mime types to file-name extensions through a fixed table filled once when the class loads.
 * getExtensions passes the given type through MimeType's toString and lowercases the result before
 * the lookup, and it never returns null.
 */
package org.brabevo.http.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brabevo.http.MimeType;

/**
 * File extensions of the common mime types.
 */
public class MimeHandler {

    /**
     * Keys are lowercase type/subtype strings. The lists come from Arrays.asList, so they are
     * fixed-size, and getExtensions hands out these shared lists as they are.
     */
    private static final Map<String, List<String>> extensions = new HashMap<String, List<String>>();

    static {
        extensions.put("text/plain", Arrays.asList("txt", "text"));
        extensions.put("text/html", Arrays.asList("html", "htm"));
        extensions.put("text/xml", Arrays.asList("xml"));
        extensions.put("text/css", Arrays.asList("css"));
        extensions.put("text/csv", Arrays.asList("csv"));
        // Several types share xml, so looking a type up from an extension would not give a single
        // answer.
        extensions.put("application/xml", Arrays.asList("xml"));
        extensions.put("application/soap+xml", Arrays.asList("xml"));
        extensions.put("application/json", Arrays.asList("json"));
        extensions.put("application/pdf", Arrays.asList("pdf"));
        extensions.put("application/zip", Arrays.asList("zip"));
        extensions.put("application/x-gzip", Arrays.asList("gz"));
        extensions.put("application/java-archive", Arrays.asList("jar"));
        extensions.put("image/jpeg", Arrays.asList("jpg", "jpeg"));
        extensions.put("image/png", Arrays.asList("png"));
        extensions.put("image/gif", Arrays.asList("gif"));
        extensions.put("image/x-icon", Arrays.asList("ico"));
    }

    /**
     * @return the extensions of the mime type without their dot, the usual one first; empty for an
     *         unknown type
     */
    public static List<String> getExtensions(String mime) {
        // A null type returns the empty list before any MimeType is built.
        if (mime == null) return Collections.emptyList();
        // Lowercasing lets a type given in any case match the lowercase keys.
        List<String> l = extensions.get(new MimeType(mime).toString().toLowerCase());
        // An unknown type gives an immutable empty list instead of null, so callers can iterate
        // without a check.
        return l == null ? Collections.<String>emptyList() : l;
    }
}
