/*
 * Maps a collection field whose elements are value types to a table of its own, and both
 * fromMappingInfo and map refuse element types that Mappings.isValue rejects. Reverse mapping
 * scans schema tables that have no class mapping and pass isCollectionTable, then adds a Set field
 * to the class mapped by the table that the single foreign key points to. Eager loading adds a
 * batch select joined to the collection table. load reads the batched result only in eager fetch
 * mode 2, when the field is neither LRS nor already loaded. Column storage and writes come from
 * ColumnCollectionFieldMapping.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Set;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for collections of value types. Supports ordered collections.
 *
 */
public class CollectionFieldMapping
    extends ColumnCollectionFieldMapping {

    public static final String TYPE = "collection";

    /**
     * Constructor. Supply managed field.
     */
    public CollectionFieldMapping(FieldMetaData field) {
        super(field);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The element check runs before the superclass reads any mapping info, so a non-value
        // element type fails with "not-val-coll" rather than with a column error.
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-coll", this,
                CollectionFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // make sure this is a value type
        if (!Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tables;
        ForeignKey[] fks;
        ClassMapping cls;
        for (int i = 0; i < schemas.length; i++) {
            tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                // Tables already mapped to a class are skipped, as are tables whose foreign-key
                // shape doesn't fit a value collection.
                if (tool.getClassMapping(tables[j]) != null
                    || !isCollectionTable(tables[j], tool))
                    continue;
                fks = tables[j].getForeignKeys();
                // isCollectionTable has ensured there is exactly one foreign key, so fks[0] links
                // to the owner; if its primary-key table has no class mapping, no field is
                // created.
                cls = tool.getClassMapping(fks[0].getPrimaryKeyTable());
                if (cls != null)
                    reverseMap(tables[j], cls, tool);
            }
        }
    }

    /**
     * Return true if the given table represents a field collection.
     */
    public static boolean isCollectionTable(Table table, ReverseMappingTool
        tool) {
        // A table with a primary key qualifies only when the tool's getPrimaryKeyOnJoin setting is
        // on.
        if (!tool.getPrimaryKeyOnJoin() && table.getPrimaryKey() != null)
            return false;
        ForeignKey[] fks = table.getForeignKeys();
        // There must be exactly one foreign key, and nothing may reference it yet (ref count 0).
        if (fks.length != 1 || fks[0].getRefCount() > 0)
            return false;
        // Every column but one must be in the foreign key. With columns OWNER_ID and VAL and a
        // one-column key, 1 == 2 - 1 passes; adding an ORDER column gives 1 != 3 - 1, so the table
        // is rejected.
        if (fks[0].getColumns().length != table.getColumns().length - 1)
            return false;
        return true;
    }

    /**
     * Add a new <code>CollectionFieldMapping</code> for the given table.
     */
    private void reverseMap(Table table, ClassMapping parent,
        ReverseMappingTool tool) {
        // the data column is the first one that isn't part of the foreign key
        ForeignKey fk = table.getForeignKeys()[0];
        Column[] cols = table.getColumns();
        Column dataCol = null;
        // The loop stops at the first column outside the key; dataCol stays null only if every
        // column belongs to the key.
        for (int i = 0; dataCol == null && i < cols.length; i++)
            if (!fk.containsColumn(cols[i]))
                dataCol = cols[i];

        String fieldName = tool.getFieldName(table.getName(), parent);
        Class elem = tool.getFieldType(dataCol, true);
        // The field is declared as a Set, and its element type is the Java type the tool gives for
        // the data column.
        FieldMetaData fmd = tool.newFieldMetaData(fieldName, Set.class,
            parent);
        fmd.setDeclaredElementType(elem);

        CollectionFieldMapping fm = new CollectionFieldMapping(fmd);
        fm.setRefForeignKey(fk);
        fm.setColumn(dataCol);
        tool.addFieldMapping(fm, parent);
    }

    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // LRS fields are never eagerly selected, and load returns early for them too.
        if (isLRS())
            return;

        // batchSelect may return null, and then nothing is added; load reads the batched rows only
        // when the eager fetch mode is 2.
        sel = sel.batchSelect(this, null, 2);
        if (sel == null)
            return;

        sel.selectPrimaryKey(getNonVirtualOwner());

        Joins joins = sel.newJoins();
        joins.setVariable("*");
        join(joins);
        sel.select(getColumn(), joins);
        // The order column is selected and sorted ascending so elements come back in their stored
        // sequence.
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn(), joins);
            sel.orderBy(getOrderColumn(), true, joins);
        }
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        super.load(sm, store, fetch, res);

        // After the superclass load, the batched result is read only for non-LRS fields in eager
        // fetch mode 2.
        if (isLRS() || fetch.getEagerFetchMode() != 2)
            return;
        // A field that is already loaded is not overwritten from the batch.
        if (sm.getLoaded().get(getIndex()))
            return;
        loadBatchedResult(sm, store, fetch, res, this);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A projection reads the single data column as a value of the element type code.
        return res.getObject(getColumn(), getElementTypeCode(), null);
    }
}
