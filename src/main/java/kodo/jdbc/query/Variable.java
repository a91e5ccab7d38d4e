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
import kodo.util.UserException;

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

    /**
     * Bind this variable to the given path; the tables the path reaches
     * are aliased apart for this variable.
     */
    public void setSQLPath(SQLPath path) {
        _path = path;
        // The path is given the variable's name so that the tables it joins get aliases apart from
        // other uses of the same path.
        path.setJoinVariable(_name);
    }

    /**
     * The bound path; an unbound variable cannot be written as SQL.
     */
    private SQLPath path() {
        // Every method that writes SQL or computes a value goes through here. Without a bind
        // expression it fails with the variable's name. The null-tolerant methods (initialize,
        // clearParameters, getJoins) skip instead.
        if (_path == null)
            throw new UserException(_name);
        return _path;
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
        // An unbound variable is skipped rather than rejected; the error only comes once SQL or a
        // value is needed.
        if (_path != null)
            _path.initialize(pm, select, nullTest);
    }

    /**
     * Casts leave the variable as it is; the parser moves its metadata.
     */
    public void castTo(Class cls) {
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        path().calculateValue(pm, params, other);
    }

    public void clearParameters() {
        if (_path != null)
            _path.clearParameters();
    }

    public int length() {
        return path().length();
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        path().appendTo(sql, index, pm);
    }

    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        path().appendIsEmpty(sql, pm);
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        path().appendIsNull(sql, pm);
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        path().appendIsNotNull(sql, pm);
    }

    public Joins getJoins() {
        // Returns null rather than throwing, so joins can be asked for before the variable is
        // bound.
        return (_path == null) ? null : _path.getJoins();
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        return path().getDataStoreValue(val, pm);
    }

    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        path().select(sel, store, fetch);
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        return path().load(res, store, fetch);
    }

    public boolean hasVariable(Variable var) {
        // Compared by identity, not by name: two variables with the same name are distinct.
        return var == this;
    }

}
