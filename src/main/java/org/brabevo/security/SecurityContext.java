package org.brabevo.security;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates the server and client sockets of a peer. TLS uses the JSSE defaults, so the key and
 * trust stores are the ones named by the javax.net.ssl system properties.
 */
public class SecurityContext {

    /**
     * @param https true for an SSL server socket, false for a plain one
     */
    public ServerSocket createServerSocket(int port, boolean https) throws IOException {
        if (https) return SSLServerSocketFactory.getDefault().createServerSocket(port);
        return new ServerSocket(port);
    }

    /**
     * Connects to host and port within timeout milliseconds, over TLS when https is true.
     */
    public Socket createSocket(String host, int port, boolean https, int timeout) throws IOException {
        Socket s = new Socket();
        // The plain socket connects within the timeout first; 0 waits indefinitely. TLS is then
        // layered over the connected socket.
        s.connect(new InetSocketAddress(host, port), timeout);
        if (!https) return s;
        // autoClose is true, so closing the TLS socket also closes the plain socket under it.
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
    }

    /**
     * The key material lives in the JSSE defaults, not in this context, so there is nothing to
     * write back.
     */
    public void store() {
    }
}
