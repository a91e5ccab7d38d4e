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
    private static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Base.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new Base());
    }

    private String name;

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
        Base pc = new Base();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Base pc = (Base) jdoNewInstance(sm);
        pc.jdoCopyKeyFieldsFromObjectId(oid);
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    public Object jdoNewObjectIdInstance(Object key) {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs,
        Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc,
        Object oid) {
    }

    protected void jdoCopyKeyFieldsFromObjectId(Object oid) {
    }
}
