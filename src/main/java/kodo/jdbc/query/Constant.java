package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * A constant value: a literal, a parameter, null, or a path through a constant. The value is
 * turned into its datastore form by calculateValue.
 */
public abstract class Constant
    implements JDBCValue
{
    private ClassMetaData _meta = null;
    /**
     * This is null before calculateValue, after clearParameters, and also when the value is null.
     */
    private Object _sqlValue = null;

    /**
     * The value of the constant.
     */
    public abstract Object getValue();

    /**
     * The datastore form of the value, as worked out by calculateValue; null until then.
     */
    public Object getSQLValue() {
        return _sqlValue;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }

    public boolean isVariable() {
        return false;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest) {
        // constants need no joins
    }

    /**
     * Casts leave a constant as it is.
     */
    public void castTo(Class cls) {
    }

    /**
     * The datastore form is the value as the other value stores it, when
     * there is one; a character becomes a string.
     */
    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        Object val = getValue();
        // Only a non-null value is converted through the other value; a null stays null.
        if (val != null && other != null)
            val = other.getDataStoreValue(val, pm);
        // This runs after conversion, so a converted Character also becomes a String.
        if (val instanceof Character)
            val = val.toString();
        _sqlValue = val;
    }

    public void clearParameters() {
        _sqlValue = null;
    }

    /**
     * One column, or one per element of a datastore value that is an array.
     */
    public int length() {
        // This depends on the datastore form, so it is 1 until calculateValue has run. For
        // example, Object[]{1, "a"} gives 2.
        return (_sqlValue instanceof Object[]) ? ((Object[]) _sqlValue).length
            : 1;
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        // The index must be below length(); a value that is not an array is written whole for any
        // index.
        if (_sqlValue instanceof Object[])
            sql.appendValue(((Object[]) _sqlValue)[index]);
        else
            sql.appendValue(_sqlValue);
    }

    /**
     * The test is decided here: true for a null or empty collection or map.
     */
    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        Object val = getValue();
        // The test uses the value itself, not its datastore form, and writes a condition that is
        // always true or always false.
        boolean empty = val == null
            || (val instanceof Collection && ((Collection) val).isEmpty())
            || (val instanceof Map && ((Map) val).isEmpty());
        sql.append((empty) ? "1 = 1" : "1 <> 1");
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        // As with the empty test, the answer is fixed here from the value itself.
        sql.append((getValue() == null) ? "1 = 1" : "1 <> 1");
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        sql.append((getValue() == null) ? "1 <> 1" : "1 = 1");
    }

    public Joins getJoins() {
        return null;
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        // A constant has no mapping of its own, so a value is stored as it is.
        return val;
    }

    /**
     * A constant result is not selected; {@link #load} gives the value.
     */
    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        return getValue();
    }

    public boolean hasVariable(Variable var) {
        return false;
    }

}
