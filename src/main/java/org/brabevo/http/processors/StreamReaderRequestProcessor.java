package org.brabevo.http.processors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.brabevo.http.Connection;
import org.brabevo.http.HeaderHandler;
import org.brabevo.http.Http;
import org.brabevo.http.MimeType;
import org.brabevo.http.Path;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.Resource;
import org.brabevo.http.util.MimeHandler;
import org.brabevo.http.util.TempFileManager;
import org.brabevo.streamable.Streamable;
import org.brabevo.streamable.StreamableData;
import org.brabevo.streamable.StreamableFile;
import org.brabevo.streamable.StreamableStream;

/**
 * Reads an input stream from the wire.
 */
public class StreamReaderRequestProcessor extends RequestProcessor{

    static Logger log = Logger.getLogger(StreamReaderRequestProcessor.class.getName());

    public void processIn(RequestContext context) throws RequestProcessException {

        // A bad response code skips all reading, but the in end time is still stamped so timing
        // stays complete.
        if (!responseCodeIsGood(context)) {

            //set in end time
            context.setInEndTime(System.currentTimeMillis());

            log.fine("*********Setting in end time at " + context.getInEndTime());

            return;
        }

        // Only entity-enclosing methods have a body to read; others leave the request entity
        // unset.
        if(isEntityEnclosingMethod(context)){

            try{

                Streamable s = createStreamable(context);

                // Null means a body was expected but nothing usable was read, which is treated as
                // a client error.
                if(s == null){
                    context.setResponseCode(400);
                }else{
                    //set request entity
                    context.setRequestEntity(s);

                    //a POST creates a new resource, named after the Slug header
                    if(context.getMethod() == Http.Method.POST){
                        context.setResourceCreated(createResource(context, s));
                    }

                    log.fine("config's request entity:" + context.getRequestEntity());
                }

            }catch (Exception e){
                log.fine("exception thrown:" + e.getMessage());
                context.setResponseCode(500);
            }
        }

        //set the in stream time end
        context.setInEndTime(System.currentTimeMillis());

        log.fine("*********Setting in end time at " + context.getInEndTime());
    }

    /**
     * Creates the new resource.
     * @param c the request context
     * @param s the streamable received
     * @return new resource
     */
    private Resource createResource(RequestContext c, Streamable s){

        //create new resource here
        Resource res = c.getResource();
        Path path = res.getPath();

        //create a new path according to slug specs and incorp the existing
        if(c.getMethod() == Http.Method.POST){
            path = path.append(createResourcePath(s, c));
        }

        return new Resource(path, s);
    }

    /**
     * Creates a new id or patches a supplied one when adding a new resource.
     * @param entity the supplied entity
     * @param c the request context to retrieve a Slug header
     * @return a new id
     */
    private String createResourcePath(Streamable entity, RequestContext c){

        //get slug from request headers else assign suitable
        String slug = c.getRequestHeader("Slug");

        // An empty Slug header counts as absent and gets a generated name.
        if(slug != null && slug.length() > 0){

            //for now, clear all caps
            slug = slug.toLowerCase();
        }else{

            //generate a new name
            Random r = new Random();
            // Math.abs keeps most values non-negative, but Long.MIN_VALUE stays negative, so a
            // leading minus sign is possible in rare cases.
            slug = Long.toString(Math.abs(r.nextLong()), 36);
        }

        //get the extensions for the mime
        List<String> exts = MimeHandler.getExtensions(entity.getMimeType());

        // An empty extension list means the mime type is unknown, so the slug is returned
        // unchanged.
        if(exts.size() > 0){
            //must be real mime so check slug for extension
            boolean hasExt = false;

            for(String ext : exts){

                // The check is case-sensitive; a supplied slug was already lowercased, so
                // extensions are compared against lowercase text.
                if(slug.endsWith("." + ext)){
                    hasExt = true;
                    break;
                }
            }

            //if ext was not found, just append the first extension. Not much we can do.
            if(!hasExt){
                // For example slug "photo" with extensions [jpg, jpeg] becomes "photo.jpg".
                slug += "." + exts.get(0);
            }

            return slug;

        }else{
            //not a real mime, ignore
            return slug;
        }
    }

    /**
     * From the request context's connection input stream, read values and
     * create and return a streamable from it that matches its media type.
     * @param c the request context
     * @return streamable or null if problem.
     */
    private Streamable createStreamable(RequestContext c) throws Exception{

        Connection conn = c.getConnection();
        InputStream in = conn.getInputStream();

        //mime - assume text in case not set
        String mime = c.getRequestHeader("Content-Type");

        if(mime == null){
            mime = "text/plain";
        }

        // Kept as a string; it is parsed only in readContent, where a non-numeric value throws and
        // ends as a 500 in processIn.
        String length = c.getRequestHeader("Content-Length");

        //is the content zipped?
        boolean zipped = HeaderHandler.isValue("gzip",
                c.getRequestHeader("Content-Encoding"));

        boolean chunking = HeaderHandler.isValue("chunked",
            c.getRequestHeader("Transfer-Encoding"));

        log.fine("request entity is zipped? " + zipped);

        //wrap input stream in chunking stream if chunked
        if(chunking){

            //Chunking top layer, no compression beneath in chunking stream
            in = new ChunkedInputStream(in);
        }

        // Gzip wraps the chunked stream, so chunks are decoded first and the joined bytes are then
        // decompressed.
        if(zipped){

            //zipped on top of chunking
            in = new GZIPInputStream(in);
        }
        
        Streamable s = null;

        //consume stream if we're expecting content. Since multiparts
        //do not have Content-Length headers, we have to parse first
        if(expectContent(length, chunking, zipped, mime)){
            s = readContent(in, length, mime, c, zipped, chunking);

        }else{
            //no entity expected - drain whatever is available
            drainStream(in);
        }
        
        // Closing the chunked wrapper ends the chunked body; non-chunked streams are left open
        // because they are the connection's own stream, and a direct stream is the consumer's.
        if(chunking && !c.isDirectStream()){
            in.close();
        }

        return s;
    }

    /**
     * A Content-Length of "0" counts as no content, while any other value, even a non-numeric one,
     * counts as content.
     */
    protected boolean expectContent(String length, boolean chunking, boolean zipped, String mime){

        if(length != null && !length.equals("0")){

            return true;

        }else if(chunking){

            return true;

        }else if(zipped){

            return true;

        }else{
            // multipart byteranges carry content without a length
            MimeType mt = new MimeType(mime);

            // A missing or empty Content-Type never reaches here, because both callers default it
            // to text/plain.
            if(mt.getType().equalsIgnoreCase("multipart") &&
                    mt.getSubtype().equalsIgnoreCase("byteranges")){

                return true;

            }else{
                //Dont know what it is but there's nothing we can or would
                //want to do with it.
                return false;
            }
        }
    }

    /**
     * There's a bona fide Java stream to read in from here. Decipher it so.
     * @param in the input stream to read
     * @param length the length value string
     * @param  mime the mime type
     * @param rc the request context
     * @param zipped is the stream gzipped
     * @param chunked is the stream chunked
     * @return the streamable read from the stream, or null if nothing was read
     */
    protected Streamable readContent(InputStream in, String length,
            String mime, RequestContext rc, boolean zipped, boolean chunked) throws IOException{

        Streamable received = null;
        log.fine("context=" + rc);
        log.fine(" length=" + length);
        log.fine(" zipped=" + zipped);

        long total = 0;
        int buffer = rc.getBufferSize();

        //read in the stream
        if(length == null || length.equals("0") || zipped){
            
            if(rc.isDirectStream()){
                // The caller gets the live stream instead of a copy; nothing is counted into the
                // in data length here.
                return new StreamableStream(new PossibleCloseStream(in, chunked), mime);
            }
            
            if(buffer <= 0){
                //not bounded, stream to a file
                return streamToFile(in, null, mime, rc, -1);
            }

            // At most buffer + 1 bytes stay in memory before spilling over.
            byte[] bytes = new byte[buffer];
            int c = 0;
            boolean toFile = false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            //note that if header's w/ no length and zipped, it goes here
            while((c = in.read(bytes)) != -1){

                out.write(bytes, 0, c);

                total += c;
                
                // Once more than buffer bytes are read, the bytes so far become the first part of
                // the file and the rest of the stream is appended to it.
                if(total > buffer){
                    out.flush();
                    received = streamToFile(in, out.toByteArray(), mime, rc, -1);
                    toFile = true;
                    break;
                }
            }

            //fits into memory - put in mem bytes
            if(!toFile){

                out.flush();

                // An empty body gives a null streamable.
                received = processMime(out.toByteArray(), mime);
                
                rc.addInDataLength(total);
                log.fine(" adding to in data length. Total: " + rc.getInDataLength());
            }

        } else {
            //here, it is a regular simple JAVA stream
            long len = Long.parseLong(length);
            
            if(rc.isDirectStream()){
                // The stream is capped at len bytes so a consumer cannot read past this body into
                // the next message.
                return new StreamableStream(new LengthAwareInputStream(in, len), mime);
            }         

            log.info(" length=" + len);

            // A body larger than the buffer goes to a file. A buffer of 0 or less always sends a
            // positive length here.
            if(len > buffer){
                //too big to stream to memory

                log.fine(" no zipped streaming to file");

                received = streamToFile(in, null, mime, rc, len);

            } else if(len > 0){

                log.fine(" simple read to a byte array");
                
                // The cast is safe because len is at most buffer, which is an int.
                byte[] bytes = new byte[(int)len];
                int c = 0;

                log.fine(" enter while for simple");

                // The offset and remaining count move on each pass so partial reads fill the array
                // in order. On an early end of stream the tail of the array stays zero-filled.
                while((c = in.read(bytes, (int)total, (int)len - (int)total)) != -1){

                    log.fine(" in while");

                    total += c;
                    
                    //if read all the required bytes, break
                    if(total >= len ){

                        log.fine(" finished reading simple case");

                        break;
                    }
                }

                log.fine(" exit while for simple");

                log.fine("bytes are:" + new String(bytes));

                received = processMime(bytes, mime);

                rc.addInDataLength(total);
                log.fine(" adding to in data length. Total: " + rc.getInDataLength());
            }
        }

        if(received != null){
            log.info(" got data " + received.getLength());
        }

        return received;
    }

    private void drainStream(InputStream in) throws IOException{

        int c = 0;

        // Only bytes already available without blocking are drained, so a sender that has not
        // finished may leave bytes behind.
        while(in.available() > 0){

            c = in.read();

            log.fine(" draining in stream by " + c);

            if(c == -1){
                break;
            }
        }
    }

    /**
     * Zero bytes mean no entity at all, rather than an empty one.
     */
    private Streamable processMime(byte[] bytes, String mime){

        if(bytes.length == 0){
            return null;
        }

        return new StreamableData(bytes, mime);
    }

    /**
     * This method takes in a data stream and writes it to a file from the
     * next read. If bytes are supplied, they are written as the first chunk
     * of the file.
     * @param in the input stream
     * @param bytes a byte array for the first piece of the stream
     * @param mime the mime type
     * @param rc the request context
     * @param length the length of the data to be read. -1 if not known
     */
    private Streamable streamToFile(InputStream in, byte[] bytes, String mime,
            RequestContext rc, long length) throws IOException{

        log.info(" writing to file... with length:" + length);

        File f = rc.getOutputFile();
        String[] name = getName(rc);

        //if not file proposed, do temp
        if(f == null){

            //no file has been supplied so we create and return a temp file
            f = TempFileManager.createTempFile(name[0], name[1]);

        } else if(f.exists()){

            //if a dir is given, create the file in that location
            if(f.isDirectory()){

                f = new File(f, name[0] + name[1]);

            } else {

                //remove the existing file before writing it anew
                File tmp = new File(f.getAbsolutePath());

                // The file object is rebuilt from its absolute path after deleting, and the stream
                // below creates the file again.
                f.delete();

                f = tmp;
            }
        }
        
        log.info(" created file:" + f.getAbsolutePath());

        FileOutputStream fout = new FileOutputStream(f);

        long total = 0;

        try{

            //first bytes, if present
            if(bytes != null){
                total += bytes.length;
                fout.write(bytes);
            }

            int buffer = rc.getBufferSize();
        
            //set a default buffer if not set
            if(buffer <= 0){ //not fixed size
                buffer = 8196;
            }
        
            bytes = new byte[buffer];
            int c = 0;

            //if no length given or too large - read until no more
            if(length == -1 || length > 1073741823L){

                while((c = in.read(bytes)) != -1){
                    total += c;
                    fout.write(bytes, 0, c);
                }

            } else {

                //read no further than the given length, which may be followed by the next message
                while((c = in.read(bytes, 0, (int)Math.min(buffer, length - total))) != -1){

                    total += c;

                    fout.write(bytes, 0, c);

                    //stop once the given length has been read
                    if(total >= length){
                        break;
                    }
                }

               log.info(" broken out of read/write with bytes read=" + c);

            }

            fout.flush();

        }finally{
            //all done...
            fout.close();
        }

        log.info(" done writing " + total + "bytes");

        // The in data length counts bytes written to the file, including any first chunk passed
        // in.
        rc.addInDataLength(total);

        log.fine(" adding to in data length. Total: " + rc.getInDataLength());

        return new StreamableFile(f, mime);
    }

    /**
     * This method gets the name and extension of the resource.
     * @param rc
     *
     * @return [0] is name, [1] is ext
     */
    private static String[] getName(RequestContext rc) {

        String resource = rc.getRequestTarget();

        //if no local resource - assume from endpoint
        if(resource == null){
            resource = rc.getRequestEndpoint();
        }

        //if not given just assume generic resource
        if(resource.equals("/") || resource.equals("")){
            resource = "res";
        }

        //take last part of http resource
        int ind = resource.lastIndexOf("/");

        if(ind == -1){
            //not found. continue
        }else{
            //get after /
            String name = resource.substring(ind + 1, resource.length());

            //if no name, just make it up
            if(name.length() == 0){
                name = "res";
            }

            //get ext
            ind = name.lastIndexOf(".");

            if(ind == -1){
                //no ext but got a name
                return new String[]{name, ".dat"};
            }

            String post = name.substring(ind, name.length());

            //at this point, could be no last part, define our own
            if(post.length() == 0){
                post = ".dat";
            }

            //else got both
            return new String[]{name.substring(0, ind), post};
        }

        //else nothing found, look for ext and name
        ind = resource.lastIndexOf(".");

        if(ind == -1){
            //no ext but got a name
            return new String[]{resource, ".dat"};
        }

        String post = resource.substring(ind, resource.length());

        //at this point, could be no last part, define our own
        if(post.length() == 0){
            post = ".dat";
        }

        //else got both, return name and ext
        return new String[]{resource.substring(0, ind), post};
    }

    /**
     * Nothing to do here.
     * @param context
     */
    public void processOut(RequestContext context) throws RequestProcessException {

        //do nothing
    }

    /**
     * Reads the response stream
     * @param context
     *
     * @throws org.brabevo.http.RequestProcessException
     */
    public void processResponse(RequestContext context)
        throws RequestProcessException{

        log.fine(" ENTER");

        try{

            InputStream in = context.getConnection().getInputStream();

            boolean isZipped = HeaderHandler.isValue("gzip",
                context.getResponseHeader("Content-Encoding"));

            boolean isChunked = (HeaderHandler.isValue("chunked",
                    context.getResponseHeader("Transfer-Encoding")));

            String length = context.getResponseHeader("Content-Length");

            String mime = context.getResponseHeader("Content-Type");

            //assume default
            if(mime == null){
                mime = "text/plain";
            }

            //only read content if not head or 304 (no entity). Allow for mime null to be safe
            boolean body = expectContent(length, isChunked, isZipped, mime) &&
                        context.getMethod() != Http.Method.HEAD && context.getResponseCode() != 304;

            //wrap the in stream according to the transfer and content encodings;
            //a gzip stream reads its header at once, so only where a body follows
            if(isChunked){
                in = new ChunkedInputStream(in);
            }
            
            if(isZipped && body){
                in = new GZIPInputStream(in);
            }

            Streamable ret = null;            

            if(body){

                String respMime = context.getResponseHeader("Content-Type");

                if(respMime == null){
                    respMime = "text/plain";
                }

                ret = readContent(in, length,
                        respMime, context, isZipped, isChunked);
            }
            
            //a direct stream is handed back - don't close it
            if(isChunked && body && !context.isDirectStream()){
                in.close();
            }

            //check byterange responses
            String byterangeBoundary = HeaderHandler.getMultipartSeparator(mime);

            if(byterangeBoundary != null && context.getResponseCode() == 206){
                // byteranged
            }

            //resends keep the resource's streamable as it is, and a 304 confirms the copy
            if(!context.isResend() && context.getResponseCode() != 304){
                context.getResource().setStreamable(ret);
            }
            
            //set the in stream end time
            context.setInEndTime(System.currentTimeMillis());

            log.fine("*********Setting in end time at " + context.getInEndTime());

        }catch (Exception e){
            // Every failure is passed on with status -1, meaning no HTTP status is set for it.
            throw new RequestProcessException(e, -1);
        }
    }
}
