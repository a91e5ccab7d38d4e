package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * <p>Map whose keys are simple values and whose values
 * map to PC object relations that are stored in a
 * separate table. The stored form of each value is derived from
 * the referenced PC object's identity.</p>
 *
 * @nojavadoc
 */
public class NToPCObjectMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "n-pc-map";

    public NToPCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    public Object getDataStoreValue(Object val) {
        // The stored value is derived from the referenced object's identity, not from its fields.
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Return true if element type is a PC object.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Both type checks run before the superclass reads the info, so an unsuitable field fails
        // here with a specific message.
        if (!Mappings.isValue(getKeyTypeCode())) 
            throw Mappings.invalidMapping("not-val-key", this, 
                NToPCObjectMapFieldMapping.class);

        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-value", this,
                NToPCObjectMapFieldMapping.class);
        
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Same checks as fromMappingInfo, but an unsuitable field yields false instead of an
        // exception.
        if (Mappings.isValue(getKeyTypeCode()) && isPCObjectRelation())
            return super.map();
        return false;
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        String val = res.getString(getValueColumn());
        // The value column holds the stored identity string; a null id yields a null map value
        // rather than a load.
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Keys are plain values read directly with the key type code, with no object lookup.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }
}
