package org.brabevo.http.processors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.brabevo.http.ByteRange;
import org.brabevo.http.HeaderHandler;
import org.brabevo.http.Http;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.Resource;
import org.brabevo.streamable.PartialStreamable;
import org.brabevo.streamable.Streamable;

/**
 * 
 * EntityRequestProcessor is used to process entities (Streamable) at either end
 * of a connection. For example, it handles partial ranges and decides whether
 * the content is zipped or chunked.
 * 
 */
public class EntityRequestProcessor extends RequestProcessor
{
    static Logger log = Logger.getLogger(EntityRequestProcessor.class.getName());

    // constants for easier identification of type
    public static final String MIME_GZIP = "application/x-gzip";
    public static final String MIME_ZIP = "application/zip";
    public static final String MIME_JAR = "application/java-archive";

    public EntityRequestProcessor()
    {}

    /**
     * @see RequestProcessor#processIn(RequestContext)
     */
    public void processIn(RequestContext c) throws RequestProcessException
    {
        log.info("Enter");
        if (!responseCodeIsGood(c))
        {
            // bail out
            return;
        }

        // Only reached while the status is below 400, so a 416 or other error set earlier stops
        // all entity handling here.
        int status = c.getResponseCode();
        Http.Method method = c.getMethod();
        log.fine(" request method=" + method);
        log.fine(" status so far=" + status);

        // first check the response entity
        Streamable s = c.getResponseEntity();
        // With no response entity no Content-Type or encoding headers are added, and the length
        // is 0.
        if (s != null)
        {
            String mime = s.getMimeType();
            c.setResponseHeader("Content-Type", mime);

            // figure out if the response can be zipped
            boolean canzip = HeaderHandler.hasValue("gzip", c.getRequestHeaders("Accept-Encoding"));
            log.fine(" canzip=" + canzip);

            // check if the resource has any range requests
            List<ByteRange> ranges = getRangesOfStreamable(s, c);

            // Ranges that do not apply come back as null, which gets neither 206 nor a
            // Content-Range but the Content-Length of the whole entity.
            if (ranges != null && s instanceof PartialStreamable)
            {
                // we have some ranges and ranges make sense for this
                // streamable so
                // signal a good partial response
                c.setResponseCode(206);
                if (ranges.size() == 1)
                {
                    ByteRange br = ranges.get(0);
                    // A single range that starts at or past the end turns the 206 into 416, and no
                    // range is added to the context.
                    if (br.from >= s.getLength())
                    {
                        c.setResponseCode(416);
                    }
                    else
                    {
                        // set the range header
                        c.setResponseHeader("Content-Range", HeaderHandler.createRangeResponse(br));
                        // set the byte range so setSendbody knows what to send
                        c.addResponseRange(br);
                    }
                }
                else
                {
                    // For several ranges no Content-Range is set here, and shouldChunk always
                    // chunks them because the combined length is not computed.
                    for (ByteRange range : ranges)
                    {
                        c.addResponseRange(range);
                    }
                    HeaderHandler.addByteRangeContentType(c);

                }
            }

            // see if the content needs to be zipped
            boolean zip = shouldZip(s, canzip, ranges);
            log.fine(" zipping=" + zip);
            if (zip)
            {
                // zipping, so add the proper header
                c.setResponseHeader("Content-Encoding", "gzip");
            }

            // see if the content needs to be chunked
            boolean chunk = shouldChunk(s, zip, ranges);
            if (chunk)
            {
                // the length is unknown or large, so add this header
                log.fine(" chunking is true");
                c.setResponseHeader("Transfer-Encoding", "chunked");
            }

            // if not already being chunked or zipped then add the content
            // length
            if (!zip && !chunk)
            {
                // When neither zipping nor chunking applies the length must be stated, because
                // nothing else marks the end of the body.
                log.fine("no zipping or chunking.Adding content length");
                // get the content length
                if (ranges == null)
                {
                    // respond with total entity length
                    c.setResponseHeader("Content-Length", s.getLength() + "");
                }
                else if (ranges.size() == 1)
                {
                    // get the length of the partial content
                    c.setResponseHeader("Content-Length", ranges.get(0).getLength() + "");
                }
            }
        }
        else
        {
            // without an entity the answer ends right after its headers
            c.setResponseHeader("Content-Length", "0");
        }
    }

    /**
     * Turns the Range headers into absolute inclusive ranges with total set to the entity length.
     * It returns null when ranges do not apply or all are dropped, and clamps ends that run past
     * the entity.
     */
    private List<ByteRange> getRangesOfStreamable(Streamable s, RequestContext context)
    {
        List<String> ranges = context.getRequestHeaders("Range");
        long len = s.getLength();
        if (ranges != null && len != -1)
        {
            List<ByteRange> rs = HeaderHandler.getRequestRanges(ranges.toArray(new String[ranges.size()]));

            if (rs == null || rs.size() == 0)
            {
                log.fine(" no ranges:" + rs);
                return null;
            }
            List<ByteRange> ret = new ArrayList<ByteRange>();
            for (ByteRange range : rs)
            {
                // A range with neither end makes the whole request fall back to a full response.
                if (range.from == -1 && range.to == -1)
                {
                    return null;
                }
                ByteRange r = new ByteRange();
                if (range.from == -1)
                {
                    // This is a suffix range where "to" holds the count, e.g. a length of 1000 and
                    // bytes=-100 gives 900-999.
                    r.from = len - range.to;
                    r.to = len - 1;
                }
                else if (range.to == -1)
                {
                    r.from = range.from;
                    r.to = len - 1;
                }
                else
                {
                    r.from = range.from;
                    r.to = range.to;
                }
                r.total = len;
                // An open or too-long end is clamped to the last byte, e.g. a length of 500 and
                // bytes=400-999 gives 400-499; processIn answers 416 for a start past the end.
                // Ranges whose span is not less than the length are dropped.
                if (r.to >= len)
                {
                    r.to = len - 1;
                }
                if ((r.to - r.from) < len)
                {
                    ret.add(r);
                }
            }

            return ret.isEmpty() ? null : ret;
        }

        return null;
    }

    /**
     * @see RequestProcessor#processOut(RequestContext)
     */
    public void processOut(RequestContext c) throws RequestProcessException
    {
        Resource entry = c.getResource();
        Http.Method method = c.getMethod();

        // add the header for zipped content
        c.addRequestHeader("Accept-Encoding", "gzip");

        // Only PUT and POST carry a body, so only those get Content-Type and length headers.
        if (isEntityEnclosingMethod(c))
        {
            // this is a PUT or POST, which probably should have a non-null
            // resource
            if (entry == null)
            {
                throw new RequestProcessException("Method is " + method + " but no resource is specified.", -1);
            }

            // check the resource for a streamable
            Streamable s = entry.getStreamable();
            if (s != null)
            {
                log.fine(" streamable=" + s.getClass());
                log.fine(" stramable mime=" + s.getMimeType());

                // set the content type to the streamable's mime type
                String mime = s.getMimeType();
                if (mime == null)
                {
                    // set a default mime-type
                    mime = "text/plain";

                }
                c.setRequestHeader("Content-Type", mime);

                if (c.getRequestHeader("Accept") == null)
                {
                    // indicate that we will accept everything in order
                    // to get the widest matching possible.
                    c.addRequestHeader("Accept", "*/*");
                }
                // see whether we should zip
                boolean zip = shouldZip(s, true, null);
                if (zip)
                {
                    c.addRequestHeader("Content-Encoding", "gzip");
                }

                // see if the content needs to be chunked
                boolean chunk = shouldChunk(s, zip, null);
                if (chunk)
                {
                    // the length is unknown or large, so add this header
                    c.setRequestHeader("Transfer-Encoding", "chunked");
                }

                // if not already being chunked or zipped then add the content
                // length
                if (!zip && !chunk)
                {
                    // get the content length
                    c.setRequestHeader("Content-Length", s.getLength() + "");
                }
            }

        }
    }

    /**
     * 
     * @see RequestProcessor#processResponse(RequestContext)
     */
    public void processResponse(RequestContext c) throws RequestProcessException
    {
        // only process response if it is good
        if (!responseCodeIsGood(c))
        {
            return;
        }
        // see if it has a content ranges
        String range = c.getResponseHeader("Content-Range");
        if (range != null)
        {
            ByteRange br = HeaderHandler.getContentRange(range);
            c.addResponseRange(br);
            // A Content-Range that cannot be parsed is still added to the context as null, but it
            // is kept off the resource.
            if (br != null)
            {
                Resource entry = c.getResource();
                entry.addByteRange(br);
            }
        }
    }

    /**
     * Already-compressed mime types are never zipped. Over 8196 bytes of ranges, or an unknown or
     * large length, gives true.
     */
    private boolean shouldZip(Streamable s, boolean canzip, List<ByteRange> ranges)
    {
        // check if we can zip it
        if (!canzip)
        {
            return false;
        }

        // test for mime types that are already zipped.
        String mime = s.getMimeType();
        if (MIME_GZIP.equals(mime) || MIME_JAR.equals(mime) || MIME_ZIP.equals(mime)
                || "application/whip-archive".equals(mime))
        {
            // resource is already zipped
            return false;
        }
        else
        {
            // files not found in the set of zipped files.
            if (ranges != null)
            {
                // we have range offsets
                int total = 0;
                Iterator<ByteRange> i = ranges.iterator();
                while (i.hasNext())
                {
                    ByteRange range = i.next();
                    long l = range.getLength();
                    if (l == -1)
                    {
                        // an unknown length, so set it to -1 and break
                        total = -1;
                        break;
                    }
                    total += l;
                }
                // Below this threshold the code falls through to the whole-entity length check, so
                // small ranges of a large entity are still zipped.
                if (total > 8196)
                {
                    // the total length of the partial requested content
                    // is more than 8K, so it makes sense to zip
                    return true;
                }
            }

            // fetch the length
            long length = s.getLength();

            // A length of 0 or 1 falls outside this test and so is zipped, the same as an unknown
            // length.
            if (length > 1 && length <= 8196)
            {
                // small content is not worth the time to zip.
                return false;
            }

            // the length is unknown or large, so zip it
            return true;
        }
    }

    /**
     * Chunking is needed whenever the exact body length cannot be stated up front.
     */
    private boolean shouldChunk(Streamable s, boolean zipped, List<ByteRange> ranges)
    {
        // if it will be zipped, chunk it
        if (zipped)
        {
            return true;
        }

        // if we have more than one range then chunk it
        if (ranges != null && ranges.size() > 1)
        {
            return true;
        }

        // fetch the length
        long length = s.getLength();

        // check if the length is known and small
        if (length > 0 && length <= 8196)
        {
            // the content is small, so don't chunk it
            return false;
        }

        return true;
    }

}
