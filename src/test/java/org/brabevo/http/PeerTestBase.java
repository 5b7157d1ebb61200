/*
 * Base for the peer tests: open starts peers on free ports and records them, serve adds targets
 * and records where, and closePeers undoes both after each test, removing every target before
 * closing any peer. Raw speaks HTTP/1.1 over a plain socket so tests can send exact request bytes
 * and parse status, headers and body themselves, several answers per socket. Answer holds one
 * parsed answer.
 */
package org.brabevo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;

import org.brabevo.streamable.Streamable;
import org.brabevo.streamable.StreamableData;
import org.brabevo.streamable.StreamableString;

/**
 * Opens peers on free loopback ports and closes them after each test, and speaks raw HTTP to them.
 */
abstract class PeerTestBase {

    private final List<HttpPeer> peers = new ArrayList<>();
    /**
     * Each served target with its peer, so teardown can remove it from the right peer.
     */
    private final Map<Target, HttpPeer> served = new LinkedHashMap<>();

    static final byte[] BIG = new byte[20000];

    static {
        // Each byte comes from its index, so a misplaced range shows in comparisons: i = 1 gives
        // 31, and i = 256 gives 7937, which as a byte keeps 1.
        for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) (i * 31 + i / 256);
    }

    HttpPeer open(PeerProperties props) throws IOException {
        HttpPeer p = new HttpPeer(props);
        // Port 0 lets the system pick a free port; port(p) reads it back from the endpoint.
        p.setPort(0);
        p.open();
        peers.add(p);
        return p;
    }

    HttpPeer open() throws IOException {
        return open(new PeerProperties());
    }

    <T extends Target> T serve(HttpPeer p, T target) {
        p.addTarget(target);
        served.put(target, p);
        return target;
    }

    Resource hello(HttpPeer p) {
        return serve(p, new Resource("hello", new StreamableString("hello world\n", "text/plain")));
    }

    Resource big(HttpPeer p) {
        return serve(p, new Resource("big", new StreamableData(BIG, "application/octet-stream")));
    }

    @AfterEach
    void closePeers() throws IOException {
        served.forEach((t, p) -> p.removeTarget(t));
        for (HttpPeer p : peers) p.close();
    }

    static int port(HttpPeer p) {
        return URI.create(p.getEndpoint()).getPort();
    }

    static byte[] bytes(Streamable s) throws IOException {
        try (InputStream in = s.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String text(Response r) throws IOException {
        return new String(bytes(r.getResource().getStreamable()), StandardCharsets.UTF_8);
    }

    /**
     * One socket to a peer, writing requests as given and reading answers as they come.
     */
    static class Raw implements AutoCloseable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Raw(HttpPeer p) throws IOException {
            socket = new Socket("localhost", port(p));
            // A 10 second timeout makes a missing answer fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        Raw write(String text) throws IOException {
            // ISO-8859-1 writes one byte per char, so header lines go out exactly as written.
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return this;
        }

        Answer request(String text) throws IOException {
            // A HEAD is recognized from the request text, since its answer has headers but no body
            // to read.
            return write(text).read(text.startsWith("HEAD"));
        }

        /**
         * Reads one answer; the body by its length or chunks, none for a HEAD or a 1xx, 204, 304.
         */
        Answer read(boolean head) throws IOException {
            Answer a = new Answer();
            // The status line splits into at most three parts so a reason phrase with spaces stays
            // whole; the code is the second.
            String[] status = line().split(" ", 3);
            a.code = Integer.parseInt(status[1]);
            for (String l = line(); !l.isEmpty(); l = line()) {
                int colon = l.indexOf(':');
                // Names are lowercased to match header(), and a repeated name keeps only its last
                // value.
                a.headers.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
            if (head || a.code < 200 || a.code == 204 || a.code == 304) return a;
            if ("chunked".equals(a.header("Transfer-Encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Each chunk size line is hex and 0 ends the body; the line read after each
                // chunk's data is its CRLF.
                for (int n = Integer.parseInt(line(), 16); n > 0; n = Integer.parseInt(line(), 16)) {
                    body.write(in.readNBytes(n));
                    line();
                }
                // Consumes the empty line after the last chunk so the next read starts at the next
                // answer.
                line();
                a.body = body.toByteArray();
            } else if (a.header("Content-Length") != null) {
                // With neither chunks nor a length the body stays empty instead of reading to end
                // of stream.
                a.body = in.readNBytes(Integer.parseInt(a.header("Content-Length")));
            }
            return a;
        }

        String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            // Reads byte by byte and drops CRs so no body bytes are buffered away; end of stream
            // before a newline is an IOException.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c == -1) throw new IOException("closed");
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static class Answer {
        int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Starts empty, so an answer without a body still gives empty text.
         */
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
