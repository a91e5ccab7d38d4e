/*
 * Holds the persistence metadata for one field of a persistent class and turns it into resolved
 * type information. Declared types come from setDeclaredType, and many options are stored as
 * string extensions, such as externalizer, factory, type names, dependent, lrs, fetch group and
 * lock group. Lazy getters derive and cache default answers. resolve() needs an owner whose
 * repository is set, and it must run before any getter that calls assertResolved. It works out the
 * real type, element and key types, looks up persistence-capable metadata, checks configuration
 * options and fixes the cached defaults. getExternalValue and getFieldValue then convert values
 * through the resolved externalizer and factory, and invalidateResolve sends the field and its
 * owner back to the unresolved state.
 */
package kodo.meta;

import com.belridex.log.Log;
import com.belridex.meta.CFMetaDataParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.ClassResolver;
import kodo.util.FatalException;
import kodo.util.FatalUserException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Implementation of FieldMetaData. Extends {@link ExtensionsImpl} to give
 * FieldMetaData data extension abilities.
 *
 * @see ClassMetaData
 */
public class FieldMetaDataImpl
    extends ExtensionsImpl
    implements FieldMetaData
{
    /**
     * Localizer for this package, built from the class object cached in ownClass. The static Class
     * fields at the end of the class are filled lazily by loadClass the first time each is needed,
     * and the same ternary pattern recurs throughout the file.
     */
    private static final Localizer _loc = Localizer.forPackage
        (FieldMetaDataImpl.ownClass == null ? (FieldMetaDataImpl.ownClass = loadClass
        ("kodo.meta.FieldMetaDataImpl")) : FieldMetaDataImpl.ownClass);

    /**
     * Sentinel meaning the fetch group has not yet been read from the "fetch-group" extension.
     * getFetchGroup replaces it on its first call, and invalidateResolve restores it.
     */
    private static final String FG_DEFAULT = "`";
    /**
     * Bits stored in _dfg: TRUE or FALSE record the computed or set answer, and EXPLICIT is ORed
     * in only by setInDefaultFetchGroup. A _dfg of 0 means not yet computed. For example,
     * setInDefaultFetchGroup(false) leaves 2|4 = 6, so isInDefaultFetchGroup returns false and
     * isDefaultFetchGroupExplicit returns true.
     */
    private static final int DFG_TRUE = 1;
    private static final int DFG_FALSE = 2;
    private static final int DFG_EXPLICIT = 4;

    private String _name = null;
    private Class _class = null;
    /**
     * Resolved type and its code, filled by resolve from the externalizer's return type, the
     * "type" extension or the declared type. The getters guard them with assertResolved.
     */
    private int _type = OBJECT;
    private ClassMetaData _typeMeta = null;
    private Class _decClass = null;
    /**
     * Declared type code from setDeclaredType. When resolve runs, it may overwrite this with PC,
     * or with the "type" extension's code when an externalizer is present.
     */
    private int _decType = OBJECT;
    private ClassMetaData _decTypeMeta = null;
    private boolean _transient = false;
    /**
     * Optional proxy class; getProxyType falls back to the declared class while this is null.
     */
    private Class _proxyClass = null;
    private boolean _primKey = false;
    private int _nullValue = NULL_NONE;
    private int _manage = MANAGE_PERSISTENT;
    /**
     * A null Boolean here and in the fields below means "not yet computed". The matching is...
     * method derives a default on its first call and caches it, and the setter stores an explicit
     * value in its place.
     */
    private Boolean _embedded = null;
    private int _index = 0;
    private int _decIndex = 0;
    /**
     * Stays -1 until setDeclaredPrimaryKeyIndex is called.
     */
    private int _pkIndex = -1;
    private boolean _explicit = false;
    private int _dfg = 0;
    /**
     * Starts at the sentinel so that the first getFetchGroup call reads the extension.
     */
    private String _fg = FG_DEFAULT;
    private String _lg = "default";
    private Boolean _dependent = null;
    private Boolean _lrs = null;
    /**
     * Starts as this, as a marker that the inverse has not been looked up. getInverseOwnerMetaData
     * replaces it with the found field or null, and setInverseOwner sets it back to this.
     */
    private FieldMetaData _inverseMeta = this;

    /**
     * resolve sets this to true before doing its work, so a nested resolve call on the same field
     * returns at once. Getters guarded by assertResolved throw while it is false.
     */
    private boolean _resolved = false;
    /**
     * Resolved from the "externalizer" and "factory" extensions during resolve. The factory may be
     * a Constructor or a static-style Method.
     */
    private Method _externalizer = null;
    private Member _factory = null;
    private Comparator _compare = null;

    /**
     * Element and key classes default to Object. Only setDeclaredType (for arrays and Properties)
     * or the setDeclared...Type methods change the declared ones, and only resolve changes the
     * resolved ones.
     */
    private Class _elementClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    private int _elementType = OBJECT;
    private ClassMetaData _elementMeta = null;
    private Class _decElementClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    private int _decElementType = OBJECT;
    private ClassMetaData _decElementMeta = null;
    private Boolean _elementEmbedded = null;
    private Boolean _elementDependent = null;
    private Class _keyClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    private int _keyType = OBJECT;
    private ClassMetaData _keyMeta = null;
    private Class _decKeyClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    private int _decKeyType = OBJECT;
    private ClassMetaData _decKeyMeta = null;
    private Boolean _keyEmbedded = null;
    private Boolean _keyDependent = null;

    /**
     * Owning class metadata. It must be set before getFullName, resolve, findMethod or
     * classForName are called, since they dereference it.
     */
    private ClassMetaData _owner = null;

    /**
     * Default constructor.
     */
    public FieldMetaDataImpl() {
    }

    /**
     * Create named field of the given type.
     */
    public FieldMetaDataImpl(String name, Class type) {
        // setDeclaredType also fills the declared element and key types when the type is an array
        // or Properties.
        setName(name);
        setDeclaredType(type);
    }

    public ClassMetaData getOwner() {
        return _owner;
    }

    public void setOwner(ClassMetaData owner) {
        _owner = owner;
    }

    public String getName() {
        return _name;
    }

    public String getFullName() {
        // Throws NullPointerException while no owner is set; toString and compareTo go through
        // here as well. A field "name" on class a.B gives "a.B.name".
        return _owner.getDescribedType().getName() + "." + _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Class getType() {
        // Throws FatalUserException until resolve has run.
        assertResolved();
        return _class;
    }

    public int getTypeCode() {
        assertResolved();
        return _type;
    }

    public ClassMetaData getTypeMetaData() {
        assertResolved();
        return _typeMeta;
    }

    public Class getDeclaredType() {
        return _decClass;
    }

    public void setDeclaredType(Class type) {
        _decClass = type;
        // Type codes come from JDOMetaDataGenerator.getTypeCode. Element and key types are updated
        // only for arrays and Properties, so other collections and maps keep their earlier
        // declared element and key values.
        _decType = JDOMetaDataGenerator.getTypeCode(_decClass);

        // if the type is an array, then set the component type
        if (_decType == ARRAY)
            setDeclaredElementType(_decClass.getComponentType());

        // if java.util.Properties, set key and value to String
        else if (_decClass == (propertiesClass == null ? (propertiesClass = loadClass
            ("java.util.Properties")) : propertiesClass)) {
            // Properties maps strings to strings, so both the key and the value (element) types
            // are set to String.
            setDeclaredKeyType(stringClass == null ? (stringClass = loadClass
                ("java.lang.String")) : stringClass);

            setDeclaredElementType(stringClass == null ? (stringClass = loadClass
                ("java.lang.String")) : stringClass);
        }
    }

    public int getDeclaredTypeCode() {
        return _decType;
    }

    public void setDeclaredTypeCode(int type) {
        // Changes only the code, not _decClass, so the two can disagree afterwards.
        _decType = type;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        assertResolved();
        return _decTypeMeta;
    }

    public Class getProxyType() {
        return (_proxyClass == null) ? _decClass : _proxyClass;
    }

    public void setProxyType(Class type) {
        _proxyClass = type;
    }

    public boolean isTransient() {
        return _transient;
    }

    public void setTransient(boolean trans) {
        _transient = trans;
    }

    /**
     * The 0-based absolute field index.
     */
    public int getIndex() {
        return _index;
    }

    /**
     * The 0-based absolute field index.
     */
    public void setIndex(int index) {
        _index = index;
    }

    /**
     * The 0-based field index within the declaring class.
     */
    public int getDeclaredIndex() {
        return _decIndex;
    }

    public void setDeclaredIndex(int index) {
        _decIndex = index;
    }

    public int getDeclaredPrimaryKeyIndex() {
        return _pkIndex;
    }

    public void setDeclaredPrimaryKeyIndex(int index) {
        _pkIndex = index;
    }

    /**
     * The absolute primary key index is the declared index offset by the primary key count of the
     * persistence-capable superclass. For example, a parent with 2 key fields and a declared index
     * of 1 gives 3. With no owner or no superclass, the declared index is returned unchanged,
     * including -1 when it is unset.
     */
    public int getPrimaryKeyIndex() {
        int base = 0;
        ClassMetaData owner = getOwner();
        if (owner != null) {
            ClassMetaData parent = owner.getPCSuperclassMetaData();
            if (parent != null) {
                base = parent.getPrimaryKeyFields().length;
            }
        }
        return base + getDeclaredPrimaryKeyIndex();
    }


    public int getManagement() {
        return _manage;
    }

    public void setManagement(int manage) {
        _manage = manage;
    }

    public boolean isPrimaryKey() {
        return _primKey;
    }

    public void setPrimaryKey(boolean primKey) {
        _primKey = primKey;
    }

    /**
     * Returns -1 for unmanaged fields. SERIALIZABLE marks primitive or Serializable types. The mutually
     * exclusive cases add 4, 8, 5 or 10, checked in that order, with primary key taking precedence
     * over the default fetch group.
     */
    public byte getFieldFlag() {
        // Unmanaged fields get -1 whatever their other settings.
        if (getManagement() == MANAGE_NONE) {
            return -1;
        }

        byte flags = 0;
        // The serializable test uses the declared type, not the resolved external type.
        if (getDeclaredType().isPrimitive() || (serializableClass == null ? (serializableClass = loadClass("java.io.Serializable")) : serializableClass)
            .isAssignableFrom(getDeclaredType())) {
            flags |= PersistenceCapable.SERIALIZABLE;
        }
        // A primary key field placed in the default fetch group explicitly still takes the primary
        // key branch, because that check comes first. A persistent, non-key int field in the
        // default fetch group ends up as SERIALIZABLE | 5.
        if (getManagement() == MANAGE_TRANSACTIONAL) {
            flags |= PersistenceCapable.CHECK_WRITE;
        } else if (isPrimaryKey()) {
            flags |= PersistenceCapable.MEDIATE_WRITE;
        } else if (isInDefaultFetchGroup()) {
            flags |= 5;
        } else {
            flags |= 0xa;
        }
        return flags;
    }

    public int getNullValue() {
        return _nullValue;
    }

    public void setNullValue(int nullValue) {
        _nullValue = nullValue;
    }

    /**
     * Whether the field was explicitly listed in its class' metadata.
     */
    public boolean isExplicit() {
        return _explicit;
    }

    public void setExplicit(boolean explicit) {
        _explicit = explicit;
    }

    public boolean isInDefaultFetchGroup() {
        // 0 means not yet computed. The computed default is cached without the EXPLICIT bit, so
        // isDefaultFetchGroupExplicit stays false for it.
        if (_dfg == 0) {
            // if not managed or is pk, not in dfg regardless of value
            if (getManagement() != MANAGE_PERSISTENT
                || isPrimaryKey())
                _dfg = DFG_FALSE;
            else {
                // by default all primitives and basic objects are in dfg;
                // everything else not
                switch (getDeclaredTypeCode()) {
                    // Relations, containers, arrays and plain Object fields default to out of the
                    // group; any other type code defaults to in.
                    case OBJECT:
                    case ARRAY:
                    case COLLECTION:
                    case MAP:
                    case PC:
                    case PC_UNTYPED:
                        _dfg = DFG_FALSE;
                        break;
                    default:
                        _dfg = DFG_TRUE;
                }
            }
        }
        // Tests only the TRUE bit, so the EXPLICIT bit never changes the answer.
        return (_dfg & DFG_TRUE) > 0;
    }

    public void setInDefaultFetchGroup(boolean dfg) {
        _dfg = (dfg) ? DFG_TRUE : DFG_FALSE;
        // EXPLICIT is kept next to the value so that callers can tell an explicit setting from a
        // computed default.
        _dfg |= DFG_EXPLICIT;
    }

    public boolean isDefaultFetchGroupExplicit() {
        return (_dfg & DFG_EXPLICIT) > 0;
    }

    public boolean isEmbedded() {
        // Cached after the first call. resolve may clear it back to null when embedding a relation
        // is not allowed, so the call near the end of resolve computes the default again.
        if (_embedded == null) {
            // non-persistent fields can never be embedded
            if (getManagement() != MANAGE_PERSISTENT)
                _embedded = Boolean.FALSE;
            else {
                // embed anything except relations
                switch (getDeclaredTypeCode()) {
                    // Relations, collections and maps default to not embedded; arrays and all
                    // other codes default to embedded.
                    case COLLECTION:
                    case MAP:
                    case PC:
                    case PC_UNTYPED:
                        _embedded = Boolean.FALSE;
                        break;
                    default:
                        _embedded = Boolean.TRUE;
                }
            }
        }
        return _embedded.booleanValue();
    }

    public void setEmbedded(boolean embedded) {
        _embedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The resolved element type is set only by resolve for map, collection and array fields. It
     * comes from the "element-type" or "value-type" extension, or else the declared element type,
     * and stays Object for other fields.
     */
    public Class getElementType() {
        assertResolved();
        return _elementClass;
    }

    public int getElementTypeCode() {
        assertResolved();
        return _elementType;
    }

    public ClassMetaData getElementTypeMetaData() {
        assertResolved();
        return _elementMeta;
    }

    public Class getDeclaredElementType() {
        return _decElementClass;
    }

    public void setDeclaredElementType(Class cls) {
        // Changes only the declared element type; the resolved one is recomputed on the next
        // resolve.
        _decElementClass = cls;
        _decElementType = JDOMetaDataGenerator.getTypeCode(_decElementClass);
    }

    public int getDeclaredElementTypeCode() {
        return _decElementType;
    }

    public void setDeclaredElementTypeCode(int type) {
        _decElementType = type;
    }

    public ClassMetaData getDeclaredElementTypeMetaData() {
        assertResolved();
        return _decElementMeta;
    }

    public boolean isElementEmbedded() {
        // Only arrays, collections and maps can have embedded elements, and for a map the element
        // is its value.
        if (_elementEmbedded == null) {
            // non-persistent fields can never be embedded
            if (getManagement() != MANAGE_PERSISTENT)
                _elementEmbedded = Boolean.FALSE;
            else {
                // embed elements for collections and arrays, if the element
                // is not a relation
                switch (getDeclaredTypeCode()) {
                    case ARRAY:
                    case COLLECTION:
                    case MAP:
                        // The declared element type code decides: relation and container elements
                        // default to not embedded.
                        switch (getDeclaredElementTypeCode()) {
                            case COLLECTION:
                            case MAP:
                            case PC:
                            case PC_UNTYPED:
                                _elementEmbedded = Boolean.FALSE;
                                break;
                            default:
                                _elementEmbedded = Boolean.TRUE;
                        }
                        break;
                    default:
                        _elementEmbedded = Boolean.FALSE;
                }
            }
        }
        return _elementEmbedded.booleanValue();
    }

    public void setElementEmbedded(boolean embedded) {
        _elementEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Class getKeyType() {
        assertResolved();
        return _keyClass;
    }

    public int getKeyTypeCode() {
        assertResolved();
        return _keyType;
    }

    public ClassMetaData getKeyTypeMetaData() {
        assertResolved();
        return _keyMeta;
    }

    public Class getDeclaredKeyType() {
        return _decKeyClass;
    }

    public void setDeclaredKeyType(Class cls) {
        _decKeyClass = cls;
        _decKeyType = JDOMetaDataGenerator.getTypeCode(_decKeyClass);
    }

    public int getDeclaredKeyTypeCode() {
        return _decKeyType;
    }

    public void setDeclaredKeyTypeCode(int type) {
        _decKeyType = type;
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        assertResolved();
        return _decKeyMeta;
    }

    public boolean isKeyEmbedded() {
        // Key embedding applies only to persistent fields whose declared type code is MAP.
        if (_keyEmbedded == null) {
            // non-persistent fields can never be embedded; only map
            // keys can be embedded
            if (getManagement() != MANAGE_PERSISTENT || getDeclaredTypeCode() != MAP)
                _keyEmbedded = Boolean.FALSE;
            else {
                // embed anything except relations
                switch (getDeclaredKeyTypeCode()) {
                    case COLLECTION:
                    case MAP:
                    case PC:
                    case PC_UNTYPED:
                        _keyEmbedded = Boolean.FALSE;
                        break;
                    default:
                        _keyEmbedded = Boolean.TRUE;
                }
            }
        }
        return _keyEmbedded.booleanValue();
    }

    public void setKeyEmbedded(boolean embedded) {
        _keyEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Comparator getComparator() {
        return _compare;
    }

    public void setComparator(Comparator comp) {
        _compare = comp;
    }

    /**
     * Orders by full name, so both fields need owners. Any argument that is not a FieldMetaData
     * causes a ClassCastException.
     */
    public int compareTo(Object other) {
        return getFullName().compareTo(((FieldMetaData) other).getFullName());
    }

    public boolean isResolved() {
        return _resolved;
    }

    public String getInverseOwner() {
        // The inverse owner is stored only as an extension string naming a field on the related
        // class.
        return getStringExtension("inverse-owner");
    }

    public void setInverseOwner(String inverse) {
        // Resetting the marker makes the next getInverseOwnerMetaData search again. A null or
        // empty name only removes the extension.
        _inverseMeta = this;
        removeExtension("inverse-owner");
        if (inverse != null && inverse.length() > 0)
            addExtension("inverse-owner", inverse);
    }

    /**
     * Synchronized, so the lazy lookup and its write to _inverseMeta happen under the instance
     * lock.
     */
    public synchronized FieldMetaData getInverseOwnerMetaData() {
        if (_inverseMeta == this) {
            String inverse = getInverseOwner();
            // With no inverse-owner set, null is cached, so later calls skip the lookup.
            if (inverse == null || inverse.length() == 0)
                _inverseMeta = null;
            else {
                // try to find the field in our element or type metadata
                ClassMetaData meta = null;
                // Uses the resolved type code, so resolve must have run. Arrays and collections
                // search the element class's metadata, and PC fields search the field type's
                // metadata. Maps and other types have nothing to search, which ends in the
                // no-inverse error below.
                switch (getTypeCode()) {
                    case ARRAY:
                    case COLLECTION:
                        meta = getElementTypeMetaData();
                        break;
                    case PC:
                        meta = getTypeMetaData();
                        break;
                }

                if (meta != null)
                    _inverseMeta = meta.getField(inverse);
                else
                    _inverseMeta = null;

                // if there are no inverse fields etc, complain
                if (_inverseMeta == null)
                    throw new FatalUserException(_loc.get("no-inverse", this, inverse));
                // The named inverse must not declare an inverse owner of its own. If A.b names "a"
                // on B and B.a names "b", then looking up A.b's inverse throws circ-inverse.
                if (_inverseMeta.getInverseOwner() != null
                    && _inverseMeta.getInverseOwner().length() != 0)
                    throw new FatalUserException(_loc.get("circ-inverse", this, _inverseMeta));
            }
        }
        return _inverseMeta;
    }

    public boolean isDependent() {
        // Embedded PC fields are dependent whatever the extension says. isEmbedded already returns
        // false for non-persistent fields, so this branch only fires for persistent ones.
        if (_dependent == null) {
            // cascades to embedded objects
            if (getDeclaredTypeCode() == PC && isEmbedded())
                _dependent = Boolean.TRUE;
            else if (getManagement() != MANAGE_PERSISTENT)
                _dependent = Boolean.FALSE;
            else {
                // Only relation types read the "dependent" extension. getTypeCode makes this throw
                // before resolve.
                switch (getTypeCode()) {
                    case PC:
                    case PC_UNTYPED:
                        _dependent = (getBooleanExtension("dependent")) ?
                            Boolean.TRUE : Boolean.FALSE;
                        break;
                    default:
                        _dependent = Boolean.FALSE;
                }
            }
        }
        return _dependent.booleanValue();
    }

    public void setDependent(boolean cascade) {
        // Keeps the extension in step with the cached value. False removes the extension rather
        // than storing "false".
        _dependent = (cascade) ? Boolean.TRUE : Boolean.FALSE;
        removeExtension("dependent");
        if (cascade)
            addExtension("dependent", "true");
    }

    public boolean isElementDependent() {
        if (_elementDependent == null) {
            if (getManagement() != MANAGE_PERSISTENT)
                _elementDependent = Boolean.FALSE;
            else {
                // Arrays and collections read "element-dependent", and maps read
                // "value-dependent". Calling this before resolve throws, because getTypeCode is
                // used.
                switch (getTypeCode()) {
                    case ARRAY:
                    case COLLECTION:
                        _elementDependent = (getBooleanExtension("element-dependent")) ?
                            Boolean.TRUE : Boolean.FALSE;
                        break;
                    case MAP:
                        _elementDependent = (getBooleanExtension("value-dependent")) ?
                            Boolean.TRUE : Boolean.FALSE;
                        break;
                    default:
                        _elementDependent = Boolean.FALSE;
                }
            }
        }
        return _elementDependent.booleanValue();
    }

    public void setElementDependent(boolean cascade) {
        _elementDependent = (cascade) ? Boolean.TRUE : Boolean.FALSE;
        // Writes the extension key that matches the resolved type code. For other types, only the
        // cached value changes.
        switch (getTypeCode()) {
            case ARRAY:
            case COLLECTION:
                removeExtension("element-dependent");
                if (cascade)
                    addExtension("element-dependent", "true");
                break;
            case MAP:
                removeExtension("value-dependent");
                if (cascade)
                    addExtension("value-dependent", "true");
                break;
        }
    }

    public boolean isKeyDependent() {
        if (_keyDependent == null) {
            // Only persistent map fields read "key-dependent". A non-persistent field
            // short-circuits before getTypeCode, so it does not need resolve.
            if (getManagement() != MANAGE_PERSISTENT || getTypeCode() != MAP)
                _keyDependent = Boolean.FALSE;
            else
                _keyDependent = (getBooleanExtension("key-dependent")) ?
                    Boolean.TRUE : Boolean.FALSE;
        }
        return _keyDependent.booleanValue();
    }

    public void setKeyDependent(boolean cascade) {
        _keyDependent = (cascade) ? Boolean.TRUE : Boolean.FALSE;
        removeExtension("key-dependent");
        if (cascade)
            addExtension("key-dependent", "true");
    }

    public boolean isLRS() {
        // Read once from the "lrs" extension and cached. resolve rejects it for arrays, for
        // externalized fields and for any type other than the Collection, Map or Set interfaces.
        if (_lrs == null)
            _lrs = (getBooleanExtension("lrs")) ? Boolean.TRUE : Boolean.FALSE;
        return _lrs.booleanValue();
    }

    public void setLRS(boolean lrs) {
        _lrs = (lrs) ? Boolean.TRUE : Boolean.FALSE;
        removeExtension("lrs");
        if (lrs)
            addExtension("lrs", "true");
    }

    public String getTypeName() {
        // A raw class name, turned into a class by classForName during resolve.
        return getStringExtension("type");
    }

    public void setTypeName(String val) {
        removeExtension("type");
        if (val != null && val.length() > 0)
            addExtension("type", val);
    }

    public String getElementTypeName() {
        // The extension key depends on the resolved type: maps use "value-type". Other types have
        // no element type name, so null is returned and the setter below does nothing for them.
        switch (getTypeCode()) {
            case ARRAY:
            case COLLECTION:
                return getStringExtension("element-type");
            case MAP:
                return getStringExtension("value-type");
            default:
                return null;
        }
    }

    public void setElementTypeName(String val) {
        switch (getTypeCode()) {
            case ARRAY:
            case COLLECTION:
                removeExtension("element-type");
                if (val != null && val.length() > 0)
                    addExtension("element-type", val);
                break;
            case MAP:
                removeExtension("value-type");
                if (val != null && val.length() > 0)
                    addExtension("value-type", val);
                break;
        }
    }

    public String getKeyTypeName() {
        return getStringExtension("key-type");
    }

    public void setKeyTypeName(String val) {
        removeExtension("key-type");
        if (val != null && val.length() > 0)
            addExtension("key-type", val);
    }

    public String getFetchGroup() {
        // The first call after construction or invalidateResolve replaces the sentinel with the
        // extension value, which may be null.
        if (FG_DEFAULT.equals(_fg))
            _fg = getStringExtension("fetch-group");
        return _fg;
    }

    public void setFetchGroup(String fg) {
        _fg = fg;
        removeExtension("fetch-group");
        // Neither null nor the sentinel is stored as an extension. Setting the sentinel therefore
        // makes the next get read a removed extension and return null.
        if (fg != null && !FG_DEFAULT.equals(fg))
            addExtension("fetch-group", fg);
    }

    public String getLockGroup() {
        return _lg;
    }

    public void setLockGroup(String lg) {
        // null is treated as "default", and "default" is kept without an extension.
        if (lg == null)
            lg = "default";
        _lg = lg;
        removeExtension("lock-group");
        if (!"default".equals(lg))
            addExtension("lock-group", lg);
    }

    public Method getExternalizerMethod() {
        assertResolved();
        return _externalizer;
    }

    public Member getFactoryMethod() {
        assertResolved();
        return _factory;
    }

    public Object getExternalValue(Object val, KodoPersistenceManager pm) {
        // Converts a field value to its external form with the externalizer found by resolve;
        // without an externalizer the value passes through unchanged.
        Method externalizer = getExternalizerMethod();
        if (externalizer == null)
            return val;

        // values that are already in external form are returned as-is
        if (val != null && getType().isInstance(val) &&
            (!getDeclaredType().isInstance(val)
            || getDeclaredType()==(objectClass==null ? (objectClass = loadClass("java.lang.Object")) : objectClass)))
            return val;

        try {
            // a static externalizer is passed the value, optionally
            // along with the pm
            if (Modifier.isStatic(externalizer.getModifiers())) {
                // The two argument lists match the two static shapes findMethod accepts: (value)
                // or (value, pm). A static externalizer is also called for a null value.
                if (externalizer.getParameterTypes().length == 1)
                    return externalizer.invoke(null, new Object[]{val});
                else
                    return externalizer.invoke(null, new Object[]{val, pm});
            }

            // an instance method can't be invoked on a null value
            if (val == null)
                return null;

            // invoke the instance method against the value, optionally
            // passing in the pm
            if (externalizer.getParameterTypes().length == 0)
                return externalizer.invoke(val, null);
            else
                return externalizer.invoke(val, new Object[]{pm});
        } catch (JDOException je) {
            // JDOExceptions pass through untouched. Any other failure, including one thrown by the
            // externalizer itself, is wrapped in a FatalException naming the field and the value.
            throw je;
        } catch (Exception e) {
            throw new FatalException(_loc.get("externalizer-err",
                this, val, e.toString()), e);
        }
    }

    public Object getFieldValue(Object val, KodoPersistenceManager pm) {
        // Reverses getExternalValue, rebuilding the field value from the external value with the
        // factory found by resolve.
        Member factory = getFactoryMethod();
        if (factory == null)
            return val;

        try {
            // A null value with null-value setting NULL_DEFAULT gets a fresh instance of the declared type.
            // That type must be concrete and have a public no-arg constructor, or the call fails
            // inside the try and becomes a FatalException.
            if (val == null && getNullValue() == NULL_DEFAULT)
                return getDeclaredType().newInstance();
            // A constructor factory takes the external value as its only argument; a null value
            // gives null without calling it.
            if (factory instanceof Constructor)
                return (val == null) ? null :
                    ((Constructor) factory).newInstance(new Object[]{val});
            // Otherwise the factory is a Method, invoked with no target object, with (value) or
            // (value, pm).
            Method meth = (Method) factory;
            if (meth.getParameterTypes().length == 1)
                return meth.invoke(null, new Object[]{val});
            else
                return meth.invoke(null, new Object[]{val, pm});
        } catch (JDOException je) {
            // Same wrapping as in getExternalValue: JDOExceptions pass through, and everything
            // else becomes a FatalException.
            throw je;
        } catch (Exception e) {
            throw new FatalException(_loc.get("factory-err",
                this, val, e.toString()), e);
        }
    }

    public String getExternalizer() {
        return getStringExtension("externalizer");
    }

    public void setExternalizer(String externalizer) {
        removeExtension("externalizer");
        // Only null removes the setting; an empty string is stored, but resolve treats an empty
        // value as no externalizer.
        if (externalizer != null)
            addExtension("externalizer", externalizer);
    }

    public String getFactory() {
        return getStringExtension("factory");
    }

    public void setFactory(String factory) {
        removeExtension("factory");
        if (factory != null)
            addExtension("factory", factory);
    }

    public String toString() {
        return getFullName();
    }

    public void invalidateResolve() {
        // If this field was resolved, the owner is invalidated too. Only the fetch group goes back
        // to its sentinel; the cached Boolean defaults and the inverse lookup keep their values.
        if (_resolved && _owner != null)
            _owner.invalidateResolve();

        _fg = FG_DEFAULT;
        _resolved = false;
    }

    public void resolve() {
        // Order matters: types are resolved first, then persistence-capable metadata, then the
        // option and LRS checks, and finally the lazy defaults are fixed against the resolved
        // codes.
        if (_resolved)
            return;

        // Fails with FatalException when there is no owner or repository, before _resolved is set,
        // so a later call can try again.
        JDOMetaDataRepository repos = assertRepository();
        _resolved = true;

        // if we have an externalizer method, get its return type,
        // and assume the passed-in type is the declared type
        String ext = getExternalizer();
        if (ext != null && ext.length() > 0) {
            // The externalizer spec is parsed by findMethod. A missing method is a
            // FatalUserException.
            _externalizer = findMethod(ext);
            if (_externalizer == null)
                throw new FatalUserException(_loc.get("bad-externalizer",
                    this, ext));

            // With an externalizer, the resolved type is the externalizer's return type, that is
            // the external form, while _decClass stays the in-memory type.
            _class = _externalizer.getReturnType();
            _type = JDOMetaDataGenerator.getTypeCode(_class);

            try {
                ext = getFactory();
                // With no "factory" extension, the declared class must have a public constructor
                // that takes the external type. For example, a declared type X whose externalizer
                // returns String needs X(String).
                if (ext == null || ext.length() == 0)
                    _factory = _decClass.getConstructor(new Class[]{_class});
                else
                    _factory = findMethod(ext);
            } catch (JDOException je) {
                throw je;
            } catch (Exception e) {
                // this means that there is no factory
            }
            // Also rejects a null result from findMethod.
            if (!(_factory instanceof Constructor) &&
                !(_factory instanceof Method))
                throw new FatalUserException(_loc.get("bad-factory", this));
        } else {
            _class = _decClass;
            _type = _decType;
        }
        
        // resolve true type
        ext = getTypeName();
        Class extClass = null;
        int extType = -1;
        // The "type" extension replaces the resolved type only when there is no externalizer.
        // Otherwise it is used later for the declared type.
        if (ext != null && ext.length() > 0) {
            extClass = classForName(ext);
            extType = JDOMetaDataGenerator.getTypeCode(extClass);
            if (_externalizer == null) {
                _class = extClass;
                _type = extType;
            }
        }

        // resolve element types here
        if (_type == MAP || _type == COLLECTION || _type == ARRAY) {
            ext = getElementTypeName();
            if (ext != null && ext.length() > 0) {
                _elementClass = classForName(ext);
                _elementType = JDOMetaDataGenerator.getTypeCode(_elementClass);
            } else {
                _elementClass = _decElementClass;
                _elementType = _decElementType;
            }
        }

        // resolve key types here
        if (_type == MAP) {
            ext = getKeyTypeName();
            if (ext != null && ext.length() > 0) {
                _keyClass = classForName(ext);
                _keyType = JDOMetaDataGenerator.getTypeCode(_keyClass);
            } else {
                _keyClass = _decKeyClass;
                _keyType = _decKeyType;
            }
        }

        // resolve Class metadata
        if (maybePC(_type, _class)) {
            _typeMeta = repos.getMetaData(_class, _owner.getPMClassLoader(), false);
            if (_typeMeta != null)
                _type = PC;
        }
        // Without an externalizer, the declared values simply mirror the resolved ones. With one,
        // the declared type is looked up separately, from the "type" extension or else the
        // declared class.
        if (_externalizer == null) {
            _decTypeMeta = _typeMeta;
            _decType = _type;
        } else {
            if (extClass != null) {
                _decType = extType;
                if (maybePC(extType, extClass)) {
                    _decTypeMeta = repos.getMetaData(extClass, _owner.getPMClassLoader(), false);
                    if (_decTypeMeta != null)
                        _decType = PC;
                }
            } else if (maybePC(_decType, _decClass)) {
                _decTypeMeta = repos.getMetaData(_decClass, _owner.getPMClassLoader(), false);
                if (_decTypeMeta != null)
                    _decType = PC;
            }
        }

        // resolve element metadata here
        if ((_type == MAP || _type == COLLECTION || _type == ARRAY) &&
            maybePC(_elementType, _elementClass)) {
            _elementMeta = repos.getMetaData(_elementClass, _owner.getPMClassLoader(), false);
            if (_elementMeta != null)
                _elementType = PC;
        }
        // The same mirroring as above applies to elements, and below to keys.
        if (_decType == MAP || _decType == COLLECTION || _decType == ARRAY) {
            if (_externalizer == null) {
                _decElementType = _elementType;
                _decElementMeta = _elementMeta;
            } else if (maybePC(_decElementType, _decElementClass)) {
                _decElementMeta = repos.getMetaData(_decElementClass, _owner.getPMClassLoader(), false);
                if (_decElementMeta != null)
                    _decElementType = PC;
            }
        }

        // resolve key metadata here
        if (_type == MAP && maybePC(_keyType, _keyClass)) {
            _keyMeta = repos.getMetaData(_keyClass, _owner.getPMClassLoader(), false);
            if (_keyMeta != null)
                _keyType = PC;
        }
        if (_decType == MAP) {
            if (_externalizer == null) {
                _decKeyType = _keyType;
                _decKeyMeta = _keyMeta;
            } else if (maybePC(_decKeyType, _decKeyClass)) {
                _decKeyMeta = repos.getMetaData(_decKeyClass, _owner.getPMClassLoader(), false);
                if (_decKeyMeta != null)
                    _decKeyType = PC;
            }
        }

        // verify options
        JDOConfiguration conf = _owner.getRepository().getConfiguration();
        Collection opts = conf.supportedOptions();
        Log log = conf.getLog("kodo.MetaData");
        switch (_type) {
            case ARRAY:
                if (!opts.contains("javax.jdo.option.Array"))
                    throw new UnsupportedOptionException(_loc.get("type-not-supported",
                        "Array", getFullName()));
                // Identity comparison with Boolean.TRUE works because every setter stores the
                // Boolean constants. Clearing to null makes isElementEmbedded recompute its
                // default at the end of resolve.
                if (_elementType == PC && _elementEmbedded == Boolean.TRUE &&
                    !opts.contains("kodo.option.EmbeddedCollectionRelation")) {
                    _elementEmbedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed-element", getFullName()));
                }
                break;
            case COLLECTION:
                if (!opts.contains("javax.jdo.option.List"))
                    throw new UnsupportedOptionException(_loc.get("type-not-supported",
                        "Collection", getFullName()));
                if (_elementType == PC && _elementEmbedded == Boolean.TRUE &&
                    !opts.contains("kodo.option.EmbeddedCollectionRelation")) {
                    _elementEmbedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed-element", getFullName()));
                }
                break;
            case MAP:
                if (!opts.contains("javax.jdo.option.Map"))
                    throw new UnsupportedOptionException(_loc.get("type-not-supported",
                        "Map", getFullName()));
                if (_elementType == PC && _elementEmbedded == Boolean.TRUE &&
                    !opts.contains("kodo.option.EmbeddedMapRelation")) {
                    _elementEmbedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed-element", getFullName()));
                }
                // Map keys follow the same rule, under the map relation option.
                if (_keyType == PC && _keyEmbedded == Boolean.TRUE &&
                    !opts.contains("kodo.option.EmbeddedMapRelation")) {
                    _keyEmbedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed-key", getFullName()));
                }
                break;
            case PC:
                // embedding a relation needs the embedded relation option
                // and a declared type that is itself persistence-capable
                if (_embedded == Boolean.TRUE &&
                    !opts.contains("kodo.option.EmbeddedRelation")) {
                    _embedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed", getFullName()));
                } else if (_embedded == Boolean.TRUE && _decType != PC) {
                    _embedded = null;
                    if (log.isWarnEnabled())
                        log.warn(_loc.get("cant-embed-extern", getFullName()));
                }
                break;
        }

        // getTypeCode, getExternalizerMethod and getType are safe to call here because _resolved
        // is already true.
        if (isLRS()) {
            if (getTypeCode() == ARRAY)
                throw new FatalUserException(_loc.get("bad-lrs-array", this));
            else if (getExternalizerMethod() != null)
                throw new FatalUserException(_loc.get("bad-lrs-extern", this));
            else if (getType() != (collectionClass==null ? (collectionClass = loadClass("java.util.Collection")) : collectionClass) &&
		     getType() != (mapClass==null ? (mapClass = loadClass("java.util.Map")) : mapClass) &&
		     getType() != (setClass==null ? (setClass = loadClass("java.util.Set")) : setClass))
                throw new FatalUserException(_loc.get("bad-lrs-concrete", this));
        }

        // if user specified a lock group, ensure it is allowed in the licence
        if (hasExtension("lock-group")) {
            // Lock groups need a license capability checked through the configuration. Passing the
            // extension through setLockGroup then fills _lg.
            if (!_owner.getRepository().getConfiguration().
                getLicense().hasCapabilities(64))
                throw new FatalUserException(_loc.get("lock-group-requires-perf-pack"));

            setLockGroup(getStringExtension("lock-group"));
        }

        // lock in cached meta values
        getFetchGroup();
        isInDefaultFetchGroup();
        isEmbedded();
        isKeyEmbedded();
        isElementEmbedded();
        isDependent();
        isKeyDependent();
        isElementDependent();

        // Extension key validation is optional, controlled by the repository.
        if (repos.getValidateExtensionKeys())
            ExtensionsImpl.validateExtensionKeys(this, log, true);
    }

    /**
     * Return the repository used by this field's owning class metadata,
     * throwing a fatal exception if none can be found.
     */
    protected JDOMetaDataRepository assertRepository() {
        // Shared by resolve and classForName.
        if (_owner == null || _owner.getRepository() == null)
            throw new FatalException(_loc.get("no-repos", getName()));

        return _owner.getRepository();
    }

    /**
     * Make sure that the metadata is currently resolved, throwing
     * an error if not.
     */
    private void assertResolved() {
        // Guards every getter of resolved state.
        if (!_resolved)
            throw new FatalUserException(_loc.get("resolve-required", this));
    }

    /**
     * Return true if the given type could refer to a persistence-capable
     * class.
     */
    private boolean maybePC(int typeCode, Class type) {
        // OBJECT may be any object, so a lookup is always attempted. Collections and maps are
        // looked up only when they are not a known built-in type.
        if (typeCode == OBJECT)
            return true;
        // Anything other than OBJECT, COLLECTION or MAP is never looked up.
        if (typeCode != COLLECTION
            && typeCode != MAP)
            return false;

        // known collection and map types are not looked up as
        // persistence-capable classes
        return !JDOMetaDataGenerator.isKnownType(type);
    }

    /**
     * Find the specified method. If the method is static, its first
     * parameter takes the field value, optionally followed by a
     * PersistenceManager parameter. If the method is not static, it
     * takes no parameters or only a PersistenceManager parameter.
     */
    private Method findMethod(String method) {
        // The spec is split by the serp Strings helpers into a class part and a method name. An
        // empty class part means the field's declared type.
        if (method == null || method.length() == 0)
            return null;

        String methodName = Strings.getClassName(method);
        String clsName = Strings.getPackageName(method);
        Class cls = null;
        Class owner = getOwner().getDescribedType();
        if (clsName.length() == 0) {
            // no class given; use the field's declared type
            cls = getDeclaredType();
        } else if (clsName.equals(owner.getName()) ||
            clsName.equals(Strings.getClassName(owner))) {
            // the method is on the owning class
            cls = owner;
        } else {
            try {
                // Any failure to load the class gives null, which resolve reports as a bad
                // externalizer or factory.
                cls = classForName(clsName);
            } catch (Throwable t) {
                return null;
            }
            if (cls == null)
                return null;
        }

        // getMethods covers public methods, inherited ones included. The first method with the
        // right name and an accepted parameter shape wins, so among overloads the reflection order
        // decides.
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) {
                Class[] params = methods[i].getParameterTypes();
                if (Modifier.isStatic(methods[i].getModifiers()) &&
                    ((params.length == 1) ||
                    (params.length == 2 && isPMParameter(params[1]))))
                    return methods[i];
                else if (!Modifier.isStatic(methods[i].getModifiers()) &&
                    ((params.length == 0) ||
                    (params.length == 1 && isPMParameter(params[0]))))
                    return methods[i];
            }
        }
        return null;
    }

    private static boolean isPMParameter(Class type) {
        // Compares names rather than Class objects, so a PersistenceManager parameter matches even
        // when that interface was loaded by a different class loader.
        return (persistenceManagerClass==null ? (persistenceManagerClass = loadClass("javax.jdo.PersistenceManager")) : persistenceManagerClass).getName().
            equals(type.getName()) ||
            (kodoPersistenceManagerClass==null ? (kodoPersistenceManagerClass = loadClass("kodo.runtime.KodoPersistenceManager")) : kodoPersistenceManagerClass).getName().
            equals(type.getName());
    }

    /**
     * Allow the resolve logic to resolve forward class references using the
     * metadata repository.
     */
    private Class classForName(String name) {
        // Two short names map straight to classes without consulting the repository.
        if ("PersistenceCapable".equals(name))
            return persistenceCapableClass==null ? (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable")) : persistenceCapableClass;
        if ("Object".equals(name))
            return objectClass==null ? (objectClass = loadClass("java.lang.Object")) : objectClass;

        JDOMetaDataRepository rep = assertRepository();
        // Runtime validation mode is handed on to the parser's class lookup.
        boolean runtime = rep.getValidate() == ClassMetaData.VALIDATE_RUNTIME;
        ClassResolver res = rep.getConfiguration().getClassResolverInstance();
        ClassMetaData owner = getOwner();
        ClassLoader loader = res.getClassLoader(owner.getDescribedType(),
            owner.getPMClassLoader());

        // check class defining metadata first
        String pkg = Strings.getPackageName(owner.getDescribedType());
        // The name is tried with the owning class's package first, then with the package of the
        // field's declared type.
        Class cls = CFMetaDataParser.classForName(name, pkg, runtime, loader);
        if (cls == null) {
            // check field type next
            pkg = Strings.getPackageName(getDeclaredType());
            cls = CFMetaDataParser.classForName(name, pkg, runtime, loader);
        }
        // Neither lookup found a class, so a UserException names the field and the requested name.
        if (cls == null)
            throw new UserException(_loc.get("bad-class", name, this));
        return cls;
    }

    public void addExtensionKeys(Collection exts) {
        super.addExtensionKeys(exts);
        // Adds the field-level keys on top of the inherited ones, for extension key validation.
        exts.addAll(Arrays.asList(FieldMetaData.EXTENSION_KEYS));
    }

    static Class loadClass(String className) {
        try {
            // Used only with fixed platform and library class names. A failure becomes
            // NoClassDefFoundError.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled caches of Class objects, each written on first use by the ternaries above. The
     * writes are not synchronized, so racing threads may both load a class, and Class.forName from
     * the same loader returns the same object.
     */
    static Class ownClass;
    static Class objectClass;
    static Class propertiesClass;
    static Class stringClass;
    static Class serializableClass;
    static Class collectionClass;
    static Class mapClass;
    static Class setClass;
    static Class persistenceManagerClass;
    static Class kodoPersistenceManagerClass;
    static Class persistenceCapableClass;

}
