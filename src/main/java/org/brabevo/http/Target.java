package org.brabevo.http;

/**
 * Interface implemented by classes with receive callbacks from the HttpPeer on
 * certain method invocations. A target can used to change the default behaviour
 * of the HttpPeer in terms of how it processes remote get, post, put, delete
 * method invocations.
 */
public interface Target {

    /**
     * Path portion of the URL.
     * @return 
     */
    public Path getPath();

    /**
     * Finds the matching resource in the namespace. If the path is not matching
     * a null value is returned. For example, if the path is /microsoft and this
     * implementation contains only microsoft/2010/july.html, then a null should
     * be returned.
     * 
     * @param context gives details on the path.
     * @return the Resource that matched the desired path, null otherwise.
     */
    public Resource getResource(RequestContext context)
            throws RequestProcessException;

    /**
     * Processes a get call on the resource contained in the context.
     * 
     * @param context holds all information on the get call.
     */
    public void onGet(RequestContext context) throws RequestProcessException;

    /**
     * Processes a put call on the resource contained in the context.
     * 
     * @param context holds all information on the put call.
     */
    public void onPut(RequestContext context) throws RequestProcessException;

    /**
     * Processes a post call on the resource contained in the context.
     *
     * @param context holds all information on the post call.
     */
    public void onPost(RequestContext context) throws RequestProcessException;

    /**
     * Processes a delete call on the resource contained in the context.
     *
     * @param context holds all information on the delete call.
     */
    public void onDelete(RequestContext context) throws RequestProcessException;

    /**
     * Processes a options call on the resource contained in the context.
     *
     * @param context holds all information on the options call.
     */
    public void onOptions(RequestContext context) throws RequestProcessException;
}
