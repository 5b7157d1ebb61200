/*
 * Exercises byte ranges and gzip on the answers of one peer serving the 12 byte hello text and the
 * 20000 byte BIG array. Most tests write raw requests and check status, Content-Range and body
 * byte for byte, reusing one socket where they also check that nothing is left between answers.
 * One test asks for a range through the client API, and the last reads a plain answer through it.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.brabevo.streamable.StreamableData;

/**
 * Byte ranges and gzip compression of answers.
 */
class RangeTest extends PeerTestBase {

    HttpPeer peer;

    @BeforeEach
    void serve() throws IOException {
        peer = open();
        hello(peer);
        big(peer);
    }

    /**
     * Extra header lines must each end in CRLF; the CRLF added here ends the head.
     */
    Answer get(Raw raw, String path, String headers) throws IOException {
        return raw.request("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n");
    }

    @Test
    void singleRangesAnswerTheirInclusiveBytes() throws IOException {
        // hello world\n has indexes 0 to 11: the suffix 5 starts at 12 - 5 = 7, an end of 50 is
        // cut to 11, and an open end runs to 11.
        String[][] cases = {
                {"bytes=0-4", "bytes 0-4/12", "hello"},
                {"bytes=-5", "bytes 7-11/12", "orld\n"},
                {"bytes=5-50", "bytes 5-11/12", " world\n"},
                {"bytes=6-", "bytes 6-11/12", "world\n"},
        };
        try (Raw raw = new Raw(peer)) {
            for (String[] c : cases) {
                Answer a = get(raw, "/hello", "Range: " + c[0] + "\r\n");
                assertEquals(206, a.code, c[0]);
                assertEquals(c[1], a.header("Content-Range"));
                // Content-Length counts only the range, 7 bytes for 5-11.
                assertEquals(c[2].length() + "", a.header("Content-Length"));
                assertEquals(c[2], a.text());
            }
            // nothing stray is left before the next answer
            assertEquals(200, get(raw, "/hello", "").code);
        }
    }

    @Test
    void rangesPastTheEndAreNotSatisfiableAndMalformedOnesIgnored() throws IOException {
        // Both start past 19999, the last index of BIG, so each answers 416; each uses its own
        // socket.
        for (String range : new String[]{"bytes=30000-30010", "bytes=30000-"}) {
            try (Raw raw = new Raw(peer)) {
                assertEquals(416, get(raw, "/big", "Range: " + range + "\r\n").code, range);
            }
        }
        try (Raw raw = new Raw(peer)) {
            // A range that cannot be parsed is ignored and the whole entity answers 200.
            Answer a = get(raw, "/hello", "Range: bytes=abc\r\n");
            assertEquals(200, a.code);
            assertNull(a.header("Content-Range"));
            assertEquals("hello world\n", a.text());
            // a suffix longer than the entity is dropped, which leaves the whole entity
            Answer all = get(raw, "/big", "Range: bytes=-50000\r\n");
            assertEquals(200, all.code);
            assertArrayEquals(BIG, all.body);
        }
    }

    @Test
    void severalRangesGoOutAsParts() throws IOException {
        try (Raw raw = new Raw(peer)) {
            Answer a = get(raw, "/big", "Range: bytes=0-9,20-29\r\n");
            assertEquals(206, a.code);
            String type = a.header("Content-Type");
            // The peer chooses the boundary, so it is read from the Content-Type of the answer.
            String sep = type.substring(type.indexOf("boundary=") + 9);
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (int from : new int[]{0, 20}) {
                // Each part opens with CRLF and the delimiter, carries its own type, range and
                // length headers, then its 10 bytes; 0-9 and 20-29 are inclusive.
                expected.write(("\r\n--" + sep + "\r\nContent-Type: application/octet-stream\r\nContent-Range: bytes " + from + "-" + (from + 9)
                        + "/20000\r\nContent-Length: 10\r\n\r\n").getBytes());
                expected.write(BIG, from, 10);
            }
            // The closing delimiter adds two dashes and ends the body with no CRLF after it.
            expected.write(("\r\n--" + sep + "--").getBytes());
            assertArrayEquals(expected.toByteArray(), a.body);
        }
    }

    @Test
    void aClientRangeEndsOnTheResource() throws IOException {
        RequestContext c = new RequestContext(peer.getEndpoint() + "/big");
        // The response resource reports the range with the entity length, and its streamable holds
        // bytes 100 to 199, copyOfRange's exclusive end being 200.
        c.setRequestRange(new ByteRange(100, 199));
        Response r = peer.get(c);
        assertEquals(206, r.getContext().getResponseCode());
        assertEquals(List.of(new ByteRange(100, 199, 20000)), r.getResource().getByteRanges());
        assertArrayEquals(Arrays.copyOfRange(BIG, 100, 200), bytes(r.getResource().getStreamable()));
    }

    @Test
    void largeEntitiesAreGzippedAndSmallOnesNot() throws IOException {
        AtomicBoolean closed = new AtomicBoolean();
        // Wraps BIG in a stream that records its close, to see that the peer closes the entity
        // stream after sending it compressed.
        serve(peer, new Resource("tracked", new StreamableData(BIG, "application/octet-stream") {
            @Override
            public InputStream getInputStream() {
                return new FilterInputStream(new ByteArrayInputStream(BIG)) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                };
            }
        }) {
            @Override
            public void onGet(RequestContext c) {
                // Each GET of this target sets a buffer size of zero, and the gzipped answer below
                // is checked to be chunked.
                c.setBufferSize(0);
            }
        });
        try (Raw raw = new Raw(peer)) {
            Answer a = get(raw, "/tracked", "Accept-Encoding: gzip\r\n");
            assertEquals("gzip", a.header("Content-Encoding"));
            assertEquals("chunked", a.header("Transfer-Encoding"));
            assertArrayEquals(BIG, new GZIPInputStream(new ByteArrayInputStream(a.body)).readAllBytes());
            assertTrue(closed.get());
            // without a buffer size a zipped range goes out in buffers of the default size
            Answer range = get(raw, "/tracked", "Accept-Encoding: gzip\r\nRange: bytes=100-199\r\n");
            assertEquals(206, range.code);
            assertArrayEquals(Arrays.copyOfRange(BIG, 100, 200), new GZIPInputStream(new ByteArrayInputStream(range.body)).readAllBytes());
            // The 12 byte hello goes out plain even though gzip is accepted.
            Answer small = get(raw, "/hello", "Accept-Encoding: gzip\r\n");
            assertNull(small.header("Content-Encoding"));
            assertEquals("hello world\n", small.text());
        }
        // Through the client API the BIG answer comes back as the original bytes.
        Response r = peer.get(new RequestContext(peer.getEndpoint() + "/big"));
        assertEquals(200, r.getContext().getResponseCode());
        assertArrayEquals(BIG, bytes(r.getResource().getStreamable()));
    }
}
