/*
 * Least-derived persistent class of the Base/Sub pair, with one managed field, name, at absolute
 * number 0. Its getter and setter go through PCBase's jdoRead and jdoWrite. Its field switches
 * subtract jdoInheritedFieldCount, so a subclass can pass absolute field numbers down to them.
 */
package kodo.test;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent superclass of {@link Sub}; datastore identity.
 */
public class Base
    extends PCBase
    implements PersistenceCapable {

    private static final String[] jdoFieldNames = {
        "name",
    };
    private static final Class[] jdoFieldTypes = {
        String.class,
    };
    private static final byte[] jdoFieldFlags = {
        21,
    };
    /**
     * Zero, because no persistent class lies above this one.
     */
    private static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Base.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new Base());
    }

    private String name;

    public Base() {
    }

    /**
     * Assigns directly, since a newly constructed instance has no state manager yet.
     */
    public Base(String name) {
        this.name = name;
    }

    /**
     * Sub reads this total to number its own fields from 1 on; being static, Sub's method of the
     * same name hides this one rather than overriding it.
     */
    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + 1;
    }

    public String getName() {
        jdoRead(jdoInheritedFieldCount + 0);
        return name;
    }

    public void setName(String v) {
        if (!jdoWrite(jdoInheritedFieldCount + 0, v))
            name = v;
    }

    public void jdoReplaceField(int field) {
        switch (field - jdoInheritedFieldCount) {
            case 0:
                name = jdoStateManager.replacingStringField(this, field);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public void jdoProvideField(int field) {
        switch (field - jdoInheritedFieldCount) {
            case 0:
                jdoStateManager.providedStringField(this, field, name);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return jdoInit(new Base(), sm);
    }
}
