/*
 * Abstracts a network connection by endpoint and id, with its streams, close state and security
 * context; ConnectionCache groups connections by getEndpoint and matches them by getId.
 */
package org.brabevo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.brabevo.security.ConnectionContext;

public interface Connection {

    String getEndpoint();

    InputStream getInputStream () throws IOException;

    OutputStream getOutputStream () throws IOException ;

    void close() throws IOException;

    boolean isClosed();

    String getId ();
    
    ConnectionContext getConnectionContext ();
}
