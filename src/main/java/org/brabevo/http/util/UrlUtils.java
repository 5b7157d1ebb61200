package org.brabevo.http.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Path and domain comparisons on URLs.
 */
public class UrlUtils {

    /**
     * @return the path of the url, or null when it cannot be parsed
     */
    public static String getPath(String url) {
        try {
            // The path comes back decoded, and is null for an opaque URI such as "mailto:x".
            return new URI(url).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * @return true if child is parent or lies below it: "/a/b" is a sub path of "/a" and "/a/",
     *         "/ab" is not
     */
    public static boolean isSubPath(String parent, String child) {
        if (parent == null || child == null) return false;
        if (child.equals(parent)) return true;
        // The trailing slash stops "/ab" from counting as below "/a".
        String p = parent.endsWith("/") ? parent : parent + "/";
        return child.startsWith(p);
    }

    /**
     * @return true if endpoint has the scheme, host and port of stateEndpoint and its path is at or
     *         below stateEndpoint's
     */
    public static boolean matches(String endpoint, String stateEndpoint) {
        try {
            URI e = new URI(endpoint);
            URI s = new URI(stateEndpoint);
            // A missing scheme on stateEndpoint fails this test, because equalsIgnoreCase(null) is
            // false.
            if (e.getScheme() == null || !e.getScheme().equalsIgnoreCase(s.getScheme())) return false;
            if (e.getHost() == null || !e.getHost().equalsIgnoreCase(s.getHost())) return false;
            if (port(e) != port(s)) return false;
            String sp = s.getPath() == null || s.getPath().length() == 0 ? "/" : s.getPath();
            String ep = e.getPath() == null || e.getPath().length() == 0 ? "/" : e.getPath();
            return isSubPath(sp, ep);
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    private static int port(URI u) {
        if (u.getPort() != -1) return u.getPort();
        return u.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    /**
     * @return true if host is the domain or lies under it: "a.example.org" and "example.org" under
     *         "example.org"
     */
    public static boolean domainEncloses(String domain, String host) {
        if (domain == null || host == null) return false;
        // The leading dot stops "badexample.org" from matching "example.org".
        return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
    }
}
