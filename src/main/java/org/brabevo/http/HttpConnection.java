package org.brabevo.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import org.brabevo.security.ConnectionContext;

/**
 * A connection over a socket: one accepted by the server, or one opened to an endpoint for a
 * client request. Reads are buffered; writes go straight to the socket.
 */
public class HttpConnection implements Connection {

    /**
     * The counter is shared by every connection in the JVM, so ids stay distinct across peers.
     */
    private static final AtomicLong ids = new AtomicLong();

    private final Socket socket;
    private final String endpoint;
    private final String id = "conn-" + ids.incrementAndGet();
    private final InputStream in;
    private final OutputStream out;

    /**
     * An accepted socket. It reads with the peer's connection idle timeout, so an idle kept-alive
     * connection ends.
     */
    public HttpConnection(Socket socket, PeerProperties props) throws IOException {
        this.socket = socket;
        // The timeout is in milliseconds, and 0 means reads wait forever. A read that times out
        // throws SocketTimeoutException.
        socket.setSoTimeout((int) props.getConnectionIdleTimeout());
        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        this.endpoint = (socket instanceof SSLSocket ? "https://" : "http://")
                + remote.getHostString() + ":" + remote.getPort();
        // Buffering gives the mark and reset that HeaderReader.isStatusLineNext needs, and keeps
        // the single-byte reads of readLine off the socket.
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /**
     * Connects to the endpoint's host and port (80 or 443 by default) within the context's
     * timeout, through the peer's security context.
     */
    public HttpConnection(String endpoint, RequestContext context, PeerProperties props) throws IOException {
        URI uri;
        try {
            uri = new URI(endpoint);
        } catch (URISyntaxException e) {
            throw new IOException("bad endpoint: " + endpoint);
        }
        // A string such as "localhost:8080" parses with scheme "localhost" and no host, so it is
        // rejected here.
        if (uri.getScheme() == null || uri.getHost() == null) throw new IOException("bad endpoint: " + endpoint);
        boolean https = uri.getScheme().equalsIgnoreCase("https");
        int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);
        this.socket = props.getSecurityContext().createSocket(uri.getHost(), port, https, context.getTimeout());
        // The same timeout bounds the connect and each later read.
        socket.setSoTimeout(context.getTimeout());
        this.endpoint = uri.getScheme() + "://" + uri.getAuthority();
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public String getId() {
        return id;
    }

    public ConnectionContext getConnectionContext() {
        // Each call builds a new context from the socket's state at that moment.
        return new ConnectionContext(socket.getRemoteSocketAddress(), socket instanceof SSLSocket);
    }
}
