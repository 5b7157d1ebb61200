/*
 * Checks that PUT, POST and DELETE requests reach a target's handlers with their bodies decoded:
 * small bodies held in memory, large ones written to the target's output directory, chunked and
 * gzip bodies, 100-continue, a POST whose slug names the created resource, and answers without a
 * body that keep the connection usable. Before each test a fresh peer serves an Up target, with
 * properties pointing at a JUnit temp directory, plus the hello resource. Up stores the context of
 * the last call of each method, and the test reads it once the answer has arrived.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.brabevo.http.processors.LengthAwareInputStream;
import org.brabevo.streamable.StreamableData;
import org.brabevo.streamable.StreamableFile;

/**
 * PUT, POST and DELETE reaching a target, and the answers without a body.
 */
class UploadTest extends PeerTestBase {

    /**
     * Keeps the context of the last call of each kind.
     */
    static class Up extends Resource {
        /**
         * These are written while a request is served and read by the test afterwards; volatile
         * makes those writes visible across threads.
         */
        volatile RequestContext put, post, delete;

        Up() {
            super("up");
        }

        @Override
        public void onPut(RequestContext c) {
            put = c;
        }

        @Override
        public void onPost(RequestContext c) {
            post = c;
        }

        @Override
        public void onDelete(RequestContext c) {
            delete = c;
        }
    }

    @TempDir
    File dir;
    HttpPeer peer;
    Up up;

    @BeforeEach
    void serveUp() throws IOException {
        peer = open();
        up = serve(peer, new Up());
        TargetProperties props = new TargetProperties();
        props.setOutputDirectory(dir);
        // The output directory is where bodies too large to keep in memory are written.
        peer.setTargetProperties(up, props);
        hello(peer);
    }

    /**
     * Reads the whole request entity that the handler received.
     */
    static byte[] received(RequestContext c) throws IOException {
        return bytes(c.getRequestEntity());
    }

    @Test
    void aSmallPutReachesOnPutInMemory() throws IOException {
        try (Raw raw = new Raw(peer)) {
            Answer a = raw.request("PUT /up HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5\r\n\r\nabcde");
            assertEquals(200, a.code);
            // A five-byte body stays in memory as StreamableData.
            assertInstanceOf(StreamableData.class, up.put.getRequestEntity());
            assertEquals("abcde", new String(received(up.put)));
        }
    }

    @Test
    void aPutLargerThanTheBufferIsWrittenToTheOutputDirectory() throws IOException {
        // The first 40000 bytes of BIG, padded with zeros if BIG is shorter.
        byte[] body = Arrays.copyOf(BIG, 40000);
        try (Raw raw = new Raw(peer)) {
            raw.write("PUT /up HTTP/1.1\r\nHost: localhost\r\nContent-Length: 40000\r\n\r\n");
            raw.out.write(body);
            // the next request follows at once and is no part of the body
            raw.write("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            // The first answer is the PUT's and the second is the GET's, so the server took
            // exactly Content-Length bytes as the body.
            assertEquals(200, raw.read(false).code);
            assertEquals("hello world\n", raw.read(false).text());
        }
        StreamableFile f = assertInstanceOf(StreamableFile.class, up.put.getRequestEntity());
        // The file is named after the target, up, with a .dat suffix, inside the configured
        // directory.
        assertEquals(new File(dir, "up.dat"), f.getFile());
        assertArrayEquals(body, Files.readAllBytes(f.getFile().toPath()));

        // the properties go with the target and do not pass to the next one at its path
        peer.removeTarget(up);
        assertNull(peer.getTargetProperties(serve(peer, new Up())));
    }

    @Test
    void aBodyStreamSkipsNoFurtherThanItsLength() throws IOException {
        ByteArrayInputStream wire = new ByteArrayInputStream("abcdef".getBytes());
        LengthAwareInputStream body = new LengthAwareInputStream(wire, 3);
        // Limited to 3 bytes, a skip of 10 skips only 3, and the stream then reports end, leaving
        // the wire stream at its fourth byte, 'd'.
        assertEquals(3, body.skip(10));
        assertEquals(-1, body.read());
        assertEquals('d', wire.read());
    }

    @Test
    void chunkedAndGzippedPutsArriveDecoded() throws IOException {
        try (Raw raw = new Raw(peer)) {
            // Chunk sizes are hex, 5 and 7; the ";ext=1" chunk extension is dropped, and the
            // zero-size chunk ends the body, giving 12 bytes.
            Answer a = raw.request("PUT /up HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n7;ext=1\r\n, world\r\n0\r\n\r\n");
            assertEquals(200, a.code);
            assertEquals("hello, world", new String(received(up.put)));
        }
        RequestContext c = new RequestContext(peer.getEndpoint() + "/up");
        c.setResource(new Resource(new StreamableData(BIG, "application/octet-stream")));
        Response r = peer.put(c);
        assertEquals(200, r.getContext().getResponseCode());
        // The client gzipped the body and sent it chunked on its own, recording both headers in
        // the request context.
        assertEquals("gzip", c.getRequestHeader("Content-Encoding"));
        assertEquals("chunked", c.getRequestHeader("Transfer-Encoding"));
        assertArrayEquals(BIG, received(up.put));
    }

    @Test
    void aPostWithASlugCreatesTheNamedResource() throws IOException {
        RequestContext c = new RequestContext(peer.getEndpoint() + "/up");
        // The resource name and MIME type yield the slug, so the created location is the
        // lower-cased name with a .jpg suffix.
        c.setResource(new Resource("Photo", new StreamableData(new byte[]{1, 2, 3}, "image/jpeg")));
        Response r = peer.post(c);
        assertEquals(201, r.getContext().getResponseCode());
        assertTrue(c.isResourceCreated());
        assertEquals(peer.getEndpoint() + "/up/photo.jpg", c.getResponseHeader("Location"));
        // The remote location of the sent resource is set to the created URL, with localhost and
        // the peer's port.
        assertEquals("http://localhost:" + port(peer) + "/up/photo.jpg", c.getResource().getRemoteLocation());
        assertArrayEquals(new byte[]{1, 2, 3}, received(up.post));
    }

    @Test
    void aDeleteReachesOnDelete() throws IOException {
        try (Raw raw = new Raw(peer)) {
            assertEquals(200, raw.request("DELETE /up HTTP/1.1\r\nHost: localhost\r\n\r\n").code);
            assertNotNull(up.delete);
        }
    }

    @Test
    void bodilessAnswersSayContentLengthZeroAndTheConnectionGoesOn() throws IOException {
        try (Raw raw = new Raw(peer)) {
            // Each answer carries no body, and its Content-Length of 0 lets the GET that follows
            // on the same connection be read correctly. The POST may answer 201, so either code
            // passes.
            for (String request : new String[]{
                    "PUT /up HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\nx",
                    "DELETE /up HTTP/1.1\r\nHost: localhost\r\n\r\n",
                    "POST /up HTTP/1.1\r\nHost: localhost\r\nSlug: a\r\nContent-Length: 1\r\n\r\nx"}) {
                Answer a = raw.request(request);
                assertTrue(a.code == 200 || a.code == 201, request);
                assertEquals("0", a.header("Content-Length"), request);
                assertEquals("hello world\n", raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n").text());
            }
        }
    }

    @Test
    void aPutExpectingContinueGetsTheInterimAnswerBeforeItsBody() throws IOException {
        try (Raw raw = new Raw(peer)) {
            raw.write("PUT /up HTTP/1.1\r\nHost: localhost\r\nExpect: 100-continue\r\nContent-Length: 5\r\n\r\n");
            // The interim 100 answer arrives before any body is sent; the final 200 follows once
            // the five bytes arrive.
            assertEquals(100, raw.read(false).code);
            raw.write("abcde");
            assertEquals(200, raw.read(false).code);
            assertEquals("abcde", new String(received(up.put)));
        }
        RequestContext c = new RequestContext(peer.getEndpoint() + "/up");
        // The client is asked to expect continue through a header set by hand on the context.
        c.setRequestHeader("Expect", "100-continue");
        c.setResource(new Resource(new StreamableData("fghij".getBytes(), "text/plain")));
        assertEquals(200, peer.put(c).getContext().getResponseCode());
        assertEquals("fghij", new String(received(up.put)));
    }
}
