/*
 * Carries object streams between virtual machines over TCP. Clients open a socket to the host and
 * port, while the server binds a ServerSocket and wraps each accepted socket in a SocketChannel.
 * Each getOutput or getInput call builds a new object stream over the socket, passed through the
 * configured decorators and wrappers that ignore close, so a finished stream can be dropped
 * without closing the socket. The client writes a status byte before each output and on close, and
 * the server's getInput reads it to notice the client leaving.
 */
package com.belridex.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>TCP transport.</p>
 */
public class TCPTransport implements Transport {
	
	// status byte sent by the client before each request or on close
	private static final byte STATUS_OK       = 0;
	/**
	 * When the server's getInput reads this value, it closes its own side and returns null.
	 */
	private static final byte STATUS_CLOSED   = 1;
	
	// null: clients connect to the loopback address, servers listen on
	// every interface
	private String _host = null;
	private int _port = 5637;
	/**
	 * Zero leaves the socket's read timeout unchanged; the value is applied once to each new
	 * channel.
	 */
	private int _timeout = 0;
	private String _decorators = null;
	
	/**
	 * Applied in array order to both input and output, so both ends must be configured with the
	 * same list.
	 */
	private StreamDecorator[] _streamDecs = null;
	
	public int getPort () {
		return _port;
	}
	
	public void setPort (int port) {
		_port = port;
	}
	
	public String getHost () {
		return _host;
	}
	
	public void setHost (String host) {
		_host = host;
	}
	
	public int getSoTimeout () {
		return _timeout;
	}
	
	public void setSoTimeout (int timeout) {
		_timeout = timeout;
	}
	
	public String getDecorators () {
		return _decorators;
	}
	
	public void setDecorators (String decorators) {
		_decorators = decorators;
		// Parsed once here, so every channel shares the same decorator instances.
		_streamDecs = Transports.createStreamDecorators (decorators);
	}
	
	public Server getServer () throws Exception {
		return new TCPServer ();
	}
	
	public Channel getClientChannel () throws Exception {
		return new SocketChannel (new Socket (_host, _port), false);
	}
	
	public void close () {
	}
	
	private class TCPServer implements Server {
		private final ServerSocket _serverSocket;
		private boolean _closed = false;
		
		public TCPServer () throws IOException {
			// A backlog of zero lets ServerSocket choose its default; a null address binds every
			// interface.
			_serverSocket = new ServerSocket (_port, 0, (_host == null) ? null
				: InetAddress.getByName (_host));
		}
		
		public Channel accept () throws Exception {
			return new SocketChannel (_serverSocket.accept (), true);
		}
		
		public boolean isClosed () {
			return _closed;
		}
		
		public void close () throws Exception {
			// Set before closing so that isClosed already reports true when a thread blocked in
			// accept is woken by the close.
			_closed = true;
			_serverSocket.close ();
		}
	}
	
	private class SocketChannel implements Channel {
		private final Socket _socket;
		private final NoCloseInputStream _in;
		private final NoCloseOutputStream _out;
		private final boolean _server;
		private boolean _closed = false;
		
		public SocketChannel (Socket socket, boolean server) throws Exception {
			_socket = socket;
			if (_timeout != 0) {
				_socket.setSoTimeout (_timeout);
			}
			
			_server = server;
			_in = new NoCloseInputStream (socket.getInputStream ());
			_out = new NoCloseOutputStream (socket.getOutputStream ());
		}
		
		public ObjectOutput getOutput () throws Exception {
			if (_closed) {
				return null;
			}
			
			if (!_server) {
				// The server's getInput takes one status byte for each input, so client outputs
				// and server inputs must pair one to one.
				_out.write (STATUS_OK);
			}
			
			OutputStream out = _out;
			if (_streamDecs != null) {
				for (int i = 0; i < _streamDecs.length; i++) {
					out = _streamDecs[i].decorate (out);
				}
			}
			
			return new ObjectOutputStream (out);
		}
		
		public ObjectInput getInput () throws Exception {
		  if (_server && !_closed) {
		    // Only STATUS_CLOSED closes the channel; any other value, including -1 at end of
		    // stream, goes on to build the object stream.
		    int b = _in.read ();
		    if (b == STATUS_CLOSED) {
		      close ();
		    }
		  }
		  
			if (_closed) {
				return null;
			}
			
			InputStream in = _in;
			if (_streamDecs != null) {
				for (int i = 0; i < _streamDecs.length; i++) {
					in = _streamDecs[i].decorate (in);
				}
			}
			
			// The ObjectInputStream constructor blocks until the peer's stream header arrives.
			return new ObjectInputStream (in);
		}
		
		public void close () throws Exception {
			if (_closed) {
				return;
			}
			
			_closed = true;
			if (!_server) {
				_out.write (STATUS_CLOSED);
				_out.flush ();
			}
			// The wrappers ignore close, so the real streams are closed through their delegates.
			_in.getDelegate ().close ();
			_out.getDelegate ().close ();
			
			_socket.close ();
		}
	}
	
	private static class NoCloseInputStream 
		extends DelegatingInputStream {
		
		public NoCloseInputStream (InputStream in) {
			super (in);
		}
		
		/**
		 * Empty so that closing an object stream built on top leaves the socket stream open for
		 * the next request.
		 */
		public void close () {
		}
	}
	
	private static class NoCloseOutputStream 
		extends DelegatingOutputStream {
		
		public NoCloseOutputStream (OutputStream out) {
			super (out);
		}
		
		public void close () {
		}
	}
}
