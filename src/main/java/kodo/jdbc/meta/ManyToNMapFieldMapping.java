package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map whose keys are persistent objects reached through a foreign key and
 * whose values are simple values.
 *
 * @nojavadoc
 */
public class ManyToNMapFieldMapping
    extends ManyToColumnMapFieldMapping {

    public static final String TYPE = "many-n-map";

    public ManyToNMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Info naming this mapping for a map with non-simple values is an error here, while map()
        // only declines.
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this,
                ManyToNMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Declines maps whose value is not a simple value.
     */
    public boolean map() {
        if (!Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Only the value column is read; the key is a persistent object reached through the
        // foreign key.
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }
}
