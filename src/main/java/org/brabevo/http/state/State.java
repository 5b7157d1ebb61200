package org.brabevo.http.state;

/**
 * Pairs an authentication with a token and two flags. A new State is neither authenticated nor
 * pending.
 */
public class State {
    private Authentication auth;
    private boolean isAuthenticated=false;
    private boolean pendingAuthentication=false;
    private Token token;

    public State(Authentication authentication){
        auth = authentication;
    }

    public State(){

    }

    public void setAuthentication(Authentication authentication){
        auth = authentication;
    }

    public Authentication getAuthentication(){
        return auth;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }


    /**
     * this State has been authenticated
     * @return if this has been authenticated
     */
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    /**
     * set whether this state is authenticated; clears any pending attempt
     * @param authenticated
     */
    public void setAuthenticated(boolean authenticated) {
        // Settling the outcome, true or false, always clears the pending flag, so a retry must set
        // it again.
        isAuthenticated = authenticated;
        setPendingAuthentication(false);
    }

    /**
     * if there is a pending authetication attempt.
     * @return if another authentication attempt is pending
     */
    public boolean isPendingAuthentication() {
        return pendingAuthentication;
    }

    public void setPendingAuthentication(boolean pendingAuthentication) {
        this.pendingAuthentication = pendingAuthentication;
    }
}
