/*
 * Maps a map field whose values are persistence-capable objects, storing each value as a string in
 * the value column of the mapping table handled by ManyToColumnMapFieldMapping. Values are written
 * through PCObjects.getDataStoreValue, and they are read back by turning the stored string into an
 * object id and loading that object. Both fromMappingInfo and map first require isPCObjectRelation
 * to hold: the former throws and the latter returns false.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * Map field mapping that uses mapping table and value strings to represent
 * map entries.
 *
 */
public class ManyToPCObjectMapFieldMapping 
    extends ManyToColumnMapFieldMapping
{
    public static final String TYPE = "many-pc-map";

    public ManyToPCObjectMapFieldMapping(FieldMetaData meta)
    {
        super(meta);
    }

    /**
     * Reporting a STRING type code makes the inherited value column hold the string form of the
     * object reference.
     */
    protected int getDataStoreTypeCode()
    {
        return JDOTypes.STRING;
    }

    public Object getDataStoreValue(Object val)
    {
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType()
    {
        return TYPE;
    }

    private boolean isPCObjectRelation()
    {
        return isPCObjectRelation(getElementTypeMapping(), getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt)
    {
        if (!isPCObjectRelation()) {
            throw Mappings.invalidMapping
                ("not-pc-value", this, ManyToPCObjectMapFieldMapping.class);
        }

        super.fromMappingInfo(info, adapt);
    }

    public boolean map()
    {
        if (!isPCObjectRelation()) {
            return false;
        }
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        String val = res.getString(getValueColumn());
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        // A stored string that yields no object id loads nothing and gives null.
        return (oid == null) ? null : store.load(oid, fetch);
    }
}
