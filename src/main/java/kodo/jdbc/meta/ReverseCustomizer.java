package kodo.jdbc.meta;

import kodo.jdbc.schema.Table;

/**
 * Lets a user steer the {@link ReverseMappingTool}.
 */
public interface ReverseCustomizer {

    /**
     * Whether the given table holds a subclass joined to its superclass
     * table by its primary key.
     */
    public boolean isSubclassTable(Table table);
}
