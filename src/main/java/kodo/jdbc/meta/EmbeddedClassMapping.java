/*
 * Maps a persistent class stored inside a field of another object, so it has no table, identity,
 * version or class indicator of its own. The table comes from the owning field mapping, and key
 * and identity questions are forwarded to that field's non-virtual owner. Insert, update, null and
 * delete requests fan out to the field mappings. The RowManager variants skip fields that report
 * fully custom, and the store-manager variants skip fields that report fully standard. isCustom
 * merges the per-field answers into TRUE, FALSE or null. Insert and update rows go through
 * OwnerRowManager and OwnerRow, which swap the embedded state manager for the root owner, so key
 * columns are filled from the object that owns the row.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DelegatingRow;
import kodo.jdbc.sql.DelegatingRowManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Mapping for embedded class.
 */
class EmbeddedClassMapping
    extends AbstractClassMapping {
    
    /**
     * Action codes passed to isCustom to pick which per-field check to ask; DELETE and any unknown
     * code both fall through to the delete check.
     */
    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int NULL = 2;
    private static final int DELETE = 3;
        
    /**
     * Field mapping that embeds this class; it supplies the table, and through its non-virtual
     * owner the key and identity data.
     */
    private final FieldMapping _owner;
    
    /**
     * Builds one embedded mapping per persistent superclass, each sharing the same owning field,
     * so the whole superclass chain is embedded in the same place.
     */
    public EmbeddedClassMapping(ClassMetaData meta, FieldMapping owner) {
        super(meta);
        _owner = owner;

        // handle embedded superclass
        if (meta.getPCSuperclass() != null)
            setPCSuperclassMapping(new EmbeddedClassMapping
                (meta.getPCSuperclassMetaData(), owner));
    }

    public String getMappingType() {
        return "embedded";
    }

    /**
     * Recurses up the superclass chain built in the constructor so every level gets the same
     * repository.
     */
    public void setRepository(JDOMetaDataRepository repos) {
        super.setRepository(repos);
        if (getPCSuperclassMapping() != null)
            getPCSuperclassMapping().setRepository(repos);
    }

    /**
     * Embedded fields are stored in the owning field's table.
     */
    public Table getTable() {
        return _owner.getTable();
    }

    public boolean isVirtualMapping() {
        return false;
    }

    /**
     * Key columns, key fields, identity type and object id class all come from the owner's
     * non-virtual mapping, because the embedded data shares the owner's row.
     */
    public Column[] getPrimaryKeyColumns() {
        return _owner.getNonVirtualOwner().getPrimaryKeyColumns();
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        return _owner.getNonVirtualOwner().isPrimaryKeyObjectId(hasAll);
    }

    public int getIdentityType() {
        return _owner.getNonVirtualOwner().getIdentityType();
    }

    public Class getObjectIdClass() {
        return _owner.getNonVirtualOwner().getObjectIdClass();
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return _owner.getNonVirtualOwner().getPrimaryKeyFields();
    }

    public FieldMapping[] getPrimaryKeyFieldMappings() {
        return _owner.getNonVirtualOwner().getPrimaryKeyFieldMappings();
    }

    /**
     * Embedded mappings carry no version or class indicator: both getters return null and both
     * setters throw FatalInternalException, so callers must never assign one.
     */
    public VersionIndicator getVersionIndicator() {
        return null;
    }

    public void setVersionIndicator(VersionIndicator vers) {
        throw new FatalInternalException();
    }

    public ClassIndicator getClassIndicator() {
        return null;
    }

    public void setClassIndicator(ClassIndicator ind) {
        throw new FatalInternalException();
    }

    /**
     * Uses the owner's joinable mapping for the column when it has one, and falls back to this
     * class's own lookup only when the owner returns null.
     */
    public JoinableMapping getJoinableMapping(Column col) {
        JoinableMapping join = _owner.getNonVirtualOwner().
            getJoinableMapping(col);
        return (join == null) ? super.getJoinableMapping(col) : join;
    }

    public FieldMapping getEmbeddingMapping() {
        return _owner;
    }

    /**
     * Emits one FieldMappingInfo per field; name and mapping type are set before the field adds
     * its own details, and each entry is then added to info.
     */
    public void toMappingInfo(MappingInfo info) {
        FieldMappingInfo field;
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++) {
            field = new FieldMappingInfo(fields[i].getName());
            field.setMappingType(fields[i].getMappingType());
            fields[i].toMappingInfo(field);
            info.addField(field);
        }
    }

    /**
     * Resolves right after loading stored info, so this mapping and its superclass mappings are
     * usable without a separate map call.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        resolve();
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("null-ind-column");
        attrs.add("synthetic");
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add("jdbc-null-ind");
        attrs.add("synthetic");
    }

    /**
     * Never fails; it only resolves, so any caller that tries mappings in turn and stops at the
     * first success stops here.
     */
    public boolean map() {
        resolve();
        return true;
    }

    public void refSchemaComponents() {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].refSchemaComponents();
    }

    public void joinSuperclass(Joins joins) {
		// nothing to join
    }

    /**
     * Each embedded field loads itself from the same result set that is being read for the owner.
     */
    public void loadEmbeddedFields(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].load(sm, store, fetch, res);
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        return isCustom(INSERT, sm);
    }

    /**
     * Fields whose isCustomInsert answer is TRUE are skipped here; fields answering FALSE or null
     * are written through the wrapped row manager.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // rows are resolved against the root owner state manager
        rm = new OwnerRowManager(rm);

        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.TRUE)
                fields[i].insert(sm, rm);
    }

    /**
     * Complements the RowManager variant: fields answering TRUE or null run here and FALSE fields
     * are skipped, so a field answering null is passed to both paths.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.FALSE)
                fields[i].insert(sm, store);
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return isCustom(UPDATE, sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // rows are resolved against the root owner state manager
        rm = new OwnerRowManager(rm);

        // Only fields that are dirty and not yet flushed are written. The same index i selects the
        // field mapping and the dirty and flushed bits, so the array order must match the state
        // manager's field indexes.
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (sm.getDirty().get(i) && !sm.getFlushed().get(i))
                if (fields[i].isCustomUpdate(sm) != Boolean.TRUE)
                    fields[i].update(sm, rm);
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (sm.getDirty().get(i) && !sm.getFlushed().get(i))
                if (fields[i].isCustomUpdate(sm) != Boolean.FALSE)
                    fields[i].update(sm, store);
    }

    /**
     * Embedded data is never deleted as a row of its own; this always throws, and clearing goes
     * through nullEmbedded or deleteEmbedded.
     */
    public void delete(KodoStateManager sm, RowManager rm) {
        throw new FatalInternalException();
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        return isCustom(NULL, sm);
    }

    /**
     * Unlike insert and update, this and deleteEmbedded pass the row manager through unwrapped.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.TRUE)
                fields[i].nullEmbedded(sm, rm);
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.FALSE)
                fields[i].nullEmbedded(sm, store);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        return isCustom(DELETE, sm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.TRUE)
                fields[i].deleteEmbedded(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.FALSE)
                fields[i].deleteEmbedded(sm, store);
    }

    /**
     * Return whether the given action is custom: TRUE if all fields are
     * custom, FALSE if none are, and null if mixed.
     */
    private Boolean isCustom(int action, KodoStateManager sm) {
        // Any answer other than FALSE (TRUE or null) sets hasCustom, and any answer other than
        // TRUE sets hasStd, so a single null field sets both flags. Fields TRUE and FALSE give
        // null; TRUE and TRUE give TRUE; no fields at all give FALSE.
        Boolean custom;
        FieldMapping[] fields = getFieldMappings();
        boolean hasCustom = false;
        boolean hasStd = false;
        for (int i = 0; i < fields.length; i++) {
            switch (action) {
                case INSERT:
                    custom = fields[i].isCustomInsert(sm);
                    break;
                case UPDATE:
                    custom = fields[i].isCustomUpdate(sm);
                    break;
                case NULL:
                    custom = fields[i].isCustomNullEmbedded(sm);
                    break;
                case DELETE:     
                default:
                    custom = fields[i].isCustomDeleteEmbedded(sm);
                    break;
            }
            if (custom != Boolean.FALSE)
                hasCustom = true;
            if (custom != Boolean.TRUE)
                hasStd = true;
        }

        if (hasStd && hasCustom)
            return null;
        return (hasCustom) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Resolves the superclass mapping before this one, which recurses to the top of the chain.
     */
    public void resolve() {
        ClassMapping superMapping = getPCSuperclassMapping();
        if (superMapping != null)
            superMapping.resolve();
        super.resolve();
    }

    /**
     * Row manager that replaces the given owner state manager with the
     * root owner.
     */
    private static class OwnerRowManager extends DelegatingRowManager {

        public OwnerRowManager(RowManager delegate) {
            super(delegate);
        }

        /**
         * Climbs owner links to the root state manager; a null sm passes through unchanged. The
         * returned row is wrapped, so later key calls on it are redirected as well.
         */
        public Row getRow(Table table, int action, KodoStateManager sm,
            boolean create) {
            // find root owner
            while (sm != null && sm.getOwner() != null)
                sm = sm.getOwner();

            return new OwnerRow(super.getRow(table, action, sm, create));
        }

        /**
         * These requests carry no state manager but are still wrapped for key redirection. The
         * flush methods cast back to OwnerRow to unwrap, so only rows returned by this manager may
         * be passed to them; any other row raises ClassCastException.
         */
        public Row getSecondaryRow(Table table, int action) {
            return new OwnerRow(super.getSecondaryRow(table, action));
        }

        public void flushSecondaryRow(Row row)
            throws SQLException {
            super.flushSecondaryRow(((OwnerRow) row).getDelegate());
        }

        public Row getAllRows(Table table, int action) {
            return new OwnerRow(super.getAllRows(table, action));
        }

        public void flushAllRows(Row row)
            throws SQLException {
            super.flushAllRows(((OwnerRow) row).getDelegate());
        }
    }

    /**
     * Row that replaces the given owner state manager with the
     * root owner.
     */
    private static class OwnerRow extends DelegatingRow {

        public OwnerRow(Row delegate) {
            super(delegate);
        }

        /**
         * Each key setter and key filter replaces sm with its root owner before delegating, so the
         * values come from the object that owns the table row.
         */
        public void setPrimaryKey(KodoStateManager sm)
            throws SQLException {
            super.setPrimaryKey(getOwner(sm));
        }

        public void wherePrimaryKey(KodoStateManager sm)
            throws SQLException {
            super.wherePrimaryKey(getOwner(sm));
        }

        public void setForeignKey(ForeignKey fk, KodoStateManager sm)
            throws SQLException {
            super.setForeignKey(fk, getOwner(sm));
        }

        public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
            throws SQLException {
            super.whereForeignKey(fk, getOwner(sm));
        }
        
        /**
         * Same climb as in OwnerRowManager.getRow: it stops at null or at a state manager with no
         * owner.
         */
        private KodoStateManager getOwner(KodoStateManager sm) {
            // find root owner
            while (sm != null && sm.getOwner() != null)
                sm = sm.getOwner();
            return sm;
        }
    }
}
