package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * <p>Straightforward mapping between a field and a single
 * JDBC BLOB column.  The column is read from a {@link Result} or
 * written to a {@link Row} directly by JDBC.</p>
 */
public class BlobFieldMapping
    extends ColumnFieldMapping
{
    public static final String TYPE = "blob";
    /**
     * Message localizer for this package. Its initializer resolves the class through classForName
     * and caches it in blobFieldMappingClass. That field is declared further down, so it must keep
     * having no initializer, or it would later be reset after this assignment.
     */
    private static final Localizer _loc = Localizer.forPackage
        (BlobFieldMapping.blobFieldMappingClass == null
        ? (BlobFieldMapping.blobFieldMappingClass = classForName(
        "kodo.jdbc.meta.BlobFieldMapping"))
        : BlobFieldMapping.blobFieldMappingClass);
    static Class blobFieldMappingClass;
    static Class objectClass;
    /**
     * Constructor supplies field metadata.
     */
    public BlobFieldMapping(FieldMetaData field) {
        super(field);
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.OBJECT;
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Explicitly configured mapping info is rejected with "not-blob" unless isBlob accepts the
     * field. Warnings are not logged on this path because isBlob is called with false.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isBlob(false))
            throw Mappings.invalidMapping("not-blob", this,
                (blobFieldMappingClass == null
                ? (blobFieldMappingClass = classForName(
                "kodo.jdbc.meta.BlobFieldMapping"))
                : blobFieldMappingClass));
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Automatic mapping logs the warnings from isBlob and returns false for an incompatible field,
     * so the field is declined without throwing.
     */
    public boolean map() {
        if (!isBlob(true))
            return false;
        return super.map();
    }

    /**
     * True if this mapping seems compatible with binary blobs. This is
     * determined based upon the size of the java data type, and the blob
     * capabilities of the database.
     */
    private boolean isBlob(boolean log) {
        // unlimited-size non-string fields always use blobs
        boolean blob = getSize() == Mappings.LOB;
        // An unlimited size (LOB) with any type code other than STRING is accepted at once, so the
        // switch below and its warnings are skipped.
        if (blob && getTypeCode() != JDOTypes.STRING)
            return true;

        String msg = null;
        DBDictionary dict = getDBDictionary();
        // Type codes not listed keep the size-based result from above. Each branch here only ever
        // sets blob to true, except STRING, which forces false.
        switch (getTypeCode()) {
            case JDOTypes.STRING:
                // STRING is never a blob here, even when its size is unlimited.
                blob = false;
                break;
            case JDOTypes.OBJECT:
                msg = "obj-blob";
                blob = true;
                break;
            case JDOTypes.ARRAY:
                // When the element type code is BYTE, blob is already true before the fall-through.
                // The COLLECTION checks below can add a warning but cannot clear it.
                if (getElementTypeCode() == JDOTypes.BYTE)
                    blob = true;
                // fall through
            case JDOTypes.COLLECTION:
                if (getElementTypeCode() == JDOTypes.OBJECT) {
                    msg = "coll-obj-blob";
                    blob = true;
                } else if (getElementSize() == Mappings.LOB) {
                    // Unlimited-size elements with type code STRING count as a blob only if the
                    // dictionary maps STRING to Types.CLOB. Otherwise blob keeps its earlier
                    // value.
                    if (getElementTypeCode() == JDOTypes.STRING) {
                        if (dict.getJDBCType
                            (JDOTypes.STRING, true) == Types.CLOB) {
                            msg = "coll-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                }
                break;
            case JDOTypes.MAP:
                // The key is examined before the element. If the key size is LOB, the element size
                // is never checked, even when the key itself does not qualify.
                if (getKeyTypeCode() == JDOTypes.OBJECT ||
                    getElementTypeCode() == JDOTypes.OBJECT) {
                    msg = "map-obj-blob";
                    blob = true;
                } else if (getKeySize() == Mappings.LOB) {
                    if (getKeyTypeCode() == JDOTypes.STRING) {
                        if (dict.getJDBCType
                            (JDOTypes.STRING, true) == Types.CLOB) {
                            msg = "map-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                } else if (getElementSize() == Mappings.LOB) {
                    if (getElementTypeCode() == JDOTypes.STRING) {
                        if (dict.getJDBCType
                            (JDOTypes.STRING, true) == Types.CLOB) {
                            msg = "map-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                }
                break;
        }

        // A message is set only in branches that also set blob to true, so a warning always
        // accompanies an accepted blob.
        if (msg != null && log)
            getMappingRepository().getLog().warn
                (_loc.get(msg, getFullName()));
        return blob;
    }

    /**
     * Runs only when the tool treats blobs as objects. ByteArrayFieldMapping.reverseMap runs only
     * in the opposite case, so each matching column is claimed by at most one of the two.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        if (!tool.getBlobAsObject())
            return;

        // use any otherwise-unused blob column, if explicitly
        // requested to do so
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                ClassMapping mapping = tool.getClassMapping(tabs[j]);
                if (mapping == null)
                    continue;

                Column[] cols = tabs[j].getColumns();
                for (int k = 0; k < cols.length; k++)
                    if (cols[k].getRefCount() == 0 && cols[k].isCompatible
                        (Types.BLOB, 0))
                        reverseMap(cols[k], mapping, tool);
            }
        }
    }

    private void reverseMap(Column col, ClassMapping parent,
        ReverseMappingTool tool) {
        String name = tool.getFieldName(col.getName(), parent);
        // The generated field is declared as java.lang.Object. Its name comes from the column name
        // via the tool.
        FieldMetaData meta = tool.newFieldMetaData(name,
            (objectClass == null ? (objectClass = classForName(
            "java.lang.Object")) : objectClass), parent);

        BlobFieldMapping mapping = new BlobFieldMapping(meta);
        mapping.setColumn(col);
        tool.addFieldMapping(mapping, parent);
    }

    /**
     * Returns 1 when the column was added, -1 when it is left out of a distinct select. In that
     * case load(..., Result) finds no column and leaves the field unset.
     */
    public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch,
        int eagerMode) {
        // blob columns are not selected in distinct selects
        if (!sel.isDistinct()) {
            sel.select(getColumn(), super.getSelectJoins(sel));
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Only stores the field when the column was selected; otherwise the field is left as is.
        if (res.contains(getColumn()))
            sm.storeObject(getIndex(), loadProjection(store, fetch, res));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
        // Fetches only this column with a separate select, restricted by the instance's primary
        // key.
        Select sel = new Select(store.getConfiguration());
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);

        Result res = store.getResult(sel);
        try {
            res.next();
            sm.storeObject(getIndex(), loadProjection(store, fetch, res));
        } finally {
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Uses type code OBJECT, the same code getDataStoreTypeCode returns. update writes with the
        // same code.
        return res.getObject(getColumn(), JDOTypes.OBJECT, null);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        row.setObject(getColumn(), sm.fetchObject(getIndex()),
            JDOTypes.OBJECT, null);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializers can use this.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
