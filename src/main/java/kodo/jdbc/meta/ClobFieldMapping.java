package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for strings that use CLOB columns.
 *
 */
public class ClobFieldMapping extends ColumnFieldMapping {

    public static final String TYPE = "clob";

    /**
     * Constructor. Supply managed field.
     */
    public ClobFieldMapping(FieldMetaData field) {
        super(field);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Passes getSize() == Mappings.LOB as the dictionary flag and rejects the mapping unless the
     * type resolves to Types.CLOB. The check runs before the superclass reads any mapping info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        DBDictionary dict = getDBDictionary();
        int type = dict.getJDBCType(getTypeCode(), getSize() == Mappings.LOB);
        if (type != Types.CLOB)
            throw Mappings.invalidMapping("not-clob", this,
                ClobFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Same CLOB test as fromMappingInfo, but it returns false here instead of throwing.
     */
    public boolean map() {
        // make sure this is a Clob type
        DBDictionary dict = getDBDictionary();
        int type = dict.getJDBCType(getTypeCode(), getSize() == Mappings.LOB);
        if (type != Types.CLOB)
            return false;
        return super.map();
    }

    /**
     * Adds a String field for every CLOB column with a reference count of zero. Only tables that
     * already have a class mapping are used; others are skipped.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tables;
        ClassMapping cls;
        Column[] cols;
        for (int i = 0; i < schemas.length; i++) {
            tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                cls = tool.getClassMapping(tables[j]);
                if (cls == null)
                    continue;
                cols = tables[j].getColumns();
                for (int k = 0; k < cols.length; k++)
                    if (cols[k].getRefCount() == 0 && cols[k].getType()
                        == Types.CLOB)
                        reverseMap(cols[k], cls, tool);
            }
        }
    }

    /**
     * Add a new <code>ClobFieldMapping</code> for the given column.
     */
    private void reverseMap(Column col, ClassMapping parent,
        ReverseMappingTool tool) {
        String fieldName = tool.getFieldName(col.getName(), parent);

        FieldMetaData fmd = tool.newFieldMetaData(fieldName, String.class,
            parent);
        ClobFieldMapping fm = new ClobFieldMapping(fmd);
        // Size LOB makes the size flag true in the getJDBCType checks of fromMappingInfo and map.
        fm.setSize(Mappings.LOB);
        fm.setColumn(col);
        tool.addFieldMapping(fm, parent);
    }

    /**
     * Returns 1 when the column is added to the select. Returns -1 for a DISTINCT select, where
     * the column is not added; load with a Result then skips the field because res.contains is
     * false.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // not supported on select distinct
        if (!sel.isDistinct()) {
            sel.select(getColumn(), super.getSelectJoins(sel));
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // only read the column if it was selected
        if (res.contains(getColumn()))
            sm.storeString(getIndex(), res.getString(getColumn()));
    }

    /**
     * Runs a separate query for this column alone, keyed by the owner's primary key. The first row
     * is read, and the result is closed even when reading fails.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // pull the column and set it into the field
        Select sel = new Select(store.getConfiguration());
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);
        Result res = store.getResult(sel);
        try {
            res.next();
            sm.storeString(getIndex(), res.getString(getColumn()));
        } finally {
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return res.getString(getColumn());
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        row.setString(getColumn(), (String) checkNull(sm.fetchString(getIndex
            ())));
    }
}
