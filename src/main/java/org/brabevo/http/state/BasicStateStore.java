/*
 * Keeps session and authentication state in three concurrent maps: server states keyed by token,
 * authentication lists keyed by path scope, and client states keyed by endpoint path. On the
 * server side a scope is first declared or filled with credentials, and presented credentials are
 * then checked against the list stored under their own path. On the client side, states are stored
 * per path and later gathered for any endpoint that UrlUtils.matches accepts.
 */
package org.brabevo.http.state;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.brabevo.http.util.UrlUtils;

public class BasicStateStore implements StateStore {
    static Logger log = Logger.getLogger("org.brabevo.http.state.BasicStateStore");
    private Map<String,State> states;
    private Map<String, List<Authentication>> auths;
    private Map<String, State> clientStates;

    /**
     * Tests every registered scope with UrlUtils.isSubPath(key, path) and keeps those that pass;
     * the order of the result follows map iteration and is not sorted.
     */
    public List<String> getAuthenticationPaths(String path){
        List<String> ret = new ArrayList<String>();
        Set<String> keys = auths.keySet();
        String key;
        for(Iterator<String> it=keys.iterator(); it.hasNext(); ) {
            key = it.next();
            if(UrlUtils.isSubPath(key, path))ret.add(key);
        }
        log.fine(" list is returning as:"+ret);
        return ret;
    }

    public BasicStateStore(){
        states = new ConcurrentHashMap<String, State>();
        auths = new ConcurrentHashMap<String, List<Authentication>>();
        clientStates = new ConcurrentHashMap<String, State>();
    }

    /**
     * Replaces any state already held for the token and returns that earlier state, or null if
     * there was none.
     */
    public State addState(String token, State state){
        return states.put(token, state);
    }


    public State getState(String token){
        return states.get(token);
    }

    public boolean addAuthentication(Authentication auth){
        String scope = auth.getPath();
        // The list of a new scope is stored at once, and one list per scope is kept. The result is
        // true only when an equal authentication was already listed, and false when it was added.
        List<Authentication> list = auths.computeIfAbsent(scope, s -> new Vector<Authentication>());
        synchronized(list){
            if(!list.contains(auth)){
                list.add(auth);
                return false;
            }
        }
        return true;
    }

    /**
     * check if Authentication is valid.
     * @param presented
     * @return
     */
    public boolean isValid(Authentication presented){
        //find the authentications under that scope
        String scope = presented.getPath();
        if(scope==null)scope="/";
        // The lookup uses the exact path, with no fallback to parent paths. A scope declared
        // through setRequiresAuthentication but never given credentials yields an empty list, so
        // the result is false.
        List<Authentication> list = auths.get(scope);
        if(list==null) return false;

        for(Authentication authentication : list){
            if(authentication.matches(presented)) return true;
        }
        return false;
    }


    public void setRequiresAuthentication(String scope){
        // putIfAbsent leaves an existing list in place, so credentials already added to the scope
        // are kept.
        auths.putIfAbsent(scope, new Vector<Authentication>());
    }


    public State addClientState(Authentication auth){
        log.info(" adding client auth with path:"+auth.getPath());
        // One state is kept per path, so a second authentication for the same path replaces the
        // first.
        return clientStates.put(auth.getPath(), new State(auth));
    }

    public State addClientState(String endpoint, State state){
        return clientStates.put(endpoint, state);
    }

    public List<State> getClientStatesForEndpoint(String endpoint){
        log.info(" endpoint:"+endpoint);
        List<State> ret = new ArrayList<State>();
        // Each key that UrlUtils.matches accepts, with the endpoint as the first argument,
        // contributes its state; if no key matches, an empty list is returned.
        for (String s : clientStates.keySet()) {
            if(UrlUtils.matches(endpoint,  s)) {
                log.info(" matched:"+endpoint+" with:"+s);
                ret.add(clientStates.get(s));
            }
        }
        return ret;
    }



}
