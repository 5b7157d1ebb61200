package org.brabevo.http;

import java.io.File;
import java.io.PrintStream;

import org.brabevo.security.SecurityContext;

/**
 * Properties that affects both client and server peers.
 */
public class PeerProperties {


    /**
     * Default for maxConnectionReuse, and also for the matching field in RequestContext.
     */
    public static final int CONNECTION_MAX_REUSE = 20;
    /**
     * Default idle time in milliseconds, also used as the default in RequestContext.
     */
    public static final long CONNECTION_IDLE_TIMEOUT = 5000L;


    private SecurityContext securityContext;

    /**
     * default maximum reuse of connections. use setMaxConnectionReuse to overwrite
     */
    private int maxConnectionReuse = CONNECTION_MAX_REUSE;

    /**
     * default maximum time a connection may be idle before beeing closed.
     *
     */
    private long connectionIdleTimeout = CONNECTION_IDLE_TIMEOUT;

    /**
     * flag set if  http server should list as https  (https://)
     */
    private boolean isHttps = false;

    /**
     * Default cap on request threads running at the same time.
     */
    private int maxRequestThreads = 20;

    private PrintStream traceStream;

    /**
     * Defaults to Integer.MAX_VALUE, so the reuse count for this kind of connection is in practice
     * unbounded unless it is set.
     */
    private int bidiConnectionMaxReuse = Integer.MAX_VALUE;

    /**
     * the favicon for the peer.
     */
    private File favicon = null;

    /**
     * get output stream to where status output from peer should be forwarded.
     * typically a System.log or a log file. used by the peer to track incoming
     * and out going traffic
     *
     * @return  the stream to forward status output to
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

    /**
     * get security configuration. used by peer to create ssl connection.
     *
     * @return the context
     */
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * set security configuration. used by peer to create ssl connection.
     *
     * @param securityContext the context
     */
    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * maximum number of times each connection can be reused.
     *
     * @return maximum number of connection reuse
     */
    public int getMaxConnectionReuse() {
        return maxConnectionReuse;
    }

    /**
     * set maximum number of times each connection can be reused.
     *
     * @param maxConnectionReuse maximum number of connection reuse
     */
    public void setMaxConnectionReuse(int maxConnectionReuse) {
        // No range check is made here; a zero or negative value is stored as given.
        this.maxConnectionReuse = maxConnectionReuse;
    }

    /**
     * maximum idle time in a connection pool before connection is closed.
     *
     * @return milliseconds
     */
    public long getConnectionIdleTimeout() {
        return connectionIdleTimeout;
    }

    /**
     * maximum idle time in a connection pool before connection is closed.
     *
     * @param connectionIdleTimeout milliseconds
     */
    public void setConnectionIdleTimeout(long connectionIdleTimeout) {
        // The value is in milliseconds and is stored without a range check.
        this.connectionIdleTimeout = connectionIdleTimeout;
    }

    /**
     * get flag for https schema
     *
     * @return true if the https schema should be used, false default for http
     */
    public boolean isHttps() {
        return isHttps;
    }

    /**
     * set flag for https schema
     *
     * @param https true if the https schema should be used, false default for http
     */
    public void setHttps(boolean https) {
        isHttps = https;
    }

    /**
     * maximum number of allowed simultaneously run request threads.
     *
     * @return max nr of thread, default 20
     */
    public int getMaxRequestThreads() {
        return maxRequestThreads;
    }

    /**
     * maximum number of allowed simultaneously run request threads.
     *
     * @param maxRequestThreads max nr of thread, default 20
     */
    public void setMaxRequestThreads(int maxRequestThreads) {
        // The value is stored as given; nothing here rejects zero or negative counts.
        this.maxRequestThreads = maxRequestThreads;
    }

    /**
     * Maximum number of a reusing connection as client.
     * Default is Integer.MAX_VALUE
     *
     * @return max reuse
     */
    public int getBidiConnectionMaxReuse() {
        return bidiConnectionMaxReuse;
    }

    /**
     * Maximum number of a reusing connection as client.
     * Default is Integer.MAX_VALUE
     *
     * @param bidiConnectionMaxReuse new max reuse
     */
    public void setBidiConnectionMaxReuse(int bidiConnectionMaxReuse) {
        this.bidiConnectionMaxReuse = bidiConnectionMaxReuse;
    }

    /**
     * Get favicon file if set.
     *
     * @return File set or null
     */
    public File getFavicon() {
        return favicon;
    }

    /**
     * Set favicon file.
     *
     * @param favicon favicon
     */
    public void setFavicon(File favicon) {
        this.favicon = favicon;
    }
}
