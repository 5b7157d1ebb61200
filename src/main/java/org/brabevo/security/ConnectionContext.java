/*
 * Holds the remote address and whether the socket uses TLS, both fixed at construction.
 * HttpConnection builds a new one on each getConnectionContext call.
 */
package org.brabevo.security;

import java.net.SocketAddress;

/**
 * Facts about the socket under a connection.
 */
public class ConnectionContext {

    private final SocketAddress remoteAddress;
    private final boolean secure;

    public ConnectionContext(SocketAddress remoteAddress, boolean secure) {
        this.remoteAddress = remoteAddress;
        this.secure = secure;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isSecure() {
        return secure;
    }
}
