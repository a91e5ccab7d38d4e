package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * Field mapping for a map whose key is a persistent object and whose
 * value is a non-relational type.
 */
public class PCObjectToNMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "pc-n-map";

    /**
     * Constructor. Supply owning field.
     */
    public PCObjectToNMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getKeyDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // values are plain column values of the element type
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A null key column gives a null oid and a null key without touching the store.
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
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-key", this,
                PCObjectToNMapFieldMapping.class);
        // Both rules are required: a persistent key and a plain value element type; either failing
        // makes this mapping invalid.
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this,
                PCObjectToNMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // The same two checks as fromMappingInfo, but a mismatch declines the mapping instead of
        // throwing.
        if (!isPCObjectRelation() || !Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }
}
