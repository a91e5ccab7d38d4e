package kodo.util;

import java.lang.reflect.Field;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Utility methods for application identity object ids.
 */
public class ApplicationIds
{
    /**
     * Return a new object id of the class's object id class holding the
     * given primary key values. The object id class has a public field
     * named after each primary key field.
     *
     * @param pkValues the values, indexed by primary key position
     */
    public static Object fromPKValues(Object[] pkValues, ClassMetaData meta)
    {
        Class oidClass = meta.getObjectIdClass();
        FieldMetaData[] pks = meta.getPrimaryKeyFields();
        try {
            // The id class needs an accessible no-arg constructor. Any reflection failure below,
            // including a bad index, becomes a FatalUserException.
            Object oid = oidClass.newInstance();
            Field field;
            for (int i = 0; i < pks.length; i++) {
                // getField finds only public fields, inherited ones included.
                field = oidClass.getField(pks[i].getName());
                // pkValues is indexed by each field's primary key index, not its place in pks.
                // Example: a field with primary key index 1 takes pkValues[1].
                field.set(oid, pkValues[pks[i].getPrimaryKeyIndex()]);
            }
            return oid;
        } catch (Exception e) {
            throw new FatalUserException(e.toString(), e);
        }
    }

    /**
     * Return the primary key values held by the given object id, indexed by
     * primary key position; the reverse of {@link #fromPKValues}.
     */
    public static Object[] toPKValues(Object oid, ClassMetaData meta)
    {
        FieldMetaData[] pks = meta.getPrimaryKeyFields();
        Object[] vals = new Object[pks.length];
        try {
            for (int i = 0; i < pks.length; i++)
                vals[pks[i].getPrimaryKeyIndex()] = oid.getClass().getField
                    (pks[i].getName()).get(oid);
            return vals;
        } catch (Exception e) {
            throw new FatalUserException(e.toString(), e);
        }
    }
}
