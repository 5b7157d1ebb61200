package org.brabevo.http.processors;

import java.util.Date;
import java.util.logging.Logger;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.Http;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.Resource;

/**
 * This request processor manages some identity concerns, including
 * dates and entity tags.
 * 
 * 
 */
public class IdentityRequestProcessor extends RequestProcessor
{
    static Logger log = Logger.getLogger(IdentityRequestProcessor.class.getName());
    

    public IdentityRequestProcessor()
    {
      
    }

    /**
     * @see RequestProcessor#processIn(RequestContext)
     */
    public void processIn(RequestContext requestContext) throws RequestProcessException
    {
        // get the entry representing this file
        Resource entry = requestContext.getResource();
        log.fine(" entry is " + entry);
        // Identity checks are skipped when an earlier processor has already set an error status.
        if (entry != null && responseCodeIsGood(requestContext))
        {
            // first check time stamps
            if (!isModified(entry, requestContext))
            {
                log.fine(" entity is not modified. returing status 304");
                requestContext.setResponseCode(304);
                return;
            }
            // then check entity tags
            else if (isTagSame(entry, requestContext))
            {
                log.fine(" precondition failed. returning status 412");
                // entity tag matches, so fail
                requestContext.setResponseCode(412);
                return;
            }
        }
        else
        {
            log.fine(" status=" + requestContext.getResponseCode());
        }

    }

    /**
     * @see RequestProcessor#processOut(RequestContext)
     */
    public void processOut(RequestContext requestContext) throws RequestProcessException
    {
        // get the entry representing this file
        Resource entry = requestContext.getResource();
        if (entry == null)
        {
            return;
        }
        Http.Method method = requestContext.getMethod();

        // only add a slug if it's not a directory
        if (!entry.getPath().isDirectory() && method == Http.Method.POST)
        {
            // this is a post, so include
            requestContext.setRequestHeader("Slug", entry.getPath().getLast());
        }

        // send the last modified time of the resource
        Date mod = entry.getLastModified();
        if (mod != null)
        {
            // Sending the stored date and tag makes the remote side able to answer 304 or 412.
            requestContext.setRequestHeader("If-Modified-Since", HeaderHandler.setHTTPDate(mod));
        }
        // add the etag of the resource
        String tag = entry.getTag();
        if (tag != null)
        {
            requestContext.setRequestHeader("If-None-Match", tag);
        }
    }

    /**
     * @see RequestProcessor#processResponse(RequestContext)
     */
    public void processResponse(RequestContext context) throws RequestProcessException
    {
        // only process response if it is good, and for a resource like processIn and processOut
        if (!responseCodeIsGood(context) || context.getResource() == null)
        {
            return;
        }
        else
        {
            Resource resource = context.getResource();
            // check for a location header. Certain response messages require this
            String location = context.getResponseHeader("Location");
            if (location != null)
            {
                log.fine("IdentityRequestProcessor.processResponse got a location header: "+location);
                resource.setRemoteLocation(location);
            }
            else if (responseCodeIsGood(context))
            {
                // no location, so set it to the same as it was when requesting it.
                resource.setRemoteLocation(context.getResourceLocation());
            }

            // see if it has a last-modified response header
            String lastMod = context.getResponseHeader("Last-Modified");
            if (lastMod != null)
            {
                log.fine(" setting last modified");
                resource.setLastModified(HeaderHandler.getHTTPDate(lastMod));
            }
            // see if it has an ETag.
            String etag = context.getResponseHeader("ETag");
            if (etag != null)
            {
                log.fine(" setting etag");
                resource.setTag(etag);
            }

        }
    }

    /**
     * Also writes Last-Modified into the response as a side effect. Returns true unless both dates
     * exist and the stored date is not after the client's date.
     */
    private boolean isModified(Resource entry, RequestContext request)
    {
        // get the time-stamp from the client side
        String ifModSince = request.getRequestHeader("If-Modified-Since");
        Date lastMod = entry.getLastModified();
        if (lastMod != null)
        {
            log.fine(" adding last modified header");
            request.setResponseHeader("Last-Modified", HeaderHandler.setHTTPDate(lastMod));
        }
        if (ifModSince != null && lastMod != null)
        {
            // there is a timestamp so compare
            // the client side with the
            // timestamp we have been storing for
            // this resource.
            Date c = HeaderHandler.getHTTPDate(ifModSince);
            // Modified only when stored after the client's date; an equal timestamp counts as not
            // modified and gives a 304.
            return lastMod.after(c);
        }

        return true;
    }

    /**
     * Also writes ETag into the response as a side effect. Returns true only when the client tag
     * equals the stored tag exactly and is not "*".
     */
    private boolean isTagSame(Resource entry, RequestContext context)
    {
        // get the entity tag of this resource
        String id = entry.getTag();
        if (id != null)
        {
            // there's an id, so add it to the response
            context.setResponseHeader("ETag", id);
            // see if the requester has any of these ids.
            log.fine(" adding etag header");

            // A plain ETag request header is checked before If-None-Match.
            String test = context.getRequestHeader("ETag");
            if (test == null)
            {
                // some places put the etag in the ifnonematch tag
                test = context.getRequestHeader("If-None-Match");
            }
            if (test != null)
            {
                if (!id.equals(test) || test.equals("*"))
                {
                    // the tests don't match, so process
                    return false;
                }

                // the tags are the same, and it is not force update, so
                // return true to indicate that it should not be updated
                return true;
            }
        }

        return false;
    }

}
