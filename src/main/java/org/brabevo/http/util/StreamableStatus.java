package org.brabevo.http.util;

import org.brabevo.streamable.StreamableString;

/**
 * The text/plain body of an error answer.
 */
public class StreamableStatus extends StreamableString {

    /**
     * The status text is sent as given, in UTF-8, such as "404 Not Found".
     */
    public StreamableStatus(String status) {
        super(status, "text/plain");
    }
}
