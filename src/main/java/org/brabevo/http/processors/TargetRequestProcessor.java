package org.brabevo.http.processors;

import java.net.URI;
import java.net.URISyntaxException;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.Http;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.Resource;
import org.brabevo.http.Target;

/**
 * The target processor gets the requested resource and sets it in the context.
 */
public class TargetRequestProcessor extends RequestProcessor{

    /**
     * The process inspects and handles target resources.
     * @param c
     *
     * @throws org.brabevo.http.RequestProcessException
     */
    public void processIn(RequestContext c)
        throws RequestProcessException{

        //a request without a Host header is a bad request
        if(c.getRequestHeader("Host") == null){
            // The request goes on after a 400, and a later 404 or 405 can replace that code.
            c.setResponseCode(400);
        }
        
        Target t = c.getTarget();
        
        String accept = c.getRequestHeader("Accept");
        
        if(accept != null){
        	// Accepted media types are set only when an Accept header is present.
        	c.setAcceptedMedia(HeaderHandler.getAcceptedMediaTypes(accept));
        }

        if(t == null){
        
            //not found
            c.setResponseCode(404);
            
        } else {

            //find resource
            int status = c.getResponseCode();
            Resource resource = getResource(c);
            
            if(resource == null){
                
                //not found, unless the lookup failed with a status of its own
                if(c.getResponseCode() == status) c.setResponseCode(404);

            } else if(!resource.methodIsAllowed(c.getMethod())){

                //not allowed
                c.setResponseCode(405);
                
            } else{

                //set the resource here
                if(resource.getTarget() == null){
                    // An existing target on the resource is kept.
                    resource.setTarget(t);
                }

                c.setResource(resource);
            }
        }

        log.fine("done processing. leaving with status code:" + c.getResponseCode());
    }

    /**
     * Gets the target and returns its resource for the request.
     * @param context the request context.
     * @return the resource, or null if the target has none
     */
    private Resource getResource(RequestContext context){

        Resource resource = null;
        
        try{
            resource = context.getTarget().getResource(context);

        }catch(RequestProcessException e){

            // A failed lookup keeps its own status, which processIn leaves in place of a 404.
            context.setResponseCode(e.getStatus());
        }

        //can return null
        return resource;
    }

    public void processOut(RequestContext context)
        throws RequestProcessException {

        //Host header
        String host = getHost(context);
        String resource = getRequestPath(context);

        log.fine(" request path=" + resource);

        context.setRequestHeader("Host", host);

        context.setRequestPath(resource);
    }

    /**
     * Retrieve and validate the host
     * @param context
     */
    protected String getHost(RequestContext context)
        throws RequestProcessException {

        String endpoint = context.getRequestEndpoint();

        try{
            URI url = new URI(endpoint);

            // A URI with no scheme makes getScheme return null, which matches neither scheme.
            if("http".equalsIgnoreCase(url.getScheme())){

                if(url.getPort() != 80){
                    //non-default port - include it
                    return url.getAuthority();
                }

            }else if("https".equalsIgnoreCase(url.getScheme())){

                if(url.getPort() != 443){
                    return url.getAuthority();
                }
            }
            
            // For schemes other than http and https only the bare host is returned and any port is
            // dropped.
            return url.getHost();
            
        }catch(URISyntaxException e){
            throw new RequestProcessException("bad endpoint: " + endpoint, 400);
        }
    }

    /**
     * Get the path, including query and fragment.
     * @param context
     */
    protected String getRequestPath(RequestContext context)
        throws RequestProcessException{

        String endpoint = context.getRequestEndpoint();

        try{
            URI uri = new URI(endpoint);

            // The raw parts keep the escapes of the endpoint, so the request line names the same
            // resource.
            String path = uri.getRawPath();

            if(uri.getRawQuery() != null && uri.getRawQuery().length() > 0){
                path += ("?" + uri.getRawQuery());
            }

            if(uri.getRawFragment() != null && uri.getRawFragment().length() > 0){
                path += ("#" + uri.getRawFragment());
            }

            //empty path means root
            if(!(path.length() == 0)){
                return path;
            }

            return "/";

        }catch(URISyntaxException e){
            throw new RequestProcessException("bad endpoint:" + endpoint, 400);
        }
    }

    /**
     * Handles redirects by resetting the context for a resend.
     *
     * @param context
     *
     * @throws org.brabevo.http.RequestProcessException
     */
    public void processResponse(RequestContext context)
        throws RequestProcessException{

        int responseCode = context.getResponseCode();

        if(hasRedirectCode(context)){

            String newLoc = context.getResponseHeader("Location");

            //a relative location lies under the endpoint that answered
            if(newLoc != null){
                try{
                    newLoc = new URI(context.getRequestEndpoint()).resolve(new URI(newLoc)).toString();
                }catch(URISyntaxException e){
                    //left as it is, and refused as a bad endpoint when it is sent
                }
            }

            //only redirect if there is a new location
            if(newLoc != null && !newLoc.equals(context.getRequestEndpoint())){

                //clear all
                context.reset();

                context.setRetries(0);

                //update local. When 301 it means it has been put in a new place.
                if(responseCode == 301){
                    // Only 301 is permanent, so only it updates the stored resource location.
                    context.setResourceLocation(newLoc);                    
                }
                
                //update request endpoint to new location.
                context.setRequestEndpoint(newLoc);

                //303 means the new location is fetched with GET
                if(responseCode == 303){
                    context.setMethod(Http.Method.GET);
                }

                //this will instruct the client loop to run again.
                context.setResend(true);
            }
        }
    }
}//end class
