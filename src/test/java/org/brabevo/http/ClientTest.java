/*
 * Drives one peer as a client against other peers on loopback, and after each call checks what the
 * RequestContext reports: the endpoint it ended on, the headers it sent, the retries it spent and
 * the connection it used. Each test serves a Resource on a server peer, calls get through a client
 * peer and reads the body with text. The context is shared state, since the client writes into it
 * during get and the assertions read it afterward.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import org.brabevo.http.state.UserPasswordAuthentication;
import org.brabevo.streamable.StreamableString;

/**
 * The client side of a peer: redirects, authentication, retries and connection reuse.
 */
class ClientTest extends PeerTestBase {

    /**
     * Builds a server whose state store demands authentication under /secret and accepts ann with
     * password pw for that path, then serves the plain text resource there.
     */
    HttpPeer securedPeer() throws IOException {
        HttpPeer server = open();
        server.getStateStore().setRequiresAuthentication("/secret");
        server.getStateStore().addAuthentication(new UserPasswordAuthentication("ann", "pw", "/secret"));
        serve(server, new Resource("secret", new StreamableString("top secret", "text/plain")));
        return server;
    }

    @Test
    void aRedirectToAnotherPeerEndsAtItsLocation() throws IOException {
        HttpPeer there = open();
        hello(there);
        HttpPeer here = open();
        // An anonymous Resource whose GET answers 302 with an absolute Location on the other peer,
        // so the client must follow the redirect across peers.
        serve(here, new Resource("move") {
            @Override
            public void onGet(RequestContext c) {
                c.setResponseCode(302);
                c.setResponseHeader("Location", there.getEndpoint() + "/hello");
            }
        });
        RequestContext c = new RequestContext(here.getEndpoint() + "/move");
        Response r = here.get(c);
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("hello world\n", text(r));
        // The context passed in is updated in place, so after get it reports the redirect target
        // rather than /move.
        assertEquals(there.getEndpoint() + "/hello", c.getRequestEndpoint());
    }

    @Test
    void aRelativeRedirectKeepsTheEscapesOfItsPath() throws IOException {
        HttpPeer peer = open();
        serve(peer, new Resource("a b", new StreamableString("spaced", "text/plain")));
        serve(peer, new Resource("move") {
            @Override
            public void onGet(RequestContext c) {
                c.setResponseCode(302);
                // The Location is a bare path with an escaped space; the client must resolve it
                // against the current endpoint and keep %20 as written, as checked below.
                c.setResponseHeader("Location", "/a%20b");
            }
        });
        RequestContext c = new RequestContext(peer.getEndpoint() + "/move");
        Response r = peer.get(c);
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("spaced", text(r));
        assertEquals(peer.getEndpoint() + "/a%20b", c.getRequestEndpoint());
    }

    @Test
    void anAuthenticationChallengeIsAnsweredOnANewConnection() throws IOException {
        HttpPeer server = securedPeer();
        HttpPeer client = open();
        // The client keys its credentials by the full URL of the protected path, while the server
        // registered them by path alone.
        client.getStateStore().addClientState(new UserPasswordAuthentication("ann", "pw", server.getEndpoint() + "/secret"));
        RequestContext c = new RequestContext(server.getEndpoint() + "/secret");
        // Without preemptive credentials the first request goes out without Authorization, so the
        // server must challenge and the client must answer that challenge.
        c.setPreemptiveAuthenticate(false);
        Response r = client.get(c);
        assertEquals(200, r.getContext().getResponseCode());
        // The challenge is recorded on the context even though the final code is 200.
        assertTrue(c.isAuthenticationChallenge());
        assertEquals("top secret", text(r));
    }

    @Test
    void preemptiveCredentialsAreFollowedByTheSessionCookie() throws IOException {
        HttpPeer server = securedPeer();
        HttpPeer client = open();
        client.getStateStore().addClientState(new UserPasswordAuthentication("ann", "pw", server.getEndpoint() + "/secret"));
        RequestContext first = new RequestContext(server.getEndpoint() + "/secret");
        List<String> logged = new ArrayList<>();
        // Collects every message logged while the first request runs, so the credentials sent can
        // be searched for afterward.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger log = Logger.getLogger("org.brabevo.http.processor");
        log.addHandler(handler);
        try {
            assertEquals(200, client.get(first).getContext().getResponseCode());
        } finally {
            // Logger.getLogger returns a shared logger, so the handler is removed in finally even
            // when get fails.
            log.removeHandler(handler);
        }
        // With preemptive authentication left at its default, the first request already carried a
        // Basic Authorization header.
        String credentials = first.getRequestHeader("Authorization");
        assertTrue(credentials.startsWith("Basic "));
        // the credentials stay out of the log at its default level
        assertTrue(logged.stream().noneMatch(m -> m.contains(credentials)), logged.toString());

        // A fresh context to the same URL should go out with the session cookie from the first
        // answer instead of the credentials.
        RequestContext second = new RequestContext(server.getEndpoint() + "/secret");
        Response r = client.get(second);
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("top secret", text(r));
        assertNull(second.getRequestHeader("Authorization"));
        assertTrue(second.getRequestHeader("Cookie").startsWith("HTTPEER="));
    }

    @Test
    void oneContextServesTwoRequests() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        RequestContext c = new RequestContext(peer.getEndpoint() + "/hello");
        // The same context is passed to get twice, so what the first call leaves in it must not
        // stop the second.
        for (int i = 0; i < 2; i++) {
            Response r = peer.get(c);
            assertEquals(200, r.getContext().getResponseCode());
            assertEquals("hello world\n", text(r));
        }
    }

    @Test
    void aClosedPortFailsAfterTheRetries() throws IOException {
        int port;
        // Binding port 0 takes a free port and the socket closes at once, leaving a port with
        // nothing of this test listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpPeer peer = open();
        RequestContext c = new RequestContext("http://localhost:" + port + "/x");
        c.setMaxRetries(2);
        assertThrows(IOException.class, () -> peer.get(c));
        // Both allowed retries are spent before get gives up with the IOException.
        assertEquals(2, c.getRetries());
    }

    @Test
    void aRetryLeavesACachedConnectionTheServerHasClosed() throws IOException {
        PeerProperties quick = new PeerProperties();
        // The server drops idle connections after 200, which the read of -1 below waits for.
        quick.setConnectionIdleTimeout(200);
        HttpPeer server = open(quick);
        hello(server);
        HttpPeer client = open();
        RequestContext first = new RequestContext(server.getEndpoint() + "/hello");
        first.setKeepAlive(true);
        client.get(first);
        // the server ends the idle connection while it waits in the client's cache
        assertEquals(-1, first.getConnection().getInputStream().read());

        RequestContext second = new RequestContext(server.getEndpoint() + "/hello");
        second.setKeepAlive(true);
        Response r = client.get(second);
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("hello world\n", text(r));
        // The second request first meets the dead cached connection and succeeds after one retry
        // on a new one.
        assertEquals(1, second.getRetries());
        assertNotSame(first.getConnection(), second.getConnection());
    }

    @Test
    void keptAliveRequestsOnOneThreadShareAConnection() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        RequestContext first = new RequestContext(peer.getEndpoint() + "/hello");
        first.setKeepAlive(true);
        peer.get(first);
        RequestContext second = new RequestContext(peer.getEndpoint() + "/hello");
        second.setKeepAlive(true);
        assertEquals("hello world\n", text(peer.get(second)));
        assertSame(first.getConnection(), second.getConnection());
    }

    @Test
    void theCacheHandsOutTheOpenConnectionAfterAClosedOne() throws IOException {
        HttpPeer peer = open();
        RequestContext c = new RequestContext(peer.getEndpoint());
        // Two connections built by hand to one endpoint go straight into a fresh cache, bypassing
        // the peer.
        Connection closed = new HttpConnection(peer.getEndpoint(), c, peer.getPeerProperties());
        Connection open = new HttpConnection(peer.getEndpoint(), c, peer.getPeerProperties());
        assertNotEquals(closed.getId(), open.getId());
        ConnectionCache cache = new ConnectionCache();
        cache.putConnection(closed);
        cache.putConnection(open);
        closed.close();
        // The cache skips the connection closed after caching and hands the open one out once; a
        // second lookup finds nothing.
        assertSame(open, cache.getConnection(peer.getEndpoint()));
        assertNull(cache.getConnection(peer.getEndpoint()));
        // closePeers only closes peers, so the hand-built connection is closed here.
        open.close();
    }
}
