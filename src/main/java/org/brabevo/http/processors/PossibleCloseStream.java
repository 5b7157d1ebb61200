package org.brabevo.http.processors;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class's only purpose is to override the close method, so that
 * closing this stream will not necessarily close the underlying stream.
 */
public class PossibleCloseStream extends FilterInputStream
{
  private boolean close;
  private boolean closed = false;

  /**
   * If close is false, close() only marks this wrapper closed and leaves the underlying stream
   * open.
   */
  public PossibleCloseStream(InputStream inputStream, boolean close)
  {
    super(inputStream);
    this.close = close;
  }
  
  public void close() throws IOException
  {
    if(closed) return;
    if(close)
    {
      in.close();
    }
    closed = true;
  }
  

}
