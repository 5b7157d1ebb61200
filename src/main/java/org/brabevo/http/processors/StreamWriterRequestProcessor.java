package org.brabevo.http.processors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.brabevo.http.ByteRange;
import org.brabevo.http.HeaderHandler;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.streamable.PartialStreamable;
import org.brabevo.streamable.Streamable;

public class StreamWriterRequestProcessor extends RequestProcessor{

    public void processIn(RequestContext context)
        throws RequestProcessException {

        // Nothing is sent when the response code is not good.
        if (!responseCodeIsGood(context)) {
            return;
        }

        try{
            //set out start time
             context.setOutStartTime(System.currentTimeMillis());

             log.fine("*********Setting start out time at " + context.getOutStartTime());
             
            //send reply header since a message has been set
            OutputStream out = context.getConnection().getOutputStream();
            String header = HeaderHandler.createReplyHeader(context);
            // The header is encoded with the platform charset, and header.length() counts chars,
            // which matches the byte count only for single-byte text.
            out.write(header.getBytes());
            out.flush();
            // The flag is set only after the flush, so a failed write leaves it false.
            context.setHeaderAreWritten(true);
            
            context.addOutDataLength(header.length());

            log.fine(" added to out data length for headers. Total:" + context.getOutDataLength());

            //stream the response entity, unless the answer carries no body
            if (context.isSendBody()) {
                processStream(context, true);
            }

        }catch(Exception e){
            throw new RequestProcessException(e, 500);
        }       

        context.setOutEndTime(System.currentTimeMillis());

        log.fine("*********Setting out end time at server at " + context.getOutEndTime());
    }

    public void processOut(RequestContext context)
        throws RequestProcessException {


         if (!responseCodeIsGood(context)) {
            return;
        }

        try{            

            //If 100 then skip this as well - it means there was an
            //Expect header - in which case the headers have already been sent.
            if(context.getResponseCode() != 100){

                //set out start time
                context.setOutStartTime(System.currentTimeMillis());

                log.fine("*********Setting out start time on client at " + context.getOutStartTime());
                
                //send request header
                OutputStream out = context.getConnection().getOutputStream();
                String header = HeaderHandler.createRequestHeader(context);
                out.write(header.getBytes());
                out.flush();
                context.setHeaderAreWritten(true);
                
                context.addOutDataLength(header.length());

                log.fine(" added to out data length for headers. Total:" + context.getOutDataLength());

            }else{

                log.fine("Response code is 100 - Headers have already been sent...");
            }

            //only put the streamable if it is an entity method
            if(isEntityEnclosingMethod(context)){

                processStream(context, false);
            }

        }catch(Exception e){
            throw new RequestProcessException(e, -1);
        }

        //set out end time - based on last byte written out
        context.setOutEndTime(System.currentTimeMillis());

        log.fine("*********Setting out end time at client at " + context.getOutEndTime());
    }

    /**
     * Writes out the stream.
     * @param context
     * @param serverSide
     */
    private void processStream(RequestContext context, boolean serverSide)
        throws RequestProcessException{

        try{
            OutputStream out = context.getConnection().getOutputStream();

            //if entity, write it to stream
            int len = -1;
            boolean zipped = false;
            boolean chunking = false;
            boolean hasLength = false;

            if(serverSide){
                //response entity
                zipped = HeaderHandler.isValue("gzip",
                    context.getResponseHeader("Content-Encoding"));
                chunking = HeaderHandler.isValue("chunked",
                    context.getResponseHeader("Transfer-Encoding"));

                hasLength = context.getResponseHeader("Content-Length") != null;

                if(hasLength){
                    try{
                        // A non-numeric Content-Length leaves len at -1, so without gzip or
                        // chunking no body is written.
                        len = Integer.parseInt(context.getResponseHeader(
                                "Content-Length"));
                    }catch(NumberFormatException nfe){
                        //ignore for now - could be length not given here
                    }
                }


            }else{
                //POST or PUT on client side
                zipped = HeaderHandler.isValue("gzip",
                    context.getRequestHeader("Content-Encoding"));
                chunking = HeaderHandler.isValue("chunked",
                    context.getRequestHeader("Transfer-Encoding"));

                hasLength = context.getRequestHeader("Content-Length") != null;

                if(hasLength){
                    try{
                        len = Integer.parseInt(context.getRequestHeader(
                                "Content-Length"));
                    }catch(NumberFormatException nfe){
                        //ignore for now - could be length not given here
                    }
                }
            }

            //put chunk in first cus send out as chunks
            if(chunking){
                // Chunking is the outer layer, so gzip output written later is split into chunks.
                out = new ChunkedOutputStream(out);
            }

            log.fine("length:" + len);
            log.fine("zipped:" + zipped);
            log.fine("chunking:" + chunking);

            //only write if there is something to write
            if(zipped || chunking || len > 0){

                writeStream(out, zipped, context, serverSide);
            }

            //end the chunked stream
            if(chunking){               
                // Closing writes the final zero-size chunk; the connection stream under it must
                // stay usable.
                out.close();
            }

        }catch(IOException e){
            e.printStackTrace();
            throw new RequestProcessException(e, 400);
        }
    }

    /**
     * Writes out the stream. Handles byte-ranges.
     * @param out the output stream to write to
     * @param zipped need to zip the stream
     * @param context the request context
     * @param serverSide if on the server or client side
     * @throws IOException
     */
    private void writeStream(OutputStream out, boolean zipped,
        RequestContext context, boolean serverSide)
        throws IOException{

        Streamable s = null;

        if(serverSide){
            s = context.getResponseEntity();
        }else{
            s = context.getResource().getStreamable();
        }

        //nothing to write if s is null
        if(s == null){
            log.fine("Streamable is null. Nothing to write out.");
            return;
        }
        
        log.fine("Streamable length=" + s.getLength());        

        // getResponseRanges must not return null; client-side calls read the ranges too.
        List<ByteRange> ranges = context.getResponseRanges();        
        long total = 0;

        //only do ranges if the streamable supports them
        if(ranges.size() > 0 && s instanceof PartialStreamable){

            if(ranges.size() == 1){

                //single part
                ByteRange range = ranges.get(0);

                //data ranges are INC so bounds are from -> to INC
                long len = range.to - range.from + 1;

                //byte ranges sometimes are zipped too

                if(zipped){
                    log.fine(" range request is zipped...");

                    long length = len;

                    //use a default buffer if not set, as for a whole entity
                    int bufSize = context.getBufferSize();
                    if(bufSize <= 0){
                        bufSize = 8192;
                    }

                    //cap each write at the buffer size
                    if(length > bufSize){
                        length = bufSize; //buffered range
                    }
                    
                    long currOffset = range.from;
                    GZIPOutputStream zout = new GZIPOutputStream(out);

                    //how much of the entire range is left
                    long left = len;

                    //until all done
                    while(left > 0){

                        long read = ((PartialStreamable)s).writeTo(zout,
                                currOffset, length);

                        // A -1 from writeTo means the streamable ran out before the range ended.
                        if(read == -1){
                            break;
                        }
                        
                        //from what still needs to be written
                        left -= read;

                        //what has been written can be used to
                        //increment curr offset to get next range chunk
                        currOffset += read;

                        //bounded range
                        if(left < length){
                            //last partial range read
                            length = left;
                        }

                        //total
                        total += read;
                    }

                    zout.flush();
                    // finish ends the gzip trailer without closing out, so a chunked or connection
                    // stream stays open.
                    zout.finish();

                }else{
                    log.fine(" range request is not zipped...");

                    //single byte range request; -1 means the streamable ran out first
                    long written = ((PartialStreamable)s).writeTo(out, range.from, len);
                    if(written > 0){
                        total += written;
                    }
                }

                log.fine(" written out range request.");

            }else{

                //multipart byte range: each range is a part, then the closing delimiter
                String sep = context.getByteRangeSeparator();
                OutputStream pout = zipped ? new GZIPOutputStream(out) : out;

                for(ByteRange range : ranges){
                    pout.write(HeaderHandler.createByteRangeHeader(sep, s.getMimeType(), range).getBytes());
                    total += ((PartialStreamable)s).writeTo(pout, range.from, range.getLength());
                }
                pout.write(HeaderHandler.createByteRangeFooter(sep).getBytes());

                if(zipped){
                    ((GZIPOutputStream)pout).finish();
                }
            }
            
        }else{

            if(zipped){

                //zipped... read in a buffer from the streamable to the wire
                log.fine(" request is zipped...");

                GZIPOutputStream zout =
                        new GZIPOutputStream(out);

                //normal write
                InputStream in = s.getInputStream();

                //used as length for zipping
                int bufSize = context.getBufferSize();
                
                //use a default buffer if not set
                if(bufSize <= 0){
                    bufSize = 8192;
                }
                
                byte[] bytes = new byte[bufSize];
                int c = 0;
                int inTotal = 0;

                try{
                    while((c = in.read(bytes)) != -1){
                        inTotal += c;
                        zout.write(bytes, 0, c);
                    }
                }finally{
                    in.close();
                }

                zout.flush();
                zout.finish();

                log.fine("read in length:" + inTotal);

                // Counts uncompressed input bytes, not the compressed bytes actually sent.
                total += inTotal;
                
            }else{
                log.fine(" request is not zipped...");

                total += s.writeTo(out);
            }
        }

        log.fine(" total written out:" + total);

        context.addOutDataLength(total);

        log.fine(" added to out data length. Total:" + context.getOutDataLength());
    }

    /**
     * Nothing to do here.
     *
     * @param c
     *
     * @throws org.brabevo.http.RequestProcessException
     */
    public void processResponse(RequestContext c)
        throws RequestProcessException{
         //not for this processor
    }
}//end class
