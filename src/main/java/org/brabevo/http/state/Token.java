package org.brabevo.http.state;

/**
 * A state token exchanged in headers, valid within a scope (a path).
 */
public abstract class Token {

    private String scope;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Sets this token from its header form.
     *
     * @param requestUrl the url of the request the header answered
     * @return true if all required fields seem set
     */
    public abstract boolean fromString(String s, String requestUrl);

    /**
     * @return the token as sent back in a request header
     */
    public abstract String asToken();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Token)) return false;
        Token token = (Token) o;
        // Equality uses the scope alone, so a set holds at most one token per scope. Adding a
        // second token with the same scope keeps the first.
        return scope != null ? scope.equals(token.scope) : token.scope == null;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares the scope only.
        return scope != null ? scope.hashCode() : 0;
    }
}
