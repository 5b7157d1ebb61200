package org.brabevo.http;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.brabevo.http.state.State;
import org.brabevo.http.util.CaselessMap;
import org.brabevo.streamable.Streamable;

/**
 * Information about request,response and peer facts for a RequestTarget
 */

public class RequestContext {

    static Logger log = Logger.getLogger(RequestContext.class.getName());

    /**
     * protocol version that will be accepted from client.
     * "1.1" or "1.0"
     * default is an unknown client, header will not be written.
     */
    private String protocolVersion = "";

    /**
     * http method
     */
    private Http.Method method;

    /**
     * full path to resource (absoluteURI), ie /dir1/file.html
     */
    private String requestPath;

    /**
     * full absoluteURI to the resource for an proxy request (ex http://google.se/bubb.html).
     * default is null
     */
    private String requestTarget;

    /**
     * this resource location for the entire resource container sub root.
     * used by the client implementation.
     *
     * if resource doesn't exist, the methods behaves as to
     * like a resource container would have been targeted.
     *
     * @see org.brabevo.http.HttpPeer#getContext(String, Http.Method)
     */
    private String requestEndpoint;

    /**
     * this resource location. used by the server implementation.
     * returned from the abstract method LocalHandler.getResourceEndpoint()
     * @see LocalHandler.getResourceEndpoint
     */
    private String resourceLocation;

    /**
     * flag set by request implementation to indicate that the next request method
     * invocation should not be done using this request context, however the context could
     * still be modified.
     *
     * If a method receives an context with the resend flag set,
     * it should consume the entity put as data for the previous request, if any.
     */
    private boolean resend;

    /**
     * flag for set false for each request method invocation
     * implementations should mark the context that authentication have been attempted
     */
    private boolean attemptedAuth = false;

    /**
     * flag set if the context is created on client side
     */
    private boolean clientSide = true;

    /**
     * flag set if the response have a 401 status
     */
    private boolean isAuthenticationChallenge = false;

    /**
     * list of states objects to be passed/shared between different parts of the framework/application
     * states are associated with a path/URL if it's a cookie, otherwise null same as toMatch,
     * see State.State(String name, Object value, String toMatch)
     */
    private List<State> states = new ArrayList<>();

    /**
     * this resources endpoint, ie http://peer.host.example:8084
     * and /my/path/resource1.html is the absoluteURI
     */
    private String serverEndpoint;

    /**
     * target for this context, synonyms with to
     */
    private Target target;

    /**
     * resource target for this context, synonyms with to
     */
    private Resource resource;

    /**
     * entity to write for a request
     */
    private Streamable requestEntity;

    /**
     * the response entity
     */
    private Streamable responseEntity;

    /**
     * flag set when the headers have been written
     */
    private boolean headerAreWritten = false;

    /**
     * http response code
     */
    private int responseCode = 200;

    /**
     * flag for if the HttpConnection should use keep alive for this transaction.
     * set from client or server dependent on protocolVersion and Connection headers
     */
    private boolean isKeepAlive = false;


    /**
     * response term string
     */
    private String responseTerm;

    /**
     * should an reponse include the body when finishing. set to true by requests other then the
     * HEAD method.
     */
    private boolean sendBody = false;

    /**
     * retry count of sending request. incremented in write request phase.
     */
    private int retries = 0;

    /**
     * maximum retry value. default is 3
     */
    private int maxRetries = 3;

    /**
     * list of response ranges
     */
    private List<ByteRange> responseRanges = new ArrayList<>();

    /**
     * list of accepted media type list. Empty string as "" means accept all
     */
    private List<String> acceptedMedia = null;

    /**
     * string to separate ranges in a response.
     */
    private String byteRangeSeparator;

    /**
     * flag that indicate if a client should send auth info proactivly to server, default is true
     */
    private boolean preemptiveAuthenticate = true;

    private Connection connection;

    /**
     * statistical variables about traffic
     */
    private long inDataLength = 0;
    private long outDataLength = 0;
    private long outStartTime = 0;
    private long outEndTime = 0;
    private long inStartTime = 0;
    private long inEndTime = 0;

    /**
     * temp stream where all trace data can be outputted
     */
    private PrintStream traceStream;

    /**
     * maximum number of times a connection can be reused as client .
     * taken from PeerProperties in HttpClient or HttpPeer.
     */
    private int connectionMaxReuse = PeerProperties.CONNECTION_MAX_REUSE;

    /**
     * maximum idle time in a connection pool before connection is closed.
     * taken from PeerProperties in HttpClient or HttpPeer
     */
    private long connectionIdleTimeout = PeerProperties.CONNECTION_IDLE_TIMEOUT;

    /**
     * number of times this request has used the connection as client.
     * is reset to 0 when leaving connection pool
     */
    private int used = 0;

    /**
     * timeout of the connection in miliseconds
     */
    private int timeout = 10000;

    /**
     * the buffer size, about 32K by default
     */
    private int bufferSize = 32784;

    /**
     * file that the entity will be stored in
     */
    private File outputFile;

    /**
     * use an direct stream,
     * server and client will not set up io streams if directStream is true.
     */
    private boolean directStream = false;

    /**
     * use connection cache.
     * false makes client close connection instead of cache connection
     */
    private boolean cacheConnection = true;

    /**
     * the headers identifiers are treated caseless
     */
    private CaselessMap<List<String>> requestHeaders = new CaselessMap<List<String>>();


    /**
     * the response headers, identifiers are treated caseless
     */
    private CaselessMap<List<String>> responseHeaders = new CaselessMap<List<String>>();


    /**
     * create a context without an associated endpoint.
     */
    public RequestContext() {
    }

    /**
     * create a context  with an associated endpoint, also used as resource location.
     *
     * @param requestEndpoint the endpoint
     */
    public RequestContext(String requestEndpoint) {
        this.setRequestEndpoint(requestEndpoint);
        this.setResourceLocation(requestEndpoint);
    }


    public boolean isCacheConnection() {
        return cacheConnection;
    }

    /**
     * HttpClient flag for using cached connections or not
     *
     * @param cacheConnection true means cache
     */
    public void setCacheConnection(boolean cacheConnection) {
        this.cacheConnection = cacheConnection;
    }

    /**
     * get output stream to where status output from peer should be forwarded.
     * typically a System.log or a log file. used by the peer to track incoming
     * and out going traffic
     *
     * @return the stream to forward status output to
     */
    public PrintStream getTraceStream() {
        return traceStream;
    }

    /**
     * set the output stream to where status output from peer should be forwarded.
     * typically a System.log or a log file. used by the peer to track incoming
     * and out going traffic
     *
     * @param traceStream the stream to forward status output to
     */
    public void setTraceStream(PrintStream traceStream) {
        this.traceStream = traceStream;
    }

    public boolean isDirectStream() {
        return directStream;
    }

    public void setDirectStream(boolean directStream) {
        this.directStream = directStream;
    }

    /**
     * @return true if headers have already been written
     */
    public boolean isHeaderAreWritten() {
        return headerAreWritten;
    }

    /**
     * use as a flag to see if the headers should be written.
     * this is to dont write the headers twice
     *
     * @param headerAreWritten true if already written
     */
    public void setHeaderAreWritten(boolean headerAreWritten) {
        this.headerAreWritten = headerAreWritten;
    }

    /**
     * flag set if the context is created on client side.
     *
     */
    public boolean isClientSide() {
        return clientSide;
    }

    public void setClientSide(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /**
     * times used as a client connection
     *
     * @return number of uses
     */
    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    /**
     * get the buffersize for sockets
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * get the file that the entity will be stored in.
     *
     * @return the file will be stored
     */
    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * client protocol
     *
     * @return java.lang.String
     */
    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * version used by client. accepts the RFC 2616
     * general  format, i.e. * Http/x.y  or x.y format,
     * so far only interpretates http/1.0 or http/1.1
     *
     * @param version ie the string * Http/1.0 or 1.1
     */
    public void setProtocolVersion(String version) {
        // Only the last two characters are tested, so "HTTP/1.1" and "1.1" both map to "1.1"; any
        // other ending leaves the previous value, by default "", unchanged.
        if (version.endsWith(".0")) {
            this.protocolVersion = "1.0";
        } else if (version.endsWith(".1")) {
            this.protocolVersion = "1.1";
        }
    }

    /**
     * get the state object,
     *
     * @return the state object
     */
    public List<State> getStates() {
        return states;
    }


    /**
     * associate a state object to this request,
     *
     * @param state the object
     */
    public void addState(State state) {
        // Duplicates are detected with State.equals, so adding an equal state twice keeps only the
        // first one.
        if (!states.contains(state)) {
            this.states.add(state);
        }
    }

    public Streamable getRequestEntity() {
        return requestEntity;
    }

    public void setRequestEntity(Streamable requestEntity) {
        this.requestEntity = requestEntity;
    }

    public Streamable getResponseEntity() {
        return responseEntity;
    }

    public void setResponseEntity(Streamable responseEntity) {
        this.responseEntity = responseEntity;
    }

    /**
     * The list of accepted media type.
     * An  empty string ("") means accept any.
     * Null means no information, treat as awhy you accept
     * @return  List of mime types
     */
    public List<String> getAcceptedMedia() {
        return acceptedMedia;
    }

    /**
     * List of accepted media type. An
     * empty string ("") means accept any.
     * Null means no information, treat as awhy you accept
     * @param acceptedMedia List of mime types
     */
    public void setAcceptedMedia(List<String> acceptedMedia) {
        this.acceptedMedia = acceptedMedia;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public void setServerEndpoint(String serverEndpoint) {
        this.serverEndpoint = serverEndpoint;
    }

    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public void setRequestEndpoint(String requestEndpoint) {
        this.requestEndpoint = requestEndpoint;
    }

    /**
     * get response term (full line including protocol*code*term)
     *
     * @return term
     */
    public String getResponseTerm() {
        return responseTerm;
    }

    public void setResponseTerm(String responseTerm) {
        this.responseTerm = responseTerm;
    }

    public Http.Method getMethod() {
        return this.method;
    }

    public void setMethod(Http.Method method) {
        this.method = method;
    }

    public String getRequestPath() {
        return this.requestPath;
    }

    public void setRequestPath(String path) {
        this.requestPath = path;
    }

    /**
     * get target URI if response code is 305.
     *
     * One can use ContextUtil.getUseProxyTarget to get one of the URIS and check which one fits
     * your program enverionment.
     *
     * rfc2068
     * If the Location field gives a fully-qualified URL, the recipient MUST
     * NOT automatically redirect the request to that URL. Instead, the
     * client SHOULD give the new URL as abort warning, for example as a
     * warn-305 warning code within a Warning field or comment, explain
     * that the proxy SHOULD only be used to request the particular entity,
     * and behave appropriately (assume non-transparent redirection).
     *
     * @return target if response is 305
     */
    public String getRequestTarget() {
        return requestTarget;
    }

    /**
     * set target URI from a REDIRECT response code
     *
     * @param requestTarget URI of response
     */
    public void setRequestTarget(String requestTarget) {
        this.requestTarget = requestTarget;
    }

    /**
     * The int field is boxed on return, so comparing results with == against another Integer
     * compares references, not values.
     */
    public Integer getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public boolean isSendBody() {
        return sendBody;
    }

    public void setSendBody(boolean sendBody) {
        this.sendBody = sendBody;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * get current number of retries.
     *
     * @return retry number before
     */
    public int getRetries() {
        return retries;
    }

    /**
     * set current number of retries
     *
     * @param retries new number
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * get the maximum number of retries for the request phase.
     * only the requests phase will check this when using a basic client:
     * <code>
     * HttpClient httpClient = new HttpClient();
     * RequestContext c = httpClient.getContext("http://localhost:8084", Http.Method.GET);
     * <p/>
     * while (c.getRetries() <= c.getMaxRetries())
     * httpClient.issueRequest(c);
     * </code>
     *
     * @return max number of retries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * set maximum number of retries for the request phase.
     * only the requests phase will check this when using a basic client:
     * <code>
     * HttpClient httpClient = new HttpClient();
     * RequestContext c = httpClient.getContext("http://localhost:8084", Http.Method.GET);
     * <p/>
     * while (c.getRetries() <= c.getMaxRetries())
     * httpClient.issueRequest(c);
     * </code>
     *
     * @param maxRetries number of max retries
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getConnectionMaxReuse() {
        return connectionMaxReuse;
    }

    public void setConnectionMaxReuse(int connectionMaxReuse) {
        this.connectionMaxReuse = connectionMaxReuse;
    }

    public long getConnectionIdleTimeout() {
        return connectionIdleTimeout;
    }

    public void setConnectionIdleTimeout(long connectionIdleTimeout) {
        this.connectionIdleTimeout = connectionIdleTimeout;
    }

    /**
     * get the connection used by a client
     *
     * @return the client connection
     */
    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * get context target.
     * This method can not be set from client context and will return null.
     * This method provides for local services present information of the local container.
     * Maybe you want to denugg local requesthandlers from a remote location and want to provide some useful data.
     *
     * @return null of context is on client side, otherwise the Target object
     */
    public Target getTarget() {
        return target;
    }

    /**
     * set the target of this context
     *
     * @param target the target
     */
    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * get the resource that is targeted with this context and that this context is associted with
     *
     * @return the resource for this context
     */
    public Resource getResource() {
        return this.resource;
    }


    /**
     * set the resource associated with this context
     *
     * @param resource associated with this resource
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * get a list of the Byteranges that this server should send to the client.
     * the list is empty if no range or a multiple range has not been requested.
     *
     * @return List of requested byteranges
     */
    public List<ByteRange> getResponseRanges() {
        return responseRanges;
    }

    /**
     * put byte range for server reponse
     *
     * @param responseRange the range to send as response
     */
    public void addResponseRange(ByteRange responseRange) {
        // Like the state list, this skips any range equal to one already added, keeping the first
        // one.
        if (!this.responseRanges.contains(responseRange)) {
            this.responseRanges.add(responseRange);
        }
    }

    /**
     * has the client received an 401 response code. set by client, challenge should be solved by application
     *
     * @return true if client recieved unauthed response
     */
    public boolean isAuthenticationChallenge() {
        return isAuthenticationChallenge;
    }

    /**
     * authentication challenge has been received by client
     *
     * @param authenticationChallenge true if the client received response status 401 (unautherized).
     */
    public void setAuthenticationChallenge(boolean authenticationChallenge) {
        isAuthenticationChallenge = authenticationChallenge;
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    /**
     * get the separator string for multible ranges requests.
     * If a request has multible ranges, the separator identifies each part of the request.
     * the separator is set by the server and should be unique string that are improbable
     * to be in any of the ranges data, for example a uuid.
     *
     * @return the separator string
     */
    public String getByteRangeSeparator() {
        return byteRangeSeparator;
    }

    public void setByteRangeSeparator(String byteRangeSeparator) {
        this.byteRangeSeparator = byteRangeSeparator;
    }

    /**
     * get the location expected to be targeted by a client request,
     * without any trailing query string or fragments.
     * <p/>
     * client side typically /christmas/todo.txt?meet=friends -> /christmas/todo.txt
     *
     * @return the resource target absolute path
     */
    public String getResourceLocation() {
        return resourceLocation;
    }

    public void setResourceLocation(String resourceLocation) {
        this.resourceLocation = resourceLocation;
    }

    /**
     * get nr of bytes received so far.
     *
     * @return the nr of bytes received
     */
    public long getInDataLength() {
        return inDataLength;
    }

    public void setInDataLength(long inDataLength) {
        this.inDataLength = inDataLength;
    }

    /**
     * add to the inDataLength field
     *
     * @param length the nr of bytes that was received lately
     */
    public void addInDataLength(long length) {
        this.inDataLength += length;
    }

    /**
     * add to the outDataLength field
     *
     * @param length the nr of bytes that was sent lately
     */
    public void addOutDataLength(long length) {
        this.outDataLength += length;
    }

    /**
     * get nr of bytes sent so far.
     *
     * @return the nr of bytes sent
     */
    public long getOutDataLength() {
        return outDataLength;
    }

    public void setOutDataLength(long outDataLength) {
        this.outDataLength = outDataLength;
    }

    /**
     * get the high frequency of systemtime when the starting writing data
     *
     * @return the high frequency time stamp. nanoseconds on most OS:es
     */
    public long getOutStartTime() {
        return outStartTime;
    }

    public void setOutStartTime(long outStartTime) {
        this.outStartTime = outStartTime;
    }

    public long getOutEndTime() {
        return outEndTime;
    }


    /**
     * set the high frequency of systemtime when writing data
     * terminates (ie when the last body byte leaves)
     *
     * @param outEndTime the high frequency time stamp. nanoseconds on most OS:es
     */
    public void setOutEndTime(long outEndTime) {
        this.outEndTime = outEndTime;
    }

    /**
     * get the high frequency of systemtime when the starting reading data
     * starts reading (ie when the first header and body byte of EACH valid
     * request comes in)
     *
     * @return the high frequency time stamp. nanoseconds on most OS:es
     */
    public long getInStartTime() {
        return inStartTime;
    }

    public void setInStartTime(long inStartTime) {
        this.inStartTime = inStartTime;
    }

    /**
     * get the high frequency of systemtime when the starting reading data
     * terminates (ie when the last data header or body byte of EACH valid
     * request comes in)
     *
     * @return the high frequency time stamp. nanoseconds on most OS:es
     */
    public long getInEndTime() {
        return inEndTime;
    }

    public void setInEndTime(long inEndTime) {
        this.inEndTime = inEndTime;
    }

    public boolean isResend() {
        return resend;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    public boolean isAttemptedAuth() {
        return attemptedAuth;
    }

    public void setAttemptedAuth(boolean attemptedAuth) {
        this.attemptedAuth = attemptedAuth;
    }

    /**
     * flag that indicate if a client should send auth info proactivly to server, default is true
     *
     * @return true if should send
     */
    public boolean isPreemptiveAuthenticate() {
        return preemptiveAuthenticate;
    }

    /**
     * flag that indicate if a client should send auth info proactivly to server, default is true
     *
     * @param preemptiveAuthenticate true if should send
     */
    public void setPreemptiveAuthenticate(boolean preemptiveAuthenticate) {
        this.preemptiveAuthenticate = preemptiveAuthenticate;
    }

    /**
     * add a request headers with key value pair. th headers param will be compared caseless and multible values. if the key and value extist
     * the value is not added, however if only the key matches , the value will be appened and sent as a comma separated list on same header
     *
     * @param key   the header id, for example Accept:
     * @param value the header value, for example image/* /imgtype:jpg
     */
    public void addRequestHeader(String key, String value) {

        // The key is looked up without regard to case, so "accept" and "Accept" share one value
        // list and a later call adds to it.
        List<String> vals = requestHeaders.get(key);

        if (vals == null)
            vals = new ArrayList<String>();

        // An exact duplicate value is skipped, so adding the same header value twice sends it
        // once.
        if (!vals.contains(value))
            vals.add(value);

        // The put is needed only for a newly created list; an existing list was already changed in
        // place.
        this.requestHeaders.put(key, vals);
    }

    /**
     * set a request header. if it exist already the value will be overwritten
     *
     * @param key   the header's key
     * @param value the header's value
     */
    public void setRequestHeader(String key, String value) {
        // The existing list is reused and cleared instead of replaced, so anyone holding it from
        // getRequestHeaders sees the new single value.
        List<String> vals = requestHeaders.get(key);

        if (vals == null)
            vals = new ArrayList<String>();

        vals.clear();
        vals.add(value);

        requestHeaders.put(key, vals);
    }

    /**
     * get the request header value using its key. multible values will be the comma separated string return
     *
     * @param key the header identifier
     * @return the value or null if header doesnt exist
     */
    public String getRequestHeader(String key) {
        List<String> vals = requestHeaders.get(key);

        if (vals != null) {

            // A key present with an empty list is reported as null, the same as an absent header.
            if (vals.size() == 0)
                return null;

            // Example: the values ["a", "b"] are joined as "a, b".
            StringBuilder val = new StringBuilder();
            for (int i = 0; i < vals.size(); i++) {

                val.append(vals.get(i));

                // not adding comma after last value.
                if (i < vals.size() - 1)
                    val.append(", ");
            }

            return val.toString();
        }

        return null;
    }

    /**
     * get the request header values using its key.
     *
     * @param key the header identifier
     * @return the value (s) or null if header doesnt exist
     */
    public List<String> getRequestHeaders(String key) {
        // The live list is returned, so changes made by the caller alter the headers that will be
        // sent.
        return requestHeaders.get(key);
    }

    /**
     * get the response header values using its key.
     *
     * @param key the header identifier
     * @return the value (s) or null if header doesnt exist
     */
    public List<String> getResponseHeaders(String key) {

        return responseHeaders.get(key);
    }

    /**
     * Get the response header value by giving the header's key.
     * multible values will be returned as a comma separated string
     *
     * @param key the header identifier
     * @return the value or null if header doesnt exist
     */
    public String getResponseHeader(String key) {
        // Same joining as getRequestHeader: an empty list or a missing key gives null, and ["a",
        // "b"] gives "a, b".
        List<String> vals = responseHeaders.get(key);

        if (vals != null) {

            if (vals.size() == 0)
                return null;

            StringBuilder val = new StringBuilder();
            for (int i = 0; i < vals.size(); i++) {

                val.append(vals.get(i));

                // not adding comma after last value.
                if (i < vals.size() - 1)
                    val.append(", ");
            }

            return val.toString();
        }

        return null;
    }


    /**
     * remove request header
     *
     * @param key header id
     */
    public void removeRequestHeader(String key) {

        requestHeaders.remove(key);
    }


    /**
     * get all request header keys
     *
     * @return list of keys
     */
    public List<String> getRequestHeaderKeys() {

        // The keys are copied into a new list, so the caller may change it while the headers stay
        // as they are.
        List<String> ret = new ArrayList<String>();

        Set<String> set = requestHeaders.keySet();

        for (String entry : set) {
            ret.add(entry);
        }

        return ret;

    }

    /**
     * add response header value.
     *
     * @param key   the header's key
     * @param value the header's value
     */
    public void addResponseHeader(String key, String value) {

        List<String> vals = responseHeaders.get(key);

        if (vals == null)
            vals = new ArrayList<String>();

        if (!vals.contains(value))
            vals.add(value);

        responseHeaders.put(key, vals);
    }


    /**
     * set response header.
     * if it already exits the header value will be overwritten
     *
     * @param key   the header's key
     * @param value the header's value
     */
    public void setResponseHeader(String key, String value) {
        List<String> vals = responseHeaders.get(key);

        if (vals == null)
            vals = new ArrayList<String>();

        // The existing list is cleared in place, so earlier references from getResponseHeaders see
        // only the new value.
        vals.clear();
        vals.add(value);

        responseHeaders.put(key, vals);
    }

    /**
     * remove response header
     *
     * @param key header id
     */
    public void removeResponseHeader(String key) {

        responseHeaders.remove(key);
    }


    /**
     * get all response header keys
     *
     * @return list of keys
     */
    public List<String> getResponseHeaderKeys() {

        List<String> ret = new ArrayList<String>();

        Set<String> set = responseHeaders.keySet();

        for (String entry : set) {
            ret.add(entry);
        }

        return ret;

    }


    /**
     * clean values in request headers
     */
    public void clearRequestHeaders() {

        requestHeaders.clear();
    }

    /**
     * clean values in response headers
     */
    public void clearResponseHeaders() {

        responseHeaders.clear();
    }

    /**
     * set byte ranges on request Range header
     *
     * @param requestRanges ranges to set
     */
    public void setRequestRanges(List<ByteRange> requestRanges) {
        // Any previous Range header is replaced, not merged with the new ranges.
        setRequestHeader("Range", HeaderHandler.createRangeRequest(requestRanges));
    }

    /**
     * set one byte range
     *
     * @param requestRange range to set
     */
    public void setRequestRange(ByteRange requestRange) {
        setRequestHeader("Range", HeaderHandler.createRangeRequest(requestRange));
    }

    /**
     * set the accept media types
     * @param accept  mime types
     */
    public void setAcceptTypes(String ... accept) {
        // Each type is appended to any existing Accept values and never replaces them; repeated
        // types are kept once.
        for(String s:accept)
            this.addRequestHeader("Accept", s);
    }


    public void setResourceCreated(Resource resource) {
        setResponseHeader("Location", getServerEndpoint()+"/"+resource.getPath());
        setResponseCode(201);
    }

    /**
     * Both conditions must hold, so a 201 response without a Location header does not count as
     * created.
     */
    public boolean isResourceCreated() {
        return getResponseHeader("Location") != null
                && getResponseCode() == 201;
    }

    /**
     * get best matching mimetype for next data to be sent
     * @param types the mime types to match
     * @return the best match, an empty string if any type is accepted, or null
     */
    public String getBestMimeType(String ... types) {

        // The order of the checks matters: an empty offer gives null even when anything is
        // accepted.
        if (types == null || types.length == 0)
            return null;

        // With no accept information at all, "" means any of the offered types may be sent.
        if (acceptedMedia == null || acceptedMedia.size() == 0)
            return "";

        // The accepted list is copied before the loop, so a setAcceptedMedia call during matching
        // does not disturb the iteration.
        List<String> acceptedTypes = new ArrayList<>(acceptedMedia);

        log.fine("accepted types:"+ acceptedTypes);

        // Accepted entries are tried in list order, and the first entry that matches anything
        // wins; exact matches come before subtype wildcards within each entry.
        for(String accepted:acceptedTypes) {

            log.fine("matching next mime type:"+ accepted);

            MimeType mt = new MimeType(accepted);

            // A wildcard accepted entry stops the search with "", even if a later entry would
            // match exactly.
            if (mt.isAnyType()) {
                log.fine("accepted type is any type. returning an empty string");
                return "";
            }


            for(String type:types) {

                log.fine("next type to match:"+ type);

                MimeType mt1 = new MimeType(type);

                if (mt.equals(mt1)) {
                    log.fine("found a match with:"+ type);
                    return type;
                }

            }

            if (mt.isAnySubType()) {

                log.fine("accepted value is any subs type");

                for(String type:types) {

                    log.fine("next type to match:"+ type);

                    MimeType mt1 = new MimeType(type);

                    if (mt.getType().equals(mt1.getType())) {
                        log.fine("found match with "+ type);
                        return type;
                    }

                }
            }
        }
        return null;
    }

    /**
     * reset some values to be used for another request.
     */
    public void reset() {
        // Only the response side is reset; request headers, states, ranges, counters and retries
        // carry over to the next request.
        clearResponseHeaders();
        setResponseCode(200);
    }
}
