package org.brabevo.http.processors;

import java.net.HttpURLConnection;

import org.brabevo.http.Http;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.Resource;

/**
 * This class takes care of the actual resource requests.
 * 
 */
public class ResourceRequestProcessor extends RequestProcessor
{

    public ResourceRequestProcessor()
    {
        
    }

    /**
     * @see RequestProcessor#processIn(RequestContext)
     */
    public void processIn(RequestContext c) throws RequestProcessException
    {
        
        if (!responseCodeIsGood(c))
        {
            // it's not good, so leave the status code as it is
            return;
        }
   
       Http.Method method = c.getMethod();
       Resource resource = c.getResource();
       
        // A RequestProcessException from a resource handler is turned into the response status
        // rather than passed on.
        try
        {
            // Methods other than these leave the resource untouched and the status unchanged.
            if (method == Http.Method.PUT)
            {
                resource.onPut(c);
            }
            else if (method == Http.Method.POST)
            {
                resource.onPost(c);
            }
            else if (method == Http.Method.DELETE)
            {
                resource.onDelete(c);
            }
            else if (method == Http.Method.GET || method == Http.Method.HEAD)
            {
                // The resource's streamable is the answer unless onGet sets another entity.
                c.setResponseEntity(resource.getStreamable());
                resource.onGet(c);
            }
            else if (method == Http.Method.OPTIONS)
            {
                resource.onOptions(c);
            }
        }
        catch (RequestProcessException e)
        {
           c.setResponseCode(e.getStatus());
        }

        
      
       
        // test if we should send a body
        if (responseCodeIsGood(c) && c.getResponseEntity() != null && bodyIsAllowed(c.getResponseCode(), method))
        {
            c.setSendBody(true);
        }

    }
    
    private boolean bodyIsAllowed(int status, Http.Method m)
    {
        if (m == Http.Method.HEAD)
        {
            return false;
        }
        // these responses must not contain a body:
        //     1xx (informational)
        //     204 (no content)
        //     304 (not modified)
        if (status >= 100 && status < 200 || status == HttpURLConnection.HTTP_NO_CONTENT
                || status == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
            return false;
        }
        return true;
    }

    /**
     * @see RequestProcessor#processOut(RequestContext)
     */
    public void processOut(RequestContext c) throws RequestProcessException
    {

    }

    /**
     * @see RequestProcessor#processResponse(RequestContext)
     */
    public void processResponse(RequestContext c) throws RequestProcessException
    {

    }

  

}
