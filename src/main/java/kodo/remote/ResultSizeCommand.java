package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 ** Remote command for {@link Result#size}. 
 **
 ** @see JDOCommand
 **/
class ResultSizeCommand extends JDOCommand
{
    /**
     * Stays -1 until execute runs on the server or readResponse fills it on the client.
     */
    private int _size = -1;

    public ResultSizeCommand()
    {
        super((byte) 21);
    }

    /**
     ** Return the size of the result. Valid after command has been executed.
     **/
    public int size()
    {
        return _size;
    }

    protected void execute(JDOContextFactory context)
    {
        _size = ((Result) context.getContext(getClientId())).size();
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _size = in.readInt();
    }

    /**
     * Writes exactly the one int that readResponse reads back.
     */
    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeInt(_size);
    }
}
