package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * Field mapping for a map whose keys are persistent objects stored as
 * class name and stringified object id.
 */
public class PCObjectToManyMapFieldMapping
    extends ColumnToManyMapFieldMapping {

    public static final String TYPE = "pc-many-map";

    /**
     * Constructor. Supply owning field.
     */
    public PCObjectToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getKeyDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A null key column gives a null oid, so the key loads as null instead of a store lookup.
        Object oid = PCObjects.getObjectId(res.getString(getKeyColumn()),
            getKeyType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * True if this mapping represents a persistent object relation by key.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only the key must be a persistent relation; the values are handled by the superclass.
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-key", this,
                PCObjectToManyMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Returning false lets another mapping be tried instead of throwing.
        if (!isPCObjectRelation())
            return false;
        return super.map();
    }
}
