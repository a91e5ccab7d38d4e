package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * <p>Straightforward mapping between a byte array field and a single
 * binary column. The column is read from a
 * {@link Result} or written to a {@link Row} directly by JDBC,
 * using <code>byte[]</code> as a natural Java correlate to the
 * database binary type.</p>
 *
 * <p>This mapping also serves as a joinable mapping for a binary pk field,
 * by virtue of implementing {@link JoinableMapping}.</p>
 */
public class ByteArrayFieldMapping
    extends ColumnFieldMapping
    implements JoinableMapping {
    public static final String TYPE = "byte-array";
    /**
     * Class objects resolved through classForName on first use and cached here.
     */
    static Class byteArrayFieldMappingClass;
    static Class byteArrayClass;
    /**
     * Constructor supplies field metadata.
     */
    public ByteArrayFieldMapping(FieldMetaData field) {
        super(field);
    }

    protected int getDataStoreTypeCode() {
        return JDBCTypes.BYTES;
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Explicitly configured mapping info is rejected with "no-bytearray" unless the field has type
     * code ARRAY with element type code BYTE. map() applies the same test but returns false
     * instead of throwing.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // we only use this mapping for byte array fields
        if (getTypeCode() != JDOTypes.ARRAY
            || getElementTypeCode() != JDOTypes.BYTE)
            throw Mappings.invalidMapping("no-bytearray", this,
                (byteArrayFieldMappingClass == null
                ? (byteArrayFieldMappingClass = classForName(
                "kodo.jdbc.meta.ByteArrayFieldMapping"))
                : byteArrayFieldMappingClass));
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // we only use this mapping for byte[] fields
        if (getTypeCode() != JDOTypes.ARRAY
            || getElementTypeCode() != JDOTypes.BYTE)
            return false;
        return super.map();
    }

    public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch,
        int eagerMode) {
        // Primary key columns are selected even in distinct selects. Other columns are skipped
        // there and -1 is returned.
        if (!sel.isDistinct() || isPrimaryKey()) {
            sel.select(getColumn(), super.getSelectJoins(sel));
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        if (res.contains(getColumn()))
            sm.storeObject(getIndex(), loadProjection(store, fetch, res));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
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
        return res.getBytes(getColumn());
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // The stored value is cast to byte[], so any other non-null field value throws
        // ClassCastException.
        row.setBytes(getColumn(), (byte[]) sm.fetchObject(getIndex()));
    }

    /**
     * Complements BlobFieldMapping.reverseMap: it runs only when blobs are not treated as objects,
     * so unreferenced BLOB-compatible columns become byte[] fields.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // only use this mapping for byte arrays if blobs as objects is off
        if (tool.getBlobAsObject())
            return;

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
        // "[B" is the JVM name of the byte[] class.
        FieldMetaData meta = tool.newFieldMetaData(name, (byteArrayClass == null ? (byteArrayClass = classForName("[B"))
            : byteArrayClass), parent);

        ByteArrayFieldMapping mapping = new ByteArrayFieldMapping(meta);
        mapping.setColumn(col);
        tool.addFieldMapping(mapping, parent);
    }

    public FieldMapping getFieldMapping() {
        return this;
    }

    /**
     * Only the first column is read. With a foreign key, the value is read from the fk column that
     * corresponds to it.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);
        return res.getBytes(col);
    }

    public Object getJoinValue(Object val, Column col) {
        return getDataStoreValue(val);
    }

    public int getJoinTypeCode(Column col) {
        return getDataStoreTypeCode();
    }

    /**
     * Always throws, for any column or value.
     */
    public void setAutoIncrementValue(KodoStateManager sm,
        Column col, long val) {
        // byte[] can never be auto-inc
        throw new FatalInternalException();
    }

    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError, so the lazy class lookups above need
     * no checked handling.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
