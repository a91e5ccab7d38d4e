package kodo.runtime;

import java.util.Collection;

import javax.jdo.Query;

/**
 * The datastore side of a persistence manager. Each persistence manager
 * has its own store manager, made by its factory.
 */
public interface StoreManager {

    /**
     * Bind this store manager to its persistence manager. Called once,
     * before any other method.
     */
    public void setPersistenceManager(KodoPersistenceManager pm);

    /**
     * Return the persistence manager this store manager works for.
     */
    public KodoPersistenceManager getPersistenceManager();

    /**
     * Return true if a datastore connection is currently held.
     */
    public boolean hasConnection();

    /**
     * Begin a datastore transaction.
     */
    public void begin();

    /**
     * Commit the datastore transaction.
     */
    public void commit();

    /**
     * Roll back the datastore transaction.
     */
    public void rollback();

    /**
     * Write the changes of the given state managers to the datastore.
     */
    public void flush(Collection sms);

    /**
     * Return a new extent over the given class.
     */
    public KodoExtent newExtent(Class type, boolean subs);

    /**
     * Return a new query in the given language.
     *
     * @param template a query to copy the settings of, or null
     */
    public Query newQuery(String language, Object template);

    /**
     * Return the sequence generator for the given class.
     */
    public SequenceGenerator getSequenceGenerator(Class type);

    /**
     * Cancel all running statements. Return true if any was cancelled.
     */
    public boolean cancelAll();

    /**
     * Free the resources of this store manager.
     */
    public void close();
}
