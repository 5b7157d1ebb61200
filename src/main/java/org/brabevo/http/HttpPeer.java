/*
 * Runs an HTTP peer that both serves and sends requests. open binds a server socket whose
 * ServerThread hands each accepted socket, as an HttpConnection, to a fixed thread pool. On a pool
 * thread, processMessage reads headers, picks a Target by the longest registered path prefix, runs
 * the ProcessChain's in-layers and writes an error page on failure. Outgoing calls through get,
 * put, post and the others validate the RequestContext in setUpSend, then send takes a cached or
 * new connection, runs the out- and response-layers, retries on failure and returns a Response. On
 * bidirectional connections both roles share one connection, and requests written there are
 * answered through the receiver loop; the target maps, connection cache and state store are shared
 * by all pool threads.
 */
package org.brabevo.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;

import org.brabevo.http.bidi.BidiConnection;
import org.brabevo.http.processors.ProcessChain;
import org.brabevo.http.state.BasicStateStore;
import org.brabevo.http.state.StateStore;
import org.brabevo.http.util.StackTrace;
import org.brabevo.http.util.StreamableStatus;
import org.brabevo.security.SecurityContext;
import org.brabevo.streamable.StreamableFile;

public class HttpPeer {

    static Logger log = Logger.getLogger("org.brabevo.http.processor");
    private String endpoint;
    /**
     * Default listening port; open() may move it upward past busy ports, and afterwards it holds
     * the port that bound.
     */
    private int port = 8080;
    /**
     * Checked for each accepted socket; when false, connections from addresses that
     * isRemoteAddress counts as remote are skipped without being served.
     */
    private boolean remotelyAccessible = true;
    private ServerThread serverThread;
    private PeerProperties props;
    private Executor pool;
    private ProcessChain chain;
    /**
     * Registered targets keyed by their path string; getTargetForPath and the property methods all
     * use this key, so two Target objects with the same path count as one.
     */
    private Map<String, Target> targets = new ConcurrentHashMap<String, Target>();
    /**
     * Properties per target path; an entry is stored only when its path is registered in targets
     * at the time.
     */
    private Map<String, TargetProperties> targetProps = new ConcurrentHashMap<String, TargetProperties>();
    /**
     * Pools client connections for reuse, bounded by the peer's max reuse count and idle timeout;
     * getConnection takes from it and releaseConnection returns to it.
     */
    protected final ConnectionFactory cache;
    private StateStore stateStore = new BasicStateStore();
    /**
     * Bidirectional connections whose receiver this peer runs, keyed by connection id.
     */
    private Map<String, BidiConnection> bidiConnections = new ConcurrentHashMap<String, BidiConnection>();
    /**
     * Answers the asterisk request target of OPTIONS *.
     */
    private static final Target ME = new Me();
    private static final String FAVICON = "favicon.ico";

    /**
     * The security context is filled in when absent, since createServerSocket and close both call
     * it; the fixed pool size caps how many connections are served at once, and further ones wait
     * in the executor's queue.
     */
    public HttpPeer(PeerProperties props) {
        this.props = props;

        chain = new ProcessChain();
        chain.init(this);

        cache = new ConnectionFactory(props.getMaxConnectionReuse(), props.getConnectionIdleTimeout());

        if (props.getSecurityContext() == null) {
            props.setSecurityContext(new SecurityContext());
        }

        pool = Executors.newFixedThreadPool(props.getMaxRequestThreads());
    }

    public HttpPeer() {
        this(new PeerProperties());
    }

    public PeerProperties getPeerProperties() {
        return props;
    }

    public StateStore getStateStore() {
        return stateStore;
    }

    public void setStateStore(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    public int getPort() {
        return port;
    }

    /**
     * should be set BEFORE open()
     */
    public void setPort(int port) {
        // Ignored while the server runs, so the port of a live socket is not changed underneath
        // it; changePort moves a running server.
        if (isOpen()) return;
        this.port = port;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    protected ServerSocket createServerSocket(int port) throws IOException {
        return props.getSecurityContext().createServerSocket(port, props.isHttps());
    }

    public void open() throws IOException {
        if (isOpen()) return;

        // start server thread, trying up to 10 ports above the configured one
        ServerThread st = null;
        
        // Upper bound of the search is the configured port plus ten, so eleven ports are tried;
        // from 8080 the loop tries 8080 through 8090 and stops at the first that binds.
        int tries = getPort() + 10;
        while (getPort() <= tries) {
            try {
                st = open(getPort());
            } catch (BindException e) {
                log.fine(getPort() + " port is in use. Trying next port...");
                // Only a BindException moves to the next port; any other IOException from
                // open(int) leaves this method at once.
                setPort(getPort() + 1);
                continue;
            }
            break;
        }

        // st is null only when every port in the range was taken.
        if (st != null) {
            this.serverThread = st;
            serverThread.start();
        }
        else throw new IOException("no ports available to start server");
    }

    /**
     * For a running server the new socket is bound and its thread started before the old one
     * closes, so a bind failure leaves the old server untouched and there is no moment without a
     * listener.
     */
    public void changePort(int port) throws IOException {
        log.fine(" current time=" + System.currentTimeMillis());
        if (!isOpen()) {
            setPort(port);
            open();
        } else {
            ServerThread st = open(port);
            st.start();
            // setPort comes after the old thread closes because it is ignored while isOpen() is
            // true.
            serverThread.close();
            setPort(port);
            serverThread = st;
        }
    }

    /**
     * Binds one port, records the endpoint URL for it and returns a ServerThread that is not yet
     * started; callers start it.
     */
    protected synchronized ServerThread open(int port) throws IOException {
        // open server socket
        ServerSocket ss = createServerSocket(port);

        String protocol = (props.isHttps() ? "https://" : "http://");

        // An https setting whose security context yields a plain socket is advertised as http, so
        // the endpoint names the protocol actually spoken.
        if (!(ss instanceof SSLServerSocket)) {
            protocol = "http://";
        }

        try {
            setEndpoint(protocol + InetAddress.getLocalHost().getCanonicalHostName() + ":" + ss.getLocalPort());
        } catch (IOException e) {
            // Closed before rethrowing so the bound port is released rather than held by a socket
            // no thread accepts on.
            ss.close();
            throw e;
        }

        log.info("server socket running on " + getEndpoint());

        return new ServerThread(ss);
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Shared preparation for every client method: clears response headers left from an earlier
     * exchange on a reused context, sets the method, uses the peer's trace stream when none is
     * given, and requires a resource with a streamable for POST and PUT.
     */
    private RequestContext setUpSend(Http.Method method, RequestContext c) {
        if (c == null) throw new IllegalArgumentException("configuration cannot be NULL.");
        c.clearResponseHeaders();
        if (c.getRequestEndpoint() == null) throw new IllegalArgumentException("configuration request endpoint cannot be NULL.");
        c.setMethod(method);
        if (c.getTraceStream() == null) c.setTraceStream(props.getTraceStream());
        if (method.equals(Http.Method.POST) || method.equals(Http.Method.PUT)) {
            if (c.getResource() == null)
                throw new IllegalArgumentException("Method " + method + " requires a resource. No resource specified");
            if (c.getResource().getStreamable() == null)
                throw new IllegalArgumentException("Method " + method + " requires a resource with a representation. No streamable specified");
        }
        // Other methods get an empty Resource so send's resource check passes for bodiless
        // requests.
        if(c.getResource()==null) c.setResource(new Resource());
        return c;
    }

    public Response put(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.PUT, config);
        return send(c);
    }

    public Response get(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.GET, config);
        return send(c);
    }

    public Response head(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.HEAD, config);
        return send(c);
    }

    public Response options(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.OPTIONS, config);
        return send(c);
    }

    public Response delete(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.DELETE, config);
        return send(c);
    }

    public Response post(final RequestContext config) throws IOException {
        RequestContext c = setUpSend(Http.Method.POST, config);
        return send(c);
    }

    /**
     * Writes a request over a bidirectional connection without reading the answer, which the
     * connection's receiver hands to its listener.
     */
    public void send(Http.Method method, RequestContext config, BidiConnection bc) throws IOException {
        // setUpSend runs first so the bidi settings below replace any connection the context
        // carried; the answer is not read here but arrives through processMessage on the receiver
        // thread.
        RequestContext c = setUpSend(method, config);
        setupBidiContext(c, bc);
        try {
            processOut(c);
        } catch (RequestProcessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Properties are removed first because removeTargetProperties acts only while the path is
     * still registered.
     */
    public void removeTarget(Target t) {
        removeTargetProperties(t);
        targets.remove(t.getPath().toString());
    }

    public boolean addTarget(Target t) {
        // Returns false and keeps the existing target when the path is already taken.
        return targets.putIfAbsent(t.getPath().toString(), t) == null;
    }

    public void setTargetProperties(Target target, TargetProperties properties) {
        // Stored only for a registered path; for an unknown path the call does nothing.
        Target t = targets.get(target.getPath().toString());
        if (t == null) return;
        targetProps.put(target.getPath().toString(), properties);
    }

    public void removeTargetProperties(Target target) {
        Target t = targets.get(target.getPath().toString());
        if (t == null) return;
        targetProps.remove(target.getPath().toString());
    }

    public TargetProperties getTargetProperties(Target target) {
        Target t = targets.get(target.getPath().toString());
        if (t == null) return null;
        return targetProps.get(target.getPath().toString());
    }

    /**
     * Finds the target at the longest registered prefix of the path, matching whole segments. For
     * "a/b/c" it looks up "a", then "a/b", then "a/b/c", keeping the last one found; if none
     * match, the target under the empty path is used, and null results when that is absent too.
     */
    public Target getTargetForPath(String path) {
        log.fine("path:" + path);
        if (path.startsWith("/"))
            path = path.substring(1, path.length());
        // The asterisk form of OPTIONS is answered by ME and never reaches the registered targets.
        if (path.equals("*")) return ME; 
        String s = extractSubstring(path, 0, "/");
        if (s == null) s = path;
        Target target = targets.get(s);
        log.fine("got intial target for path " + s + ":" + target);
        // Each pass extends s by one segment, since the search starts just past the slash already
        // consumed; the last pass returns the whole path, which ends the loop. An empty path skips
        // the loop entirely.
        while (!s.equals(path)) {
            s = extractSubstring(path, s.length() + 1, "/");
            // Deeper prefixes are looked up through Path's string form, while the first segment
            // used the raw string.
            Target other = targets.get((new Path(s)).toString());
            log.fine("got next target for path " + s + ":" + target);
            if (other != null) target = other;
        }
        if (target == null) {
            target = targets.get("");
            if (target != null) log.fine("got target with empty path:" + target);
        }
        log.fine(" returning target " + target);
        return target;
    }

    /**
     * Returns the part of endpoint before the first delim found at or after idx, or the whole
     * string when there is none.
     */
    private String extractSubstring(String endpoint, int idx, String delim) {
        int i = endpoint.indexOf(delim, idx);
        if (i == -1) return endpoint;
        return endpoint.substring(0, i);
    }

    /**
     * this method is called for incoming client requests
     *
     * @param conn the connection for the request to be processed
     */
    public void processMessage(final Connection conn) {
        log.fine(">>>>>>>>>>>>>>>>>> ENTER");
	    boolean keepAlive = true;
        // Looked up once: a connection registered through processConnection(BidiConnection) also
        // carries responses to requests this peer wrote on it.
        BidiConnection bc = bidiConnections.get(conn.getId());
        try {
            // Serves requests one after another on the same connection until keep-alive turns off,
            // a header read fails or an error page is written.
            while (keepAlive) {
                // On a bidirectional connection a status line answers the request sent through it.
                if (bc != null && HeaderReader.isStatusLineNext(conn.getInputStream())) {
                    // The headers are read into the context of the request that went out, and that
                    // exchange's keep-alive decides whether the loop goes on.
                    RequestContext current = bc.getCurrentContext();
                    HeaderHandler.readResponseHeaders(current);
                    processClientSide(current, bc);
                    keepAlive = current.isKeepAlive();
                    continue;
                }
                // Each request starts from a fresh context bound to this connection.
                RequestContext c = new RequestContext();
                c.setTraceStream(props.getTraceStream());
                c.setConnectionMaxReuse(cache.getCache().getMaxReuse());
                c.setConnection(conn);
                try {
                    // A timeout or IOException ends the loop without writing anything; any other
                    // failure counts as a malformed request and gets a 400 page.
                    c = HeaderHandler.readHeaders(c);
                } catch (SocketTimeoutException e) {
                    log.fine(" socket timed out reading headers");
                    break;
                }
                catch (IOException e) {
                    log.fine("IOException thrown:" + e.getMessage());
                    break;
                }
                catch (Exception e) {
                    log.fine("Exception thrown:" + e.getMessage());
                    c.setResponseCode(400);
                    processError(c);
                    break;
                }


                c.setServerEndpoint(getEndpoint());
                c.setRequestEndpoint(getEndpoint() + c.getRequestPath());
                log.fine("full request endpoint at server side:" + c.getRequestEndpoint());

                //the request path minus the first '/'
                c.setRequestTarget(getResourceString(c.getRequestPath(), (c.getMethod() == Http.Method.GET)));
                // The target is chosen from the request target, which has the query and leading
                // slash removed.
                Target target = getTargetForPath(c.getRequestTarget());
                // The favicon answers its path unless a target is registered there.
                if (props.getFavicon() != null && c.getRequestTarget().equals(FAVICON) && targets.get(FAVICON) == null) {
                    target = new Resource(FAVICON, new StreamableFile(props.getFavicon(), "image/x-icon"), Http.Method.GET);
                }

                // Target properties are applied before the chain runs, so an output directory for
                // request bodies is in place when the body is read.
                processTarget(target, c);
                c.setTarget(target);

                //process input layers
                try {
                    // A RequestProcessException is answered with whatever response code the
                    // context holds, while any other exception forces 500; both end the
                    // connection.
                    processIn(c);
                } catch (RequestProcessException e) {
                    log.fine("exception thrown:" + e.getMessage());
                    e.printStackTrace();
                    processError(c);
                    break;
                }
                catch (Exception e) {
                    //another exception type thrown during chain processing
                    log.fine("exception thrown:" + e.getMessage());
                    e.printStackTrace();
                    //internal server error.
                    c.setResponseCode(500);
                    processError(c);
                    break;
                }

                // if the response has a status >= 400 return an error
                if (c.getResponseCode()>=400) {
                    processError(c);
                    break;
                }
                // The keep-alive of the request just served decides whether another request is
                // read.
                keepAlive = c.isKeepAlive();
            }
        } catch (IOException e) {
            try {
                RequestContext c = new RequestContext();
                c.setResponseCode(500);
                processError(c);
            } catch (IOException e1) {
                log.fine(e1.getMessage());
            }
        }

        // The bidi entry is dropped so the map does not keep connections this loop has finished
        // with.
        if (bc != null) bidiConnections.remove(conn.getId());
        try {
            // Close failures are ignored; the connection is finished either way.
            conn.close();
        }
        catch (IOException e) {
        }

        log.fine("<<<<<<<<<<<<<<<<< EXIT");
    }

    /**
     * Copies per-target settings into the request context; with no target or no registered
     * properties nothing changes.
     */
    protected void processTarget(Target t, RequestContext context) {
        if (t == null) return;
        TargetProperties tp = getTargetProperties(t);
        //Get target properties that drive sub components
        if (tp != null) {
            //Get reference to an output directory for request body data
            File outputDir = tp.getOutputDirectory();
            if (outputDir != null) context.setOutputFile(outputDir);
        }
    }

    /**
     * Client half of a bidi exchange: runs the chain's response layers on the incoming headers and
     * builds the Response. A failure there still yields a Response, with code -1 and the in end
     * time set, so the listener gets an answer instead of the exception.
     */
    protected void processClientSide(RequestContext c, BidiConnection bc) throws IOException {
        Response response;
        try {
            processResponse(c);
            response = createResponse(c);
        } catch (Exception e) {
            e.printStackTrace();
            log.fine("<<<<<<<<<<<<<<<<< EXIT");
            response = createExceptionResponse(c, e, true);
        }

        // if the response has a status >= 400 still return it.

        //process a resend
        if (c.isResend()) {
            log.fine("==================>>>>>>>>>> doing a resend NOW");
            // Cleared first so the request is resent once, unless the response layers ask again.
            c.setResend(false);
            try {
                // The request goes out again on the same connection; its answer comes back later
                // through the receiver loop, while the current response is still delivered below.
                processOut(c);
            } catch (RequestProcessException e) {
                e.printStackTrace();
            }
        }
        if (!c.isKeepAlive()) {
            // Closing here also ends the receiver loop, which reads the same keep-alive flag after
            // this method returns.
            c.getConnection().close();
        }
        bc.responseArrived(response);
    }

    protected void processIn(RequestContext c) throws RequestProcessException {
        chain.processIn(c);
    }

    protected void processOut(RequestContext c) throws RequestProcessException, IOException {
        chain.processOut(c);
    }

    protected void processResponse(RequestContext c) throws RequestProcessException {
        chain.processResponse(c);
    }

    /**
     * Points the request at the bidi connection and keeps it open after the exchange, with the
     * reuse limit configured for bidi connections.
     */
    protected void setupBidiContext(RequestContext c, BidiConnection bc) throws IOException {
        c.setConnection(bc.getConnection());
        c.setKeepAlive(true);
        c.setConnectionMaxReuse(props.getBidiConnectionMaxReuse());
    }

    /**
     * Writes a short status page whose body is the code followed by Http's word for it, and forces
     * the connection to close. Nothing is written once headers went out, since a second status
     * line cannot follow them. Write failures are swallowed, and the out end time is set in every
     * case.
     */
    protected void processError(RequestContext config) throws IOException {
        try {
            config.setKeepAlive(false);
            if (!config.isHeaderAreWritten()) {
                config.setSendBody(true);
                int status = config.getResponseCode();
                StreamableStatus ss = new StreamableStatus(status + " " + Http.getResponseWord(status));
                //set content length; entity headers set for another body (a 416) no longer apply
                config.setResponseHeader("Content-Length", ss.getLength() + "");
                config.setResponseHeader("Content-Type", ss.getMimeType());
                config.removeResponseHeader("Transfer-Encoding");
                config.removeResponseHeader("Content-Encoding");
                config.setResource(new Resource("/status", ss));
                config.setResponseHeader("Connection", "close");
                OutputStream out = config.getConnection().getOutputStream();
                // Headers and body are flushed separately, and the out data length counts only the
                // header bytes.
                if (out != null) {
                    byte[] resp = HeaderHandler.createReplyHeader(config).getBytes();
                    out.write(resp);
                    log.fine("WRITTEN ERROR STATUS HEADERS");
                    out.flush();
                    ss.writeTo(out);
                    out.flush();
                    config.addOutDataLength(resp.length);
                }
            }
        } catch (Exception e) {
            log.fine(" exception thrown while writing error response.");
        }

        config.setOutEndTime(System.currentTimeMillis());
        log.fine("*********Setting out end time for error");
    }

    /**
     * One client exchange: ensure a connection, run the out layers that write the request, stop
     * early on a status of 400 or more, otherwise read the response headers, run the response
     * layers, and release the connection to the cache or close it. Any exception escaping this,
     * including the argument checks, triggers a retry while retries remain.
     */
    protected Response send(RequestContext context) throws IOException {
        log.fine(">>>>>>>>>>>>>>>>>> ENTER");

        try {
            if (context == null) throw new RuntimeException("no configuration supplied");
            if (context.getRequestEndpoint() == null) throw new RuntimeException("no endpoint supplied.");

            Resource resource = context.getResource();
            if (resource == null) throw new RuntimeException("no data resource supplied");
            log.fine("resource=" + resource);
            if (resource.getStreamable() != null) log.fine("Streamable=" + resource.getStreamable());
            // A closed connection, from an earlier exchange of a reused context, is replaced.
            if (context.getConnection() == null || context.getConnection().isClosed()) {
                // New or pooled, chosen by scheme and authority in getConnection.
                Connection connection = getConnection(context);
                context.setConnection(connection);
            }

            try {
                //write request headers
                //write request body
                processOut(context);
            } catch (RequestProcessException e) {
                e.printStackTrace();
                context.getConnection().close();
                log.fine("<<<<<<<<<<<<<<<<< EXIT");
                // Write failures return a Response marked with the out end time rather than
                // throwing; the connection is closed because its state after a partial write is
                // unknown.
                return createExceptionResponse(context, e, false);
            }
            catch (Exception e) {
                //another exception type thrown during chain processing
                e.printStackTrace();
                context.getConnection().close();
                log.fine("<<<<<<<<<<<<<<<<< EXIT");
                return createExceptionResponse(context, e, false);
            }

            // stop if the response code >= 400
            int responseCode = context.getResponseCode();
            // The out layers can set a failing status with no server answer; the response is then
            // built from the context without reading the connection.
            if (responseCode>=400) {
                context.getConnection().close();
                log.fine("<<<<<<<<<<<<<<<<< EXIT");
                return createResponse(context);
            }

            //read response HEADERS
            context = HeaderHandler.readResponseHeaders(context);
            try {
                //process response line and headers.
                processResponse(context);
            } catch (RequestProcessException e) {
                e.printStackTrace();
                context.getConnection().close();
                log.fine("<<<<<<<<<<<<<<<<< EXIT");
                return createExceptionResponse(context, e, true);
            }
            //process a resend, over a connection to the endpoint the context names now
            if (context.isResend()) {
                log.fine("==================>>>>>>>>>> doing a resend NOW");
                context.setResend(false);
                // The old connection goes back to the cache or is closed before the context drops
                // it; the recursive call then gets a connection for the context's current endpoint
                // and repeats the exchange with the same retry count.
                releaseConnection(context);
                context.setConnection(null);
                return send(context);
            }

            releaseConnection(context);

            log.fine("<<<<<<<<<<<<<<<<< EXIT");
            return createResponse(context);

        }
        catch (Exception e) {
            // If retries starts at 0 and maxRetries is 2, a request failing every time is sent
            // three times, at retries 0, 1 and 2, after which the failure is thrown as an
            // IOException built from StackTrace.trace.
            if (context.getRetries() < context.getMaxRetries()) {
                log.info(" exception thrown: " + e.getMessage());
                log.info(" retrying for the " + context.getRetries() + " time");
                context.reset();
                context.setRetries(context.getRetries() + 1);
                // the failed connection is not tried again
                if (context.getConnection() != null) {
                    context.getConnection().close();
                    context.setConnection(null);
                }
                return send(context);
            }
            else throw new IOException(StackTrace.trace(e));
        }
    }

    /**
     * A connection returns to the cache only when the exchange kept it alive and the context
     * allows caching; otherwise it is closed.
     */
    private void releaseConnection(RequestContext context) throws IOException {
        if (context.isKeepAlive() && context.isCacheConnection()) {
            cache.getCache().putConnection(context.getConnection());
        }
        else context.getConnection().close();
    }

    /**
     * Turns a request path into a target name: URI parsing drops the query and decodes escapes, a
     * trailing slash on a GET gets index.html, and the leading slash goes. "/docs/?x=1" gives
     * "docs/index.html" for GET and "docs/" otherwise; an unparsable path is returned unchanged,
     * leading slash included.
     */
    protected String getResourceString(String resource, boolean get) {
        try {
            URI uri = new URI(resource);
            resource = uri.getPath();
            // if we are getting a directory
            if (resource.endsWith("/") && get) resource += "index.html";
            // remove the starting /
            if (resource.startsWith("/")) resource = resource.substring(1);
        }
        catch (URISyntaxException e) {
            log.fine("uri exception thrown when parsing http request path header:" + resource);
        }
        return resource;
    }

    private Response createResponse(RequestContext config) {
        return new Response(config);
    }

    /**
     * Response for a chain failure: the exception's status becomes the response code, and in
     * selects whether the in or out end time is stamped.
     */
    private Response createExceptionResponse(RequestContext context, RequestProcessException e, boolean in) {
        if (in) {
            context.setInEndTime(System.currentTimeMillis());
            log.fine("*********Setting in end time for exception");

        } else {
            context.setOutEndTime(System.currentTimeMillis());
            log.fine("*********Setting out end time for exception");
        }
        context.setResponseCode(e.getStatus());
        return new Response(context);
    }

    /**
     * Same for any other exception, which carries no status, so the code is set to -1.
     */
    private Response createExceptionResponse(RequestContext context, Exception e, boolean in) {
        if (in) {
            context.setInEndTime(System.currentTimeMillis());
            log.fine("*********Setting in end time for exception");

        } else {
            context.setOutEndTime(System.currentTimeMillis());
            log.fine("*********Setting out end time for exception");
        }
        context.setResponseCode(-1);
        return new Response(context);
    }

    /**
     * Stops the server and stores the security context, but only once every target has been
     * removed; otherwise the call only logs.
     */
    public void close() throws IOException {
        // only close when no targets are registered any more
        if (targets.size() == 0) {
            log.info(" ===== closing remote store =====");
            if (serverThread != null) {
                serverThread.close();
                serverThread = null;
            }
            props.getSecurityContext().store();
        } else log.fine("call to close not honoured. There are still targets registered.");

        log.info(" ===== closed remote store =====");
    }

    /**
     * True only while a server thread exists and has not been closed.
     */
    public boolean isOpen() {
        return (serverThread != null && serverThread.isOpen());
    }

    /**
     * Runs the receiver of a bidirectional connection: responses on it go to bc, requests are
     * served as on any connection.
     */
    public void processConnection(BidiConnection bc) {
        // Registered before the task is queued so processMessage finds the entry when it starts.
        bidiConnections.put(bc.getId(), bc);
        processConnection(bc.getConnection());
    }

    public void processConnection(final Connection c) {

        // Each connection runs processMessage on a pool thread, keeping the accept loop free to
        // take the next socket.
        pool.execute(new Runnable() {
            public void run() {
                HttpPeer.this.processMessage(c);
            }
        });
    }

    // accepts incoming sockets and hands them to the request pool

    class ServerThread extends Thread {

        private volatile boolean open = true;// volatile to force unsynchronized propagation across threads on write.
        private ServerSocket ss;

        ServerThread(ServerSocket ss) {
            this.ss = ss;
        }

        /**
         * Accepting stops when close() clears open or interrupts the thread, or when accept
         * throws, as it does once the socket is closed; the exception ends the loop with only a
         * log line.
         */
        @Override
        public void run() {

            try {
                while (open && !interrupted()) {

                    // Blocks until a client connects.
                    Socket s = ss.accept();

                    if (!remotelyAccessible && isRemoteAddress(s, ss)) {
                        log.fine("HttpChannel.open cannot read request from remote machine " + ((InetSocketAddress) s.getRemoteSocketAddress()).getAddress());
                        continue;
                    }

                    HttpPeer.this.processConnection(new HttpConnection(s, props));
                }
            } catch (Exception e) {
                log.fine(e.getMessage());
            }
            log.fine("Exit");
        }

        /**
         * Clearing the flag and interrupting stop the loop at its next check, and closing the
         * socket makes a blocked accept() throw so the thread gets out of the loop.
         */
        void close() {
            open = false;
            interrupt();

            if (ss != null && !ss.isClosed()) {
                try {
                    ss.close();
                } catch (IOException e) {
                    log.fine(" error closing server socket:" + e.getMessage());
                }
                ss = null;
            }
            // The socket goes only once accept() has returned; until then it still takes
            // connections, so wait for the thread to end.
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
            log.fine(" current time=" + System.currentTimeMillis());
        }

        boolean isOpen() {
            return open;
        }

        /**
         * A client counts as local when its address equals the server socket's bound address, its
         * host name is localhost, or it is a loopback address; anything else is remote.
         * getHostName may perform a reverse lookup.
         */
        private boolean isRemoteAddress(Socket s, ServerSocket ss) {
            InetSocketAddress address = (InetSocketAddress) s.getRemoteSocketAddress();
            if (address.getAddress().equals(ss.getInetAddress())) {
                log.info(" a local address because the inet addresses match");
                return false;
            }
            if (address.getHostName().equals("localhost")) {
                log.info(" a local address because it is 'lcalhost'");
                return false;
            }
            if (address.getAddress().isLoopbackAddress()) {
                log.info(" a local address because it is loopback");
                return false;
            }

            return true;
        }
    }

    protected Connection getCachedConnection(String endpoint) throws IOException {
        return cache.getCache().getConnection(endpoint);
    }

    protected Connection getConnection(RequestContext context) throws IOException {
        String endpoint = context.getRequestEndpoint();
        //check cache for connection.
        URI uri;
        Connection conn;
        try {
            uri = new URI(endpoint);
            conn = getCachedConnection(uri.getScheme() + "://" + uri.getAuthority());
        }
        catch (URISyntaxException e) {
            throw new IOException("bad endpoint: " + endpoint);
        }
        if (conn == null) conn = new HttpConnection(endpoint, context, props);
        else
            log.info(" got a cached connection for:" + uri.getScheme() + "://" + uri.getAuthority());
        if (conn == null) throw new IOException("Could not get connection to " + endpoint);
        return conn;
    }

    /**
     * Target for the "*" request path: it exposes one fixed resource allowing OPTIONS, and its
     * handlers do nothing.
     */
    private static class Me implements Target {
        private Resource me = new Resource(getPath(), Http.Method.OPTIONS);
        public Path getPath() {
            return new Path("*");
        }

        public Resource getResource(RequestContext context) throws RequestProcessException {
            return me;
        }


        public void onGet(RequestContext context) throws RequestProcessException {

        }

        public void onPut(RequestContext context) throws RequestProcessException {

        }

        public void onPost(RequestContext context) throws RequestProcessException {

        }

        public void onDelete(RequestContext context) throws RequestProcessException {

        }

        public void onOptions(RequestContext context) throws RequestProcessException {

        }
    }
}
