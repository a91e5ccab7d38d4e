/*
 * Maps a collection or array field whose elements are persistent objects to a join table. Each row
 * of that table holds a reference key back to the owner, handled by the superclass, and the
 * element key _fk to the element table's primary key. The mapping is built in one of three ways:
 * from stored mapping info, by creating a fresh table, or by reusing an inverse owner's table with
 * the two keys swapped. reverseMap detects such tables in an existing schema and creates paired
 * Set fields. At runtime, reads join along _fk, and insert, update and delete write join rows
 * through secondary rows only on the side without an inverse owner.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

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
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Mapping from a collection field to a join table
 * containing many-to-many data.
 */
public class ManyToManyFieldMapping 
    extends AbstractCollectionFieldMapping {

    /**
     * Mapping type name for a many-to-many collection field mapping.
     */
    public static final String TYPE = "many-many";

    // <extension>  attribute names
    static final String ATTR_ELEMCOL = "element-column";
    static final String ATTR_ELEMCONST = "element-constant";

    /**
     * Element key from the join table to the element table's primary key; null until
     * fromMappingInfo, map or setForeignKey assigns it, and most runtime methods dereference it
     * without a check.
     */
    private ForeignKey _fk = null;

    public ManyToManyFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key to the element.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Stored as given; map() uses it on an inverse field to take the owning side's reference key
     * as this side's element key.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * The element key is written under the "element" prefix, the same prefix fromMappingInfo reads
     * back.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "element", _fk);
    }

    /**
     * Validates the element and inverse types, lets the superclass resolve the table and reference
     * key, then resolves the element key from the join table to the element class's table.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only collections whose element type code is PC can use a join table.
        if (getElementTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping("not-fco-coll", this,
                manyToManyFieldMappingClass == null ? 
                    (manyToManyFieldMappingClass = 
                    classForName("kodo.jdbc.meta.ManyToManyFieldMapping")) :
                    manyToManyFieldMappingClass);
        // An inverse field, when present, must itself be an array or collection of persistent
        // elements, or mapping fails.
        FieldMapping inverseField = getInverseOwnerMapping();
        if (inverseField != null && !isFirstClassCollection(inverseField))
            throw Mappings.invalidMapping("bad-inverse", this,
                manyToManyFieldMappingClass == null ? 
                       (manyToManyFieldMappingClass = 
                    	classForName("kodo.jdbc.meta.ManyToManyFieldMapping")) :
                 manyToManyFieldMappingClass);
        // The third argument is true only when this side has no inverse owner.
        super.fromMappingInfo(info, adapt, inverseField == null);

        Table table = assertTable(getTable());
        Table toTable = assertTable(getElementTypeMapping().getTable());
        ForeignKey fk = Mappings.getForeignKey(this, info, "element", table, 
            toTable);
        _fk = fk;

        // Index checks and delete-action changes are applied only when adapting. The delete action
        // is copied only when nonzero, so zero leaves the key's existing action untouched.
        if (adapt) {
            Mappings.checkIndex(this, getName(), getElementIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);
            if (getElementDeleteAction() != 0) {
                _fk.setDeleteAction(getElementDeleteAction());
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    /**
     * Registers the two extension attribute names on top of the superclass's so mapping info
     * accepts them.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_ELEMCOL);
        attrs.add(ATTR_ELEMCONST);
    }

    /**
     * Returns false when this field, or its inverse, is not an array or collection of persistent
     * elements. With an inverse it shares the inverse's table; otherwise it creates a new join
     * table, its reference key and element columns.
     */
    public boolean map() {
        if (!isFirstClassCollection(this))
            return false;

        FieldMapping relField = getInverseOwnerMapping();
        if (relField != null) {
            if (!isFirstClassCollection(relField))
                return false;
            // An inverse field may not declare ordering of value TRUE, since only the owning side
            // writes join rows and could keep an order column.
            if (getOrdered() == Mappings.TRUE)
                throw Mappings.invalidMapping("owner-order", this,
                    manyToManyFieldMappingClass == null ? 
                    	   (manyToManyFieldMappingClass = 
                    	    classForName("kodo.jdbc.meta.ManyToManyFieldMapping")) :
                    manyToManyFieldMappingClass);

            // The cast requires the inverse field to be mapped by this class.
            ManyToManyFieldMapping mmm = (ManyToManyFieldMapping) relField;
            // The inverse side never asks for an order column.
            super.map(mmm.getTable(), false);
            // Keys are swapped: this side's reference key is the inverse's element key, and its
            // element key is the inverse's reference key.
            setRefForeignKey(mmm.getForeignKey());
            setForeignKey(mmm.getRefForeignKey());
            return true;
        }

        DBDictionary dict = getDBDictionary();
        Table ownerTable = getOwnerTable();
        // The table name uses at most five leading characters of the owner table name; e.g. owner
        // "EMPLOYEE" and field "projects" give "EMPLO_projects" before the dictionary makes it
        // valid, while owner "AB" is kept whole.
        String tableName = ownerTable.getName();
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = getDBDictionary().getValidTableName(tableName + "_"
            + getName(), ownerTable.getSchema());
        // The join table goes in the owner table's schema.
        Table table = ownerTable.getSchema().addTable(tableName);
        // An order column is requested for type code ARRAY or any List type; Set and other
        // collections get none.
        boolean order = (getTypeCode() == JDOTypes.ARRAY ||
            (listClass == null ? 
                 (listClass = classForName("java.util.List")) :
                 listClass).isAssignableFrom(getType()));
        // When the superclass reports false, mapping stops before any reference or element key is
        // created.
        if (!super.map(table, order))
            return false;
        // The reference key back to the owner is created before the element columns.
        createRefForeignKey(table);

        ClassMapping relMapping = getElementTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_element", table, relMapping.getTable()));
        // One join column per element primary key column, named field name, underscore, key column
        // name (field "projects", key "ID" gives "projects_ID"), copying type, size and decimal
        // digits so the join compares like columns.
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(getName() + "_"
                + pkCols[i].getName(), table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        int deleteAction = getElementDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        // The deferred flag is set whether or not a delete action was copied.
        fk.setDeferred(isElementDeleteActionDeferred());
        _fk = fk;

        // A new table asks for the index with Mappings.TRUE, where fromMappingInfo passes
        // Mappings.DEFAULT.
        Mappings.checkIndex(this, getName(), getElementIndexed(),
            _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    /**
     * Whether the given field's type code and element type code allow
     * it to be mapped to a join table.
     */
    private static boolean isFirstClassCollection(FieldMetaData fmd) {
        // Type codes ARRAY and COLLECTION are the two collection kinds accepted,
        // each requiring element type code PC.
        if (fmd.getTypeCode() != JDOTypes.ARRAY &&
            fmd.getTypeCode() != JDOTypes.COLLECTION)
            return false;
        return fmd.getElementTypeCode() == JDOTypes.PC;
    }

    /**
     * For every unmapped table that qualifies as a join table, and whose two key targets both have
     * class mappings, a Set field is added on each class. When both succeed, the second becomes
     * the inverse of the first, so only the first writes join rows.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // look through the schema to see if there are any join tables;
        // a join table has 2 foreign keys and no other columns
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // skip tables that already have a class
                if (tool.getClassMapping(tabs[j]) != null)
                    continue;

                if (isJoinTable(tabs[j], tool)) {
                    ForeignKey[] fks = tabs[j].getForeignKeys();

                    // Indexes 0 and 1 exist because isJoinTable requires exactly two foreign keys.
                    ClassMapping mapping1 = tool.getClassMapping
                        (fks[0].getPrimaryKeyTable());
                    ClassMapping mapping2 = tool.getClassMapping
                        (fks[1].getPrimaryKeyTable());
                    if (mapping1 == null || mapping2 == null)
                        continue;

                    // The first key is the owner reference and the second the element key; the
                    // second call swaps them for the other class.
                    FieldMetaData fmd1 = reverseMap(fks[0], fks[1], mapping1,
                        mapping2, tool);
                    FieldMetaData fmd2 = reverseMap(fks[1], fks[0], mapping2,
                        mapping1, tool);

                    if (fmd1 != null && fmd2 != null)
                        fmd2.setInverseOwner(fmd1.getName());
                }
            }
        }
    }

    /**
     * Whether the given table is a many-to-many join table.
     */
    public static boolean isJoinTable(Table table, ReverseMappingTool tool) {
        // if there's a primary key, and the flag isn't set, assume 
        // this isn't a join table
        if (!tool.getPrimaryKeyOnJoin() && table.getPrimaryKey() != null)
            return false;

        // Passes only with exactly two foreign keys, neither already counted as referenced, whose
        // columns together equal the table's column count; e.g. keys of 2 and 1 columns on a
        // 3-column table pass, and one extra data column fails.
        ForeignKey[] fks = table.getForeignKeys();
        if (fks.length != 2 || fks[0].getRefCount() > 0
            || fks[1].getRefCount() > 0)
            return false;
        if (fks[0].getColumns().length + fks[1].getColumns().length
            != table.getColumns().length)
            return false;
        return true;
    }

    /**
     * Reverse map the specified foreign keys.
     */
    private FieldMetaData reverseMap(ForeignKey ref, ForeignKey fk,
        ClassMapping parent, ClassMapping rel, ReverseMappingTool tool) {
        // The field is named by the tool from the related class and the element key, typed
        // java.util.Set, with element type set to the related class and element type code PC.
        Class cls = rel.getDescribedType();
        String name = tool.getRelationName(cls, true, fk, false,
            parent);
        FieldMetaData meta = tool.newFieldMetaData(name,
            setClass == null ? (setClass = classForName("java.util.Set")) : setClass,
            parent);
        meta.setDeclaredElementType(cls);
        meta.setDeclaredElementTypeCode(JDOTypes.PC);

        ManyToManyFieldMapping mapping = new ManyToManyFieldMapping(meta);
        mapping.setRefForeignKey(ref);
        mapping.setForeignKey(fk);

        // A null result, when the tool declines the mapping, stops reverseMap from linking an
        // inverse.
        if (tool.addFieldMapping(mapping, parent))
            return meta;
        return null;
    }

    /**
     * Marks the element key and its columns as referenced, which raises the reference count that
     * isJoinTable checks.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _fk.ref();
        _fk.refColumns();
    }

    /**
     * This mapping's columns are the element key's columns in the join table.
     */
    public Column[] getColumns() {
        return _fk.getColumns();
    }

    /**
     * Element values are converted against the element table's primary key columns that _fk points
     * to.
     */
    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public void joinRelation(Joins joins) {
        joins.joinRelation(getName(), _fk, false, false);
    }

	/**
	 * Large result set fields are never eagerly selected, and a null batch select means no batched
	 * read is added. The owner's primary key is selected so batched rows can be matched back to
	 * owners, then joins run from owner to join table to element.
	 */
	public void selectEager(Select sel,
							KodoStateManager stateManager,
							JDBCStoreManager store,
							JDBCFetchConfiguration fetch) {
		if (isLRS())
			return;

		// elements are loaded through a batched select
		sel = sel.batchSelect(this, getElementTypeMapping(), 2);
		if (sel == null)
			return;

		// select the owner's primary key and join through to the elements
		sel.selectPrimaryKey(getNonVirtualOwner());
		Joins joins = sel.newJoins();
		joins.setVariable("*");
		join(joins);
		
		// Ordering by the order column returns elements in the sequence in which insert and update
		// numbered them.
		if (getOrderColumn() != null) {
			sel.select(getOrderColumn(), joins);
			sel.orderBy(getOrderColumn(), true, joins);
		}

		joinRelation(joins);
		sel.select(getElementTypeMapping(), 3,
					store, fetch, 2, joins);
	}

    /**
     * Each projected value is an element object loaded from the current result row.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) 
        throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    /**
     * After the superclass load, a field that is not a large result set and is still unloaded,
     * with eager fetch mode 2 (the mode selectEager passes to batchSelect), is filled from the
     * batched result.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) 
        throws SQLException {
        super.load(sm, store, fetch, res);

        // if the field is still unloaded, load it from the batched
        // eager result
        if (!isLRS()
             && fetch.getEagerFetchMode() == 2
             && !sm.getLoaded().get(getIndex()))
        {
        	loadBatchedResult(sm, store, fetch, res, this);
        }
    }

    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) 
        throws SQLException {
        // Restricts rows to this owner's primary key, joins along _fk to the element, and selects
        // the element with eager value 1 for large result sets and 2 otherwise. Large result sets
        // use the store's fetch-configured result.
        Select sel = new Select(store.getConfiguration());
        super.wherePrimaryKey(sel, sm);
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        int eager = (isLRS()) ? 1 : 2;
        sel.select(getElementTypeMapping(), 3,
            store, fetch, eager, joins);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }

        if (isLRS())
            return store.getResult(sel, fetch);
        return store.getResult(sel);
    }

    /**
     * Only the side without an inverse owner writes join rows; an inverse field's rows come from
     * its owner.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        if (getInverseOwner() == null)
            insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Insert the given values into the join table.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        // A null or empty value writes nothing. One insert row is reused: the owner key is set
        // once, then each element's key and position are set and flushed, so a list [a, b, c]
        // stores order values 0, 1 and 2.
        Collection coll;
        // Type code ARRAY values are turned into a collection first; other values are assumed to
        // already be a Collection.
        if (getTypeCode() == JDOTypes.ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;
        if (coll == null || coll.size() == 0)
            return;

        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        KodoPersistenceManager pm = sm.getPersistenceManager();
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++) {
            row.setForeignKey(_fk, pm.getStateManager(itr.next()));
            if (getOrderColumn() != null)
                row.setInt(getOrderColumn(), idx);
            rm.flushSecondaryRow(row);
        }
    }

    /**
     * The inverse side writes nothing. Incremental changes are used only when the value is a proxy
     * owned by this state manager for this field with a tracker that is tracking; otherwise every
     * row is deleted and the whole value reinserted.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        if (getInverseOwner() != null)
            return;

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // if we can track changes, update incrementally
        if (ct != null && ct.isTracking()) {
            KodoPersistenceManager pm = sm.getPersistenceManager();

            // remove old elements
            Collection rem = ct.getRemoved();
            // Each removed element flushes a delete matching both the owner key and that element's
            // key.
            if (rem.size() > 0) {
                Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
                super.whereRefForeignKey(sm, delRow);
                for (Iterator itr = rem.iterator(); itr.hasNext();) {
                    delRow.whereForeignKey(_fk, pm.getStateManager(itr.next()));
                    rm.flushSecondaryRow(delRow);
                }
            }

            // add new elements
            Collection add = ct.getAdded();
            if (add.size() > 0) {
                Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
                super.setRefForeignKey(sm, addRow);
                // New rows continue the tracker's sequence: next sequence 5 with two additions
                // writes 5 and 6 and stores 7.
                int seq = ct.getNextSequence();
                for (Iterator itr = add.iterator(); itr.hasNext(); seq++) {
                    addRow.setForeignKey(_fk, pm.getStateManager(itr.next()));
                    if (getOrderColumn() != null)
                        addRow.setInt(getOrderColumn(), seq);
                    rm.flushSecondaryRow(addRow);
                }
                ct.setNextSequence(seq);
            }
        } else {
            // rebuild collection
            delete(sm, rm);
            insert(sm, rm, obj);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // A single all-rows delete removes every join row whose reference key matches this owner.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Clearing or deleting an embedded owner also removes its join rows, after the superclass
        // step.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Same join-row removal as nullEmbedded, after the superclass's embedded delete.
     */
    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
    
    /**
     * Shortcut for <code>Class.forName</code> that transforms a 
     * <code>ClassNotFoundException</code> into a 
     * <code>NoClassDefFoundError</code>.
     */
    static Class classForName(String className) {
        try {
            // Any lookup failure becomes an error, so callers need no checked-exception handling.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // cached results of classForName()
    static Class manyToManyFieldMappingClass;
    /**
     * Both caches stay null until their first use, when the inline ternaries fill them.
     */
    static Class listClass;
    static Class setClass;
}
