package org.brabevo.http.util;

import org.brabevo.http.Http;
import org.brabevo.streamable.StreamableString;

/**
 * The text/plain body of an OPTIONS answer: the allowed methods, comma separated.
 */
public class StreamableOptions extends StreamableString {

    /**
     * Private, so the text is always built by newOptions.
     */
    private StreamableOptions(String text) {
        super(text, "text/plain");
    }

    public static StreamableOptions newOptions(Http.Method[] methods) {
        StringBuilder sb = new StringBuilder();
        for (Http.Method m : methods) {
            if (sb.length() > 0) sb.append(", ");
            // Methods appear by enum name, in array order: "GET, HEAD, OPTIONS". An empty array
            // gives an empty text.
            sb.append(m);
        }
        return new StreamableOptions(sb.toString());
    }
}
