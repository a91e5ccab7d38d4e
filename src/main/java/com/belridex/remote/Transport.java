package com.belridex.remote;

import com.belridex.util.Closeable;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A remote transport.
 *
 */
public interface Transport
  extends Closeable
{
  /**
   * Create a server listening on this transport.
   */
  public Server getServer () throws Exception;
  
  /**
   * Create a client connection to the server on this transport.
   */
  public Channel getClientChannel () throws Exception;
  
  /**
   * A communication channel with another virtual machine.
   */
  public static interface Channel
    extends Closeable
  {
    /**
     * Get the outgoing stream.
     */
    public ObjectOutput getOutput () throws Exception;
    
    /**
     * Get the incoming stream.
     */
    public ObjectInput getInput () throws Exception;
  }
  
  /**
   * A transport server that accepts connections on this transport.
   */
  public static interface Server
    extends Closeable
  {
    /**
     * Accept connection from a client.
     */
    public Channel accept () throws Exception;
    
    /**
     * Returns whether this server is closed.
     */
    public boolean isClosed () throws Exception;
  }
}
