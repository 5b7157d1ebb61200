package org.brabevo.http.state;

import java.util.List;

/**
 * Storage for connection state: server-side states looked up by token, authentications registered
 * per path, with setRequiresAuthentication marking a path as protected, and client-side states
 * looked up by endpoint, where one endpoint may yield several states.
 */
public interface StateStore {

    /**
     * list the paths for which authentication has been set.
     * @param pathPrefix
     * @return
     */
    public List<String> getAuthenticationPaths(String pathPrefix);

    /**
     * add a State
     *
     * @param token
     * @param state
     * @return
     */
    public State addState(String token, State state);

    /**
     * get a State
     *
     * @param token
     * @return
     */
    public State getState(String token);

    /**
     * add Authentication for the path and all its children
     *
     * @param auth
     * @return
     */
    public boolean addAuthentication(Authentication auth);

    /**
     * check if Authorization is valid
     *
     * @param presented
     * @return
     */
    public boolean isValid(Authentication presented);

    /**
     * Declare that a certain path (and it's children) require authentication
     *
     * @param path endpoint that we will be authenticating
     */
    public void setRequiresAuthentication(String path);

    /**
     * Add a State for the specified authentication's path.
     *
     * @param auth
     * @return
     */
    public State addClientState(Authentication auth);

    /**
     * Add a State for the specified authentication's path.
     * @param endpoint the path of the endpoint.
     * @param state
     * @return
     */
    public State addClientState(String endpoint, State state);


    /**
     * list the states applying to a certain endpoint
     *
     * @param endpoint
     * @return
     */
    public List<State> getClientStatesForEndpoint(String endpoint);

}
