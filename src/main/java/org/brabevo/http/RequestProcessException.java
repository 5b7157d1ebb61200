package org.brabevo.http;

/**
 * Process exception that should be interpretable as a http response with a
 * specific status code.
 */

public class RequestProcessException extends Exception {

    /**
     * the HTTP status Code to by sent to client as a response as a failure
     * message. on client side this code could be retrieved using
     * RequestContext.getResponseCode().
     * Note: On server side each implementation is free to use the code but not
     * required.
     */
    private int status;

    /**
     * Creates a process exception.
     *
     * @param status the status code
     */
    public RequestProcessException(int status) {
        // With no message or cause, getMessage returns null; the status code is the only
        // information carried.
        this.status = status;
    }

    /**
     * Creates a process exception.
     *
     * @param status the status code
     * @param s      the error message
     */
    public RequestProcessException(String s, int status) {
        // The message comes first and the status last in every constructor that takes more than
        // one argument, so the argument order differs from the javadoc order.
        super(s);
        this.status = status;
    }

    /**
     * Creates a process exception.
     *
     * @param status    the status code
     * @param throwable the error that occured
     * @param s         the error message
     */
    public RequestProcessException(String s, Throwable throwable, int status) {
        super(s, throwable);
        this.status = status;
    }

    /**
     * Creates a process exception.
     *
     * @param status    the status code
     * @param throwable the error that occured
     */
    public RequestProcessException(Throwable throwable, int status) {
        super(throwable);
        this.status = status;
    }

    /**
     * the status code of the excception
     *
     * @return the status code
     */
    public int getStatus() {
        // The stored code is never checked here, so a value that is not a valid HTTP status comes
        // back unchanged.
        return status;
    }
}
