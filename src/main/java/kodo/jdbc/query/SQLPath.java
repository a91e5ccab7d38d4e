package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.query.Path;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

/**
 * A path of fields from the candidate, or from a variable, through the mappings; gives column
 * aliases and joins. Every field but the last is joined through to its related object; the
 * last field is joined to its own value (not for null and empty tests, which the field's
 * mapping writes from its owner), and through to the related object only on
 * {@link #joinRelation}. Joining an array, collection or map makes the select distinct. The path a variable is bound to puts the tables it reaches on a join
 * path named after the variable, and so does a path numbered by a contains expression.
 */
class SQLPath
    implements JDBCValue, Path
{
    private final ClassMapping _candidate;
    private final Variable _var;
    private ClassMetaData _meta = null;
    private final List _fields = new ArrayList();
    /**
     * Bit i is set when step i is the key of a map field rather than its value.
     */
    private final BitSet _keys = new BitSet();
    /**
     * Whether the last field is joined through to its related object.
     */
    private boolean _relation = false;
    private String _joinVar = null;
    /**
     * The select the joins were made for; initialize runs again only for a different select.
     */
    private Select _select = null;
    private Joins _joins = null;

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
        _fields.add(field);
    }

    /**
     * Make the next step the key of the map field last traversed.
     */
    public void getKey() {
        // Must follow the get of the map field; on an empty path the index is -1 and BitSet.set
        // throws IndexOutOfBoundsException.
        _keys.set(_fields.size() - 1);
    }

    /**
     * Join through to the related table of the last field.
     */
    public void joinRelation() {
        // Repeated calls return early, so the relation join is never added twice.
        if (_relation)
            return;
        _relation = true;
        // When initialize has already made the joins, the relation join is added now; otherwise
        // initialize adds it because _relation is set.
        if (_joins != null && !_fields.isEmpty())
            joinRelation(_fields.size() - 1, _joins);
    }

    /**
     * Whether the path is a bare variable not yet bound.
     */
    public boolean isUnaccessedVariable() {
        return _var != null && _fields.isEmpty() && _var.getSQLPath() == null;
    }

    /**
     * The mapping of the last field, or null.
     */
    public FieldMapping getFieldMapping() {
        return (_fields.isEmpty()) ? null
            : (FieldMapping) _fields.get(_fields.size() - 1);
    }

    /**
     * Put the tables the last field reaches on a join path of the given name.
     */
    void setJoinVariable(String name) {
        _joinVar = name;
    }

    /**
     * Write the named column of the table of the object at the end of the path.
     */
    void appendColumn(SQLBuffer sql, String name) {
        // A path that ends in a value has no table of its own to name a column from.
        ClassMapping mapping = getEndMapping();
        if (mapping == null)
            throw new UserException(name);
        Joins joins = _joins;
        // The relation join goes on joins from select.and(null, _joins), not on _joins directly,
        // so the path's own joins keep the last field unjoined.
        if (!_fields.isEmpty() && !_relation) {
            joins = _select.and(null, _joins);
            joinRelation(_fields.size() - 1, joins);
        } else if (_fields.isEmpty() && _var != null) {
            joins = _select.and(null, _joins);
            getBoundPath().joinRelation(getBoundPath()._fields.size() - 1,
                joins);
        }
        Table table = mapping.getTable();
        Column col = table.getColumn(name);
        // An unknown column name fails, naming table.column.
        if (col == null)
            throw new UserException(table.getFullName() + "." + name);
        sql.append(joins.getColumnAlias(col));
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

    /**
     * Make the joins of the path; once per select.
     */
    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest) {
        if (_joins != null && _select == select)
            return;
        _select = select;
        // A variable path starts from the joins of its bound path; with further fields it first
        // joins through to the object the variable stands for.
        if (_var != null) {
            SQLPath bound = getBoundPath();
            bound.initialize(pm, select, false);
            _joins = select.and(null, bound.getJoins());
            if (!_fields.isEmpty())
                bound.joinRelation(bound._fields.size() - 1, _joins);
        } else {
            // the candidate's fields may live in its superclasses' tables
            _joins = select.newJoins();
            // Superclasses with a virtual mapping have no table to join.
            for (ClassMapping sup = _candidate; sup != null;
                sup = sup.getPCSuperclassMapping())
                if (!sup.isVirtualMapping())
                    sup.joinSuperclass(_joins);
        }

        FieldMapping field;
        for (int i = 0; i < _fields.size(); i++) {
            boolean last = i == _fields.size() - 1;
            // Null and empty tests are written by the field mapping from its owner, so the last
            // field gets no join.
            if (last && nullTest)
                break;
            // Set before the last field is joined, so the tables it reaches go on the named join
            // path.
            if (last && _joinVar != null)
                _joins.setVariable(_joinVar);
            field = (FieldMapping) _fields.get(i);
            // a candidate may match through several rows of a collection
            if (field.getTypeCode() >= JDOTypes.ARRAY && field.getTypeCode() <= JDOTypes.MAP)
                select.setDistinct(true);
            if (_keys.get(i))
                field.joinKey(_joins);
            else
                field.join(_joins);
            // Every field but the last is joined through to its related object so the next field
            // can be read from it.
            if (!last || _relation)
                joinRelation(i, _joins);
        }
    }

    private void joinRelation(int i, Joins joins) {
        FieldMapping field = (FieldMapping) _fields.get(i);
        if (_keys.get(i))
            field.joinKeyRelation(joins);
        else
            field.joinRelation(joins);
    }

    private SQLPath getBoundPath() {
        SQLPath path = _var.getSQLPath();
        if (path == null)
            throw new UserException(_var.getName());
        return path;
    }

    /**
     * The mapping of the persistent object at the end of the path, or null when the path ends
     * in a value.
     */
    private ClassMapping getEndMapping() {
        if (_fields.isEmpty())
            return (_var == null) ? _candidate : getBoundPath().getEndMapping();
        FieldMapping field = getFieldMapping();
        // A map key step ends at the key's type; otherwise a direct relation, then a collection
        // element; null means the path ends in a value.
        if (_keys.get(_fields.size() - 1))
            return field.getKeyTypeMapping();
        if (field.getTypeMapping() != null)
            return field.getTypeMapping();
        return field.getElementTypeMapping();
    }

    /**
     * The columns of the value at the end of the path.
     */
    private Column[] getColumns() {
        if (_fields.isEmpty())
            return (_var == null) ? _candidate.getPrimaryKeyColumns()
                : getBoundPath().getColumns();
        // A path joined through to a related object stands for its primary key; otherwise it is
        // the field's own columns.
        if (_relation && getEndMapping() != null)
            return getEndMapping().getPrimaryKeyColumns();
        FieldMapping field = getFieldMapping();
        return (_keys.get(_fields.size() - 1)) ? field.getKeyColumns()
            : field.getColumns();
    }

    /**
     * Casts leave the path as it is; the parser moves its metadata.
     */
    public void castTo(Class cls) {
    }

    /**
     * A path has no parameter values.
     */
    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
    }

    public void clearParameters() {
    }

    public int length() {
        // One per column, e.g. 2 for a two-column primary key.
        return getColumns().length;
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        // The index must be below length().
        sql.append(_joins.getColumnAlias(getColumns()[index]));
    }

    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        // A bare candidate or variable is an object, never empty or null, so constant predicates
        // are written.
        if (_fields.isEmpty())
            sql.append("1 <> 1");
        else
            getFieldMapping().appendIsEmpty(sql, _joins);
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        if (_fields.isEmpty())
            sql.append("1 <> 1");
        else
            getFieldMapping().appendIsNull(sql, _joins);
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        if (_fields.isEmpty())
            sql.append("1 = 1");
        else
            getFieldMapping().appendIsNotNull(sql, _joins);
    }

    public Joins getJoins() {
        return _joins;
    }

    /**
     * The given value as stored in the columns of this path: an object becomes its primary
     * key value.
     */
    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        // The branches follow getColumns, so the value comes out in the same columns the path
        // writes.
        if (_fields.isEmpty()) {
            if (_var != null)
                return getBoundPath().getDataStoreValue(val, pm);
            return _candidate.getDataStoreValue(val,
                _candidate.getPrimaryKeyColumns());
        }
        if (_relation && getEndMapping() != null)
            return getEndMapping().getDataStoreValue(val,
                getEndMapping().getPrimaryKeyColumns());
        if (_keys.get(_fields.size() - 1))
            return getFieldMapping().getKeyDataStoreValue(val);
        return getFieldMapping().getDataStoreValue(val);
    }

    /**
     * Select the value as a result, through outer joins: the candidate itself, the columns
     * of a value, or the primary key of a related object.
     */
    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        // Outer joins keep a row whose path value is missing, giving nulls instead.
        Joins joins = sel.outer(_joins);
        if (_var == null && _fields.isEmpty()) {
            // The bare candidate is selected as a whole object for store.load.
            sel.select(_candidate, 1, store, fetch, 0, joins);
            return;
        }
        ClassMapping mapping = getEndMapping();
        if (mapping == null) {
            sel.select(getColumns(), joins);
            return;
        }
        // Only the related object's primary key is selected; load turns it back into an object id.
        if (!_fields.isEmpty() && !_relation)
            joinRelation(_fields.size() - 1, joins);
        else if (_fields.isEmpty())
            getBoundPath().joinRelation(getBoundPath()._fields.size() - 1,
                joins);
        sel.select(mapping.getPrimaryKeyColumns(), joins);
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        if (_var == null && _fields.isEmpty())
            return store.load(_candidate, fetch, res);
        ClassMapping mapping = getEndMapping();
        if (mapping == null) {
            if (_fields.isEmpty())
                return getBoundPath().load(res, store, fetch);
            if (_keys.get(_fields.size() - 1))
                return getFieldMapping().loadKeyProjection(store, fetch, res);
            return getFieldMapping().loadProjection(store, fetch, res);
        }
        // A null id means the outer join found no related row, so the result is null.
        Object oid = mapping.getObjectId(res, null);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public boolean hasVariable(Variable var) {
        // Only a path rooted at this very variable counts.
        return _var == var;
    }
}
