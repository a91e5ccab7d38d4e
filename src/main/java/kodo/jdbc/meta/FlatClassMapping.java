package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Implements kodo mapping for {@link #TYPE flat} classes. A flat class
 * does not map to a table of its own and must extend a non-virtual class
 * mapping. This means that all mapping data is shared with the superclass
 * mapping.
 */
public class FlatClassMapping
    extends AbstractClassMapping {

    private static final Localizer _loc = Localizer.forPackage
        (FlatClassMapping.class);

    /**
     * The name of this mapping style.
     */
    public static final String TYPE = "flat";

    public FlatClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    /**
     * Return the non-virtual persistent superclass mapping, or throw
     * exception if none.
     */
    private ClassMapping assertParentMapping() {
        // Flat classes share all table data with the nearest non-virtual persistent superclass
        // mapping, so having none is a user error.
        ClassMapping base = getNonVirtualPCSuperclassMapping();
        if (base == null)
            throw new FatalUserException
                (_loc.get("flat-no-super", getDescribedType()));
        return base;
    }

    /**
     * Unlike the table getters, the indicator getters return null instead of throwing when there
     * is no parent mapping.
     */
    public VersionIndicator getVersionIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator version) {
        assertParentMapping().setVersionIndicator(version);
    }

    public ClassIndicator getClassIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        assertParentMapping().setClassIndicator(cls);
    }

    public Table getTable() {
        return assertParentMapping().getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return assertParentMapping().getPrimaryKeyColumns();
    }

    public boolean isPrimaryKeyObjectId(boolean inherited) {
        return assertParentMapping().isPrimaryKeyObjectId(inherited);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // nothing to do
    }

    /**
     * Only checks that a persistent superclass exists; there is no mapping info of its own to
     * read.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (getPCSuperclass() == null)
            throw Mappings.invalidMapping("not-subclass", this,
                FlatClassMapping.class);
    }

    /**
     * Only accepted when a non-virtual superclass mapping exists to borrow the table from.
     */
    public boolean map() {
        return getPCSuperclass() != null && getNonVirtualPCSuperclassMapping()
            != null;
    }

    public void refSchemaComponents() {
        // no schema components
    }

    public void joinSuperclass(Joins joins) {
        // nothing to join
    }

    /**
     * Insert, update and delete write nothing here because the superclass mapping owns every
     * column.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }
}
