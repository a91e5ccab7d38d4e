package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * FieldMapping that corresponds to a single reference to a persistent
 * object, stored as a class name and stringified object id.
 */
public class PCObjectOneToOneFieldMapping
    extends ColumnFieldMapping {

    public static final String TYPE = "pc";

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectOneToOneFieldMapping.class);

    /**
     * Constructor. Supply owning field.
     */
    public PCObjectOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * True if this mapping represents a persistent object relation.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getTypeMapping(), getTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The field type must be a persistent relation; other types are rejected here, while map()
        // just declines the mapping.
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc", this,
                PCObjectOneToOneFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!isPCObjectRelation())
            return false;
        return super.map();
    }

    /**
     * Update the column represented by this mapping with the proper value
     * from the given state manager.
     */
    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        Object pc = sm.fetchObject(getIndex());
        // The column holds the class name and oid string produced by PCObjects, or null when the
        // object is null or unmanaged.
        row.setString(getColumn(), (String) getDataStoreValue(pc));
    }

    public boolean supportsTwoPartSelect() {
        return true;
    }

    /**
     * A -1 return signals that the column is skipped because the oid already loaded in the first
     * part is enough to resolve the object.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // if we've already got the object id, no need to select it
        // in the second part
        if (sm != null && sm.getIntermediate(getIndex()) != null)
            return -1;

        return super.select(sel, sm, store, fetch, eagerMode);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A result without this column, as when the second-part select returned -1, leaves the
        // field untouched.
        if (!res.contains(getColumn()))
            return;

        String value = res.getString(getColumn());
        // A null column value yields a null oid, which is stored at once; otherwise only the oid
        // is kept as intermediate state until the second load pass.
        Object oid = PCObjects.getObjectId(value, getType(), store);
        if (oid == null)
            sm.storeObject(getIndex(), null);
        else
            sm.setIntermediate(getIndex(), oid);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // if no oid, assume this is what was loaded
        Object oid = sm.getIntermediate(getIndex());
        // Without an intermediate oid, the first pass has already stored the field value, so
        // nothing is done here.
        if (oid != null) {
            Object val = store.load(oid, fetch);
            // A stored oid whose object cannot be loaded is logged as orphaned and the field is
            // set to null rather than failing the load.
            if (val == null) {
                Log log = store.getConfiguration().getLog("kodo.Runtime");
                if (log.isWarnEnabled())
                    log.warn(_loc.get("orphaned-key", this,
                        sm.getObjectId(false, true), oid));
            }
            sm.storeObject(getIndex(), val);
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        String val = res.getString(getColumn());
        Object oid = PCObjects.getObjectId(val, getType(), store);
        if (oid == null)
            return null;
        return store.load(oid, fetch);
    }
}
