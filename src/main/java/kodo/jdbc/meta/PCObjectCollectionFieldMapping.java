package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * A collection mapping whose persistent object elements are stored by
 * their string object ids in a single column.
 * See {@link Mappings} for descriptions of the mapping annotations.
 *
 * @see PCObjectMapFieldMapping
 * @see ColumnCollectionFieldMapping
 */
public class PCObjectCollectionFieldMapping
    extends ColumnCollectionFieldMapping {

    /**
     * Type name.
     */
    public static final String TYPE = "pc-collection";

    public PCObjectCollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        // STRING makes the element column store each element's object id as a string.
        return JDOTypes.STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // A null or unresolvable id string gives null rather than loading an object.
        Object oid = PCObjects.getObjectId(res.getString(getColumn()),
            getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Both fromMappingInfo and map check this first; map returns false so default mapping can fall
     * through, while explicit mapping info fails with an error.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-coll", this, PCObjectCollectionFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!isPCObjectRelation())
            return false;
        return super.map();
    }
}
