/*
 * Holds a user name, a password and an optional id for the endpoint path stored through setPath.
 * Matching accepts only another instance of this class.
 */
package org.brabevo.http.state;

/**
 * An authentication from a UserName and a Password.
 */
public class UserPasswordAuthentication extends Authentication {
    private String userName;
    private String password;
    private String id;

    public UserPasswordAuthentication(String userName, String password, String endpoint) {
        // Leaves the id null.
        this(userName, password, endpoint, null);
    }

    public UserPasswordAuthentication(String userName, String password, String endpoint, String id) {
        this.userName = userName;
        this.password = password;
        this.id = id;
        setPath(endpoint);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean matches(Authentication other) {
        if(!(other instanceof UserPasswordAuthentication)) return false;
        UserPasswordAuthentication authentication = (UserPasswordAuthentication)other;

        // User name and password must be equal with case counted, while the path is compared
        // case-insensitively. The id plays no part, so two entries that differ only by id match.
        if(!authentication.getUserName().equals(getUserName()) ||
                !authentication.getPassword().equals(getPassword()) ||
                !authentication.getPath().equalsIgnoreCase(getPath()))
        {
            return false;
        }
        return true;
    }
}
