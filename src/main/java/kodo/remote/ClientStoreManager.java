package kodo.remote;

import java.util.Collection;

import javax.jdo.Query;

import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;

/**
 * {@link StoreManager} of a remote client: every datastore operation is
 * sent as a {@link JDOCommand} to the persistence manager server.
 */
public class ClientStoreManager
    implements StoreManager
{
    private KodoPersistenceManager _pm = null;

    public void setPersistenceManager(KodoPersistenceManager pm)
    {
        _pm = pm;
    }

    public KodoPersistenceManager getPersistenceManager()
    {
        return _pm;
    }

    /**
     * Send the command to the server and read its response into it. An
     * exception raised on the server is thrown here.
     */
    public void send(JDOCommand cmd)
    {
        throw new UnsupportedOperationException("#10");
    }

    public boolean hasConnection()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void begin()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void commit()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void rollback()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void flush(Collection sms)
    {
        throw new UnsupportedOperationException("#10");
    }

    public KodoExtent newExtent(Class type, boolean subs)
    {
        return new ClientExtent(this, type, subs);
    }

    public Query newQuery(String language, Object template)
    {
        return new ClientQuery(this, language, template);
    }

    public SequenceGenerator getSequenceGenerator(Class type)
    {
        return new ClientSequenceGenerator(this, type);
    }

    public boolean cancelAll()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void close()
    {
        throw new UnsupportedOperationException("#10");
    }
}
