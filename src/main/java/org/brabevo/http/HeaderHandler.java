/*
 * Builds and parses HTTP/1.1 header text. Request, reply and 100-continue headers are assembled
 * from a RequestContext as CRLF-ended lines closed by a blank line. Request and reply blocks are
 * also echoed to the context's trace stream. Static helpers parse and format HTTP dates through
 * shared SimpleDateFormat instances, rank comma-separated values by q weight, and convert Range
 * and Content-Range text to and from ByteRange. They also make and read multipart/byteranges
 * boundaries, while reading headers is delegated to HeaderReader.
 */
package org.brabevo.http;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Writes and reads HTTP headers
 * 
 *
 */
public class HeaderHandler {
    static Logger log = Logger.getLogger("org.brabevo.http.processor");

    public final static String TEXT_HTML = "text/html";
    public final static String TEXT_XML = "text/xml";
    public final static String SOAP_12 = "application/soap+xml";
    public final static String DEFAULT_MIME = "text/plain";

    public final static String MULTIPART_BYTERANGES = "multipart/byteranges";
    public final static String VERSION = "0.2";
    public static String AGENT = "Httpeer/" + VERSION;

    //http stuff, in English; the methods that use these shared formats are synchronized
    private static SimpleDateFormat format0 =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /**
     * Like format0 but with hyphens inside the date, e.g. "Sun, 06-Nov-1994 08:49:37 GMT".
     */
    private static SimpleDateFormat format1 =
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
    /**
     * Full weekday name and two-digit year, e.g. "Sunday, 06-Nov-94 08:49:37 GMT".
     */
    private static SimpleDateFormat format2 =
            new SimpleDateFormat("EEEE', 'dd-MMM-yy HH:mm:ss z", Locale.US);
    /**
     * Same layout as format2 without a zone name, so the default time zone applies.
     */
    private static SimpleDateFormat format3 =
            new SimpleDateFormat("EEEE', 'dd-MMM-yy HH:mm:ss", Locale.US);
    /**
     * Single-space layout with the year last and no zone, e.g. "Sun Nov 06 08:49:37 1994".
     */
    private static SimpleDateFormat format4 = //ANSI C
            new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    /**
     * Tried in this order when parsing. Only the first three are pinned to GMT; the others use the
     * default time zone. format2 comes before format1, whose yyyy would read a two-digit year
     * such as 94 as the year 94.
     */
    private static DateFormat[] formats =
            {format0, format2, format1, format3, format4};

    static {
        // Pinning format0 to GMT makes every date this class writes come out as GMT, regardless of
        // the machine's zone.
        format0.setTimeZone(TimeZone.getTimeZone("GMT"));
        format1.setTimeZone(TimeZone.getTimeZone("GMT"));
        format2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A fixed instance callers can test for with equals, which also requires total -1; both ends
     * are negative, so createRangeResponse rejects it.
     */
    public static final ByteRange UNSATISFIED_RANGE =
            new ByteRange(-666, -666);

    /**
     * Creates a request header using the method and uri tacked
     * on to the context that traverses the whole method call stack
     */
    public static String createRequestHeader (RequestContext context)
            throws IOException {
        // Produces e.g. "GET /index.html HTTP/1.1" CRLF, then User-Agent, then the context's
        // headers, then a blank line.
        StringBuffer str = new StringBuffer();
        String requestUri = context.getRequestPath();
        Http.Method requestMethod = context.getMethod();

        // Both parts of the request line are required; missing either fails as an IOException
        // before anything is built.
        if (requestMethod == null || requestUri == null) {
            throw new IOException("request method or uri not specified");
        }
        str.append(requestMethod).append(" ")
           .append(requestUri).append(" HTTP/1.1").append("\r\n");
        str.append("User-Agent: ").append(AGENT).append("\r\n");
        // This edits the context's own headers before they are copied, so the context carries
        // Connection: close afterwards too.
        if (!context.isKeepAlive()) {
            context.removeRequestHeader("Keep-Alive");
            context.setRequestHeader("Connection", "close");
        }
        List<String> keys = context.getRequestHeaderKeys();
        for (String key : keys) {
            String val = context.getRequestHeader(key);
            // Null or empty values are skipped, so setting a header to "" keeps it out of the
            // output.
            if (val != null && val.length() > 0) {
                str.append(key).append(": ").append(val).append("\r\n");
            }
        }
        str.append("\r\n");
        log.fine ("created request headers:\n"+str.toString());
        trace(context, str.toString());
        return str.toString();
    }

    /**
     * Creates an intermediate header for sending 100-continue
     */
    public static String createContinueHeader (RequestContext context) {
        String date = getCurrentHTTPDate();
        StringBuffer str = new StringBuffer();
        // Only the status line, Date and Server are written; no headers from the context are
        // copied into this interim response.
        int respcode = 100;
        str.append("HTTP/1.1 ").append(respcode).append(" ").append(
                Http.responseWords.get(respcode)).append("\r\n");
        str.append("Date: ").append(date).append("\r\n");
        str.append("Server: ").append(AGENT).append("\r\n");
        str.append("\r\n");
        log.fine ("created continue headers:\n"+str.toString());
        return str.toString();
    }

    /**
     * Creates headers for a text/bytes MIME part
     */
    public static String createByteRangeHeader (
            String sep, String mime, ByteRange range) {
        // For sep "abc", mime text/plain and range (0, 99, 1000) the part header reads CRLF
        // "--abc", "Content-Type: text/plain", "Content-Range: bytes 0-99/1000", "Content-Length:
        // 100", then a blank line. An invalid range makes createRangeResponse throw
        // IllegalArgumentException.
        StringBuffer str = new StringBuffer();
        // The leading CRLF ends the previous part's body before the delimiter line.
        str.append("\r\n").append("--").append(sep).append("\r\n");
        str.append("Content-Type").append(": ").append(mime).append("\r\n");
        // Each part says where it lies in the entity; the range is closed, so its length is known.
        str.append("Content-Range").append(": ").append(createRangeResponse(range)).append("\r\n");
        str.append("Content-Length").append(": ").append(range.getLength()).append("\r\n");
        str.append("\r\n");
        log.fine ("created byte range headers:\n"+str.toString());
        return str.toString();
    }

    /**
     * Creates a footer to end a multipart MIME stream
     */
    public static String createByteRangeFooter (String sep) {
        StringBuffer str = new StringBuffer();
        // The closing delimiter carries the trailing "--" and no final CRLF.
        str.append("\r\n").append("--").append(sep).append("--");
        return str.toString();
    }

    /**
     * Creates a response header using the method and uri tacked
     * on to the context (traverses the whole method stack)
     */
    public static String createReplyHeader (RequestContext context) throws IOException {
        String date = getCurrentHTTPDate();
        StringBuffer str = new StringBuffer();
        int respcode = context.getResponseCode();
        log.fine (" responsecode="+respcode);
        str.append("HTTP/1.1 ").append(respcode).append(" ").append(
                Http.responseWords.get(respcode)).append("\r\n");
        str.append("Date: ").append(date).append("\r\n");
        str.append("Server: ").append(AGENT).append("\r\n");
        // A 100 response is excluded so an interim reply does not put Connection: close on the
        // context that the final reply will reuse.
        if (!context.isKeepAlive() && respcode != 100) {
            context.removeResponseHeader("Keep-Alive");
            context.setResponseHeader("Connection", "close");
        }
        List<String> keys = context.getResponseHeaderKeys();
        for (String key : keys) {
            String val = context.getResponseHeader(key);
            if (val != null && val.length() > 0) {
                str.append(key).append(": ").append(val).append("\r\n");
            }
        }
        str.append("\r\n");
        log.fine ("created response headers:\n"+str.toString());
        trace(context, str.toString());
        return str.toString();
    }

    /**
     * Writes a header block to the context's trace stream, when one is set.
     */
    static void trace (RequestContext context, String headers) {
        if (context.getTraceStream() != null) {
            context.getTraceStream().print(headers);
        }
    }

    /**
     * All three date methods lock the class, so the shared formats are never used by two threads
     * at once.
     */
    public static synchronized String getCurrentHTTPDate (){
        return format0.format(new Date());
    }

    public static synchronized Date getHTTPDate (String date){
        // Formats are tried in array order and the first successful parse wins;
        // DateFormat.parse(String) parses from the start and may leave trailing text unread.
        for (DateFormat format : formats) {
            try {
                return format.parse(date);
            } catch (ParseException e) {
                continue;
            }
        }
        // An unparseable date yields the current time, never null, so callers cannot tell bad
        // input from a date of now.
        return new Date();
    }

    public static synchronized String setHTTPDate (Date d){
        return format0.format(d);
    }

    public static RequestContext readHeaders (RequestContext c)
            throws IOException {
        return new HeaderReader().parseHeaders(c);
    }

    public static RequestContext readResponseHeaders (RequestContext context)
            throws IOException {
        return new HeaderReader().parseHeaders(context);
    }


    /**
     * Parses the accept headers into a list of accepted content types
     * ordered by importance
     */
    public static List<String> getAcceptedMediaTypes (String headerValue) {
        // The TreeMap sorts weights ascending; the final loop reverses that, so the highest weight
        // comes out first.
        Map<Float, List<String>> ret = new TreeMap<Float, List<String>>();
        String[] values = headerValue.split(",");
        for (String value : values) {
            if (value.trim().length() == 0) {
                continue;
            }
            // "q=" is looked for anywhere in the item, and the weight text is everything after it,
            // so "text/html;q=0.5" gives 0.5. A parameter following q makes parseFloat fail, and
            // the item is dropped.
            int q = value.indexOf("q=");
            if (q != -1) {
                String w = value.substring(q + 2);
                if (w.length() > 0) {
                    try {
                        float f = Float.parseFloat(w);
                        // A weight of 0 means not acceptable, so the item is left out entirely.
                        if (f == 0) continue;
                        // The type keeps any parameters before the last ';', e.g.
                        // "text/html;level=1;q=0.5" is stored as "text/html;level=1".
                        String next = value.substring(0, value.lastIndexOf(";")).trim();
                        List<String> existing = ret.get(f);
                        existing = addMimeType(existing, next);
                        ret.put(f, existing);
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                String next = value.trim();
                // Items without a q parameter get weight 1.0.
                List<String> existing = ret.get(1.0f);
                existing = addMimeType(existing, next);
                ret.put(1.0f, existing);
            }
        }
        List<String> l = new ArrayList<String>();
        Iterator<Float> it = ret.keySet().iterator();
        while (it.hasNext()) {
            List<String> vals = ret.get(it.next());
            for (String val : vals) {
                l.add(0, val);
            }
        }
        return l;
    }

    /**
     * adds a MIME type to the list of existing types. More specific mime types
     * appear in the list before less specific ones
     */
    private static List<String> addMimeType (List<String> existing, String next ){
        if (existing != null) {
            MimeType mime = new MimeType(next);
            boolean added = false;
            for (int i = 0; i < existing.size(); i++) {
                String s = existing.get(i);
                MimeType mt = new MimeType(s);
                if (!mime.isMoreSpecificThan(mt)) {
                    existing.add(i, next);
                    added = true;
                    break;
                }
            }
            if (!added) existing.add(next);
        } else {
            existing = new LinkedList<String>();
            existing.add(next);
        }
        return existing;
    }


    /**
     * Gets the accepted values of a header from the given value of the header
     */
    public static List<String> getAcceptedValues (String headerValue) {
        // Only one value fits per weight key, so equal weights are separated by nudging the key
        // upward with nextKey.
        Map<Float, String> ret = new TreeMap<Float, String>();
        String[] values = headerValue.split(",");
        for (String value : values) {
            if (value.trim().length() == 0) {
                continue;
            }
            int q = value.indexOf("q=");
            if (q != -1) {
                String w = value.substring(q + 2);
                if (w.length() > 0) {
                    try {
                        float f = Float.parseFloat(w);
                        // Zero, NaN and infinite weights drop the item.
                        if (f == 0f || Float.isNaN(f) || Float.isInfinite(f)) continue;
                        // Later items with a taken weight get a slightly higher key, so after the
                        // reversal they come first. E.g. "gzip, deflate" stores gzip at 1.0 and
                        // deflate at 1.0001 and returns [deflate, gzip].
                        while (ret.get(f) != null && !Float.isInfinite(f)) {
                            f = nextKey(f);
                        }
                        // If nudging ever overflows to infinity the item is dropped rather than
                        // stored under an infinite key.
                        if (Float.isInfinite(f)) continue;
                        String next = value.substring(0, value.lastIndexOf(";")).trim();
                        ret.put(f, next);
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                float f = 1.0f;
                while (ret.get(f) != null) {
                    f = nextKey(f);
                }
                String next = value.trim();
                ret.put(f, next);
            }
        }
        List<String> l = new ArrayList<String>();
        Iterator<Float> it = ret.keySet().iterator();
        while (it.hasNext()) {
            String val = ret.get(it.next());
            l.add(0, val);
        }
        return l;
    }

    private static float nextKey (float f) {
        // Adds 0.0001 in double and rounds back to float; for large f that rounding returns f
        // itself, so Math.nextUp gives the next float. E.g. 1000000f becomes 1000000.0625.
        float n = (float) (f + 0.0001);
        return n > f ? n : Math.nextUp(f);
    }

    /**
     * Gets the ranges the client has requested in a byte range request
     */
    public static List<ByteRange> getRequestRanges (String[] rangeValues) {
        // The first value must carry the "bytes=" prefix; later array elements are further ranges
        // without it. E.g. ["bytes=0-99", "200-"] gives (0, 99) and (200, -1).
        List<ByteRange> ret = new ArrayList<ByteRange>();

        // Never returns an empty list; every failure, including no usable ranges, is reported as
        // null.
        if (rangeValues == null || rangeValues.length == 0) {
            return null;
        }

        //get the units and value of the range
        int eq = rangeValues[0].indexOf("=");
        if (eq == -1) {
            return null;
        }
        String units = rangeValues[0].substring(0, eq).trim();
        if (!units.equalsIgnoreCase("bytes")) { //only handle bytes
            return null;
        }

        //gather all range values
        String ranges[] = new String[rangeValues.length];
        ranges[0] = rangeValues[0].substring(eq + 1).trim();
        for (int i = 1; i < rangeValues.length; i++) {
            ranges[i] = rangeValues[i];
        }

        //parse range values

        if (ranges.length == 0) return null;
        boolean bad = false;
        for (String range : ranges) {
            range = range.trim();
            int sep = range.indexOf("-");
            // An item with no '-' is skipped silently rather than voiding the request.
            if (sep == -1) {
                continue;
            }
            String from = range.substring(0, sep).trim();
            String to = range.substring(sep + 1).trim();

            // An empty side becomes -1: "-500" gives (-1, 500), a suffix of 500 bytes, and "500-"
            // gives (500, -1).
            if (from.length() == 0) {
                from = "-1";
            }
            if (to.length() == 0) {
                to = "-1";
            }
            long f, t;
            try {
                f = Long.parseLong(from);
                t = Long.parseLong(to);
            } catch (NumberFormatException e) {
                bad = true;
                break;
            }
            // Rejected are both sides empty, any negative other than -1, and an end before the
            // start such as "100-50". One bad item voids the whole list.
            if (f == -1 && t == -1 || f < -1 || t < -1 || t < f && t >= 0l) {
                bad = true;
                break;
            } else {
                ret.add(new ByteRange(f, t));
            }
        }
        if (bad || ret.size() == 0) {
            return null;
        } else {
            return ret;
        }
    }


    /**
     * Gets the ranges the server returns in a byte range response
     */
    public static ByteRange getContentRange (String rangeValue ) {
        log.fine ("HeaderHandler.getContentRange range value++++++++++++++"+rangeValue);
        // Expects text such as "bytes 0-99/1000"; the unit must be followed by a space.
        int sp = rangeValue.indexOf(" ");
        if (sp == -1) {
            return null;
        }
        String units = rangeValue.substring(0, sp).trim();
        if (!units.equalsIgnoreCase("bytes")) {
            return null;
        }
        String value = rangeValue.substring(sp).trim();
        int sep = value.indexOf("/");
        if (sep == -1) {
            return null;
        }
        String range = value.substring(0, sep).trim();
        String total = value.substring(sep + 1, value.length()).trim();
        // "*" means the total length is unknown and is stored as -1.
        if (total.equals("*")) {
            total = "-1";
        }

        long tot = -1;
        try {
            tot = Long.parseLong(total);
        } catch (NumberFormatException e) {
            return null;
        }

        sep = range.indexOf("-");
        if (sep == -1) {
            return null;
        }
        String from = range.substring(0, sep).trim();
        String to = range.substring(sep + 1).trim();

        // Unlike request ranges, both ends must be present here.
        if (from.length() == 0 || to.length() == 0) {
            return null;
        }

        long f, t;
        try {
            f = Long.parseLong(from);
            t = Long.parseLong(to);
        } catch (NumberFormatException e) {
            return null;
        }
        // Rejects inverted ranges and starts at or past a known total, e.g. "bytes 1000-1099/1000"
        // returns null.
        if (f < 0 || t < 0 || t < f || tot > -1 && f >= tot) {
            return null;
        }
        return new ByteRange(f, t, tot);
    }

    /**
     * Creates a range-request string from the supplied list of
     * ranges
     */
    public static String createRangeRequest (List<ByteRange> ranges) {
        // Open ends (-1) are written empty and ranges joined by commas. E.g. [(0, 99), (200, -1)]
        // gives "bytes=0-99,200-"; an empty list gives just "bytes=".
        String res = "bytes=";
        for (int i = 0; i < ranges.size(); i++) {
            ByteRange range = ranges.get(i);
            String f = range.from == -1 ? "" : range.from + "";
            String t = range.to == -1 ? "" : range.to + "";
            res += f + "-" + t;
            if (i < ranges.size() - 1) {
                res += ",";
            }
        }
        return res;
    }

    /**
     * Creates a range-request string from the supplied range
     */
    public static String createRangeRequest (ByteRange range) {
        // E.g. (-1, 500) gives "bytes=-500".
        String res = "bytes=";
        String f = range.from == -1 ? "" : range.from + "";
        String t = range.to == -1 ? "" : range.to + "";
        res += f + "-" + t;
        return res;
    }

    /**
     * Creates a byterange response string from the supplied
     * range
     */
    public static String createRangeResponse (ByteRange range) {
        if (range.from < 0 || range.to < 0 || range.to < range.from ||
            range.total > -1 && range.from >= range.total) {
            throw new IllegalArgumentException("invalid range: " + range);
        }
        String f = range.from + "-";
        String t = range.to + "/";
        String tot = range.total == -1 ? "*" : range.total + "";
        return "bytes " + f + t + tot;
    }


    /**
     * Adds a multipart byterange content type string to the response
     * headers so that multi byte range responses are allowed.
     * Random Strings are used.
     * @param context the context
     */
    public static void addByteRangeContentType (RequestContext context) {
        // Masking the sign bit keeps the base-36 string free of '-'. The boundary is stored on the
        // context so the same value can frame each part through createByteRangeHeader and
        // createByteRangeFooter.
        String sep = Long.toString(new Random().nextLong() & 0x7FFFFFFFFFFFFFFFL, 36);
        context.setResponseHeader("Content-Type", MULTIPART_BYTERANGES + "; boundary=" + sep);
        context.setByteRangeSeparator(sep);
    }


    /**
     * Gets the multipart separator string from a byterange content-type
     */
    public static String getMultipartSeparator (
            String type //the type of the multipart mime header
    ) {
        MimeType mt = new MimeType(type);
        String[] o = mt.getParameters();
        // Exactly one parameter is required; a boundary alongside any other parameter is not
        // found.
        if (o.length != 1) {
            return null;
        }

        if (mt.getType().equalsIgnoreCase("multipart")) {
            if (mt.getSubtype().equalsIgnoreCase("byteranges")) {
                if (o == null) {
                    return null;
                }
                if (o[0].indexOf("=") == -1) {
                    return null;
                }
                String b = o[0].substring(0, o[0].indexOf("=")).trim();
                if (b.equalsIgnoreCase("boundary")) {
                    // The value after '=' is only trimmed, not unquoted, so a quoted boundary
                    // keeps its quotes.
                    String s = o[0].substring(o[0].indexOf("=") + 1).trim();
                    if (s.length() > 0) {
                        // Returned with the "--" prefix, the form the delimiter takes in the body;
                        // e.g. "multipart/byteranges; boundary=abc" gives "--abc".
                        return "--" + s;
                    }
                }

            }
        }
        return null;

    }


    //splits a comma delimited header value into its component sub values - eg
    //Content-Type : blah/foo, blah/yeh, whatever/stuff
    // has 3 subvalues

    public static List<String> splitHeader (String header) {
        List<String> headers = new ArrayList<String>();
        if (header == null || header.length() == 0) {
            return headers;
        }
        StringBuilder sb = new StringBuilder();
        // Toggled by every double quote, so commas between a pair of quotes do not split.
        boolean inQuotes = false;
        char[] chars = header.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == ',' && !inQuotes) {
                String next = sb.toString().trim();
                if (next.length() > 0) {
                    headers.add(next);
                }
                sb.delete(0, sb.length());
            } else if (c == '\"') {
                if (inQuotes) {
                    inQuotes = false;
                } else {
                    inQuotes = true;
                }
                // Quote characters are kept in the item; callers use isQuoted and stripQuotes to
                // remove them.
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        // The text after the last comma is added here, since the loop only emits items when it
        // meets a comma. E.g. a, "b,c", , d gives [a, "b,c", d], with empty items dropped.
        String next = sb.toString().trim();
        if (next.length() > 0) {
            headers.add(next);
        }
        return headers;
    }


    /**
     * Returns true if the supplied header value matches the given value.
     * Quoted header values are compared case-sensitively after the quotes
     * are stripped, unquoted ones case-insensitively.
     * @param value the value to look for
     * @param header the header value to test
     */
    public static boolean isValue (String value, String header) {
        if (header == null) {
            return false;
        }
        if (isQuoted(header)) {
            return value.equals(stripQuotes(header));
        }
        return value.equalsIgnoreCase(header);
    }

    public static boolean hasValue (String value, List<String> headers) {
        // A null list matches nothing rather than throwing.
        if (headers == null) {
            return false;
        }
        for (String header : headers) {
            if (isValue(value, header)) {
                return true;
            }
        }
        return false;
    }


    public static boolean isQuoted (String s) {
        // Requiring more than one character stops a lone quote from counting as both opening and
        // closing; "\"\"" counts and strips to "".
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"");
    }

    public static String stripQuotes (String s) {
        // Assumes at least two characters, as isQuoted guarantees; shorter input throws
        // StringIndexOutOfBoundsException.
        return s.substring (1, s.length()-1);
    }

    public static void main (String[] args) {
        // The sample splits into four items, since the commas inside the second quoted string do
        // not split it.
        String s = "\"text/*\", text/html; q=0.9, \"text/html;level=1 , something, and something else\", */*";
        List<String> res = HeaderHandler.splitHeader(s);
        System.out.println(s);
        System.out.println(res.size());
        for (String re : res) {
            System.out.println(re);
        }
    }
}
