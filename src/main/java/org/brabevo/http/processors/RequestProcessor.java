/*
 * Defines the three hooks that every processor in a chain implements: processIn for incoming
 * requests, and processOut and processResponse for the client side. It also holds the status and
 * method checks its subclasses share.
 */
package org.brabevo.http.processors;

import java.util.logging.Logger;

import org.brabevo.http.Http;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;

/**
 * Base class for request processors
 * 
 */
public abstract class RequestProcessor
{
    static Logger	log	= Logger.getLogger("org.brabevo.http.processor");
    
    
    	public abstract void processIn(RequestContext requestContext ) throws RequestProcessException;
			    
    public abstract void processOut(RequestContext httpConfig) throws RequestProcessException;
        
    public abstract void processResponse(RequestContext config) throws RequestProcessException;

    protected boolean responseCodeIsGood(RequestContext c)
    {
        return c.getResponseCode() < 400;
    }
    protected boolean isEntityEnclosingMethod(RequestContext c)
    {
        return c.getMethod() == Http.Method.PUT || c.getMethod() == Http.Method.POST;
    }
    protected boolean hasRedirectCode(RequestContext c)
    {
        // Covers 301 to 399 but excludes 304, so 302 counts as a redirect while 300 and 304 do
        // not.
        return (c.getResponseCode() > 300 && c.getResponseCode() < 400)&& c.getResponseCode() != 304;
    }
}
