package com.belridex.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A request that {@link CommandIO} carries to the far side of a
 * {@link Transport}, where it is rebuilt from its code, run, and answered.
 * {@link CommandIO} writes the code, the client id and the error status
 * itself; subclasses write only their own state in the hooks below.
 */
public abstract class Command
{
    /**
     * Fixed at construction. The server's Factory must map this code back to the same subclass.
     */
    private final byte _code;
    /**
     * Null until set. CommandIO writes it with writeObject as it stands, null included.
     */
    private Object _clientId = null;

    /**
     * @param code the code the far side rebuilds this command from
     */
    protected Command(byte code)
    {
        _code = code;
    }

    /**
     * The code the far side rebuilds this command from.
     */
    public byte getCode()
    {
        return _code;
    }

    /**
     * The id of the context on the far side this command targets.
     */
    protected Object getClientId()
    {
        return _clientId;
    }

    /**
     * The id of the context on the far side this command targets.
     * It travels with the command, so it must be serializable.
     */
    public void setClientId(Object clientId)
    {
        // On the server, CommandIO.receive sets this from the value the client sent, before read
        // is called.
        _clientId = clientId;
    }

    /**
     * Read the request state written by {@link #write}. Does nothing here.
     */
    protected void read(ObjectInput in) throws Exception
    {
    }

    /**
     * Write the request state. Does nothing here.
     */
    protected void write(ObjectOutput out) throws Exception
    {
    }

    /**
     * Read the response state written by {@link #writeResponse}.
     * Does nothing here.
     */
    protected void readResponse(ObjectInput in) throws Exception
    {
    }

    /**
     * Write the response state. Does nothing here.
     */
    protected void writeResponse(ObjectOutput out) throws Exception
    {
    }
}
