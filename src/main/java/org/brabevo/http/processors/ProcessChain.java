/*
 * Runs a request through ordered lists of processors on either side of a connection. On the server
 * side, processIn runs the pre-payload list, stops if the status has reached 400 or more, answers
 * a pending 100 Continue on the connection itself, and then runs the post-payload list. On the
 * client side, processOut and processResponse both walk the client list. init fills all three
 * lists; until it is called, every pass does nothing.
 */
package org.brabevo.http.processors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.HttpPeer;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;

/**
 * This class handles the chain of processing that a request goes
 * through on the client or server side.
 * 
 */
public class ProcessChain extends RequestProcessor
{
    /**
     * Each list runs in the order its processors were added. init only appends, so calling it
     * twice would run each default processor twice.
     */
    private List<RequestProcessor> prePayload = new ArrayList<RequestProcessor>();
    private List<RequestProcessor> postPayload = new ArrayList<RequestProcessor>();
    /**
     * Serves both processOut and processResponse, so an outgoing request and its response pass the
     * same processors in the same order.
     */
    private List<RequestProcessor> clientProcessors = new ArrayList<RequestProcessor>();

    public ProcessChain()
    {}

    public void addPreProcessor(RequestProcessor processor)
    {
        prePayload.add(processor);
    }

    public void addPostProcessor(RequestProcessor processor)
    {
        postPayload.add(processor);
    }

    public void addClientProcessor(RequestProcessor processor)
    {
        clientProcessors.add(processor);
    }

    private void preProcessIn(RequestContext config) throws RequestProcessException
    {
        log.fine(">>>>>>>>>>>>>>>>>>>>>>> starting pre processing...");
        for (RequestProcessor p :  prePayload)
        {
            log.fine(" ======================== next processor:" + p);
            // An exception from any processor ends the loop, so the later processors in the list
            // do not run.
            p.processIn(config);
        }
        log.fine("<<<<<<<<<<<<<<<<<<<<<<< ending pre processing...");
    }

    private void postProcessIn(RequestContext context) throws RequestProcessException
    {
        log.fine(">>>>>>>>>>>>>>>>>>>>>>> starting post processing...");
        for (RequestProcessor p : postPayload)
        {
            log.fine(" ========================= next processor:" + p);
            p.processIn(context);
        }
        log.fine("<<<<<<<<<<<<<<<<<<<<<<< ending post processing...");
    }

    /**
     * @see RequestProcessor#processIn(RequestContext)
     */
    public void processIn(RequestContext c) throws RequestProcessException
    {
        try
        {
        preProcessIn(c);
       
            // A pre processor that sets a failing status skips the whole post-payload list and
            // leaves that status for the caller.
            if (c.getResponseCode() < 400)
            {
                log.info(" after pre response code is:"+c.getResponseCode());
                if (c.getResponseCode() == 100)
                {
                    log.info(" it's a continue. writing out headers...");
                    // it's a continue, so we have to write out the headers first
                    String header = HeaderHandler.createContinueHeader(c);
                    // The interim answer is written straight to the connection and flushed before
                    // any post-payload processor runs.
                    c.getConnection().getOutputStream().write(header.getBytes());
                    c.getConnection().getOutputStream().flush();
                    // set the response code, since it was only for when we were processing the continue
                    c.setResponseCode(200);
                    // increase the data sent, since this header has already been written out
                    c.addOutDataLength(header.length());
                    log.fine("adding to out data sent at server. total is now:"+c.getOutDataLength());
                }
                log.info(" begin post processing");
                postProcessIn(c);
            }
      
        }
        catch (IOException e)
        {
            // Write failures become a RequestProcessException with status -1.
            throw new RequestProcessException(e,-1);
        }
    }

    /**
     * @see RequestProcessor#processOut(RequestContext)
     */
    public void processOut(RequestContext context) throws RequestProcessException
    {
        log.fine(">>>>>>>>>>>>>>>>>>>>>>> starting processing out...");
        for (RequestProcessor p :  clientProcessors)
        {
            log.fine(" ========================= next processor:" + p);
            p.processOut(context);
        }
        log.fine("<<<<<<<<<<<<<<<<<<<<<<< ending processing out");

    }

    /**
     * @see RequestProcessor#processResponse(RequestContext)
     */
    public void processResponse(RequestContext config) throws RequestProcessException
    {
        log.fine(">>>>>>>>>>>>>>>>>>>>>>> starting processing response...");
        for (RequestProcessor p :  clientProcessors)
        {
            log.fine(" ========================= next processor:" + p);
            p.processResponse(config);
        }
        log.fine("<<<<<<<<<<<<<<<<<<<<<<< ending processing response");
    }

    public void init(HttpPeer peer)
    {
        // add the pre payload processors
        addPreProcessor(new ConnectionRequestProcessor());
        addPreProcessor(new TargetRequestProcessor());
        addPreProcessor(new AuthRequestProcessor(peer));
        // Runs before the status check, so its 412 stops post processing, while its 304 stays
        // below 400 and lets the post list run.
        addPreProcessor(new IdentityRequestProcessor());

        // add the continue-handler
        addPreProcessor(new ContinueRequestProcessor());

        // add the post payload processors
        addPostProcessor(new ConnectionRequestProcessor());

        addPostProcessor(new StreamReaderRequestProcessor());
        // Must stay before EntityRequestProcessor: for GET and HEAD it sets the response entity,
        // and EntityRequestProcessor derives Content-Type, ranges and lengths from that entity.
        addPostProcessor(new ResourceRequestProcessor());
        addPostProcessor(new EntityRequestProcessor());
        addPostProcessor(new StreamWriterRequestProcessor());

        // In processResponse this order makes IdentityRequestProcessor record Location,
        // Last-Modified and ETag before EntityRequestProcessor reads Content-Range.
        addClientProcessor(new TargetRequestProcessor());
        addClientProcessor(new ConnectionRequestProcessor());
        addClientProcessor(new AuthRequestProcessor(peer));
        addClientProcessor(new IdentityRequestProcessor());
        addClientProcessor(new EntityRequestProcessor());
        addClientProcessor(new ContinueRequestProcessor());
        addClientProcessor(new StreamWriterRequestProcessor());
        addClientProcessor(new StreamReaderRequestProcessor());
    }

}
