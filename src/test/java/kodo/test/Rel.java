/*
 * Persistent test type with twenty-two fields, one per mapping under test, numbered 0 to 21 by
 * their position in jdoFieldNames. Every accessor goes through the private get and set. get
 * mediates the read with jdoRead and then fetches the field by number; set lets jdoWrite hand the
 * value to the state manager or, when none mediates, stores it through assign. The state manager
 * callbacks use the same number-keyed helpers, assign for jdoReplaceField and get0 for
 * jdoProvideField. name, field 12, is handled apart as the one field moved through the
 * string-typed calls.
 */
package kodo.test;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent class for the field mapping tests: a reference
 * to any persistent object (any) and a collection of them (anys), large
 * values (blob, bytes, clob), an embedded {@link Base} (emb), a list of
 * Base items, maps Base to Base (links) and any persistent object to
 * string (marks), references to another Rel (next) and to a Base (ref),
 * large-result-set fields (others, pool), a map of Bases by name (refs),
 * a set of strings, a map of string tags, and maps for the other map
 * mappings (anyAny, anyBase, byBase, nameAny, toAny); datastore identity.
 * Metadata in Rel.jdo.
 */
public class Rel
    extends PCBase
    implements PersistenceCapable {

    /**
     * Position is the field number, so any is 0, name 12 and toAny 21. jdoFieldTypes,
     * jdoFieldFlags, assign, get0 and every accessor number must follow this order, and inserting
     * a field here shifts every number after it.
     */
    private static final String[] jdoFieldNames = {
        "any", "anyAny", "anyBase", "anys", "blob", "byBase", "bytes", "clob",
        "emb", "items", "links", "marks", "name", "nameAny", "next", "others",
        "pool", "ref", "refs", "strings", "tags", "toAny",
    };
    private static final Class[] jdoFieldTypes = {
        PersistenceCapable.class, Map.class, Map.class, Collection.class,
        Object.class, Map.class, byte[].class, String.class, Base.class,
        List.class, Map.class, Map.class, String.class, Map.class, Rel.class,
        Collection.class, Map.class, Base.class, Map.class, Set.class,
        Map.class, Map.class,
    };
    /**
     * The one entry that differs, at position 12, belongs to name.
     */
    private static final byte[] jdoFieldFlags = {
        26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26,
        26, 26, 26, 26, 26,
    };

    static {
        JDOImplHelper.registerClass(Rel.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new Rel());
    }

    private PersistenceCapable any;
    private Map anyAny;
    private Map anyBase;
    private Collection anys;
    private Object blob;
    private Map byBase;
    private byte[] bytes;
    private String clob;
    private Base emb;
    private List items;
    private Map links;
    private Map marks;
    private String name;
    private Map nameAny;
    private Rel next;
    private Collection others;
    private Map pool;
    private Base ref;
    private Map refs;
    private Set strings;
    private Map tags;
    private Map toAny;

    /**
     * get0 has no case for 12, so name is returned here directly; without this test getName would
     * throw IllegalArgumentException.
     */
    private Object get(int field) {
        jdoRead(field);
        return (field == 12) ? name : get0(field);
    }

    /**
     * With no state manager, or with jdoFlags at 0, jdoWrite returns false and the value is stored
     * through assign; otherwise the state manager takes the value and replaces the field itself.
     */
    private void set(int field, Object v) {
        if (!jdoWrite(field, v))
            assign(field, v);
    }

    /**
     * Casts v to the field's declared type, so a value of the wrong type throws
     * ClassCastException; a number outside 0 to 21 throws IllegalArgumentException.
     */
    private void assign(int field, Object v) {
        switch (field) {
            case 0: any = (PersistenceCapable) v; break;
            case 1: anyAny = (Map) v; break;
            case 2: anyBase = (Map) v; break;
            case 3: anys = (Collection) v; break;
            case 4: blob = v; break;
            case 5: byBase = (Map) v; break;
            case 6: bytes = (byte[]) v; break;
            case 7: clob = (String) v; break;
            case 8: emb = (Base) v; break;
            case 9: items = (List) v; break;
            case 10: links = (Map) v; break;
            case 11: marks = (Map) v; break;
            case 12: name = (String) v; break;
            case 13: nameAny = (Map) v; break;
            case 14: next = (Rel) v; break;
            case 15: others = (Collection) v; break;
            case 16: pool = (Map) v; break;
            case 17: ref = (Base) v; break;
            case 18: refs = (Map) v; break;
            case 19: strings = (Set) v; break;
            case 20: tags = (Map) v; break;
            case 21: toAny = (Map) v; break;
            default: throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    /**
     * Each accessor passes its field's number: setRef(b) calls set(17, b), and getRef casts
     * get(17) back to Base.
     */
    public PersistenceCapable getAny() { return (PersistenceCapable) get(0); }
    public void setAny(PersistenceCapable v) { set(0, v); }
    public Map getAnyAny() { return (Map) get(1); }
    public void setAnyAny(Map v) { set(1, v); }
    public Map getAnyBase() { return (Map) get(2); }
    public void setAnyBase(Map v) { set(2, v); }
    public Collection getAnys() { return (Collection) get(3); }
    public void setAnys(Collection v) { set(3, v); }
    public Object getBlob() { return get(4); }
    public void setBlob(Object v) { set(4, v); }
    public Map getByBase() { return (Map) get(5); }
    public void setByBase(Map v) { set(5, v); }
    public byte[] getBytes() { return (byte[]) get(6); }
    public void setBytes(byte[] v) { set(6, v); }
    public String getClob() { return (String) get(7); }
    public void setClob(String v) { set(7, v); }
    public Base getEmb() { return (Base) get(8); }
    public void setEmb(Base v) { set(8, v); }
    public List getItems() { return (List) get(9); }
    public void setItems(List v) { set(9, v); }
    public Map getLinks() { return (Map) get(10); }
    public void setLinks(Map v) { set(10, v); }
    public Map getMarks() { return (Map) get(11); }
    public void setMarks(Map v) { set(11, v); }
    public String getName() { return (String) get(12); }
    public void setName(String v) { set(12, v); }
    public Map getNameAny() { return (Map) get(13); }
    public void setNameAny(Map v) { set(13, v); }
    public Rel getNext() { return (Rel) get(14); }
    public void setNext(Rel v) { set(14, v); }
    public Collection getOthers() { return (Collection) get(15); }
    public void setOthers(Collection v) { set(15, v); }
    public Map getPool() { return (Map) get(16); }
    public void setPool(Map v) { set(16, v); }
    public Base getRef() { return (Base) get(17); }
    public void setRef(Base v) { set(17, v); }
    public Map getRefs() { return (Map) get(18); }
    public void setRefs(Map v) { set(18, v); }
    public Set getStrings() { return (Set) get(19); }
    public void setStrings(Set v) { set(19, v); }
    public Map getTags() { return (Map) get(20); }
    public void setTags(Map v) { set(20, v); }
    public Map getToAny() { return (Map) get(21); }
    public void setToAny(Map v) { set(21, v); }

    public void jdoReplaceField(int field) {
        // Field 12 is the only one moved through the string-typed calls; every other field,
        // including the String clob at 7, comes through replacingObjectField and is cast by
        // assign.
        if (field == 12)
            name = jdoStateManager.replacingStringField(this, field);
        else
            assign(field, jdoStateManager.replacingObjectField(this, field));
    }

    public void jdoProvideField(int field) {
        // Mirrors jdoReplaceField: name goes out as a string, and all other fields go out as
        // objects read by get0.
        if (field == 12)
            jdoStateManager.providedStringField(this, field, name);
        else
            jdoStateManager.providedObjectField(this, field, get0(field));
    }

    /**
     * There is no case 12, so get0(12) throws; get and jdoProvideField each handle name before
     * they call this.
     */
    private Object get0(int field) {
        switch (field) {
            case 0: return any;
            case 1: return anyAny;
            case 2: return anyBase;
            case 3: return anys;
            case 4: return blob;
            case 5: return byBase;
            case 6: return bytes;
            case 7: return clob;
            case 8: return emb;
            case 9: return items;
            case 10: return links;
            case 11: return marks;
            case 13: return nameAny;
            case 14: return next;
            case 15: return others;
            case 16: return pool;
            case 17: return ref;
            case 18: return refs;
            case 19: return strings;
            case 20: return tags;
            case 21: return toAny;
            default: throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    /**
     * PCBase.jdoInit binds the fresh Rel to sm and sets jdoFlags to LOAD_REQUIRED, so jdoRead
     * sends reads of unloaded fields to the state manager.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return jdoInit(new Rel(), sm);
    }
}
