/*
 * Persistent test type with a name and three relation fields: a set of items, an owning Base and a
 * map of tags. Each getter calls PCBase.jdoRead before returning its field. The setters for name
 * and owner go through jdoWrite. Items and tags have no setters, so within this class their values
 * are assigned only through jdoReplaceField.
 */
package kodo.test;

import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent class with relations, for queries: a one-to-one owner,
 * a collection of {@link Base} items and a map of string tags; datastore
 * identity. Metadata in Holder.jdo.
 */
public class Holder
    extends PCBase
    implements PersistenceCapable {

    /**
     * Field numbers follow this order: items 0, name 1, owner 2, tags 3; the types and flags
     * arrays line up with it, and every switch below uses the same numbers.
     */
    private static final String[] jdoFieldNames = {
        "items", "name", "owner", "tags",
    };
    private static final Class[] jdoFieldTypes = {
        Set.class, String.class, Base.class, Map.class,
    };
    private static final byte[] jdoFieldFlags = {
        26, 21, 26, 26,
    };

    static {
        JDOImplHelper.registerClass(Holder.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new Holder());
    }

    private Set items;
    private String name;
    private Base owner;
    private Map tags;

    public Set getItems() {
        jdoRead(0);
        return items;
    }

    public String getName() {
        jdoRead(1);
        return name;
    }

    public void setName(String v) {
        if (!jdoWrite(1, v))
            name = v;
    }

    public Base getOwner() {
        jdoRead(2);
        return owner;
    }

    public void setOwner(Base v) {
        if (!jdoWrite(2, v))
            owner = v;
    }

    public Map getTags() {
        jdoRead(3);
        return tags;
    }

    public void jdoReplaceField(int field) {
        switch (field) {
            case 0:
                // Relation fields arrive through the object-typed call and are cast here, so a
                // value of the wrong type from the state manager fails with ClassCastException.
                items = (Set) jdoStateManager.replacingObjectField(this, field);
                break;
            case 1:
                // name, the only String field, uses the string-typed replacement instead of the
                // object one.
                name = jdoStateManager.replacingStringField(this, field);
                break;
            case 2:
                owner = (Base) jdoStateManager.replacingObjectField(this, field);
                break;
            case 3:
                tags = (Map) jdoStateManager.replacingObjectField(this, field);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public void jdoProvideField(int field) {
        switch (field) {
            case 0:
                jdoStateManager.providedObjectField(this, field, items);
                break;
            case 1:
                jdoStateManager.providedStringField(this, field, name);
                break;
            case 2:
                jdoStateManager.providedObjectField(this, field, owner);
                break;
            case 3:
                jdoStateManager.providedObjectField(this, field, tags);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return jdoInit(new Holder(), sm);
    }
}
