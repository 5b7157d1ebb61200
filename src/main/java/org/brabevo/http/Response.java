package org.brabevo.http;

/**
 * Class to hide the RequestContext used in the processing of a response.
 * This class also allows the end-user to get the resource that was matched
 * against, if any, during the processing of the request.
 */
public class Response {
    /**
     * RequestContext contains all information regarding the response that was
     * processed.
     */
    private RequestContext context;
    
    /**
     * the throwable that may have occurred in the course of processing the
     * response.
     */
    private Throwable throwable;

    /**
     * Intializes the respons eto the given RequestContext
     *
     * @param context details and information regarding the response being
     * processed.
     */
    public Response(RequestContext context) {
        this.context = context;
    }

    /**
     * Returns the request context of the response.
     *
     * @return context for the response
     */
    public RequestContext getContext() {
        return context;
    }

    /**
     * Resource that was used to complete the response.
     *
     * @return
     */
    public Resource getResource() {
        return context.getResource();
    }

    public Http.Method getMethod() {
        return context.getMethod();
    }

    /**
     * Returns the status word for the response code.
     *
     * @return status word, or "Exception" if there is no context
     */
    public String getOutcome() {
        // getOutcome is the only accessor that checks for a null context; getResource, getMethod
        // and getOutcomeType would throw on one.
        if (context != null) {
            return Http.getResponseWord(context.getResponseCode());
        } else {
            return "Exception";
        }
    }

    /**
     * Returns the high-level outcome of the response.
     * 
     * @return either INFO, SUCCESS, REDIRECT, CLIENT_ERROR, or SERVER_ERROR
     *          depending on the status code of the response
     */
    public Http.StatusType getOutcomeType() {
        return Http.getStatusType(context.getResponseCode());
    }

    /**
     * Gets the exception that occurred when trying to process the response, if
     * any.
     * 
     * @return null if processed normally; some throwable otherwise.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Sets the exception that occurred when trying to process the response.
     * 
     * @param throwable 
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // getMethod and getResource are read from the context, so toString needs a non-null
        // context with a non-null method.
        String s = this.getClass().getName() + "[method=" + getMethod().
                toString() + ", " + "outcome=" + getOutcome();
        if (getResource() != null) {
            s += ", entry=" + getResource() + "]";
        } else {
            s += "]";
        }
        return s;
    }
}
