package com.belridex.remote;

import com.belridex.util.Closeable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import serp.util.Localizer;

/**
 * Carries {@link Command}s over the channels of a {@link Transport}.
 * The client calls {@link #send}, which writes the request on one message
 * of its channel and reads the answer from the next. The server reads each
 * request with {@link #receive}, runs it, and answers with {@link #respond}.
 * <br />
 * A request holds the command code, the client id and the command's own
 * state; an answer holds a status byte followed by the command's response
 * state or by the exception the far side raised.
 */
public class CommandIO
    implements Closeable
{
    /**
     * Only this value means success. send treats any other status byte as an error.
     */
    private static final byte STATUS_OK = 0;
    private static final byte STATUS_ERROR = 1;

    private static final Localizer _loc = Localizer.forPackage
        (CommandIO.class);

    private final Transport _transport;
    private Transport.Channel _channel = null;

    /**
     * Rebuilds a command from its code on the server.
     */
    public static interface Factory
    {
        /**
         * Return a new command for the given code, or null if the code
         * is unknown.
         */
        public Command newCommand(byte code) throws Exception;
    }

    /**
     * @param transport the transport whose client channel {@link #send}
     * uses; it is opened on the first send
     */
    public CommandIO(Transport transport)
    {
        _transport = transport;
    }

    /**
     * The transport whose client channel {@link #send} uses.
     */
    public Transport getTransport()
    {
        return _transport;
    }

    /**
     * Send the command to the server and read the server's response into
     * it. An exception raised on the server is thrown here.
     */
    public synchronized void send(Command cmd) throws Exception
    {
        // Opened on the first send and reused until close. Because send is synchronized, only one
        // request and answer pair uses the channel at a time.
        if (_channel == null)
            _channel = _transport.getClientChannel();

        ObjectOutput out = _channel.getOutput();
        try {
            // This order (code, client id, own state) must match the reads in receive.
            out.writeByte(cmd.getCode());
            out.writeObject(cmd.getClientId());
            cmd.write(out);
        } finally {
            // Closing the output ends the request message. The answer is read only afterwards.
            out.close();
        }

        Throwable error = null;
        ObjectInput in = _channel.getInput();
        try {
            if (in.readByte() == STATUS_OK)
                cmd.readResponse(in);
            else
                error = (Throwable) in.readObject();
        } finally {
            in.close();
        }
        // An Error is rethrown as it is, so it is not wrapped.
        if (error instanceof Error)
            throw (Error) error;
        if (error != null)
            throw (Exception) error;
    }

    /**
     * Read the next command from a server channel, or return null once the
     * client has closed the channel.
     */
    public static Command receive(Transport.Channel channel, Factory factory)
        throws Exception
    {
        ObjectInput in = channel.getInput();
        // A null input means the client has closed the channel.
        if (in == null)
            return null;

        try {
            byte code = in.readByte();
            Object clientId = in.readObject();
            // An unknown code fails with an IOException naming it. The input is still closed.
            Command cmd = factory.newCommand(code);
            if (cmd == null)
                throw new IOException(_loc.get("bad-code",
                    String.valueOf(code)));
            cmd.setClientId(clientId);
            cmd.read(in);
            return cmd;
        } finally {
            in.close();
        }
    }

    /**
     * Answer a command read by {@link #receive}: with the command's
     * response if <code>error</code> is null, else with the error, which
     * must be serializable. The command may be null when there is an error.
     */
    public static void respond(Transport.Channel channel, Command cmd,
        Throwable error) throws Exception
    {
        ObjectOutput out = channel.getOutput();
        try {
            if (error == null) {
                out.writeByte(STATUS_OK);
                // With no error, cmd must not be null.
                cmd.writeResponse(out);
            } else {
                out.writeByte(STATUS_ERROR);
                out.writeObject(error);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Close the client channel, if one was opened.
     */
    public synchronized void close() throws Exception
    {
        if (_channel != null) {
            try {
                _channel.close();
            } finally {
                // Reset even if close throws, so a later send opens a new channel.
                _channel = null;
            }
        }
    }
}
