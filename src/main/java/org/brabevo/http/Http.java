/*
 * Defines the HTTP/1.1 request methods, the five status-code classes and the reason phrases used
 * in status lines. The phrase table is filled once when the class loads. getResponseWord looks a
 * code up in that table, while getStatusType works out a class from the code's hundreds digit
 * without using the table.
 */
package org.brabevo.http;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP/1.1 methods, status words and status classes.
 */
public class Http {

    public enum Method {
        /**
         * HeaderReader turns a request line's method token into one of these with valueOf. The
         * match is exact, case included, so any other token, such as a lowercase get, raises
         * IllegalArgumentException.
         */
        GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT
    }

    /**
     * The class of a status code, from its first digit.
     */
    public enum StatusType {
        /**
         * getStatusType indexes this array by the first digit minus one. These five must therefore
         * stay in this order, one for each hundreds digit from 1 to 5.
         */
        INFO, SUCCESS, REDIRECT, CLIENT_ERROR, SERVER_ERROR
    }

    /**
     * Reason phrases written into status lines, keyed by status code.
     */
    public static final Map<Integer, String> responseWords = new HashMap<Integer, String>();

    static {
        responseWords.put(100, "Continue");
        responseWords.put(101, "Switching Protocols");
        responseWords.put(200, "OK");
        responseWords.put(201, "Created");
        responseWords.put(202, "Accepted");
        responseWords.put(203, "Non-Authoritative Information");
        responseWords.put(204, "No Content");
        responseWords.put(205, "Reset Content");
        responseWords.put(206, "Partial Content");
        responseWords.put(300, "Multiple Choices");
        responseWords.put(301, "Moved Permanently");
        responseWords.put(302, "Found");
        responseWords.put(303, "See Other");
        responseWords.put(304, "Not Modified");
        responseWords.put(305, "Use Proxy");
        // 306 has no entry, so getResponseWord(306) returns null, as it does for any code not put
        // here.
        responseWords.put(307, "Temporary Redirect");
        responseWords.put(400, "Bad Request");
        responseWords.put(401, "Unauthorized");
        responseWords.put(402, "Payment Required");
        responseWords.put(403, "Forbidden");
        responseWords.put(404, "Not Found");
        responseWords.put(405, "Method Not Allowed");
        responseWords.put(406, "Not Acceptable");
        responseWords.put(407, "Proxy Authentication Required");
        responseWords.put(408, "Request Timeout");
        responseWords.put(409, "Conflict");
        responseWords.put(410, "Gone");
        responseWords.put(411, "Length Required");
        responseWords.put(412, "Precondition Failed");
        responseWords.put(413, "Request Entity Too Large");
        responseWords.put(414, "Request-URI Too Long");
        responseWords.put(415, "Unsupported Media Type");
        responseWords.put(416, "Requested Range Not Satisfiable");
        responseWords.put(417, "Expectation Failed");
        responseWords.put(500, "Internal Server Error");
        responseWords.put(501, "Not Implemented");
        responseWords.put(502, "Bad Gateway");
        responseWords.put(503, "Service Unavailable");
        responseWords.put(504, "Gateway Timeout");
        responseWords.put(505, "HTTP Version Not Supported");
    }

    /**
     * @return the reason phrase of the code, or null for a code without one
     */
    public static String getResponseWord(int code) {
        return responseWords.get(code);
    }

    /**
     * @return the class of the code, or null for a code outside 100 to 599
     */
    public static StatusType getStatusType(int code) {
        // Keeps the index in 0 to 4: without this check 600 would index past the five constants,
        // and 99 would give index -1.
        if (code < 100 || code >= 600) return null;
        // For example, 404 / 100 is 4, and minus 1 gives index 3, CLIENT_ERROR; 599 gives index 4,
        // SERVER_ERROR.
        return StatusType.values()[code / 100 - 1];
    }
}
