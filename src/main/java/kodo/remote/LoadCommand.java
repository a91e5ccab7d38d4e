package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Loads an instance's record on the server: initializes it (class and
 * default fields) when no fields are given, else loads the given fields.
 * Its response is the loaded state, or none if there is no record.
 */
class LoadCommand
    extends PersistenceManagerCommand
{
    private ObjectData _data = null;
    private BitSet _fields = null;

    public LoadCommand()
    {
        super((byte) 6);
    }

    /**
     * @param oid the object id
     * @param type the class of the instance, or for an initialization the
     * class the id names or a superclass of the record's class
     * @param state the state name to initialize in, for an initialization
     * @param fields the fields to load, or null to initialize
     */
    public LoadCommand(Object oid, Class type, String state, BitSet fields)
    {
        this();
        // The requested id also becomes the original id.
        _data = new ObjectData(oid, type);
        _data.state = state;
        _fields = fields;
    }

    /**
     * The loaded state, or null if there is no record.
     */
    public ObjectData getData()
    {
        return _data;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        ServerStateManager sm = new ServerStateManager(pm, _data);
        boolean found;
        // A null field set selects an initialization; the state name is mapped back through
        // toState.
        if (_fields == null)
            found = pm.getStoreManager(true).initialize(sm,
                ObjectData.toState(_data.state), pm.getFetchConfiguration(),
                null);
        else
            found = pm.getStoreManager(true).load(sm, _fields,
                pm.getFetchConfiguration());
        // The response replaces the request data; null means no record, and the client then
        // returns false.
        _data = (found) ? sm.getData(true) : null;
    }

    protected void read(ObjectInput in) throws Exception
    {
        // Read in the order written; fields is null for an initialization.
        _data = (ObjectData) in.readObject();
        _fields = (BitSet) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeObject(_data);
        out.writeObject(_fields);
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _data = (ObjectData) in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeObject(_data);
    }
}
