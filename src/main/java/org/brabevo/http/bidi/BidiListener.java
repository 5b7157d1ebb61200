package org.brabevo.http.bidi;

import org.brabevo.http.Response;

/**
 * Callback interface for responses received from the server.
 */
public interface BidiListener {
    /**
     * This method will be called when a new response arrives on the
     * connection.
     */

    public void responseReceived(String id, Response response);

}
