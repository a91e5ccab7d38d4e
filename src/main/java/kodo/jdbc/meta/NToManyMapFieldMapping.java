package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map whose keys are simple values and whose values are persistent objects
 * reached through a foreign key.
 *
 * @nojavadoc
 */
public class NToManyMapFieldMapping
    extends ColumnToManyMapFieldMapping {

    public static final String TYPE = "n-many-map";

    public NToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Throws instead of declining, because mapping info that names this mapping explicitly
        // can't be applied to a map whose key is not a simple value.
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                NToManyMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Declines maps whose key is not a simple value.
     */
    public boolean map() {
        // Returns false so that another default mapping can be tried; the key check comes before
        // super.map() so that no schema work is done for a map that would be declined.
        if (!Mappings.isValue(getKeyTypeCode()))
            return false;
        return super.map();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // The key is read from the key column using the key's own type code.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }
}
