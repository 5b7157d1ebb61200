/*
 * Checks that after one keep-alive GET from peer a to peer b, a BidiConnection built from that
 * request passes responses to its listener in the order the requests were sent. The helpers open,
 * hello, big, text, bytes and BIG come from PeerTestBase.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import org.brabevo.http.bidi.BidiConnection;

/**
 * Requests sent through a BidiConnection and their responses reaching its listener.
 */
class BidiTest extends PeerTestBase {

    @Test
    void responsesReachTheListenerInOrder() throws Exception {
        HttpPeer b = open();
        hello(b);
        big(b);
        HttpPeer a = open();
        RequestContext first = new RequestContext(b.getEndpoint() + "/hello");
        // Keep-alive is set on the request whose context then starts the bidirectional connection.
        first.setKeepAlive(true);
        assertEquals(200, a.get(first).getContext().getResponseCode());

        BlockingQueue<Response> received = new LinkedBlockingQueue<>();
        // The listener ignores the id and queues each response, so the test thread can wait for
        // them with a timeout.
        BidiConnection bc = BidiConnection.clientInitiatedConnection(a, (id, r) -> received.add(r), first);
        // a second start leaves the one receiver running
        bc.initializeReceiver();
        assertTrue(bc.isServerInitialized());
        // b has no resource at /none, so the third response is expected to be a 404.
        for (String path : new String[]{"/hello", "/big", "/none"}) {
            bc.send(Http.Method.GET, new RequestContext(b.getEndpoint() + path));
        }

        // poll returns null after 10 seconds, so a response that never arrives fails on the next
        // line instead of hanging the test.
        Response hello = received.poll(10, TimeUnit.SECONDS);
        assertEquals(200, hello.getContext().getResponseCode());
        assertEquals("hello world\n", text(hello));
        Response big = received.poll(10, TimeUnit.SECONDS);
        assertEquals(200, big.getContext().getResponseCode());
        // BIG is compared byte for byte, so the larger body must arrive whole before the 404.
        assertArrayEquals(BIG, bytes(big.getResource().getStreamable()));
        Response none = received.poll(10, TimeUnit.SECONDS);
        assertEquals(404, none.getContext().getResponseCode());
        assertEquals("404 Not Found", text(none));
    }
}
