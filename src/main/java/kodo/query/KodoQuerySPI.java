package kodo.query;

import java.util.Map;

import kodo.meta.ClassMetaData;

/**
 * Internal view of a {@link KodoQuery}: locking and the parsed query
 * settings.
 */
public interface KodoQuerySPI
    extends KodoQuery
{
    /**
     * Lock the query for use by the current thread.
     */
    public void lock();

    /**
     * Release the lock taken by {@link #lock}.
     */
    public void unlock();

    /**
     * Whether the result is computed by aggregates.
     */
    public boolean isAggregate();

    /**
     * The metadata of the classes the query reads.
     */
    public ClassMetaData[] getAccessPathMetaDatas();

    /**
     * The declared imports, such as "a.B" or "c.*".
     */
    public String[] getImportPackages();

    /**
     * Parameter name to type, in declaration order.
     */
    public Map getParameterTypes();

    /**
     * Variable name to type.
     */
    public Map getVariableTypes();

    /**
     * The ordering expressions.
     */
    public String[] getOrderingCriteria();

    /**
     * For each ordering expression, whether it is ascending.
     */
    public boolean[] getAscending();

    /**
     * The result expressions.
     */
    public String[] getResultExpressions();

    /**
     * The alias of each result expression.
     */
    public String[] getAliases();
}
