package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;

/**
 * A value in a query filter or result that can be written as SQL.
 */
public interface JDBCValue
    extends Value
{
    /**
     * Add the joins this value needs to the given select; nullTest is true when the value is
     * only tested for null.
     */
    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest);

    /**
     * Cast the value to the given type.
     */
    public void castTo(Class cls);

    /**
     * Work out the value from the parameters; other is the value it is compared with, or null.
     */
    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other);

    /**
     * Forget what calculateValue worked out.
     */
    public void clearParameters();

    /**
     * The number of columns of the value.
     */
    public int length();

    /**
     * Write the given column of the value.
     */
    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm);

    /**
     * Write a predicate that holds when the value is an empty collection; MathValue, which can
     * never be one, writes "1 <> 1".
     */
    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm);

    /**
     * Write a predicate that holds when the value is null; a field path writes it through its
     * field mapping.
     */
    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm);

    /**
     * Write the predicate that holds exactly when the appendIsNull predicate does not.
     */
    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm);

    /**
     * The joins this value needs, or null.
     */
    public Joins getJoins();

    /**
     * The datastore form of the given value.
     */
    public Object getDataStoreValue(Object val, KodoPersistenceManager pm);

    /**
     * Select this value as a query result.
     */
    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch);

    /**
     * Read this value back from the current row of a result.
     */
    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Whether the value uses the given variable.
     */
    public boolean hasVariable(Variable var);
}
