package kodo.jdbc.meta;

import kodo.meta.JDOTypes;

/**
 * Version indicator keeping an int counter in a column of each lock group,
 * raised by one on every change.
 */
public class VersionNumberVersionIndicator
    extends ColumnVersionIndicator {

    /**
     * Mapping identifier.
     */
    public static final String TYPE = "version-number";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.INT;
    }

    /**
     * 1 for a new row, otherwise one more than the given version.
     */
    protected Object getNextVersion(Object version) {
        if (version == null)
            return Integer.valueOf(1);
        // Only inequality is tested, so wrapping past Integer.MAX_VALUE to a negative int still
        // reads as a change.
        return Integer.valueOf(((Number) version).intValue() + 1);
    }

    /**
     * Any difference between the two numbers means the row changed.
     */
    protected boolean needsRefresh(Object memVersion, Object dbVersion) {
        // Both null reads as unchanged; exactly one null reads as changed.
        if (memVersion == null || dbVersion == null)
            return memVersion != dbVersion;
        // Compared as long values, so an Integer and a Long with the same value count as equal.
        return ((Number) memVersion).longValue()
            != ((Number) dbVersion).longValue();
    }
}
