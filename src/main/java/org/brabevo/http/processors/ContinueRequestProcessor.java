/*
 * Handles the Expect: 100-continue handshake on both sides. As a server, processIn answers such an
 * HTTP/1.1 request with 100 when the method carries a payload and no earlier error code is set,
 * and with 417 when one is. Methods without a payload get 400. As a client, processOut strips the
 * header from methods without a payload. Otherwise it writes the request headers straight to the
 * connection, marks them as written, and reads the response headers before the body is sent.
 */
package org.brabevo.http.processors;

import java.io.IOException;
import java.io.OutputStream;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;

/**
 * This request processor checks if the expect header exists and sends header
 * info but holds off a moment to see if the server returns 100 or 417.
 *
 */
public class ContinueRequestProcessor extends RequestProcessor {

    @Override
    public void processIn(RequestContext c) throws RequestProcessException {
        log.info("ENTER");
        boolean expectContinue = HeaderHandler.isValue("100-continue", c.getRequestHeader(
                "Expect"))
                && c.getProtocolVersion().equals("1.1");
        if (expectContinue) {
            if (this.isEntityEnclosingMethod(c)) {
                // The 100-or-417 choice depends on whether an earlier processor has already set an
                // error code on this context.
                if (this.responseCodeIsGood(c)) {
                    log.fine("setting responsecode to 100");
                    c.setResponseCode(100);
                } else {
                    log.fine("setting responsecode to 417");
                    c.setResponseCode(417);
                }
            } else {
                log.fine(
                        "setting responsecode to 400. Expect cannot be used on methods that don't enclose a payload.");
                c.setResponseCode(400);
            }

        }
    }

    @Override
    public void processOut(RequestContext c) throws RequestProcessException {
        try {
            boolean expecting = HeaderHandler.isValue("100-continue",
                                                      c.getRequestHeader("Expect"));
            // An Expect header on a method without a payload is removed rather than sent.
            if (!this.isEntityEnclosingMethod(c) && expecting) {
                c.removeRequestHeader("Expect");
                expecting = false;
                log.fine("removing expect header from non-entity enclosing method...");
            }
            if (expecting) {
                c.setOutStartTime(System.currentTimeMillis());
                log.fine("*********Setting out start time for continue headers at "
                         + c.getOutStartTime());
                String header = HeaderHandler.createRequestHeader(c);
                OutputStream out = c.getConnection().getOutputStream();
                out.write(header.getBytes());
                out.flush();
                c.setHeaderAreWritten(true);
                c = HeaderHandler.readResponseHeaders(c);
                log.info("response status from expect continue:"
                         + c.getResponseCode());
            }
        } catch (IOException e) {
            // I/O failures while writing headers or reading the reply are wrapped as a
            // RequestProcessException with code -1.
            throw new RequestProcessException(e, -1);
        }
    }

    @Override
    public void processResponse(RequestContext c) throws RequestProcessException {
    }
}
