package org.brabevo.http.bidi;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.brabevo.http.Connection;
import org.brabevo.http.Http;
import org.brabevo.http.HttpPeer;
import org.brabevo.http.RequestContext;
import org.brabevo.http.Response;

/**
 * This class encapsulates a bidirectional connection to a remote peer; this
 * connection requires the use of the exchange of messages by either peer. A
 * BidiConnection is initiated as either a client or a server.
 */
public class BidiConnection {

    /**
     * Connection underlying the bidi connection. This connection should allow
     * for callbacks from the server to the client and vice versa.
     */
    private Connection connection;

    /**
     * Id for this bi-directional connection.
     */
    private String id;

    /**
     * Peer within which this connection is located.
     */
    private HttpPeer peer;
    /**
     * Remote endpoint for the bi-directional connection.
     */
    private String remoteEndpoint;
    /**
     * Context within which a request & response are coming through.
     */
    private volatile RequestContext currentContext = null;
    /**
     * Listener that receives callbacks on the status of the connection.
     */
    private BidiListener listener;
    /**
     * Flag for if the receiver on the server hasn been initialized.
     */
    private boolean serverInitialized = false;

    /**
     * Helper method that creates a bi-directional connection with the use of
     * the given <code>HttpPeer</code> for sending out a the first request.
     * All responses are received by the listener.
     * 
     * The connection is created from the given request context and then a
     * reader is started up to process the response that will be received.
     * 
     * @param peer that will handle the connection
     * @param listener that handles the response from the server.
     * @param context context whose connection is used.
     * @return client initiated BidiConnection.
     */
    public static BidiConnection clientInitiatedConnection(
	    HttpPeer peer, BidiListener listener,
	    RequestContext context) {
	// The connection comes from the context, so the context must already hold an open connection.
	BidiConnection c = 
		new BidiConnection(context.getConnection(), peer, listener);
	c.initializeReceiver();
	
	return c;
	
    }

    /**
     * Creates a bi-directional connection over the given connection.
     * 
     * @param connection
     * @param peer
     * @param listener
     */
    public BidiConnection(Connection connection, HttpPeer peer,
	    BidiListener listener) {
	this.connection = connection;
	this.peer = peer;
	this.listener = listener;
	id = connection.getId();
	remoteEndpoint = connection.getEndpoint();
	try {
	    // The queue has capacity 1 and starts holding one token, which send takes and
	    // responseArrived gives back.
	    requestQueue.put(TOKEN);
	} catch (InterruptedException e) {
	    // ignore
	}

    }

    public String getId() {
	return id;
    }

    public String getRemoteEndpoint() {
	return remoteEndpoint;
    }

    public Connection getConnection() {
	return connection;
    }

    public RequestContext getCurrentContext() {
	return currentContext;
    }

    /**
     * Starts listening for messages on the connection.
     */
    public void initializeReceiver() {
	if (serverInitialized) {
	    return;
	}
	serverInitialized = true;
	peer.processConnection(this);

    }

    /**
     * Sends a request through this connection; its response reaches the listener. One request is
     * outstanding at a time, so this waits until the previous response has arrived.
     */
    public void send(Http.Method method, RequestContext context) throws IOException, InterruptedException {
	requestQueue.take();
	currentContext = context;
	try {
	    peer.send(method, context, this);
	} catch (IOException e) {
	    currentContext = null;
	    requestQueue.put(TOKEN);
	    throw e;
	}
    }

    public boolean isServerInitialized() {
	return serverInitialized;
    }
    
    public void responseArrived(Response response) {
	// The current context is cleared before the listener runs, so during the callback
	// getCurrentContext returns null. offer gives the token back without ever blocking, so the
	// listener hears of every response.
	currentContext = null;
	requestQueue.offer(TOKEN);
	listener.responseReceived(this.getId(), response);
    }
    
    private static class Request {
	
    }
    
    private static final Request TOKEN = new Request();
    private ArrayBlockingQueue<Request> requestQueue =
	new ArrayBlockingQueue<Request>(1);
}
