/*
 * Abstract base for the strategies that tell which class a database row belongs to. newInstance
 * turns a mapping string into a new indicator, either by matching the mapping type of one of the
 * default indicators or by treating the string as a class name, and creates it by reflection. Each
 * instance keeps a flag saying whether its subclasses are loaded. Subclasses decide the row's
 * class in getClass and add the matching conditions to a select in addClassConditions.
 */
package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * <p>Represents the means to indicate to which class a row from the database belongs.</p>
 *
 * @see Indicator
 */
public abstract class ClassIndicator
    extends Indicator {
    private static final Localizer _loc = Localizer.forPackage
        (ClassIndicator.classIndicatorClass == null
        ? (ClassIndicator.classIndicatorClass = classForName(
        "kodo.jdbc.meta.ClassIndicator"))
        : ClassIndicator.classIndicatorClass);

    /**
     * The default class indicator mappings.
     */
    private static final ClassIndicator[] _clss = new ClassIndicator[]
        {
        new InClassNameClassIndicator(),
        new MetaDataValueClassIndicator(),
        };
    /**
     * Starts false and changes only through setSubclassesLoaded; loadSubclasses here does not set
     * it.
     */
    private boolean _loadedSubs = false;
    static Class classIndicatorClass;
    public static ClassIndicator newInstance(String mapping) {
        // A null or empty mapping string means no class indicator, so null is returned.
        if (mapping == null || mapping.length() == 0)
            return null;
        // On a match, a new instance of that default's class is created rather than returning the
        // shared default object.
        for (int i = 0; i < _clss.length; i++)
            if (_clss[i].getMappingType().equals(mapping))
                return forName(_clss[i].getClass().getName());

        // No default mapping type matched, so the string is taken as a fully qualified class name.
        return forName(mapping);
    }

    private static ClassIndicator forName(String name) {
        try {
            // Loads with ClassIndicator's own class loader and needs a public no-argument
            // constructor. Any failure in the try, including a ClassCastException from a
            // non-indicator class, becomes a FatalInternalException.
            Class cls = Class.forName(name, true, (classIndicatorClass
                == null ? (classIndicatorClass = classForName(
                "kodo.jdbc.meta.ClassIndicator")) : classIndicatorClass).getClassLoader());
            return (ClassIndicator) cls.newInstance();
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    public static ClassIndicator[] getDefaults() {
        // Returns the static array itself, so a caller's changes also affect later newInstance
        // lookups.
        return _clss;
    }

    public boolean subclassesLoaded() {
        return _loadedSubs;
    }

    public void setSubclassesLoaded(boolean load) {
        _loadedSubs = load;
    }

    public void loadSubclasses(JDBCStoreManager store)
        throws SQLException, ClassNotFoundException {
        Log log = getMappingRepository().getLog();
        // Loads nothing and only logs a warning, and only when warnings are enabled.
        if (log.isWarnEnabled())
            log.warn(_loc.get("cant-init-subs", getOwnerMapping()
                .getDescribedType()));
    }

    public abstract Class getClass(JDBCStoreManager store, Result res)
        throws SQLException, ClassNotFoundException;

    public abstract void addClassConditions(JDBCStoreManager store,
        Select select, ClassMapping cls, boolean joins);

    protected ClassLoader getClassLoader(JDBCStoreManager store) {
        return store.getConfiguration().getClassResolverInstance()
            .getClassLoader(
            getOwnerMapping().getDescribedType(),
            store.getPersistenceManager().getClassLoader());
    }

    public String toString() {
        return getOwnerMapping().getDescribedType().getName()
            + ".<class-indicator>";
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError so it can run inside
     * static field initializers.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
