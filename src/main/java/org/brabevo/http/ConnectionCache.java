/*
 * Pools open connections per endpoint string so they can be handed out again. putConnection
 * returns a connection to the pool, either adding a fresh entry or marking its existing entry
 * free. getConnection hands out the first free entry and marks it in use. Along the way it retires
 * entries that are closed, reused maxReuse times or idle past idleTimeout. Every method that
 * touches the map is synchronized on the cache, and clear closes all pooled connections before
 * emptying it.
 */
package org.brabevo.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ConnectionCache {

    static Logger log = Logger.getLogger("org.brabevo.http.ConnectionCache");  
    /**
     * Key is the endpoint string; each list keeps insertion order, and getConnection scans front
     * to back, so older entries are offered first.
     */
    private ConcurrentHashMap<String, ArrayList<Entry>> map = new ConcurrentHashMap<String, ArrayList<Entry>>();
    /**
     * Compared with >=, so with maxReuse 3 an entry is handed out at reuse counts 0, 1 and 2, and
     * the scan after that closes it.
     */
    private final int maxReuse;
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis().
     */
    private final long idleTimeout;

    public ConnectionCache (int maxReuse, long idleTimeout) {
        this.maxReuse = maxReuse;
        this.idleTimeout = idleTimeout;
    }

    public ConnectionCache () {
        this (PeerProperties.CONNECTION_MAX_REUSE, PeerProperties.CONNECTION_IDLE_TIMEOUT);
    }

    public synchronized void clear () {
        Collection<ArrayList<Entry>> lists = map.values();
        for (ArrayList<Entry> list : lists) {
            for (Entry entry : list) {
                Connection c = entry.getConnection();
                // Close failures are swallowed so one bad connection cannot stop the rest from
                // being closed and the map from being cleared.
                if (c != null && !c.isClosed()) {
                    try {
                        c.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        map.clear();
    }

    public int getMaxReuse () {
        return maxReuse;
    }
    
    public long getIdleTimeout () {
        return idleTimeout;
    }
    
    public synchronized boolean putConnection (Connection conn) {
        log.fine("Enter");
        String uri = conn.getEndpoint();
        log.fine (" putting connection for endpoint="+uri);
        ArrayList<Entry> l = new ArrayList<Entry>();
        // putIfAbsent returns null when the fresh list was stored, so l is then that new list;
        // otherwise the existing list replaces it.
        ArrayList<Entry> list = map.putIfAbsent(uri, l);
        if (list != null) {
            l = list;
        }
        // A connection already pooled under the same id is only freed and its idle clock reset. It
        // returns false, so the same connection is never listed twice and true means a new entry
        // was added.
        for (Entry entry : l) {
            Connection c = entry.getConnection();
            if (c.getId().equals(conn.getId())) {
                entry.setInUse(false);
                entry.setLastUsed(System.currentTimeMillis());
                return false;
            }
        }
        // A new entry starts free, with reuse count 0 and its idle clock at now, so it can be
        // handed out at once.
        return l.add (new Entry(conn));
    }

    /**
     * Returns null when no connection is usable. Closed, over-used or idle-expired entries met
     * during the scan are closed and removed, and the scan goes on with the entry that moves into
     * their place. The connection returned stays marked in use until
     * putConnection is called with it again.
     */
    public synchronized Connection getConnection (String uri) throws IOException  {
        log.fine ("getting connection for endpoint="+uri);
        List<Entry> l = map.get(uri);
        if (l == null || l.isEmpty()) {
            log.fine (" returning null");
            return null;
        } else {
            long now = System.currentTimeMillis();
            synchronized(l) {
                for (int i=0; i < l.size(); i++) {
                    Entry entry = l.get (i);
                    // Entries already handed out are skipped, not checked for expiry, so a
                    // connection in use is never closed here.
                    if (entry.isInUse()) {
                        continue;
                    }
                    Connection conn = entry.getConnection();
                    if (conn.isClosed()) {
                        l.remove(i--);                            
                    } else if (entry.getCurrReuse() >= maxReuse) {
                        conn.close();
                        l.remove(i--);
                    } else if ((now - entry.getLastUsed()) > idleTimeout) {
                        conn.close();
                        l.remove(i--);
                    } else {
                        // Checkout also resets the idle clock and counts one more reuse, the value
                        // the maxReuse check reads on later scans.
                        entry.setLastUsed(now);
                        entry.incReuse();
                        entry.setInUse(true);
                        log.fine (" returning connection");
                        return conn;
                    }
                }
            }
        }
        log.fine (" returning null");
        return null;        
    }


    /**
     * Per-connection bookkeeping for the pool: reuse count, last-use time and whether it is
     * currently handed out.
     */
    class Entry {
        private volatile int currReuse = 0;
        private volatile long lastUsed = -1l;
        private final Connection conn;
        /**
         * Changed only from the cache's synchronized methods shown here, via setInUse in
         * putConnection and getConnection.
         */
        private boolean inUse = false;

        public Entry (Connection conn) {
            this.conn = conn;
            lastUsed = System.currentTimeMillis();
        }

        public int getCurrReuse () {
            return currReuse;
        }

        public long getLastUsed () {
            return lastUsed;
        }        

        public void incReuse () {
            currReuse++;
        }

        public boolean isInUse() {
            return inUse;
        }

        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        public void setLastUsed(long lastUsed) {
            this.lastUsed = lastUsed;
        }        
        
        public Connection getConnection () {
            return conn;
        }
    }

    
}
