package org.brabevo.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.brabevo.http.util.StreamableOptions;
import org.brabevo.streamable.Streamable;
import org.brabevo.streamable.StreamableString;

/**
 * In most cases an end-user will deal only with the children of this class.
 * This class represents a generic, web accessible resource.
 */
public class Resource implements Target {

    /**
     * Debugging log
     */
    static Logger log = Logger.getLogger("org.brabevo.http.Resource");

    /**
     * Delegate to use for handling cleint actions on the this resource in
     * particular.
     */
    private Target target;

    /**
     * Object that holds the information to be returned for the resource.
     */
    private Streamable streamable;

    /**
     * Last date this resource was modified.
     */
    private Date lastModified;

    /**
     * Last date this resource was looked up.
     */
    private Date lastLookup;

    /**
     * HTTP tag to be used for cache control
     */
    private String tag;

    /**
     * Remote location
     */
    private String remoteLocation;

    /**
     * Path portion of the URL
     */
    private Path path;

    /**
     * Query string from the incoming request.
     */
    private String queryString;

    /**
     * Fragment of resource specification
     */
    private String fragment;

    /**
     * List of methods allowed to be called on the resource. By default all
     * methods but TRACE & CONNECT are allowed.
     */
    private Http.Method allowedMethods[] = new Http.Method[]{Http.Method.GET, Http.Method.DELETE,
        Http.Method.PUT, Http.Method.POST, Http.Method.OPTIONS};

    /**
     * List of byte ranges that the server will honor for the resource. Used
     * getByteRanges.
     */
    private List<ByteRange> byteRanges = new ArrayList<ByteRange>();

    /**
     * Constructor to create resource
     *
     * @param pathName Path portion of the URL
     * @param streamable Object that holds the information to be returned for
     * the resource.
     * @param methods list of methods allowed to be called on the resource
     */
    public Resource(Path pathName, Streamable streamable,
            Http.Method... methods) {
        // When methods is null or empty the default list stays, so a caller cannot create a
        // resource with no allowed methods through this constructor.
        super();
        this.path = pathName;
        this.streamable = streamable;
        if (methods != null && methods.length > 0) {
            this.allowedMethods = methods;
        }
        // lastModified is still null here, so lastLookup also starts as null.
        this.lastLookup = this.lastModified;

    }

    /**
     * parses compound path into different fields.
     *
     * @param uri
     */
    public Resource(String uri) {


        // A string that fails to parse still yields a resource with an empty path; the query
        // string and fragment stay null in that case.
        try {
            URI u = new URI(uri);
            // getPath returns the decoded path, so percent-escapes in the input are already
            // resolved here.
            path = new Path(u.getPath());
            queryString = u.getQuery();
            fragment = u.getFragment();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            path = new Path("");
        }
    }

    /**
     * Constructor to create a resource with an empty streamable
     *
     * @param pathName Path portion of the URL
     * @param methods list of methods allowed to be called on the resource
     */
    public Resource(Path pathName,
            Http.Method... methods) {
        // A null streamable means the resource starts with no payload until setStreamable is
        // called.
        this(pathName, null, methods);
    }

    /**
     * Constructor to create a resource with an empty streamable
     *
     * @param pathName Path portion of the URL
     * @param methods list of methods allowed to be called on the resource
     */
    public Resource(String pathName,
            Http.Method... methods) {
        this(new Path(pathName), null, methods);
    }

    /**
     * Constructor to create resource with a streamable
     *
     * @param pathName Path portion of the URL
     * @param streamable Object that holds the information to be returned for
     * the resource.
     * @param methods list of methods allowed to be called on the resource
     */
    public Resource(String pathName, Streamable streamable,
            Http.Method... methods) {

        this(new Path(pathName), streamable, methods);
    }

    /**
     * Constructor to create a resource with the path empty and no payload.
     * 
     * @param method methods to allow against this resource
     */
    public Resource(Http.Method... method) {
        this(new Path(""), method);
    }

    /**
     * Constructor to create a resource that responds to the default methods.
     *
     * @param streamable Object that contains the data/payload for the resource.
     */
    public Resource(Streamable streamable) {
        this(new Path(""), streamable);
    }

    /**
     * Constructor to create resource with string content that responds to the
     * default methods.
     *
     * @param s string that makes up the content body for the site
     * @param mimeType mime type of the string data
     */
    public Resource(String s,
            MimeType mimeType) {
        // mimeType must not be null, because toString is called on it before delegating.
        this(new Path(""), new StreamableString(s, mimeType.toString()));
    }

    /**
     * Returns the contents of the location that the resource is pointing to.
     *
     * @return streamable binary representation of the resource.
     */
    public Streamable getStreamable() {
        return streamable;
    }

    /**
     * Sets the binary representation for a GET method on this resource.
     *
     * @param streamable binary data.
     */
    public void setStreamable(Streamable streamable) {
        this.streamable = streamable;
    }

    /**
     * gets the last modified date for the resource.
     *
     * @return
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Sets the last modified date for the resource.
     *
     * @param lastModified
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastLookup() {
        return lastLookup;
    }

    public void setLastLookup(Date lastLookup) {
        this.lastLookup = lastLookup;
    }

    /**
     * Gets the tag value for the resource to be used with the etag http header.
     *
     * @return
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the tag value for the resource to be used with the etag value.
     *
     * @param e
     */
    public void setTag(String e) {
        this.tag = e;
    }

    public String getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(String remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    /**
     * Gets the resource for the given request context matching the path. If the
     * path is not matched, a value of null is returned.
     *
     * @param context
     * @return resource described by the context, null if context not found. In
     * the case of a basic resource, the resource itself is returned if path
     * matches.
     */
    public Resource getResource(RequestContext context)
            throws RequestProcessException {
        // The match is an exact string comparison against the whole request target, so a trailing
        // slash or a query string on the request makes it miss.
        if (context.getRequestTarget().equals(this.getPath().toString())) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Gets the full path including the query string and fragment if available.
     * 
     * @return full path representation of the resource w/ query string and
     *         fragment.
     */
    public String getFullPath() {

        // Separators are only added for parts that are set, so "/a" with query "x=1" and fragment
        // "f" gives "/a?x=1#f".
        String query = queryString == null ? "" : "?" + queryString;
        String frag = fragment == null ? "" : "#" + fragment;
        return path.toString() + query + frag;

    }

    /**
     * Sets the path portion of the url.
     * 
     * @param newPath
     */
    public void setPath(Path newPath) {
        this.path = newPath;
    }

    /**
     * Gets the path portion of the url
     * 
     * @return
     */
    public Path getPath() {

        return this.path;
    }

    /**
     * Get the query string field of the url
     * 
     * @return query string portion of the URL. Null is returned if not
     *         initialized.
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Sets the query string from the url.
     * 
     * @param queryString query string part of the url.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Parses the query string and returns the values put into a table for the
     * end-user.
     * 
     * @return Map<String,String> with the key->value pairs from the query
     *         string. If the are no key-values, an empty map is returned.
     */
    public Map<String, String> getQuery() {

        Map<String, String> q = new HashMap<String, String>();

        if (queryString == null || queryString.length() == 0) {
            return q;
        }

        // Values are not URL-decoded; "a=1&b=%20" yields a -> "1" and b -> "%20".
        String[] pairs = queryString.split("&");

        for (String pair : pairs) {
            int eq = pair.indexOf("=");
            // eq > 0 skips pairs with an empty key ("=v") and pairs with no '=' at all. An empty
            // value ("k=") is kept as "". A repeated key keeps the last value.
            if (eq > 0 && eq < pair.length()) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1, pair
                        .length()));
            }
        }

        return q;
    }

    public Http.Method[] getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Sets the methods allowed against this resource.
     * 
     * @param allowedMethods methods that can be executed against this resource.
     */
    public void setAllowedMethods(Http.Method allowedMethods[]) {
        this.allowedMethods = allowedMethods;
    }

    /**
     * Determine if the xxx method is allowed against this resource.
     * 
     * @param method xxx method to test resource against.
     * @return true if method is allowed against this resource; false otherwise
     */
    public boolean methodIsAllowed(Http.Method method) {

        // OPTIONS is accepted even when it is not in allowedMethods.
        if (method == Http.Method.OPTIONS) { // options is always allowed for the
            // resource.
            return true;
        }
        for (Http.Method allowedMethod : allowedMethods) {

            if (method == allowedMethod) {
                return true;
            } else {
                // HEAD is allowed wherever GET is allowed.
                if (allowedMethod == Http.Method.GET && method == Http.Method.HEAD) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    /**
     * Adds a <code>ByteRange</code> to the list of byte ranges that can be
     * satisfied when a GET is received on the server.
     * 
     * @param range byte range to process when a get is received.
     */
    public void addByteRange(ByteRange range) {
        // Ranges accumulate; nothing here removes them or checks for duplicates or overlaps.
        byteRanges.add(range);

    }

    /**
     * List of byte ranges that can be satisfied when a GET is received on the
     * server.
     * 
     * @return all byte ranges that the server can satisfy.
     */
    public List<ByteRange> getByteRanges() {
        // This returns the live list, so changes a caller makes to it affect this resource.
        return byteRanges;
    }

    public Target getTarget() {
        return target;

    }

    /**
     * Sets the target to receive callbacks for remote method invocations. This
     * method allows for custom processing by the end-user when http requests
     * are received by their program.
     * 
     * @param target target to receive callbacks from remote methods.
     */
    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * Clears all state about this resource: lastModified, lastLookup, tag,
     * remoteLocation
     * 
     * Note, if only one field state should be cleared, then do not use this
     * method.
     */
    public void clearState() {
        // Fields such as path, streamable, target and allowed methods are left untouched.
        this.setLastLookup(null);
        this.setLastModified(null);
        this.setTag(null);
        this.setRemoteLocation(null);
    }

    /**
     * Debugging string that reveals internal state of the resource.
     */
    @Override
    public String toString() {

        return this.getClass().getName() + "[path=" + path.toString() + ","
                + "lastModified=" + lastModified + "," + "lastLookup="
                + lastLookup + "," + "tag=" + tag + " ,"
                + "remoteLocation=" + remoteLocation + "]";

    }

    /**
     * Callback for a get method. Delegates to the target, if one is set.
     *
     * @param context information regarding resource and http request.
     */
    public void onGet(RequestContext context) throws RequestProcessException {
        log.fine("ENTER");
        // The identity check stops a resource that is its own target from calling itself forever.
        if (getTarget() != null && getTarget() != this) {

            getTarget().onGet(context);
        }
    }

    /**
     * Callback for a put method.
     *
     * @param context
     */
    public void onPut(RequestContext context) throws RequestProcessException {
        log.fine("ENTER");
        if (getTarget() != null && getTarget() != this) {

            getTarget().onPut(context);
        }
    }

    /**
     * Callback for a post method.
     *
     * @param context
     */
    public void onPost(RequestContext context) throws RequestProcessException {
        log.fine("ENTER");
        if (getTarget() != null && getTarget() != this) {

            getTarget().onPost(context);
        }
    }

    /**
     * Callback for a delete method.
     *
     * @param context
     */
    public void onDelete(RequestContext context) throws RequestProcessException {
        log.fine("ENTER");
        if (getTarget() != null && getTarget() != this) {

            getTarget().onDelete(context);
        }
    }

    /**
     * Callback for a options method.
     *
     * @param context
     */
    public void onOptions(RequestContext context) throws RequestProcessException {

		// OPTIONS is answered here from the allowed methods rather than being sent to the target.
		Http.Method[] m = this.getAllowedMethods();
		context.setResponseEntity(StreamableOptions.newOptions(m));

	}
	
}
