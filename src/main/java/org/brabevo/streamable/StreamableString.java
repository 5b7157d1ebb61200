package org.brabevo.streamable;

import java.nio.charset.StandardCharsets;

/**
 * A text, held as its UTF-8 bytes.
 */
public class StreamableString extends StreamableData {

    public StreamableString(String text, String mime) {
        // The length counts UTF-8 bytes, not chars: "é" takes 2 bytes.
        super(text.getBytes(StandardCharsets.UTF_8), mime);
    }
}
