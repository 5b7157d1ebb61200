package org.brabevo.http.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Collects a stack trace, causes included, into one string.
 */
public class StackTrace {

    /**
     * @return the text of the throwable's stack trace
     */
    public static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
