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
 * Arithmetic on two values; the operator ", " means MOD(a, b).
 */
class MathValue
    implements JDBCValue
{
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private final String _op;
    private ClassMetaData _meta = null;

    public MathValue(JDBCValue val1, JDBCValue val2, String op) {
        _val1 = val1;
        _val2 = val2;
        _op = op;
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
        throw new UnsupportedOperationException("#6");
    }

    public void castTo(Class cls) {
        throw new UnsupportedOperationException("#6");
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        throw new UnsupportedOperationException("#6");
    }

    public void clearParameters() {
        throw new UnsupportedOperationException("#6");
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
        throw new UnsupportedOperationException("#6");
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
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }

}
