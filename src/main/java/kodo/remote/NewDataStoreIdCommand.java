/*
 * Obtains a new datastore-identity object id for a class from the server.
 * ClientStoreManager.newDataStoreId sends the class, the server looks up the class's metadata and
 * asks its own store manager for the id, and the id comes back as the response.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Remote command for a new datastore identity object id.
 */
class NewDataStoreIdCommand
    extends PersistenceManagerCommand
{
    private Class _cls = null;
    private Object _oid = null;

    public NewDataStoreIdCommand()
    {
        super((byte) 7);
    }

    public NewDataStoreIdCommand(Class cls)
    {
        this();
        _cls = cls;
    }

    /**
     * The new object id. Valid after the command has been executed.
     */
    public Object getObjectId()
    {
        return _oid;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        // Only the class travels, not the client's metadata, so the server resolves the metadata
        // from its own repository with its persistence manager's class loader.
        ClassMetaData meta = pm.getConfiguration().getMetaDataRepository().
            getMetaData(_cls, pm.getClassLoader(), true);
        _oid = pm.getStoreManager(true).newDataStoreId(meta);
    }

    protected void read(ObjectInput in) throws Exception
    {
        _cls = (Class) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeObject(_cls);
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _oid = in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeObject(_oid);
    }
}
