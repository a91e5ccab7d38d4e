package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Version indicator without a version column: the version is the image of
 * the loaded field values, and updates and deletes check the previous value
 * of each dirty field through {@link VersionableFieldMapping#where}.
 */
public class StateImageVersionIndicator
    extends VersionIndicator {

    /**
     * Mapping identifier.
     */
    public static final String TYPE = "state-image";

    public String getMappingType() {
        return TYPE;
    }

    /**
     * No schema component is needed.
     */
    public boolean map() {
        return true;
    }

    public void toMappingInfo(MappingInfo info) {
        // no attributes
    }

    /**
     * 3 for equal images, else 4: images have no order.
     */
    public int compareVersion(Object v1, Object v2) {
        // A missing version on either side counts as not comparable, never as equal.
        if (v1 == null || v2 == null)
            return 4;
        return (v1.equals(v2)) ? 3 : 4;
    }

    /**
     * Read the row's current values of the image's fields; true if they
     * equal the image. The image becomes the row's.
     */
    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        Map image = getImage(sm);
        FieldMapping[] fms = ((ClassMapping) sm.getMetaData()).
            getFieldMappings();
        Select sel = new Select(store.getConfiguration());
        // Selects only the columns of fields already in the image, so fields never loaded are not
        // compared.
        for (Iterator itr = image.keySet().iterator(); itr.hasNext();)
            sel.select(((ValueFieldMapping) fms[((Integer) itr.next()).
                intValue()]).getColumn());
        sel.wherePrimaryKey(sm.getObjectId(true, true), getOwnerMapping());
        Result res = store.getResult(sel);
        try {
            // With no row for the primary key, this returns false and the version is left as it
            // was.
            if (!res.next())
                return false;
            Map db = new HashMap();
            ValueFieldMapping vfm;
            for (Iterator itr = image.keySet().iterator(); itr.hasNext();) {
                Integer idx = (Integer) itr.next();
                vfm = (ValueFieldMapping) fms[idx.intValue()];
                db.put(idx, res.getObject(vfm.getColumn(),
                    vfm.getTypeCode(), null));
            }
            // The version read from the database replaces the image before the comparison,
            // whatever its result.
            sm.setVersion(db);
            return db.equals(image);
        } finally {
            res.close();
        }
    }

    /**
     * The image so far: field index to the value loaded.
     */
    private static Map getImage(KodoStateManager sm) {
        Object version = sm.getVersion();
        // Anything other than a map, including null, starts an empty image.
        return (version instanceof Map) ? (Map) version : new HashMap();
    }

    /**
     * Add the values of the value fields the result held to the image.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store, Result res)
        throws SQLException {
        // Works on a copy so the map currently held as the version is not changed in place.
        Map image = new HashMap(getImage(sm));
        FieldMapping[] fms = ((ClassMapping) sm.getMetaData()).
            getFieldMappings();
        for (int i = 0; i < fms.length; i++)
            if (fms[i] instanceof ValueFieldMapping
                && res.contains(((ValueFieldMapping) fms[i]).getColumn()))
                image.put(new Integer(i), sm.fetch(i));
        sm.setVersion(image);
    }

    /**
     * The image after the insert: the values written.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Map next = new HashMap();
        FieldMapping[] fms = ((ClassMapping) sm.getMetaData()).
            getFieldMappings();
        // All value fields are recorded, since an insert writes them all.
        for (int i = 0; i < fms.length; i++)
            if (fms[i] instanceof ValueFieldMapping)
                next.put(new Integer(i), sm.fetch(i));
        sm.setNextVersion(next);
    }

    /**
     * Each dirty field of the image must still hold its loaded value.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Map image = getImage(sm);
        // A copy, so the current image stays as it is until the next version replaces it.
        Map next = new HashMap(image);
        FieldMapping[] fms = ((ClassMapping) sm.getMetaData()).
            getFieldMappings();
        BitSet dirty = sm.getDirty();
        Integer idx;
        // Dirty bits beyond the field mappings are ignored.
        for (int i = dirty.nextSetBit(0); i >= 0 && i < fms.length;
            i = dirty.nextSetBit(i + 1)) {
            idx = new Integer(i);
            // Dirty fields not in the image were never loaded, so there is no previous value to
            // check.
            if (!(fms[i] instanceof ValueFieldMapping)
                || !image.containsKey(idx))
                continue;
            ((VersionableFieldMapping) fms[i]).where(sm, rm, image.get(idx));
            rm.getRow(fms[i].getTable(), Row.ACTION_UPDATE, sm, true).setFailedObject
                (sm.getPersistenceCapable());
            // The new value of each checked field goes into the next image; fields that are not
            // dirty keep their loaded values.
            next.put(idx, sm.fetch(i));
        }
        sm.setNextVersion(next);
    }

    /**
     * Deletes are not checked: the image's conditions apply to update
     * rows only.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public Serializable detachVersion(Object version) {
        return (Serializable) version;
    }

    public Object attachVersion(Serializable version) {
        return version;
    }
}
