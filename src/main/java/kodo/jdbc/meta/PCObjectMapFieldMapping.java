/*
 * Maps a map whose keys and values are persistent objects, keeping each key and each value as a
 * string object id in its own column. Mapping setup checks that both sides are persistent-object
 * relations before handing off to the column map mapping. Writes turn objects into strings through
 * PCObjects, and projections turn the column string back into an object id and load that instance.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * A map mapping whose persistent object keys and values are each stored
 * by their string object ids in a single column.
 * See {@link Mappings} for descriptions of the mapping annotations.
 *
 * @see PCObjectCollectionFieldMapping
 * @see ColumnMapFieldMapping
 */
public class PCObjectMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "pc-map";

    public PCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * The value column holds the value object's id as a string.
     */
    protected int getDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    /**
     * The key column likewise holds the key object's id as a string.
     */
    protected int getKeyDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // When the value string yields no object id, null is returned without calling the store.
        Object oid = PCObjects.getObjectId(res.getString(getValueColumn()),
            getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        Object oid = PCObjects.getObjectId(res.getString(getKeyColumn()),
            getKeyType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    /**
     * The key is checked before the value, so a field that fails on both reports not-pc-key, and
     * the superclass reads the info only after both checks pass.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode()))
            throw Mappings.invalidMapping("not-pc-key", this, PCObjectMapFieldMapping.class);
        if (!isPCObjectRelation(getElementTypeMapping(), getElementTypeCode()))
            throw Mappings.invalidMapping("not-pc-value", this, PCObjectMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    /**
     * Unlike fromMappingInfo, an unsuitable key or value returns false here instead of throwing.
     */
    public boolean map() {
        if (isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode()) &&
            isPCObjectRelation(getElementTypeMapping(), getElementTypeCode()))
            return super.map();
        return false;
    }
}
