package kodo.util;

import java.io.Serializable;

import serp.util.Localizer;

/**
 * Datastore identity object id: a number unique within the persistent
 * class hierarchy, typed by the hierarchy's root class. Its string form
 * is <code>root-class-name-number</code>, read back by {@link #parse}.
 * An id typed by a subclass, as parsed from a bare number, equals the
 * root's id of the same number.
 */
public class Id
    implements Serializable
{
    private static final Localizer _loc = Localizer.forPackage(Id.class);

    /**
     * The datastore number.
     */
    public final long id;

    /**
     * The class the number is unique in: the root of the hierarchy.
     */
    public final Class type;

    public Id(long id, Class type)
    {
        this.id = id;
        this.type = type;
    }

    /**
     * Parse the string form of an id of an instance of <code>cls</code>.
     * The class named in the string is <code>cls</code> or one of its
     * superclasses, or else is loaded through <code>cls</code>'s loader;
     * a bare number is typed by <code>cls</code>.
     */
    public static Id parse(String str, Class cls)
    {
        // class names hold no '-', so the first one ends the name
        int idx = str.indexOf('-');
        // With no '-', idx is -1, so the whole string is read as the number and typed by cls.
        Class type = cls;
        if (idx != -1) {
            String name = str.substring(0, idx);
            // Names of cls or one of its superclasses resolve without loading any class.
            for (type = cls; type != null && !type.getName().equals(name);
                type = type.getSuperclass());
            if (type == null) {
                try {
                    // Passing false keeps the named class from being initialized just to type an
                    // id.
                    type = Class.forName(name, false, cls.getClassLoader());
                } catch (ClassNotFoundException cnfe) {
                    throw new UserException(_loc.get("bad-id", str), cnfe);
                }
            }
        }

        try {
            // For "a.B-17" the number is 17; an empty or non-numeric tail is a user error.
            return new Id(Long.parseLong(str.substring(idx + 1)), type);
        } catch (NumberFormatException nfe) {
            throw new UserException(_loc.get("bad-id", str), nfe);
        }
    }

    public boolean equals(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof Id))
            return false;
        Id oid = (Id) other;
        // Matching in either direction lets a subclass-typed id equal the root-typed id of the
        // same number; hashCode ignores type to stay consistent with this.
        return oid.id == id && (oid.type.isAssignableFrom(type)
            || type.isAssignableFrom(oid.type));
    }

    public int hashCode()
    {
        return (int) (id ^ (id >>> 32));
    }

    public String toString()
    {
        return type.getName() + "-" + id;
    }
}
