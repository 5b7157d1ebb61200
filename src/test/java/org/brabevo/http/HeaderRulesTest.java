/*
 * Checks the static parsers of HeaderHandler and the value types ByteRange, MimeType and Path on
 * literal inputs, with no peer or socket. Each test feeds header text in and compares the parsed
 * lists, ranges and dates, or formats them back and compares the text.
 */
package org.brabevo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The header rules the peer rests on: accept lists, ranges, dates, value splitting, media types
 * and paths.
 */
class HeaderRulesTest {

    @Test
    void acceptedMediaTypesAreOrderedByWeightThenSpecificity() {
        assertEquals(List.of("text/plain", "text/*", "text/html"),
                HeaderHandler.getAcceptedMediaTypes("text/html;q=0.5, text/plain, text/*"));
        // A weight of zero drops the entry altogether.
        assertEquals(List.of("a/b"), HeaderHandler.getAcceptedMediaTypes("a/b, c/d;q=0"));
        assertEquals(List.of("gzip", "deflate"), HeaderHandler.getAcceptedValues("deflate;q=0.5, gzip"));
    }

    @Test
    void requestRangesParseOpenEndsAndRejectMalformedSpecs() {
        // ByteRange uses -1 for a missing bound: the suffix -5 has no start and 100- has no end.
        assertEquals(List.of(new ByteRange(0, 4)), HeaderHandler.getRequestRanges(new String[]{"bytes=0-4"}));
        assertEquals(List.of(new ByteRange(-1, 5)), HeaderHandler.getRequestRanges(new String[]{"bytes=-5"}));
        assertEquals(List.of(new ByteRange(100, -1)), HeaderHandler.getRequestRanges(new String[]{"bytes=100-"}));
        // Later array elements hold further specs without the bytes= unit.
        assertEquals(List.of(new ByteRange(0, 9), new ByteRange(20, 29)),
                HeaderHandler.getRequestRanges(new String[]{"bytes=0-9", "20-29"}));
        // A spec that is not numeric, names another unit, ends before it starts or is a bare dash
        // makes the whole result null.
        assertNull(HeaderHandler.getRequestRanges(new String[]{"bytes=abc"}));
        assertNull(HeaderHandler.getRequestRanges(new String[]{"items=0-4"}));
        assertNull(HeaderHandler.getRequestRanges(new String[]{"bytes=5-2"}));
        assertNull(HeaderHandler.getRequestRanges(new String[]{"bytes=-"}));
        // Formatting writes the -1 bounds back as empty sides and joins the specs with commas.
        assertEquals("bytes=-5,100-", HeaderHandler.createRangeRequest(List.of(new ByteRange(-1, 5), new ByteRange(100, -1))));
    }

    @Test
    void contentRangesRoundTripAndRejectImpossibleRanges() {
        ByteRange r = HeaderHandler.getContentRange("bytes 0-4/12");
        // The third argument is the entity length; the range length is inclusive, so 0-4 covers 5
        // bytes.
        assertEquals(new ByteRange(0, 4, 12), r);
        assertEquals(5, r.getLength());
        assertEquals("bytes 0-4/12", HeaderHandler.createRangeResponse(r));
        // An unknown total written as * becomes length -1.
        assertEquals(new ByteRange(3, 7, -1), HeaderHandler.getContentRange("bytes 3-7/*"));
        assertNull(HeaderHandler.getContentRange("bytes 5-2/12"));
        // With 12 bytes the last index is 11, so 12-13 is rejected, as is a range without a start.
        assertNull(HeaderHandler.getContentRange("bytes 12-13/12"));
        assertNull(HeaderHandler.getContentRange("bytes -4/12"));
        // Formatting an inverted range throws instead of writing it.
        assertThrows(IllegalArgumentException.class, () -> HeaderHandler.createRangeResponse(new ByteRange(5, 2, 12)));
    }

    @Test
    void datesParseInTheHttpFormatsAndRoundTrip() {
        Date d = new Date(784111777000L);
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HeaderHandler.setHTTPDate(d));
        assertEquals(d, HeaderHandler.getHTTPDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        // The weekday-name form with a two-digit year and the dashed form with a four-digit year
        // both parse to the same instant.
        assertEquals(d, HeaderHandler.getHTTPDate("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(d, HeaderHandler.getHTTPDate("Sun, 06-Nov-1994 08:49:37 GMT"));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(HeaderHandler.getHTTPDate("yesterday").getTime() - now) < 60000);
    }

    @Test
    void headerValuesSplitOutsideQuotes() {
        // Commas inside double quotes do not split, and the quotes stay in the value.
        assertEquals(List.of("\"a, b\"", "c"), HeaderHandler.splitHeader("\"a, b\", c"));
        assertTrue(HeaderHandler.hasValue("gzip", HeaderHandler.splitHeader("deflate, GZIP")));
        // isValue keeps quotes, so a quoted close is not Close, and a lone quote matches nothing.
        assertFalse(HeaderHandler.isValue("Close", "\"close\""));
        assertFalse(HeaderHandler.isValue("x", "\""));
        // The boundary comes back with the two leading dashes of a part delimiter, and only for a
        // multipart type.
        assertEquals("--xyz", HeaderHandler.getMultipartSeparator("multipart/byteranges; boundary=xyz"));
        assertNull(HeaderHandler.getMultipartSeparator("text/plain; boundary=xyz"));
    }

    @Test
    void mimeTypesCompareWithoutParametersAndRankBySpecificity() {
        MimeType html = new MimeType("text/html; level=1");
        // Equality ignores parameters, which stay available with the space that followed the
        // semicolon.
        assertEquals(new MimeType("text/html"), html);
        assertArrayEquals(new String[]{" level=1"}, html.getParameters());
        assertTrue(html.isMoreSpecificThan(new MimeType("text/html")));
        assertTrue(new MimeType("text/html").isMoreSpecificThan(new MimeType("text/*")));
        // Specificity runs from parameters to full type to wildcard subtype to ANY, and types with
        // different top levels are not ordered.
        assertTrue(new MimeType("text/*").isMoreSpecificThan(MimeType.ANY));
        assertFalse(MimeType.ANY.isMoreSpecificThan(new MimeType("text/*")));
        assertFalse(new MimeType("text/html").isMoreSpecificThan(new MimeType("image/png")));
        // A type without a slash is read as the any type.
        assertTrue(new MimeType("nonsense").isAnyType());
    }

    @Test
    void pathsSplitIntoComponentsAndJoinWithOneSeparator() {
        // The empty component between the double slash is dropped, and the trailing slash marks a
        // directory.
        Path p = new Path("/a//b/");
        assertArrayEquals(new String[]{"a", "b"}, p.getComponents());
        assertTrue(p.isAbsolute());
        assertTrue(p.isDirectory());
        // The root path is everything before the last component, and the last path keeps the
        // trailing slash that getLast drops.
        assertEquals("/a", p.getRootPath());
        assertEquals("b/", p.getLastPath());
        assertEquals("b", p.getLast());
        // Past the end the index gives null here but an empty string on the root path.
        assertNull(p.getComponentAt(2));
        assertEquals("", new Path("/").getComponentAt(5));
        // append joins with exactly one slash whichever side has it, and adds none to an empty
        // path.
        assertEquals("/a/b", new Path("/a/").append("/b").toString());
        assertEquals("/a/b", new Path("/a").append("b").toString());
        assertEquals("b", new Path("").append("b").toString());
    }
}
