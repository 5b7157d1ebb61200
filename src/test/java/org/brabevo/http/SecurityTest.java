/*
 * Checks that a path marked as needing authentication answers 401 with a Basic challenge unless
 * the request brings valid Basic credentials or the session cookie set by an earlier accepted
 * request, and that a peer with HTTPS turned on serves and fetches over TLS. The first test shares
 * one peer across several raw connections: the cookie is taken from the first answer and sent back
 * on the same connection, while each refused case gets a connection of its own. The second test
 * must create its keystore and set the JVM-wide javax.net.ssl properties before the peer opens.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import org.brabevo.http.state.UserPasswordAuthentication;
import org.brabevo.streamable.StreamableString;

/**
 * Basic authentication with its session cookie on the server, and HTTPS.
 */
class SecurityTest extends PeerTestBase {

    /**
     * Builds one header line, with its trailing CRLF, from "user:pass" in Base64; for example, ann
     * and pw give "Basic YW5uOnB3". Callers add the blank line that ends the headers. getBytes
     * uses the platform default charset.
     */
    static String basic(String user, String pass) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()) + "\r\n";
    }

    @Test
    void basicAuthenticationOpensASessionThatItsCookieCarries() throws IOException {
        HttpPeer peer = open();
        // Protection and credentials are both scoped to /secret, the path the resource is served
        // under.
        peer.getStateStore().setRequiresAuthentication("/secret");
        peer.getStateStore().addAuthentication(new UserPasswordAuthentication("ann", "pw", "/secret"));
        serve(peer, new Resource("secret", new StreamableString("top secret", "text/plain")));
        String get = "GET /secret HTTP/1.1\r\nHost: localhost\r\n";

        String cookie;
        try (Raw raw = new Raw(peer)) {
            Answer a = raw.request(get + basic("ann", "pw") + "\r\n");
            assertEquals(200, a.code);
            assertEquals("top secret", a.text());
            String set = a.header("Set-Cookie2");
            // The session id is 36 characters of hex digits and dashes, and the cookie is scoped
            // to the protected path.
            assertTrue(set.matches("HTTPEER=[-0-9a-f]{36}; path=/secret; Version=1"), set);
            // Only name=value, the part before the first ';', goes back in the Cookie header.
            cookie = set.substring(0, set.indexOf(';'));
            Answer again = raw.request(get + "Cookie: " + cookie + "\r\n\r\n");
            assertEquals(200, again.code);
            // An accepted session cookie opens no new session, so no second cookie is set.
            assertNull(again.header("Set-Cookie2"));
        }
        // The refusals are no credentials, a wrong password and a cookie naming no known session.
        String[] refused = {"", basic("ann", "nope"), "Cookie: HTTPEER=unknown\r\n"};
        for (String headers : refused) {
            try (Raw raw = new Raw(peer)) {
                Answer a = raw.request(get + headers + "\r\n");
                assertEquals(401, a.code, headers);
                // The realm named in the challenge is the protected path.
                assertEquals("Basic Realm=\"/secret\"", a.header("WWW-Authenticate"));
            }
        }
    }

    @Test
    void httpsServesAndFetchesOverTls() throws Exception {
        File store = new File("target/https-test.p12");
        // The store is removed first because keytool refuses to generate a pair under an alias
        // that already exists.
        store.delete();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        // The same store serves as key store and trust store, so the client trusts the self-signed
        // certificate the server presents.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        PeerProperties props = new PeerProperties();
        props.setHttps(true);
        HttpPeer peer = open(props);
        hello(peer);
        assertTrue(peer.getEndpoint().startsWith("https://localhost:"));
        Response r = peer.get(new RequestContext("https://localhost:" + port(peer) + "/hello"));
        assertEquals(200, r.getContext().getResponseCode());
        assertEquals("hello world\n", text(r));
    }
}
