/*
 * Gives each thread its own ConnectionCache, created on the thread's first getCache call with the
 * limits passed to the constructor. The ThreadLocal is held in a static field, so constructing
 * another factory replaces it for every factory instance. Caches made through the previous one are
 * then no longer returned by getCache.
 */
package org.brabevo.http;

import java.util.logging.Logger;

public class ConnectionFactory {

    static Logger log = Logger.getLogger("org.brabevo.http.ConnectionFactory");
    private static ThreadLocalCache cache;    
    
    public ConnectionFactory (int maxReuse, long idleTimeout) {
        cache = new ThreadLocalCache (maxReuse, idleTimeout);
    }

    
    private static class ThreadLocalCache extends ThreadLocal<ConnectionCache> {
        private final int maxReuse;
        private final long idleTimeout;
        
        private ThreadLocalCache (int maxReuse, long idleTimeout) {
            this.maxReuse = maxReuse;
            this.idleTimeout = idleTimeout;
        }
        
        /**
         * Runs once per thread, on that thread's first get, so threads never share a cache.
         */
        protected ConnectionCache initialValue() {
            log.fine (" returning new Connection Cache for Thread "+Thread.currentThread());
            return new ConnectionCache(maxReuse, idleTimeout);
        }
    }

    
    public ConnectionCache getCache (){
        // Returns the calling thread's cache; callers on different threads get different pools
        // even for the same endpoint.
        return cache.get();
    }
}
