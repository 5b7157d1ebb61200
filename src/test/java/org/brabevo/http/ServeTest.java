/*
 * Exercises the serving side of HttpPeer through raw request text and through the peer's own
 * client: GET, HEAD and OPTIONS, error answers, keep-alive, port changes, closing and content
 * negotiation by Accept. Each test opens its own peer, most also serving the hello resource. Raw
 * connections let a test check exact headers and see whether the server closed the socket, which
 * shows as a read of -1.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import org.brabevo.streamable.StreamableString;

/**
 * Serving a resource: GET, HEAD, OPTIONS, error answers, keep-alive, ports and content choice.
 */
class ServeTest extends PeerTestBase {

    @Test
    void getServesTheResourceToARawSocketAndToTheClient() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        try (Raw raw = new Raw(peer)) {
            Answer a = raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertEquals(200, a.code);
            // Twelve bytes: eleven for "hello world" plus the newline.
            assertEquals("12", a.header("Content-Length"));
            assertEquals("text/plain", a.header("Content-Type"));
            assertEquals("hello world\n", a.text());
        }
        Response r = peer.get(new RequestContext(peer.getEndpoint() + "/hello"));
        assertEquals(200, r.getContext().getResponseCode());
        // Besides the numeric code, the client exposes the reason phrase and its status class.
        assertEquals("OK", r.getOutcome());
        assertEquals(Http.StatusType.SUCCESS, r.getOutcomeType());
        assertEquals("hello world\n", text(r));
    }

    @Test
    void headAnswersTheHeadersOfGetWithoutTheBody() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        try (Raw raw = new Raw(peer)) {
            Answer head = raw.request("HEAD /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertEquals(200, head.code);
            // HEAD reports the same length and type GET would, though no body is sent.
            assertEquals("12", head.header("Content-Length"));
            assertEquals("text/plain", head.header("Content-Type"));
            // a body after the HEAD answer would be read as the next status line
            Answer get = raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertEquals(200, get.code);
            assertEquals("hello world\n", get.text());
        }
    }

    @Test
    void optionsListsTheAllowedMethodsOfAPathAndOfTheServer() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        try (Raw raw = new Raw(peer)) {
            Answer path = raw.request("OPTIONS /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertEquals(200, path.code);
            // A path lists its allowed methods in this order in the body of the answer.
            assertEquals("GET, DELETE, PUT, POST, OPTIONS", path.text());
            Answer star = raw.request("OPTIONS * HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertEquals(200, star.code);
            // The server-wide target "*" allows only OPTIONS.
            assertEquals("OPTIONS", star.text());
        }
    }

    @Test
    void errorsAreAnsweredWithTheirStatusAndClose() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        serve(peer, new Resource("boom") {
            @Override
            public void onGet(RequestContext c) {
                // An exception from a handler becomes a 500 answer rather than ending the server.
                throw new IllegalStateException("boom");
            }
        });
        serve(peer, new Resource("locked") {
            @Override
            public Resource getResource(RequestContext c) throws RequestProcessException {
                // The status is taken from the exception, here 403.
                throw new RequestProcessException("locked", 403);
            }
        });
        // Each row is request, expected code and expected body. Missing Host and an unknown method
        // both give 400, while TRACE, a known method the path does not allow, gives 405.
        String[][] cases = {
                {"GET /nothing HTTP/1.1\r\nHost: localhost\r\n\r\n", "404", "404 Not Found"},
                {"GET /boom HTTP/1.1\r\nHost: localhost\r\n\r\n", "500", "500 Internal Server Error"},
                {"GET /locked HTTP/1.1\r\nHost: localhost\r\n\r\n", "403", "403 Forbidden"},
                {"GET /hello HTTP/1.1\r\n\r\n", "400", "400 Bad Request"},
                {"TRACE /hello HTTP/1.1\r\nHost: localhost\r\n\r\n", "405", "405 Method Not Allowed"},
                {"BREW /hello HTTP/1.1\r\nHost: localhost\r\n\r\n", "400", "400 Bad Request"},
        };
        for (String[] c : cases) {
            try (Raw raw = new Raw(peer)) {
                Answer a = raw.request(c[0]);
                assertEquals(Integer.parseInt(c[1]), a.code, c[0]);
                assertEquals(c[2], a.text());
                // Every error answer announces Connection: close and the server then closes the
                // socket, so the next read returns -1.
                assertEquals("close", a.header("Connection"));
                assertEquals(-1, raw.in.read());
            }
        }
    }

    @Test
    void aKeptAliveConnectionServesRequestsUntilConnectionClose() throws IOException {
        HttpPeer peer = open();
        hello(peer);
        try (Raw raw = new Raw(peer)) {
            // Two requests on the same connection show that it stays open between answers.
            for (int i = 0; i < 2; i++) {
                Answer a = raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
                assertEquals(200, a.code);
                assertEquals("hello world\n", a.text());
            }
            Answer last = raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
            assertEquals("close", last.header("Connection"));
            assertEquals("hello world\n", last.text());
            // After a request that says Connection: close, the server still answers and then
            // closes.
            assertEquals(-1, raw.in.read());
        }
    }

    @Test
    void portsMoveOnWhenTakenAndCloseWaitsForTargetsToGo() throws IOException {
        // Port 0 gives a free port which this socket then holds, so the peer cannot bind the port
        // it is asked for.
        try (ServerSocket taken = new ServerSocket(0)) {
            HttpPeer peer = new HttpPeer();
            peer.setPort(taken.getLocalPort());
            peer.open();
            try {
                // The peer moves on to a higher port instead of failing to open.
                assertTrue(peer.getPort() > taken.getLocalPort());
                assertEquals(peer.getPort(), port(peer));

                int before = port(peer);
                // Changing to port 0 rebinds the open peer to another port and releases the old
                // one, so connecting to it fails.
                peer.changePort(0);
                assertTrue(peer.isOpen());
                assertTrue(port(peer) != before);
                assertThrows(IOException.class, () -> new Socket("localhost", before).close());

                Resource r = new Resource("hello", new StreamableString("x", "text/plain"));
                peer.addTarget(r);
                // While a target is still registered, close leaves the peer open; only after the
                // target is removed does the close in finally shut it.
                peer.close();
                assertTrue(peer.isOpen());
                peer.removeTarget(r);
            } finally {
                peer.close();
            }
            assertFalse(peer.isOpen());
        }
    }

    @Test
    void aTargetPicksItsAnswerFromTheAcceptHeader() throws IOException {
        HttpPeer peer = open();
        serve(peer, new Resource("pick") {
            @Override
            public void onGet(RequestContext c) {
                // Picks from the two offered types by the request's Accept header, or null when
                // none is acceptable.
                String type = c.getBestMimeType("text/html", "application/json");
                c.setResponseEntity(type == null ? null : new StreamableString("[" + type + "]", "text/plain"));
                if (type == null) c.setResponseCode(406);
            }
        });
        String[][] cases = {
                {"Accept: text/html;q=0.5, application/json\r\n", "[application/json]"},
                {"Accept: image/png, text/*\r\n", "[text/html]"},
                {"Accept: */*\r\n", "[]"},
                {"", "[]"},
        };
        for (String[] c : cases) {
            try (Raw raw = new Raw(peer)) {
                Answer a = raw.request("GET /pick HTTP/1.1\r\nHost: localhost\r\n" + c[0] + "\r\n");
                assertEquals(200, a.code);
                assertEquals(c[1], a.text(), c[0]);
            }
        }
        try (Raw raw = new Raw(peer)) {
            // Only image/png is acceptable, so the handler gets null, sets no entity and answers
            // 406.
            assertEquals(406, raw.request("GET /pick HTTP/1.1\r\nHost: localhost\r\nAccept: image/png\r\n\r\n").code);
        }
    }
}
