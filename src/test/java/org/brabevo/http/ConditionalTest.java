/*
 * Serves BIG with a fixed last-modified date and entity tag, then checks conditional requests two
 * ways: raw requests compare status codes, and a client get that hands back an earlier Resource
 * checks that a 304 leaves that copy's date and bytes intact. A HEAD checks headers without a
 * body.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * If-Modified-Since and If-None-Match on the server, and a conditional GET and a HEAD through the
 * client.
 */
class ConditionalTest extends PeerTestBase {

    HttpPeer peer;

    @BeforeEach
    void serve() throws IOException {
        peer = open();
        Resource big = big(peer);
        big.setLastModified(new Date(1700000000000L)); // Tue, 14 Nov 2023 22:13:20 GMT
        // The tag is stored with its quotes, as the If-None-Match values below carry them.
        big.setTag("\"v1\"");
    }

    @Test
    void theServerComparesDatesAndTags() throws IOException {
        // Each case pairs one condition header with the expected status; a date equal to
        // Last-Modified counts as not modified, one a day earlier does not.
        String[][] cases = {
                {"If-Modified-Since: Wed, 15 Nov 2023 22:13:20 GMT", "304"},
                {"If-Modified-Since: Mon, 13 Nov 2023 22:13:20 GMT", "200"},
                {"If-Modified-Since: Tue, 14 Nov 2023 22:13:20 GMT", "304"},
                {"If-None-Match: \"v1\"", "412"},
                {"If-None-Match: \"v0\"", "200"},
        };
        for (String[] c : cases) {
            try (Raw raw = new Raw(peer)) {
                Answer a = raw.request("GET /big HTTP/1.1\r\nHost: localhost\r\n" + c[0] + "\r\n\r\n");
                assertEquals(Integer.parseInt(c[1]), a.code, c[0]);
                // Last-Modified comes back on every answer here, whatever the status.
                assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", a.header("Last-Modified"));
                if (a.code == 200) assertArrayEquals(BIG, a.body);
            }
        }
    }

    @Test
    void aConditionalGetKeepsTheClientsCopy() throws IOException {
        Response first = peer.get(new RequestContext(peer.getEndpoint() + "/big"));
        Resource copy = first.getResource();
        assertEquals("\"v1\"", copy.getTag());

        RequestContext again = new RequestContext(peer.getEndpoint() + "/big");
        // Passing the Resource from the first answer back in makes the client ask conditionally;
        // on 304 the copy keeps its content.
        again.setResource(copy);
        Response second = peer.get(again);
        assertEquals(304, second.getContext().getResponseCode());
        assertEquals(new Date(1700000000000L), copy.getLastModified());
        assertArrayEquals(BIG, bytes(copy.getStreamable()));
    }

    @Test
    void aHeadOfACompressedEntityAnswersItsHeaders() throws IOException {
        Response r = peer.head(new RequestContext(peer.getEndpoint() + "/big"));
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("gzip", r.getContext().getResponseHeader("Content-Encoding"));
        // The HEAD answer still names its Content-Encoding, but no streamable is attached to the
        // resource.
        assertNull(r.getResource().getStreamable());
    }
}
