package kodo.query;

import kodo.meta.FieldMetaData;

/**
 * A chain of field accesses from a root value. Its metadata is that of the
 * class at the end of the path.
 */
public interface Path
    extends Value
{
    /**
     * Append one field access to this path.
     */
    public void get(FieldMetaData field);
}
