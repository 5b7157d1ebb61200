/*
 * Checks Cookie without any peer: fromString parses a header against the URL it came from and
 * returns whether the cookie is accepted, isApplicable decides per target URL, and toString writes
 * the header back. Expiry is measured against the clock with a second or two of slack.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import org.brabevo.http.state.Cookie;

/**
 * The rules of Cookie: reading a header, where a cookie applies, and writing it back.
 */
class CookieTest {

    /**
     * Integer division truncates to whole seconds, which is why the checks allow a difference of
     * one.
     */
    static long secondsLeft(Cookie c) {
        return (c.getExpires().getTime() - System.currentTimeMillis()) / 1000;
    }

    @Test
    void fromStringDefaultsThePathAndChecksTheDomain() {
        Cookie c = new Cookie();
        // The value keeps everything after the first equals sign, and with no path the scope is
        // the request path cut back to its last slash: /acme/ammo gives /acme/.
        assertTrue(c.fromString("a=b=c; Version=1; Max-Age=60", "http://www.example.org/acme/ammo"));
        assertEquals("a", c.getName());
        assertEquals("b=c", c.getValue());
        assertEquals("/acme/", c.getScope());
        assertEquals("www.example.org", c.getDomain());
        assertTrue(Math.abs(secondsLeft(c) - 60) <= 1);

        Cookie noVersion = new Cookie();
        // Without Version the header is refused, yet the path attribute is still stored as the
        // scope.
        assertFalse(noVersion.fromString("a=b; path=/x", "http://example.org/"));
        assertEquals("/x", noVersion.getScope());

        Cookie enclosing = new Cookie();
        assertTrue(enclosing.fromString("a=b; Domain=example.org; Version=1", "http://www.example.org/"));
        // An enclosing Domain is kept with a leading dot, while toString writes it back without
        // one.
        assertEquals(".example.org", enclosing.getDomain());
        assertTrue(enclosing.toString().contains("; Domain=example.org"));

        Cookie foreign = new Cookie();
        // A Domain that does not contain the host is refused; the domain stays the host and no
        // header domain is kept.
        assertFalse(foreign.fromString("a=b; Domain=other.org; Version=1", "http://www.example.org/"));
        assertEquals("www.example.org", foreign.getDomain());
        assertNull(foreign.getHeaderDomain());
    }

    @Test
    void isApplicableChecksExpiryPortsDomainAndSecurity() {
        Cookie c = new Cookie();
        c.fromString("a=b; Domain=example.org; Version=1", "http://www.example.org/");
        assertTrue(c.isApplicable("http://shop.example.org/"));
        assertFalse(c.isApplicable("http://example.com/"));
        // The port list is quoted and comma separated; a URL with no port uses 80 for http, which
        // is in the list.
        c.setPorts("\"80, 8080\"");
        assertTrue(c.isApplicable("http://www.example.org:8080/"));
        assertTrue(c.isApplicable("http://www.example.org/"));
        assertFalse(c.isApplicable("http://www.example.org:9090/"));
        c.setExpires(new Date(System.currentTimeMillis() - 1000));
        assertFalse(c.isApplicable("http://www.example.org/"));

        Cookie secure = new Cookie();
        secure.fromString("a=b; Version=1; secure", "https://www.example.org/");
        assertTrue(secure.isApplicable("https://www.example.org/"));
        assertFalse(secure.isApplicable("http://www.example.org/"));

        Cookie local = new Cookie();
        // A secure cookie from localhost applies to that https host and port, not over http nor to
        // another host.
        local.fromString("a=b; Version=1; secure", "https://localhost:8443/");
        assertTrue(local.isApplicable("https://localhost:8443/"));
        assertFalse(local.isApplicable("http://localhost:8080/"));
        assertFalse(local.isApplicable("https://www.example.org/"));

        Cookie intranet = new Cookie();
        intranet.fromString("a=b; Version=1", "http://intranet/");
        assertFalse(intranet.isApplicable("http://intranet/"));
    }

    @Test
    void maxAgeAndLifetimeSetTheExpiry() {
        Cookie year = new Cookie();
        year.fromString("a=b; Version=1; Max-Age=31536000", "http://example.org/");
        assertTrue(Math.abs(secondsLeft(year) - 31536000) <= 1);
        // The constructor's third argument is in minutes: 60 * 24 * 365 minutes is 31536000
        // seconds, the same year as the Max-Age above.
        assertTrue(Math.abs(secondsLeft(new Cookie("a", "b", 60 * 24 * 365)) - 31536000) <= 1);

        Cookie deleted = new Cookie();
        // When Max-Age repeats the last one counts, and zero expires the cookie at once.
        deleted.fromString("a=b; Version=1; Max-Age=3600; Max-Age=0", "http://example.org/");
        assertTrue(deleted.isExpired());
    }

    @Test
    void toStringKeepsTheExpiryThroughFromString() {
        Cookie c = new Cookie("a", "b", 30);
        c.setScope("/");
        String header = c.toString();
        // A 30 minute lifetime prints as Max-Age near 1800; the pattern allows 1700 to 1899 in
        // case a second passes, and reading it back restores an expiry within two seconds of 1800.
        assertTrue(header.matches("a=b; path=/; Max-Age=1[78]\\d\\d; Version=1"), header);
        Cookie back = new Cookie();
        assertTrue(back.fromString(header, "http://example.org/"));
        assertTrue(Math.abs(secondsLeft(back) - 1800) <= 2);
    }
}
