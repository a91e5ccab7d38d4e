package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map whose keys and values are both simple values, stored in a key and a
 * value column of a separate table.
 *
 * @nojavadoc
 */
public class MapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "map";

    public MapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Key and value are checked before the superclass reads the info, so a bad map fails with
        // a message naming the side that is wrong.
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                MapFieldMapping.class);
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this,
                MapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Declines maps whose key or value is not a simple value.
     */
    public boolean map() {
        if (!Mappings.isValue(getKeyTypeCode())
            || !Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Values and keys are each read from their own column with their own type code.
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }
}
