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
 * A query variable; bound to the path it ranges over by a bind expression.
 */
class Variable
    implements JDBCValue
{
    private final String _name;
    private SQLPath _path = null;
    private ClassMetaData _meta = null;

    public Variable(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * The path this variable is bound to, or null.
     */
    public SQLPath getSQLPath() {
        return _path;
    }

    public void setSQLPath(SQLPath path) {
        _path = path;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }

    public boolean isVariable() {
        return true;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest) {
        if (_path != null)
            _path.initialize(pm, select, nullTest);
    }

    public void castTo(Class cls) {
        throw new UnsupportedOperationException("#6");
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        throw new UnsupportedOperationException("#6");
    }

    public void clearParameters() {
        if (_path != null)
            _path.clearParameters();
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
        return (_path == null) ? null : _path.getJoins();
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
        return var == this;
    }

}
