/*
 * Maps a collection or array field whose persistence-capable elements point back at their owner
 * through foreign key columns in the element's own table. map() and fromMappingInfo accept the
 * field only when those columns live in the element table, and map() takes the table and foreign
 * key from the inverse one-to-one field. Reads select element rows that match the owner's primary
 * key, either joined into the owner's select or as a separate select, sorted by the order column
 * when there is one. Writes change the element rows: insert and update set each element's
 * reference columns and position, and delete nulls the reference columns when they allow it.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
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
 * Mapping for "one-many" association.  Supports insert/update/delete actions,
 * as well as full eager/lazy joining.
 */
public class OneToManyFieldMapping
    extends AbstractCollectionFieldMapping
{
    public static final String TYPE = "one-many";

    /**
     * Attribute name that toMappingInfo writes and fromMappingInfo reads for the class-criteria
     * flag; addMappingInfoAttributes also lists it.
     */
    static final String ATTR_CLASSCRIT = "class-criteria";

    /**
     * When true, selectEager and getResult pass subclass mode 1 instead of 3 when they select the
     * element mapping.
     */
    private boolean _clsCriteria = false;

    public OneToManyFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Return whether class criteria were hooked into this relation.
     */
    public boolean getClassCriteria() {
        return _clsCriteria;
    }

    /**
     * Set whether class criteria were hooked into this relation.
     */
    public void setClassCriteria(boolean clsCriteria) {
        _clsCriteria = clsCriteria;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        if ( this._clsCriteria ) {
            info.addAttribute( ATTR_CLASSCRIT, "true" );
        }
    }

    /**
     * Rejects non-persistence-capable elements before the superclass reads the mapping info, then
     * checks the table rule below.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // elements must be persistence-capable
        if (getElementTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping("not-fco-coll", this,
                oneToManyFieldMappingClass == null
                    ? (oneToManyFieldMappingClass = classForName(
                    "kodo.jdbc.meta.OneToManyFieldMapping"))
                    : oneToManyFieldMappingClass);

        super.fromMappingInfo(info, adapt, true);

        // foreign table must be same as element type table
        Table refTable = getRefForeignKey().getTable();
        // Element rows are what insert, update and delete rewrite, so the referencing columns must
        // sit in the element class's table.
        if (!refTable.equals(getElementTypeMapping().getTable()))
            throw Mappings.invalidMapping("bad-ref-fk", this,
                    oneToManyFieldMappingClass == null
                        ?(oneToManyFieldMappingClass =
                        classForName("kodo.jdbc.meta.OneToManyFieldMapping"))
                        : oneToManyFieldMappingClass);
        // Only the exact string "true" turns the flag on; a missing attribute or any other text
        // such as "TRUE" leaves it false.
        this._clsCriteria = "true".equals( info.getAttribute(
        		ATTR_CLASSCRIT ) );
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add( ATTR_CLASSCRIT );
    }

    /**
     * Returns false, leaving the field to another mapping, unless the field is an array or
     * collection of persistence-capable elements whose inverse owner is a persistence-capable
     * field. For example, a List field whose inverse Item.owner is one-to-one is mapped as
     * ordered, while a Set field is mapped unordered.
     */
    public boolean map() {
        // only regard field as one-many if it is an array or
        // collection of persistence-capable elements
        if (getTypeCode() != JDOTypes.ARRAY
            && getTypeCode() != JDOTypes.COLLECTION)
            return false;
        if (getElementTypeCode() != JDOTypes.PC)
            return false;

        FieldMapping relField = getInverseOwnerMapping();
        if (relField == null || relField.getTypeCode() != JDOTypes.PC)
            return false;

        // The cast relies on type code PC on the inverse field meaning it is mapped one-to-one.
        OneToOneFieldMapping oom = (OneToOneFieldMapping)relField;
        Table table = oom.getTable();
        // arrays and lists keep their element order
        boolean order = getTypeCode() == JDOTypes.ARRAY || (listClass == null?(listClass =classForName("java.util.List")):listClass).isAssignableFrom(getType());
        if (!super.map(table, order)) {
            return false;
        }
        // Sharing the inverse's foreign key means both sides of the relation read and write the
        // same columns.
        setRefForeignKey(oom.getForeignKey());

        return true;
    }

    /**
     * Does nothing unless the tool enables one-to-many relations. For each one-to-one field of
     * each mapped table, adds a one-many field to the class whose table that field's foreign key
     * references.
     */
    public void reverseMap(final SchemaGroup schema,
        final ReverseMappingTool tool) {
        if (!tool.getOneToManyRelations())
            return;

        final Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            final Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                final ClassMapping relMapping = tool.getClassMapping(tabs[j]);
                if (relMapping == null)
                    continue;

                final FieldMapping[] fields =
                    relMapping.getDeclaredFieldMappings();
                for (int k = 0; k < fields.length; k++) {
                    if (fields[k] instanceof OneToOneFieldMapping) {
                        final OneToOneFieldMapping oom = (OneToOneFieldMapping)
                            fields[k];
                        final ClassMapping mapping =
                            tool.getClassMapping(oom.getForeignKey().
                                getPrimaryKeyTable());
                        reverseMap((OneToOneFieldMapping) fields[k], mapping,
                            tool);
                    }
                }
            }
        }
    }

    /**
     * Builds the new field as a java.util.Set of the one-to-one owner's class, names it through
     * the tool and records the one-to-one field as its inverse owner, so writes through the new
     * field never set the reference columns themselves.
     */
    private void reverseMap(final OneToOneFieldMapping inverse,
        final ClassMapping parent, final ReverseMappingTool tool) {
        final Class cls = inverse.getOwner().getDescribedType();
        final String name = tool.getRelationName(cls, true,
            inverse.getForeignKey(), true, parent);
        final FieldMetaData meta = tool.newFieldMetaData(name,
            setClass == null?(setClass = classForName("java.util.Set")):setClass, parent);

        meta.setDeclaredElementType(cls);
        meta.setDeclaredElementTypeCode(JDOTypes.PC);
        meta.setInverseOwner(inverse.getName());

        OneToManyFieldMapping mapping = new OneToManyFieldMapping(meta);
        mapping.setRefForeignKey(inverse.getForeignKey());
        tool.addFieldMapping(mapping, parent);
    }

    /**
     * The field's values are element identities, so the element class's primary key columns stand
     * for it.
     */
    public Column[] getColumns() {
        return getElementTypeMapping().getPrimaryKeyColumns();
    }

    /**
     * Converts an element to its datastore form using the element mapping's primary key columns.
     */
    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getElementTypeMapping();
        return typeMapping.getDataStoreValue(val,
            typeMapping.getPrimaryKeyColumns());
    }

    /**
     * Join to the field value.
     */
    public void join(Joins joins) {
        joins.joinRelation(getName(), getRefForeignKey(), true, true);
    }

    /**
     * Adds the whole relation to an owner select, so the elements load with the owner. Large
     * result set fields skip this and load through getResult instead.
     */
    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        if (isLRS())
            return;

        // batched select?
        sel = sel.batchSelect(this, getElementTypeMapping(),
            2);
        // A null batch select means nothing is to be joined here, so the select is left unchanged.
        if (sel == null)
            return;

        // select owner primary key
        sel.selectPrimaryKey(getNonVirtualOwner());

        // select whole relation
        Joins joins = sel.newJoins();
        joins.setVariable("*");
        join(joins);

        // The order column is both selected and sorted on, so the elements come back in their
        // stored positions.
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn(), joins);
            sel.orderBy(getOrderColumn(), true, joins);
        }

        // select all joinable subclasses, unless a class-criteria was hooked in
        int subs = _clsCriteria ? 1 : 3;

        // select items
        sel.select(getElementTypeMapping(), subs, store, fetch,
            2, joins);
    }

    /**
     * Builds one element instance from the current result row.
     */
    public Object loadProjection (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    /**
     * After the base load, batched joined rows are read only for non-LRS fields, when the eager
     * fetch mode is 2, and when this field is not already marked loaded.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        super.load(sm, store, fetch, res);
        if (isLRS() || fetch.getEagerFetchMode()
                != 2
            || sm.getLoaded().get(getIndex()))
            return;

        loadBatchedResult(sm, store, fetch, res, this);
    }

    /**
     * Selects the element rows for one owner, restricted by that owner's primary key. Only the LRS
     * path passes the fetch configuration to store.getResult.
     */
    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        Select sel = new Select(store.getConfiguration());

        super.wherePrimaryKey(sel, sm);

        // no eager fetching for lrs results
        int eager = isLRS() ? 1
            : 2;

        // select all joinable subclasses, unless a class-criteria was hooked in
        int subs = _clsCriteria ? 1 : 3;

        sel.select(getElementTypeMapping(), subs, store, fetch, eager);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }

        if (isLRS())
            return store.getResult(sel, fetch);
        return store.getResult(sel);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);

        // elements only need updating when unidirectional or ordered
        if (getInverseOwner() == null || getOrderColumn() != null)
            insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Arrays are first turned into a collection. A null or empty value writes nothing. Positions
     * follow iteration order from zero, so three elements get order values 0, 1 and 2.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll;
        if (getTypeCode() == JDOTypes.ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;
        if (coll == null || coll.size() == 0)
            return;

        // set each element's foreign key to point to us
        ClassMapping relMapping = getElementTypeMapping();
        KodoPersistenceManager pm = sm.getPersistenceManager();

        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            updateInverse(pm, itr.next(), relMapping, rm, sm, idx);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // if bidirectional and unordered, there is no additional work
        if (getInverseOwner() != null && getOrderColumn() == null)
            return;

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The change tracker is used only when the proxy is owned by this state manager at this
        // field index. A proxy that belongs to another object or field falls back to the full
        // rewrite below.
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // Without tracked changes, every element is unlinked and then written again, which also
        // renumbers the positions from zero.
        if (ct == null || !ct.isTracking()) {
            // for non-tracking changes, do the simple remove/add
            delete(sm, rm);
            insert(sm, rm, obj);
            return;
        }

        ClassMapping relMapping = getElementTypeMapping();
        KodoPersistenceManager pm = sm.getPersistenceManager();

        // if we can null out the columns, unlink the removed elements
        if (canNullInverseColumns()) {
            // Removed elements are passed a null state manager, so their reference columns are set
            // to null. Their order column, if any, gets 0.
            Collection rem = ct.getRemoved();
            for (Iterator itr = rem.iterator(); itr.hasNext();)
                updateInverse(pm, itr.next(), relMapping, rm, null, 0);
        }

        // do updates for the added elements
        Collection add = ct.getAdded();
        // Added elements are numbered on from the tracker's next sequence, so existing positions
        // are not rewritten. If the next sequence is 5, two added elements get 5 and 6, and 7 is
        // stored for next time.
        int seq = ct.getNextSequence();
        for (Iterator itr = add.iterator(); itr.hasNext(); seq++)
            updateInverse(pm, itr.next(), relMapping, rm, sm, seq);
        ct.setNextSequence(seq);
    }

    /**
     * Issues one update across all element rows that reference this owner, setting those columns
     * to null. When the columns cannot be nulled, nothing is written, and a later insert only
     * overwrites the elements that are still present.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // if there isn't a reverse mapping, then columns are foreign keys
        // in the relation table, so null them out
        if (canNullInverseColumns()) {
            ClassMapping relMapping = getElementTypeMapping();
            Row row = rm.getAllRows(relMapping.getTable(), Row.ACTION_UPDATE);

            super.setRefForeignKey(null, row);
            super.whereRefForeignKey(sm, row);
            rm.flushAllRows(row);
        }
    }

    /**
     * After the base handling, unlinks the elements whose rows point at this owner.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Same unlinking as nullEmbedded, done after the base delete handling.
     */
    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Writes one element's reference columns and position into its row. Null elements and elements
     * already marked deleted are skipped.
     */
    private void updateInverse(KodoPersistenceManager pm, Object inverse,
        ClassMapping relMapping, RowManager rm, KodoStateManager sm, int idx)
        throws SQLException {
        if (inverse == null || JDOHelper.isDeleted(inverse))
            return;

        KodoStateManager inverseState = pm.getStateManager(inverse);
        // ACTION_INSERT for unflushed new elements, ACTION_UPDATE for the rest
        int action = (inverseState.isNew() && !inverseState.isFlushed())
            ? Row.ACTION_INSERT : Row.ACTION_UPDATE;
        Row row = rm.getRow(relMapping.getTable(), action, inverseState, true);
        // Update rows are matched by the element's primary key. Insert rows create the element
        // row, so they need no condition.
        if (action == Row.ACTION_UPDATE)
            row.wherePrimaryKey(inverseState);
        // When the relation is bidirectional, the inverse field writes the reference itself, so
        // only the order column is set here.
        if (getInverseOwner() == null)
            super.setRefForeignKey(sm, row);

        // set the ordering column, if any
        if (getOrderColumn() != null)
            row.setInt(getOrderColumn(), idx);
    }

    private boolean canNullInverseColumns() {
        // only unidirectional relations whose columns allow nulls, have no
        // defaults and no raised priority can be nulled out
        if (getInverseOwner() != null)
            return false;

        // A single failing column rejects the whole key. A key with no columns passes.
        Column[] cols = getRefForeignKey().getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].isNotNull() || cols[i].getDefault() != null
                    || cols[i].getPriority() > 20)
                return false;
        }
        return true;
    }

    /**
     * Class objects are cached here on first use through classForName.
     */
    private static Class oneToManyFieldMappingClass = null;
    private static Class listClass = null;
    private static Class setClass = null;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an unchecked Error, so callers need no
     * throws clause.
     */
    static Class classForName(String className) {
        try {return Class.forName(className);}
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
