/*
 * Checks two PeerProperties settings on live peers: a trace stream that copies the HTTP heads a
 * peer serves or sends, and a favicon file answered at /favicon.ico. Raw sockets drive the server
 * side, and a second peer drives the client side of the trace.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.brabevo.streamable.StreamableString;

/**
 * The trace stream and the favicon of PeerProperties.
 */
class PeerSettingsTest extends PeerTestBase {

    @Test
    void theTraceStreamShowsServedAndSentHeaders() throws IOException {
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        PeerProperties props = new PeerProperties();
        // The trace goes to an in-memory buffer that the asserts read back as text.
        props.setTraceStream(new PrintStream(served, true));
        HttpPeer server = open(props);
        hello(server);
        try (Raw raw = new Raw(server)) {
            assertEquals(200, raw.request("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n").code);
        }
        // The server trace holds both the request line it received and the status line it
        // answered, with their CRLF endings.
        assertTrue(served.toString().contains("GET /hello HTTP/1.1\r\n"), served.toString());
        assertTrue(served.toString().contains("HTTP/1.1 200 OK\r\n"), served.toString());

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PeerProperties clientProps = new PeerProperties();
        clientProps.setTraceStream(new PrintStream(sent, true));
        HttpPeer client = open(clientProps);
        HttpPeer other = open();
        hello(other);
        client.get(new RequestContext(other.getEndpoint() + "/hello"));
        // On the client side the same two lines appear, now as the request it sent and the answer
        // it read.
        assertTrue(sent.toString().contains("GET /hello HTTP/1.1\r\n"), sent.toString());
        assertTrue(sent.toString().contains("HTTP/1.1 200 OK\r\n"), sent.toString());
    }

    @Test
    void theFaviconAnswersItsPathUnlessATargetIsThere(@TempDir File dir) throws IOException {
        File icon = new File(dir, "icon.ico");
        // Any small bytes do for the icon; the asserts only check they come back unchanged.
        Files.write(icon.toPath(), new byte[]{0, 0, 1, 0, 9});
        PeerProperties props = new PeerProperties();
        props.setFavicon(icon);
        HttpPeer withIcon = open(props);
        HttpPeer without = open();
        String get = "GET /favicon.ico HTTP/1.1\r\nHost: localhost\r\n\r\n";
        try (Raw raw = new Raw(withIcon)) {
            Answer a = raw.request(get);
            assertEquals(200, a.code);
            // The icon is served as image/x-icon with its bytes as stored.
            assertEquals("image/x-icon", a.header("Content-Type"));
            assertArrayEquals(new byte[]{0, 0, 1, 0, 9}, a.body);
        }
        try (Raw raw = new Raw(without)) {
            // Without the setting nothing answers at that path.
            assertEquals(404, raw.request(get).code);
        }
        // Once a target named favicon.ico is served, it answers instead of the configured icon.
        serve(withIcon, new Resource("favicon.ico", new StreamableString("own", "text/plain")));
        try (Raw raw = new Raw(withIcon)) {
            assertEquals("own", raw.request(get).text());
        }
    }
}
