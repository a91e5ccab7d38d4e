package kodo.meta;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Comparator;

import kodo.runtime.KodoPersistenceManager;

/**
 * A class implements FieldMetaData to represent a particular field of a
 * persistent or transactional class.
 *
 */
public interface FieldMetaData
    extends Extensions, JDOTypes, Comparable
{

    /**
     * Null-value policies passed to setNullValue and returned by getNullValue. These three values
     * form the full set the accessors refer to. Callers store and compare the raw int, so
     * renumbering them changes the meaning of any value already kept in metadata.
     */
    public static final int NULL_NONE = 0;
    /**
     * NULL_DEFAULT sits between NULL_NONE and NULL_EXCEPTION. Any range check written as 0..2
     * depends on these three values staying contiguous.
     */
    public static final int NULL_DEFAULT = 1;
    /**
     * This is the highest null policy code. A new policy added here must take a value that does
     * not collide with the two above.
     */
    public static final int NULL_EXCEPTION = 2;

    /**
     * Management codes for setManagement and getManagement. They are not contiguous: 3, 1, 0. The
     * persistent value 3 has the bit of MANAGE_TRANSACTIONAL (1) set. So a mask test such as (m &
     * MANAGE_TRANSACTIONAL) != 0 holds for both persistent and transactional fields, while an
     * equality test tells them apart. Keep that relation in mind before renumbering.
     */
    public static final int MANAGE_PERSISTENT = 3;
    /**
     * Transactional management sits below persistent in value. A field with this code is
     * transactional without the bit that separates 3 from 1.
     */
    public static final int MANAGE_TRANSACTIONAL = 1;
    /**
     * Zero means the field is not managed. It is also the value an int field holds before any
     * setManagement call.
     */
    public static final int MANAGE_NONE = 0;

    /**
     * Extension key for dependent-field info.
     */
    public static final String DEPENDENT = "dependent";

    /**
     * Extension key for dependent-element info.
     */
    public static final String ELEMENT_DEPENDENT = "element-dependent";

    /**
     * Extension key for dependent-key info.
     */
    public static final String KEY_DEPENDENT = "key-dependent";

    /**
     * Extension key for dependent-value info.
     */
    public static final String VALUE_DEPENDENT = "value-dependent";

    /**
     * Extension key for inverse owner fields. Allows users to define the "owner"
     * of an inverse non-mapped field.
     */
    public static final String INVERSE_OWNER = "inverse-owner";

    /**
     * Extension key for manual definition of the field type,
     * its metadata class, element type and its metadata class, and the
     * field key type and metadata.
     */
    public static final String TYPE = "type";
    /**
     * Extension keys for naming the element, value and key types by hand. The TYPE comment above
     * covers them, and they pair with setElementTypeName and setKeyTypeName. Each key must also
     * appear in EXTENSION_KEYS below, or it is left out of the list of known field extension keys.
     */
    public static final String ELEMENT_TYPE = "element-type";
    /**
     * The value-type key has no typed accessor of its own in this interface, unlike element and
     * key types. It is still listed in EXTENSION_KEYS.
     */
    public static final String VALUE_TYPE = "value-type";
    /**
     * The key-type key pairs with getKeyTypeName and setKeyTypeName. These return null when no
     * type name was given.
     */
    public static final String KEY_TYPE = "key-type";

    /**
     * Extension key for fetch group.
     */
    public static final String FETCH_GROUP = "fetch-group";

    /**
     * Extension key for lock group.
     */
    public static final String LOCK_GROUP = "lock-group";

    /**
     * Fixed values recognised for the LOCK_GROUP extension and for setLockGroup. Any other string
     * names a lock group of its own. A user group named "default" or "none" therefore cannot be
     * told apart from these two values.
     */
    public static final String LOCK_GROUP_DEFAULT = "default";
    /**
     * The value that marks the field as belonging to no lock group. A compare against this literal
     * is case sensitive, as String constants are.
     */
    public static final String LOCK_GROUP_NONE = "none";

    /**
     * Extension key for external values.
     */
    public static final String EXTERNALIZER = "externalizer";

    /**
     * Extension key for field factory.
     */
    public static final String FACTORY = "factory";

    /**
     * Extension key for LRS fields.
     */
    public static final String LRS = "lrs";

    /**
     * Extension keys for field metadata.
     */
    public static final String[] EXTENSION_KEYS = new String[]{
        DEPENDENT, ELEMENT_DEPENDENT, KEY_DEPENDENT, VALUE_DEPENDENT,  
        INVERSE_OWNER, TYPE, ELEMENT_TYPE, VALUE_TYPE, KEY_TYPE,
        FETCH_GROUP, LOCK_GROUP, EXTERNALIZER, FACTORY, LRS
    };

    /**
     * Return the ClassMetaData instance containing this field.
     */
    public ClassMetaData getOwner ();

    /**
     * Set the ClassMetaData instance containing this field.
     */
    public void setOwner (ClassMetaData owner);

    /**
     * Return the name of the field.
     */
    public String getName ();

    /**
     * Set the name of the field.
     */
    public void setName (String name);

    /**
     * Return the name of the field qualified by the declared type.
     */
    public String getFullName ();

    /**
     * Return the type of the field.
     */
    public Class getType ();

    /**
     * Return the type code of the field.
     */
    public int getTypeCode ();

    /**
     * Return the ClassMetaData instance for the type of the field
     * if one exists, or null otherwise.
     */
    public ClassMetaData getTypeMetaData ();

    /**
     * Return the declared type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public Class getDeclaredType ();

    /**
     * Set the declared type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public void setDeclaredType (Class type);

    /**
     * Return the type code of the declared type of the field.
     */
    public int getDeclaredTypeCode ();

    /**
     * Set the type code of the declared type of the field.
     */
    public void setDeclaredTypeCode (int typeCode);

    /**
     * Return the ClassMetaData instance for the declared type 
     * of the field if one exists, or null otherwise.
     */
    public ClassMetaData getDeclaredTypeMetaData ();

    /**
     * Return the proxy type of the field. JDO requires that backing types
     * of persistence capable objects cloudn't be primitive. This gives the
     * wrapped version of primitive types, or the type itself otherwise.
     */
    public Class getProxyType ();

    /**
     * Set the proxy type of the field.
     */
    public void setProxyType (Class type);

    /**
     * Return true if the field is transient, false otherwise.
     */
    public boolean isTransient ();

    /**
     * Set whether the field is transient.
     */
    public void setTransient (boolean trans);

    /**
     * Return the index of the field relative to the order of all fields
     *  in its owning class.
     */
    public int getIndex ();

    /**
     * Set the index relative to all fields in its owning class.
     */
    public void setIndex (int index);

    /**
     * Return the index of the field relative to the order of all
     * declared fields in its owning class.
     */
    public int getDeclaredIndex ();

    /**
     * Set the index relative to all declared fields in its owning class.
     */
    public void setDeclaredIndex (int index);

    /**
     * Return the index within the primary key class of this field.
     * This is only applicable if the field is actually part of the primary key,
     * and only when using an application id class.
     */
    public int getDeclaredPrimaryKeyIndex ();

    /**
     * Set the index within the primary key class of this field.
     * This is only applicable if the field is actually part of the primary key,
     * and only when using an application id class.
     */
    public void setDeclaredPrimaryKeyIndex (int index);

    /**
     * Return the index within the primary key class of this field.
     * This is only applicable if the field is actually part of the primary key,
     * defaulting to the absolute field index otherwise.
     */
    public int getPrimaryKeyIndex ();

    /**
     * Return the management type of the field.
     */
    public int getManagement ();

    /**
     * Set the management type of the field.
     */
    public void setManagement (int management);

    /**
     * Return true if the field is is part of the primary key, false otherwise.
     * This is only applicable for primary key classes.
     */
    public boolean isPrimaryKey ();

    /**
     * Set the whether the field is is part of the primary key. 
     * This is only applicable for primary key classes.
     */
    public void setPrimaryKey (boolean primKey);

    /**
     * Return the JDO field flag for this field.
     */
    public byte getFieldFlag ();

    /**
     * Return the null access value policy to use when accessing
     * the field through the pm.
     * @see FieldMetaData#NULL_NONE
     * @see FieldMetaData#NULL_DEFAULT
     * @see FieldMetaData#NULL_EXCEPTION
     */
    public int getNullValue ();

    /**
     * Set the null access value policy to use when accessing
     * the field through the pm.
     * @see FieldMetaData#NULL_NONE
     * @see FieldMetaData#NULL_DEFAULT
     * @see FieldMetaData#NULL_EXCEPTION
     */
    public void setNullValue (int nullValue);

    /**
     * Return true if the field was explicitly declared as a JDO field.
     * This is only applicable for transactional classes.
     */
    public boolean isExplicit ();

    /**
     * Set whether the field was explicitly declared as a JDO field.
     * This is only applicable for transactional classes.
     */
    public void setExplicit (boolean explicit);

    /**
     * Return true if the field is in the default fetch group,
     * false otherwise.
     */
    public boolean isInDefaultFetchGroup ();

    /**
     * Set whether the field is in the default fetch group.
     */
    public void setInDefaultFetchGroup (boolean def);

    /**
     * Return true if the default fetch group was explicitly set,
     * false otherwise.
     */
    public boolean isDefaultFetchGroupExplicit ();

    /**
     * Return true if the field is is embedded in its owning class record,
     * false otherwise.
     */
    public boolean isEmbedded ();

    /**
     * Set whether the field is embedded in its owning class record.
     */
    public void setEmbedded (boolean embed);

    /**
     * Return the element type of the field.
     */
    public Class getElementType ();

    /**
     * Return the type code of the element type of the field.
     */
    public int getElementTypeCode ();

    /**
     * Return the ClassMetaData instance for the element type
     * of the field if one exists, or null otherwise.
     */
    public ClassMetaData getElementTypeMetaData ();

    /**
     * Return the declared element type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public Class getDeclaredElementType ();

    /**
     * Return the declared element type code of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public int getDeclaredElementTypeCode ();

    /**
     * Set the declared element type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public void setDeclaredElementType (Class type);

    /**
     * Set the declared element type code of the field.
     */
    public void setDeclaredElementTypeCode (int typeCode);

    /**
     * Return the ClassMetaData instance for the declared element type
     * of the field if one exists, or null otherwise.
     */
    public ClassMetaData getDeclaredElementTypeMetaData ();

    /**
     * Return true if the elements of the field are embedded in its owning
     * class record, and false otherwise.
     */
    public boolean isElementEmbedded ();

    /**
     * Set whether the elements of the field are embedded in its owning
     * class record.
     */
    public void setElementEmbedded (boolean embed);

    /**
     * Return the key type of the field.
     */
    public Class getKeyType ();

    /**
     * Return the type code of the key type of the field.
     */
    public int getKeyTypeCode ();

    /**
     * Return the ClassMetaData instance for the key type
     * of the field if one exists, or null otherwise.
     */
    public ClassMetaData getKeyTypeMetaData ();

    /**
     * Return the declared key type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public Class getDeclaredKeyType ();

    /**
     * Set the declared key type of the field.
     * The declared type may be different from the field type if the field
     * is an interface or base type.
     */
    public void setDeclaredKeyType (Class type);

    /**
     * Return the type code of the declared key type of the field.
     */
    public int getDeclaredKeyTypeCode ();

    /**
     * Set the type code of the declared key type of the field.
     */
    public void setDeclaredKeyTypeCode (int typeCode);

    /**
     * Return the ClassMetaData instance for the declared key type
     * of the field if one exists, or null otherwise.
     */
    public ClassMetaData getDeclaredKeyTypeMetaData ();

    /**
     * Return true if the keys of the field are embedded in its owning
     * class record, and false otherwise.
     */
    public boolean isKeyEmbedded ();

    /**
     * Set whether the keys of the field are embedded in its owning
     * class record.
     */
    public void setKeyEmbedded (boolean embedded);

    /**
     * The comparator for this field.
     */
    public Comparator getComparator ();

    /**
     * Set the comparator for this field.
     */
    public void setComparator (Comparator comp);

    /**
     * Return the name of the inverse owner field.
     */
    public String getInverseOwner ();

    /**
     * Set the name of the inverse owner field.
     */
    public void setInverseOwner (String name);

    /**
     * Return the field metadata for the inverse owning field, or null if there
     * is no such field.
     */
    public FieldMetaData getInverseOwnerMetaData ();

    /**
     * Return true if the field should be considered dependent,
     * false otherwise.
     */
    public boolean isDependent ();

    /**
     * Set whether the field is dependent.
     */
    public void setDependent (boolean dependent);

    /**
     * Return true if the field elements should be considered dependent,
     * false otherwise.
     */
    public boolean isElementDependent ();

    /**
     * Set whether the field elements are dependent.
     */
    public void setElementDependent (boolean dependent);

    /**
     * Return true if the field keys should be considered dependent,
     * false otherwise.
     */
    public boolean isKeyDependent ();

    /**
     * Set whether the field keys are dependent.
     */
    public void setKeyDependent (boolean dependent);

    /**
     * Return true if the field is an LRS field, false otherwise.
     */
    public boolean isLRS ();

    /**
     * Set whether the field is an LRS field.
     */
    public void setLRS (boolean lrs);

    /**
     * Return the declared name of the type of this field,
     * or null if not specified.
     */
    public String getTypeName ();

    /**
     * Manually set the declared type of this field.
     */
    public void setTypeName (String type);

    /**
     * Return the declared name of the element type of this field,
     * or null if not specified.
     */
    public String getElementTypeName ();

    /**
     * Manually set the declared element type of this field.
     */
    public void setElementTypeName (String type);

    /**
     * Return the declared name of the key type of this field,
     * or null if not specified.
     */
    public String getKeyTypeName ();

    /**
     * Manually set the declared key type of this field.
     */
    public void setKeyTypeName (String type);

    /**
     * Return the non-default fetch group or null if none.
     */
    public String getFetchGroup ();

    /**
     * Set the non-default fetch group.
     */
    public void setFetchGroup (String fetchGroup);

    /**
     * Return the lock group.
     */
    public String getLockGroup ();

    /**
     * Set the lock group.
     */
    public void setLockGroup (String lockGroup);

    /**
     * Return the externalization method for this field, if any.
     * The method will either have a no-args signature, in which case
     * it is an instance method, or have a single parameter corresponding
     * to the field value.
     */
    public Method getExternalizerMethod ();

    /**
     * Return the field factory for this field, if any.
     * The factory will return the persistent value for this field
     * from the external representation. The factory will be static
     * with a single parameter, or an instance method with no parameters.
     */
    public Member getFactoryMethod ();

    /**
     * Return the external value for the given field value.
     */
    public Object getExternalValue (Object val, KodoPersistenceManager pm);

    /**
     * Return the field value for the given external value.
     */
    public Object getFieldValue (Object val, KodoPersistenceManager pm);

    /**
     * Return the name of the external value method.
     */
    public String getExternalizer ();

    /**
     * Set the name of the external value method.
     */
    public void setExternalizer (String method);

    /**
     * Return the name of the field factory method.
     */
    public String getFactory ();

    /**
     * Set the name of the field factory method.
     */
    public void setFactory (String method);

    /** 
     * Return true if the meta data has been resolved with reflection.
     */
    public boolean isResolved ();

    /**
     * Called to indicate all reflection-based data is of out date.
     */
    public void invalidateResolve ();

    /**
     * Find and set all the reflection-based information for this field. This
     * method is called automatically when necessary, so users of this class
     * typically wouldn't need to call this method.
     */
    public void resolve ();
}
