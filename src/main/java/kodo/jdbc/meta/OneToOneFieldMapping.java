package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * A one-to-one relation mapping. See {@link Mappings} for information on
 * default mapping techniques.
 */
public class OneToOneFieldMapping
    extends ReferenceFieldMapping {

    /**
     * Type name.
     */
    public static final String TYPE = "one-one";

    /**
     * Constant for forward relations.
     */
    public static final int INVERSE_NONE = 0;

    /**
     * Constant used when the relation is owned by the inverse field given
     * by {@link FieldMapping#getInverseOwner}.
     */
    public static final int INVERSE_FIELD = 1;

    /**
     * Constant used when the inverse relation is kept track of through
     * columns.
     */
    public static final int INVERSE_COLUMNS = 2;

    static final String ATTR_CLASSCRIT = "class-criteria";
    static final String ATTR_COL = "column";
    static final String ATTR_CONST = "constant";

    private static final Localizer _loc = Localizer.forPackage
        (OneToOneFieldMapping.class);

    /**
     * Null until fromMappingInfo or map runs; most methods dereference it, so they must not be
     * called before one of those.
     */
    private ForeignKey _fk = null;
    private int _inverse = INVERSE_NONE;
    /**
     * Lazily computed cache of Mappings.isForeignKeyObjectId: -1 means not yet computed,
     * FKOID_ALL is the value that enables loading through an intermediate oid.
     */
    private int _fkOid = -1;
    /**
     * When true, related rows are selected with subclass mode 1 instead of 3 in select and load.
     */
    private boolean _clsCriteria = false;

    public OneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key used for this relation; may be inverse.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * The foreign key used for this relation; may be inverse.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Type of inverse relation.
     *
     * @see #INVERSE_NONE
     * @see #INVERSE_FIELD
     * @see #INVERSE_COLUMNS
     */
    public int getInverseType() {
        return _inverse;
    }

    public boolean getClassCriteria() {
        return _clsCriteria;
    }

    public void setClassCriteria(boolean clsCriteria) {
        _clsCriteria = clsCriteria;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, null, _fk);
        if (_clsCriteria)
            info.addAttribute(ATTR_CLASSCRIT, "true");
    }

    /**
     * Rejects any field whose type code is not PC before the superclass reads the info, so a bad
     * mapping fails without side effects.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (getTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping("not-fco", this, OneToOneFieldMapping.class);
        // The foreign key is rebuilt from the info after this call, replacing any columns or key
        // the superclass set up.
        super.fromMappingInfo(info, adapt, false);

        // set the foreign key columns; this will overwrite columns set
        // by prior calls to setColumns and setForeignKey.
        Table table = getTable();
        Table toTable = getTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey
            (this, info, null, table, toTable);
        _fk = fk;
        setInverseInfo();

        // Index checks and delete actions only apply when this side owns the columns; an inverse
        // relation's columns belong to the related table.
        if (adapt && _inverse == INVERSE_NONE) {
            Mappings.checkIndex(this, getName(), getIndexed(), 
                fk.getColumns(), Mappings.DEFAULT);
            if (getDeleteAction() != 0) {
                _fk.setDeleteAction(getDeleteAction());
                _fk.setDeferred(isDeleteActionDeferred());
            }
        }
        // Any value other than the exact string "true", including a missing attribute, turns class
        // criteria off.
        _clsCriteria = "true".equals(info.getAttribute(ATTR_CLASSCRIT));
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
        attrs.add(ATTR_CONST);
        attrs.add(ATTR_CLASSCRIT);
    }

    public boolean map() {
        ClassMapping relMapping = getTypeMapping();
        if (relMapping == null)
            return false;
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        // With an inverse owner, this side borrows the owner's foreign key and builds a
        // self-joined key on the related table's primary key columns, which setInverseInfo reads
        // as INVERSE_FIELD.
        FieldMapping relField = getInverseOwnerMapping();

        ForeignKey fk;
        if (relField != null) {
            // Only another one-to-one field can own this relation, so the cast below relies on
            // this type code check.
            if (relField.getTypeCode() != JDOTypes.PC)
                return false;
            setRefForeignKey(((OneToOneFieldMapping) relField)
                .getForeignKey());

            fk = relMapping.getTable().addForeignKey();
            for (int i = 0; i < pkCols.length; i++)
                fk.join(pkCols[i], pkCols[i]);
            _fk = fk;
            setInverseInfo();

            return true;
        }

        Table table = getOwnerTable();
        DBDictionary dict = getDBDictionary();
        fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName(), table, relMapping.getTable()));

        for (int i = 0; i < pkCols.length; i++) {
            // Each new column is named field name + "_" + primary key column name, made valid for
            // the table; for field "owner" and key "ID" this gives "OWNER_ID" or whatever the
            // dictionary allows.
            String colName = dict.getValidColumnName(getName() + "_" +
                pkCols[i].getName(), table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        int deleteAction = getDeleteAction();
        if (deleteAction != 0) {
            fk.setDeleteAction(deleteAction);
            fk.setDeferred(isDeleteActionDeferred());
        }
        _fk = fk;
        // Same index check as in fromMappingInfo but with a final argument of TRUE
        // rather than DEFAULT.
        Mappings.checkIndex(this, getName(), getIndexed(), 
            _fk.getColumns(), Mappings.TRUE);
        // Must run after _fk is assigned, because it reads _fk's columns.
        setInverseInfo();

        return true;
    }

    /**
     * Sets the inverse type.
     */
    private void setInverseInfo() {
        // a foreign key joining columns to themselves marks an inverse
        // relation
        if (_fk.getColumns().length != 0
            && _fk.getColumns()[0] == _fk.getPrimaryKeyColumns()[0])
            if (getInverseOwner() != null)
                _inverse = INVERSE_FIELD;
            else
                _inverse = INVERSE_COLUMNS;
        else
            _inverse = INVERSE_NONE;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        ForeignKey[] fks;
        ClassMapping mapping, relMapping;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                mapping = tool.getClassMapping(tabs[j]);
                if (mapping == null)
                    continue;
                fks = tabs[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++) {
                    // skip foreign keys already referenced elsewhere
                    if (fks[k].getRefCount() > 0)
                        continue;

                    relMapping = tool.getClassMapping
                        (fks[k].getPrimaryKeyTable());
                    if (relMapping != null)
                        reverseMap(fks[k], mapping, relMapping, tool);
                }
            }
        }
    }

    /**
     * Add a relation field mapping for one end of the given foreign key.
     */
    private void reverseMap(ForeignKey fk, ClassMapping parent,
        ClassMapping rel, ReverseMappingTool tool){
        Class cls = rel.getDescribedType();
        String name = tool.getRelationName(cls, false, fk, false, parent);
        FieldMetaData meta = tool.newFieldMetaData(name, cls, parent);
        meta.setDeclaredTypeCode(JDOTypes.PC);
        OneToOneFieldMapping mapping = new OneToOneFieldMapping(meta);
        mapping.setForeignKey(fk);
        tool.addFieldMapping(mapping, parent);
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Object getDataStoreValue(Object val) {
        return getTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        if (_inverse == INVERSE_NONE) {
            join(joins);
            // With no foreign key columns the relation can never be null, so a constant false
            // predicate is written; appendIsNotNull writes the matching constant true.
            if (_fk.getColumns().length == 0)
                sql.append("1 <> 1");
            else {
                sql.append(joins.getColumnAlias(_fk.getColumns() [0])).
                    append(" IS ").appendValue(null);
            }
        } else
            checkInverseNull(sql, joins, true);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        if (_inverse == INVERSE_NONE) {
            join(joins);
            if (_fk.getColumns().length == 0)
                sql.append("1 = 1");
            else {
                sql.append(joins.getColumnAlias(_fk.getColumns() [0])).
                    append(" IS NOT ").appendValue(null);
            }
        } else
            checkInverseNull(sql, joins, false);
    }

    /**
     * Does a check as to whether there is an inverse related object.
     */
    private void checkInverseNull(SQLBuffer sql, Joins joins, boolean empty) {
        // Builds "0 = (SELECT COUNT(*) ...)" for is-null and "0 < (...)" for is-not-null,
        // correlated to the outer query through the joined primary key aliases.
        if (empty)
            sql.append ("0 = ");
        else
            sql.append ("0 < ");

        DBDictionary dict = getDBDictionary ();
        String fullTable = dict.getFullName(getTable());
        sql.append ("(SELECT COUNT(*) FROM ").append(fullTable).append (" WHERE ");
        // Counts conditions written so far so that " AND " is put only between conditions; with no
        // columns at all the subquery has a bare WHERE.
        int count = 0;

        Column[] cols = getRefForeignKey().getColumns();
        Column[] pks = getRefForeignKey().getPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++) {
            if (count > 0)
                sql.append(" AND ");

            sql.append(fullTable).append(".").append(cols[i]).append (" = "). 
                append(joins.getColumnAlias(pks[i]));
            count++;
        }

        cols = getRefForeignKey().getConstantColumns ();
        for (int i = 0; i < cols.length; i++)	{
            if (count > 0)
                sql.append(" AND ");
			
            sql.append(fullTable).append(".").append(cols[i]).append (" = ");
            sql.appendValue(getRefForeignKey().getConstant(cols[i]));
            count++;
        }
		
        pks = getRefForeignKey().getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++)	{
            if (count > 0)
                sql.append(" AND ");
		
            sql.append(joins.getColumnAlias(pks[i])).
                append(" = ").
                appendValue(getRefForeignKey().getPrimaryKeyConstant(pks[i]));
            count++;
        }
        sql.append(")");
    }

    public void join(Joins joins) {
        if (_inverse == INVERSE_NONE)
            super.join(joins, false);
        else
            joins.joinRelation(getName(), getRefForeignKey(),
                true, false);
    }

    /**
     * Joins to the related object through the foreign key of a
     * non-inverse relation.
     */
    public void joinRelation(Joins joins) {
        if (_inverse == INVERSE_NONE)
            joins.joinRelation(getName(), _fk, false, false);
    }

    public boolean supportsTwoPartSelect() {
        return true;
    }

    public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, 
        int eagerMode) {
        // Computed here as well as in both load methods, since any of them can run first.
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);

        // nothing to select if the related object is already cached
        Object oid = null;
        // An intermediate oid is only stored when the foreign key is the related object id (_fkOid
        // FKOID_ALL), so other cases never look for one.
        if (_fkOid == Mappings.FKOID_ALL && sm != null)
            oid = sm.getIntermediate(getIndex());
        if (oid != null && store.getPersistenceManager().
            getCachedObjectById(oid) != null)
            return -1;

        ClassMapping relMapping = getTypeMapping();
        // Null value mode NULL_EXCEPTION allows an inner join; any other mode needs an outer join
        // so owners without a related row are still returned.
        int batchType = (getNullValue() == FieldMetaData.NULL_EXCEPTION) ? 0 : 1;

        // if eager fetching then join to the related table and select its
        // data
        Select batch = null;
        if (eagerMode != 0)
            batch = sel.batchSelect(this, relMapping, batchType);
        if (batch != null) {
            Joins joins = batch.newJoins();
            ForeignKey fk;
            boolean inverse;
            if (_inverse == INVERSE_NONE) {
                fk = _fk;
                inverse = false;
                // Only the forward case joins from the owner first; the inverse case goes straight
                // through the referencing key with inverse set.
                join(joins);
            } else {
                fk = getRefForeignKey();
                inverse = true;
            }
            if (batchType == 1)
                joins.outerJoinRelation(getName(), fk, inverse, false);
            else
                joins.joinRelation(getName(), fk, inverse, false);
            int subs = (_clsCriteria) ? 1 : 3;
            batch.select(relMapping, subs, store, fetch, 1,
                joins);
            return 0;
        }

        // for a non-inverse relation, select just the foreign key columns
        // so that the related instance can be loaded lazily later
        if (oid == null && _inverse == INVERSE_NONE && _fkOid == Mappings.FKOID_ALL) {
            sel.select(_fk.getColumns(), super.getSelectJoins(sel));
            return 0;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // use the eager batched result if there is one
        Result batch = null;
        // The batched result exists only if select took the eager batch path, so it is checked
        // before the foreign key columns.
        if (fetch.getEagerFetchMode() != 0)
            batch = res.getBatchedResult(this);
        if (batch != null) {
            sm.storeObject(getIndex(), store.load(getTypeMapping(), fetch,
                batch));
            return;
        }

        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);
        if (_inverse == INVERSE_NONE && _fkOid == Mappings.FKOID_ALL) {
            // An oid that is already loaded is kept, and the result is not read again.
            if (sm != null && sm.getIntermediate(getIndex()) != null)
                return;

            // look for fk columns in result; if we don't have them, we can't
            // set the instance based only on oid
            ClassMapping relMapping = getTypeMapping();
            Column[] cols = _fk.getColumns();
            boolean selected = true;
            // Stops at the first missing column; partly selected columns count as unselected.
            for (int i = 0; selected && i < cols.length; i++)
                selected = res.contains(cols[i]);
            if (!selected)
                return;

            // don't load actual instances at this time, just wait until
            // explicitly loaded to do so
            Object oid = relMapping.getObjectId(res, _fk);
            // A null oid means the relation is empty, so null is stored at once and no later load
            // is needed.
            if (oid == null)
                sm.storeObject(getIndex(), null);
            else
                sm.setIntermediate(getIndex(), oid);
            return;
        }
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch) throws SQLException {
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);
        // The owner-oid select below also covers _fkOid FKOID_ALL when no intermediate oid is
        // stored.
        if (_fkOid == Mappings.FKOID_ALL) {
            // load instance by the intermediate oid
            Object oid = sm.getIntermediate(getIndex());
            if (oid != null) {
                Object val = store.load(oid, fetch);
                // A dangling key is logged and null is stored, so the field still counts as
                // loaded.
                if (val == null) {
                    Log log = store.getConfiguration().getLog("kodo.Runtime");
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("orphaned-key", this,
                            sm.getObjectId(false, true), oid));
                }
                sm.storeObject(getIndex(), val);
                return;
            }
        }

        // select instance based on owner's oid
        Select sel = new Select(store.getConfiguration());
        super.wherePrimaryKey(sel, sm);
        Joins joins = null;
        // For the inverse case no join is added; the select is over the related mapping restricted
        // by the owner primary key.
        if (_inverse == INVERSE_NONE) {
            joins = sel.newJoins();
            joins.joinRelation(getName(), _fk, false, false);
        }
        int subs = (_clsCriteria) ? 1 : 3;
        sel.select(getTypeMapping(), subs, store, fetch, 1,
            joins);

        // load the first res, if it exists
        Result res = store.getResult(sel);
        try {
            Object val = null;
            // Only the first row is used; more matching rows are ignored.
            if (res.next())
                val = store.load(getTypeMapping(), fetch, res);
            sm.storeObject(getIndex(), val);
        } finally {
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // not a legitimate projection type
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // not a legitimate projection type
        throw new FatalInternalException();
    }

    public void insert(KodoStateManager sm, RowManager rm) throws SQLException {
        // the inverse owner field maintains the relation
        if (_inverse == INVERSE_FIELD)
            return;

        ClassMapping relMapping = getTypeMapping();
        if (_inverse == INVERSE_COLUMNS) {
            // For column-tracked inverses the columns live in the related object's row, which is
            // updated to point back at sm.
            updateInverse(sm, rm, sm, relMapping);
            return;
        }

        KodoPersistenceManager pm = sm.getPersistenceManager();
        KodoStateManager relState = pm.getStateManager(sm.fetchObject(
            getIndex()));
        Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
        if (row != null) 
            row.setForeignKey(_fk, relState);
    }

    public void update(KodoStateManager sm, RowManager rm) throws SQLException {
        // the inverse owner field maintains the relation
        if (_inverse == INVERSE_FIELD)
            return;

        ClassMapping relMapping = getTypeMapping();
        if (_inverse == INVERSE_COLUMNS) {
            // does it look like we need to explicitly null the columns?
            if (canNullInverseColumns())
                nullInverse(sm, rm, relMapping);
            updateInverse(sm, rm, sm, relMapping);
            return;
        }

        KodoPersistenceManager pm = sm.getPersistenceManager();
        KodoStateManager relState = pm.getStateManager(sm.fetchObject(
            getIndex()));
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            row.setForeignKey(_fk, relState);
    }

    public void delete(KodoStateManager sm, RowManager rm) throws SQLException {
        // the inverse owner field maintains the relation
        if (_inverse == INVERSE_FIELD)
            return;

        ClassMapping relMapping = getTypeMapping();
        if (_inverse == INVERSE_COLUMNS) {
            if (canNullInverseColumns()) {
                // clear the reference in the loaded related object;
                // otherwise null out the columns wholesale
                if (sm.getLoaded().get(getIndex()))
                    updateInverse(sm, rm, null, relMapping);
                else
                    nullInverse(sm, rm, relMapping);
            }
            return;
        }

        super.delete(sm, rm);
        // Delete action ACTION_EXCEPTION needs the foreign key in the delete row so the related
        // row can be handled, so an unloaded field is loaded;
        // no related object means nothing to set.
        if (_fk.getDeleteAction() == ForeignKey.ACTION_EXCEPTION) {
            KodoPersistenceManager pm = sm.getPersistenceManager();
            KodoStateManager relState
                = pm.getStateManager(sm.fetchField(getIndex(), true));
            if (relState != null) {
                Row row = super.getJoinedRow
                    (rm, Row.ACTION_DELETE, sm, false);
                row.setForeignKey(_fk, relState);
            }
        }
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        if (_inverse == INVERSE_NONE) {
            Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, true);
            if (row != null)
                row.setForeignKey(_fk, null);
        }
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        if (_inverse == INVERSE_NONE)
            super.delete(sm, rm);
    }

    /**
     * Null out elem's columns.
     */
    private void nullInverse(KodoStateManager sm, RowManager rm, 
        ClassMapping relMapping)
        throws SQLException {
        // The bulk row updates every related row that matches the ref foreign key condition, not
        // one row per instance.
        Row row = rm.getAllRows(relMapping.getTable(), Row.ACTION_UPDATE);
        super.setRefForeignKey(null, row);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    /**
     * Update the inverse related object with the given state manager in
     * this field.
     */
    private void updateInverse(KodoStateManager sm, RowManager rm,
        KodoStateManager refState, ClassMapping relMapping)
        throws SQLException {
        KodoPersistenceManager pm = sm.getPersistenceManager();
        KodoStateManager inverseState = pm.getStateManager(sm.
            fetchObject(getIndex()));
        // Deleted related objects are skipped because their row is going away; new ones get an
        // insert row instead of an update.
        if (inverseState != null && !inverseState.isDeleted()) {
            Row row;
            int action = Row.ACTION_UPDATE;
            if (inverseState.isNew())
                action = Row.ACTION_INSERT;

            row = rm.getRow(relMapping.getTable(), action, inverseState, 
                true);
            if (action == Row.ACTION_UPDATE)
                row.wherePrimaryKey(inverseState);

            super.setRefForeignKey(refState, row);
        }
    }

    /**
     * Return true if the inverse reference columns may be nulled.
     */
    private boolean canNullInverseColumns() {
        // field-controlled relations are never nulled here
        if (getInverseOwner() != null)
            return false;

        // non-nullable, defaulted or high-priority columns can't be nulled
        Column[] cols = getRefForeignKey().getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].isNotNull() || cols[i].getDefault() != null
                || cols[i].getPriority() > 20)
                return false;
        }
        return true;
    }
}
