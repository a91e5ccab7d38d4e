package kodo.jdbc.query;

import java.sql.SQLException;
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

    public void castTo(Class cls) {
        throw new UnsupportedOperationException("#6");
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        throw new UnsupportedOperationException("#6");
    }

    public void clearParameters() {
        _sqlValue = null;
    }

    public int length() {
        throw new UnsupportedOperationException("#6");
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }

    public Joins getJoins() {
        return null;
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }

    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        throw new UnsupportedOperationException("#6");
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        throw new UnsupportedOperationException("#6");
    }

    public boolean hasVariable(Variable var) {
        return false;
    }

}
