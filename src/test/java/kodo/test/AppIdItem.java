/*
 * Persistent test type keyed by the pair (code, num), with one more field, label, that is not part
 * of the key. Each getter asks PCBase.jdoRead to load its field first. Each setter hands the value
 * to jdoWrite and assigns the field itself only when no state manager mediates. A state manager
 * moves values in and out by field number through jdoReplaceField and jdoProvideField. The key
 * travels between the instance, a field supplier or consumer, and the nested Oid through the
 * jdoCopyKeyFields methods.
 */
package kodo.test;

import java.io.Serializable;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent class with application identity: the key is
 * (code, num).
 */
public class AppIdItem
    extends PCBase
    implements PersistenceCapable {

    /**
     * A field's number is its position here, so code is 0, label 1 and num 2; the switches,
     * getters and key copies below use those numbers, and the types and flags arrays must keep the
     * same order.
     */
    private static final String[] jdoFieldNames = {
        "code", "label", "num",
    };
    private static final Class[] jdoFieldTypes = {
        String.class, String.class, int.class,
    };
    private static final byte[] jdoFieldFlags = {
        24, 21, 24,
    };

    static {
        // This runs only after the three arrays above are set, because static initializers run in
        // textual order; null means there is no persistent superclass.
        JDOImplHelper.registerClass(AppIdItem.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new AppIdItem());
    }

    private String code;
    private String label;
    private int num;

    public String getCode() {
        jdoRead(0);
        return code;
    }

    public void setCode(String v) {
        if (!jdoWrite(0, v))
            code = v;
    }

    public String getLabel() {
        jdoRead(1);
        return label;
    }

    public void setLabel(String v) {
        if (!jdoWrite(1, v))
            label = v;
    }

    public int getNum() {
        jdoRead(2);
        return num;
    }

    public void setNum(int v) {
        // The int is boxed before it reaches the state manager; the field is assigned directly
        // only when jdoWrite returns false.
        if (!jdoWrite(2, Integer.valueOf(v)))
            num = v;
    }

    public void jdoReplaceField(int field) {
        switch (field) {
            case 0:
                code = jdoStateManager.replacingStringField(this, field);
                break;
            case 1:
                label = jdoStateManager.replacingStringField(this, field);
                break;
            case 2:
                num = jdoStateManager.replacingIntField(this, field);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public void jdoProvideField(int field) {
        switch (field) {
            case 0:
                jdoStateManager.providedStringField(this, field, code);
                break;
            case 1:
                jdoStateManager.providedStringField(this, field, label);
                break;
            case 2:
                jdoStateManager.providedIntField(this, field, num);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return jdoInit(new AppIdItem(), sm);
    }

    public Object jdoNewObjectIdInstance() {
        return new Oid();
    }

    public Object jdoNewObjectIdInstance(Object key) {
        // The key string takes the num:code form that Oid.toString writes and the Oid(String)
        // constructor parses.
        return new Oid((String) key);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((Oid) oid).code = code;
        ((Oid) oid).num = num;
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs,
        Object oid) {
        ((Oid) oid).code = fs.fetchStringField(0);
        ((Oid) oid).num = fs.fetchIntField(2);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc,
        Object oid) {
        fc.storeStringField(0, ((Oid) oid).code);
        fc.storeIntField(2, ((Oid) oid).num);
    }

    /**
     * PCBase.jdoNewInstance(sm, oid) calls this right after jdoInit; it assigns the key fields
     * directly, without going through the state manager.
     */
    protected void jdoCopyKeyFieldsFromObjectId(Object oid) {
        code = ((Oid) oid).code;
        num = ((Oid) oid).num;
    }

    /**
     * The object id class; its string form is <code>num:code</code>.
     */
    public static class Oid
        implements Serializable {

        public String code;
        public int num;

        public Oid() {
        }

        /**
         * Splits at the first colon: "7:ab:c" gives num 7 and code "ab:c". A string with no colon
         * makes substring(0, -1) throw, and a non-numeric prefix makes parseInt throw
         * NumberFormatException.
         */
        public Oid(String str) {
            int idx = str.indexOf(':');
            num = Integer.parseInt(str.substring(0, idx));
            code = str.substring(idx + 1);
        }

        public boolean equals(Object other) {
            if (!(other instanceof Oid))
                return false;
            Oid oid = (Oid) other;
            // Two ids are equal when num and code match, with null codes matching each other;
            // hashCode mixes the same two values, hashing a null code as 0, so equal ids hash
            // alike.
            return num == oid.num && (code == null ? oid.code == null
                : code.equals(oid.code));
        }

        public int hashCode() {
            return num ^ (code == null ? 0 : code.hashCode());
        }

        public String toString() {
            return num + ":" + code;
        }
    }
}
