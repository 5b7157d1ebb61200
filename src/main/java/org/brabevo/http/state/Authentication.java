package org.brabevo.http.state;

/**
 * Credentials bound to a path: a path on the server, an endpoint URL on the client.
 */
public abstract class Authentication {

    /**
     * Stays null until setPath is called; nothing here checks its form.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return true when other presents the same credentials for the same path
     */
    public abstract boolean matches(Authentication other);
}
