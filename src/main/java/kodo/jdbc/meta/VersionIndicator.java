package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * <p>Represents the means to tell whether the data store row of an object
 * changed since the object was read: the optimistic version of the
 * object.</p>
 *
 * @see Indicator
 */
public abstract class VersionIndicator
    extends Indicator {

    /**
     * The default version indicator mappings.
     */
    private static final VersionIndicator[] _defaults = new VersionIndicator[]
        {
        new VersionNumberVersionIndicator(),
        new StateImageVersionIndicator(),
        };

    /**
     * Returns null for a null or empty name. A name equal to a default's
     * mapping type creates a fresh instance of that default's class. Any
     * other string is taken as a class name. Each call creates a new
     * instance.
     */
    public static VersionIndicator newInstance(String type) {
        if (type == null || type.length() == 0)
            return null;
        for (int i = 0; i < _defaults.length; i++)
            if (_defaults[i].getMappingType().equals(type))
                return forName(_defaults[i].getClass().getName());
        return forName(type);
    }

    /**
     * Loads through this class's loader; the class needs an accessible no-arg
     * constructor. Any failure becomes a FatalInternalException.
     */
    private static VersionIndicator forName(String name) {
        try {
            // Initializes the class and needs it to be visible to this class's loader.
            Class cls = Class.forName(name, true,
                VersionIndicator.class.getClassLoader());
            return (VersionIndicator) cls.newInstance();
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Compare two versions: 1 if the first is later, 2 if it is earlier,
     * 3 if they are the same, 4 if they cannot be compared.
     */
    public abstract int compareVersion(Object v1, Object v2);

    /**
     * Read the data store version of the given instance into it. Returns
     * true if the in-memory instance was up to date.
     */
    public abstract boolean synchVersion(KodoStateManager sm,
        JDBCStoreManager store)
        throws SQLException;

    /**
     * Set the version of the given instance from the given result.
     */
    public abstract void load(KodoStateManager sm, JDBCStoreManager store,
        Result res)
        throws SQLException;

    /**
     * The form of the given version kept by a detached instance.
     */
    public abstract Serializable detachVersion(Object version);

    /**
     * The version for a detached form made by {@link #detachVersion}.
     */
    public abstract Object attachVersion(Serializable version);

    public String toString() {
        // Needs an owner mapping; before one is set this fails.
        return getOwnerMapping().getDescribedType().getName()
            + ".<version-indicator>";
    }
}
