/*
 * Persistent subclass adding one int field, number, which is numbered after the fields of Base.
 * Its switches subtract jdoInheritedFieldCount and handle offset 0 themselves, passing every other
 * number to Base, which owns name at field 0.
 */
package kodo.test;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent subclass of {@link Base}.
 */
public class Sub
    extends Base
    implements PersistenceCapable {

    private static final String[] jdoFieldNames = {
        "number",
    };
    private static final Class[] jdoFieldTypes = {
        int.class,
    };
    private static final byte[] jdoFieldFlags = {
        21,
    };
    /**
     * Equals 1, for Base's single field, so number is absolute field 1 and Sub manages two fields
     * in all.
     */
    private static final int jdoInheritedFieldCount = Base.jdoGetManagedFieldCount();

    static {
        JDOImplHelper.registerClass(Sub.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, Base.class, new Sub());
    }

    private int number;

    public Sub() {
    }

    public Sub(String name, int number) {
        super(name);
        this.number = number;
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + 1;
    }

    public int getNumber() {
        jdoRead(jdoInheritedFieldCount + 0);
        return number;
    }

    public void setNumber(int v) {
        // The int is boxed for jdoWrite; the field number works out to 1 from the inherited count.
        if (!jdoWrite(jdoInheritedFieldCount + 0, Integer.valueOf(v)))
            number = v;
    }

    public void jdoReplaceField(int field) {
        switch (field - jdoInheritedFieldCount) {
            case 0:
                number = jdoStateManager.replacingIntField(this, field);
                break;
            default:
                // Field 0 gives offset -1 and reaches Base, which replaces name; a number Base
                // does not handle makes Base throw IllegalArgumentException.
                super.jdoReplaceField(field);
        }
    }

    public void jdoProvideField(int field) {
        switch (field - jdoInheritedFieldCount) {
            case 0:
                jdoStateManager.providedIntField(this, field, number);
                break;
            default:
                super.jdoProvideField(field);
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return jdoInit(new Sub(), sm);
    }
}
