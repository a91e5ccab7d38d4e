package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.query.Path;
import kodo.runtime.KodoPersistenceManager;

/**
 * A path of fields from the candidate, or from a variable, through the mappings; gives column
 * aliases and joins.
 */
class SQLPath
    implements JDBCValue, Path
{
    private final ClassMapping _candidate;
    private final Variable _var;
    private ClassMetaData _meta = null;

    public SQLPath(ClassMapping candidate) {
        this(candidate, null);
    }

    public SQLPath(ClassMapping candidate, Variable var) {
        _candidate = candidate;
        _var = var;
    }

    /**
     * Add a field step to the path.
     */
    public void get(FieldMetaData field) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Make the next step the key of the map field last traversed.
     */
    public void getKey() {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Join through to the related table of the last field.
     */
    public void joinRelation() {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Whether the path is a bare variable not yet bound.
     */
    public boolean isUnaccessedVariable() {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * The mapping of the last field, or null.
     */
    public FieldMapping getFieldMapping() {
        throw new UnsupportedOperationException("#6");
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
        throw new UnsupportedOperationException("#6");
    }

}
