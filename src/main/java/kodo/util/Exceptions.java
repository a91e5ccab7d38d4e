/*
 * Tests whether objects can really be serialized and builds serializable replacements for failed
 * objects and nested throwables, so exceptions that carry them can still be written out; the lock
 * timeout exception calls these from its writeReplace.
 */
package kodo.util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jdo.JDOHelper;

/**
 * Exception utilities.
 *
 */
class Exceptions
{
	
	public static boolean isSerializable(Object ob) {
		if(!(ob instanceof Serializable))
			return false;
            
		// Objects tied to a JDO persistence manager are refused before any write is tried.
		if (JDOHelper.getPersistenceManager(ob) != null)
			return false;
        
		// A trial write to an in-memory stream proves serializability; any Throwable, errors
		// included, counts as failure.
		try {
			new ObjectOutputStream(new ByteArrayOutputStream())
				.writeObject(ob);
			return true;
		} catch (Throwable t) {
			return false;
		}
    }
	
    public static Exception checkSerialize(Exception e) {
        return (isSerializable(e)) ? e : null;
    }

    static Object replaceFailedObject(Object ob) {
        if (ob == null)
            return null;
        if (isSerializable(ob))
            return ob;
        // Fallback order is the object itself, then its object id if that serializes, then its
        // toString, and finally its class name.
        try {
            Object id = JDOHelper.getObjectId(ob);
            if (id != null && isSerializable(id))
                return id;
        } catch (Throwable t) {
        }
        try {
            return ob.toString();
        } catch (Exception e) {
            return ob.getClass().getName();
        }
    }

    static Throwable[] replaceNestedThrowables(Throwable[] nested) {
        try {
            if (nested == null || nested.length == 0)
                return nested;
            if (isSerializable(nested))
                return nested;
            Throwable[] newNested = new Throwable[nested.length];
            for (int i = 0; i < nested.length; i++) {
                if (isSerializable(nested[i]))
                    newNested[i] = nested[i];
                else {
                    // A null element throws here, and the catch below turns the whole result into
                    // null.
                    newNested[i] = new Exception(nested[i].toString());
                }
            }
            if (isSerializable(newNested))
                return newNested;
            else
                return null;
        } catch (Exception e) {
        }
        return null;
    }
}
