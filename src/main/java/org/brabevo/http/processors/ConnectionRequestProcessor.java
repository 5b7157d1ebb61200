package org.brabevo.http.processors;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;

/**
 * This request processor is responsible for adding/detecting the Connection
 * header on requests, setting whether the connection should be kept alive after
 * a response is processed.
 *
 */
public class ConnectionRequestProcessor extends RequestProcessor {

    @Override
    public void processIn(RequestContext c) throws RequestProcessException {
        log.info("ENTER");
        boolean close = false;
        if (c.getRequestHeader("Connection") != null) {
            close = HeaderHandler.isValue("close", c.getRequestHeader("Connection"));
        }
        // The use count goes up before the max-reuse check, so the check sees this request.
        c.setUsed(c.getUsed() + 1);
        /*
         * close the connection if max-reuse has been reached
         */

        if (c.getUsed() == c.getConnectionMaxReuse() - 1) {
            // Close is forced when the count reaches max reuse minus one, one request before the
            // limit itself.
            close = true;
        }
        log.fine(" The close status of the connection is " + close);

        /*
         * set the close or keep-alive response header
         */
        if (close) {
            c.setResponseHeader("Connection", "close");
            c.setKeepAlive(false);

        } else {
            c.setResponseHeader("Keep-Alive", c.getConnectionIdleTimeout() + "");
            c.setKeepAlive(true);
        }

        // An Upgrade response on a kept-alive connection replaces "Connection" with "Upgrade".
        if (c.isKeepAlive() && c.getResponseHeader("Upgrade") != null) {
            log.fine("ConnectionRequestProcessor.processOut setting upgrade connection header");
            c.setResponseHeader("Connection", "Upgrade");
        }
    }

    @Override
    public void processOut(RequestContext c) throws RequestProcessException {
    }

    @Override
    public void processResponse(RequestContext c) throws RequestProcessException {
        if (c.getResponseHeader("Connection") != null) {
            if (HeaderHandler.isValue("close", c.getResponseHeader("Connection"))) {
                log.fine("Setting connection to close...");
                c.setKeepAlive(false);

            }
        }
    }
}
