/*
 * Wraps a FieldMetaData and forwards its naming, type, index, fetch-group, dependency,
 * externalizer and resolution calls to it, while the inherited DelegatingExtensions forwards
 * extension calls to the same object. Wrappers can be stacked: the constructor notes when the
 * wrapped object is itself a DelegatingFieldMetaData, so getInnermostDelegate can walk down the
 * chain. Identity comes from the innermost object, since hashCode and equals work on the unwrapped
 * field metadata, so a wrapper and the object it wraps, or two wrappers around one object, hash
 * alike. compareTo and toString go only to the direct delegate.
 */
package kodo.meta;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Comparator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Implementation of {@link FieldMetaData} that delegates all method
 * to another {@link FieldMetaData} instance.
 *
 */
public class DelegatingFieldMetaData
    extends DelegatingExtensions
    implements FieldMetaData
{
    /**
     * Direct delegate. Each forwarding method reads or writes through it, and it is also the
     * Extensions delegate handed to the superclass.
     */
    private final FieldMetaData _meta;
    /**
     * Same object as _meta when that is itself a wrapper, otherwise null; it lets
     * getInnermostDelegate recurse without repeated instanceof checks.
     */
    private final DelegatingFieldMetaData _del;

    public DelegatingFieldMetaData(FieldMetaData meta) {
    	// The superclass keeps its own reference to meta, so extension calls and field calls reach
    	// one object; this compiles because FieldMetaData is an Extensions.
    	super(meta);
        _meta = meta;
        // Only a DelegatingFieldMetaData is remembered for unwrapping; any other kind of
        // FieldMetaData wrapper is treated as the innermost object.
        if (meta instanceof DelegatingFieldMetaData)
            _del = (DelegatingFieldMetaData) meta;
        else
            _del = null;
    }

    public FieldMetaData getDelegate() {
        return _meta;
    }

    /**
     * Follows _del links until a wrapper holds a non-wrapper. For example, if A wraps B and B
     * wraps plain C, then A._del is B and B._del is null, so A returns B's answer, which is C.
     * With no nesting it returns _meta itself.
     */
    public FieldMetaData getInnermostDelegate() {
        return (_del == null) ? _meta
            : _del.getInnermostDelegate();
    }

    /**
     * Uses the innermost object's hash so that two wrappers around the same field metadata, and
     * that field metadata itself, share a hash value, matching how equals compares.
     */
    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object obj) {
        // Fast path when comparing a wrapper with itself, skipping the unwrapping walk.
        if (obj==this)
            return true;
        // Unwraps the argument as well, so two wrappers stacked to different depths over the same
        // object are compared by that object; a plain argument is compared as is.
        if (obj instanceof DelegatingFieldMetaData)
            obj = ((DelegatingFieldMetaData)obj).getInnermostDelegate();
        // The innermost object's own equals decides the result; this wrapper adds no rule of its
        // own.
        return getInnermostDelegate().equals(obj);
    }

    /**
     * Unlike equals, neither side is unwrapped here. The argument goes to the direct delegate
     * unchanged, so ordering depends on how that delegate compares against whatever it is given.
     */
    public int compareTo(Object o) {
        return _meta.compareTo(o);
    }

    /**
     * Returns the delegate's text with no marker for the wrapper, so a wrapped field prints
     * exactly like the plain one.
     */
    public String toString() {
        return _meta.toString();
    }

    public ClassMetaData getOwner() {
        return _meta.getOwner();
    }

    /**
     * Writes go straight to the delegate, so setters change the shared underlying metadata,
     * visible to every other holder of it, not a copy private to this wrapper.
     */
    public void setOwner(ClassMetaData owner) {
        _meta.setOwner(owner);
    }

    public String getName() {
        return _meta.getName();
    }

    public void setName(String name) {
        _meta.setName(name);
    }

    public String getFullName() {
        return _meta.getFullName();
    }

    public Class getType() {
        return _meta.getType();
    }

    public int getTypeCode() {
        return _meta.getTypeCode();
    }

    public ClassMetaData getTypeMetaData() {
        return _meta.getTypeMetaData();
    }

    public Class getDeclaredType() {
        return _meta.getDeclaredType();
    }

    public void setDeclaredType(Class cls) {
        _meta.setDeclaredType(cls);
    }

    public int getDeclaredTypeCode() {
        return _meta.getDeclaredTypeCode();
    }

    public void setDeclaredTypeCode(int type) {
        _meta.setDeclaredTypeCode(type);
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _meta.getDeclaredTypeMetaData();
    }

    public Class getProxyType() {
        return _meta.getProxyType();
    }

    public void setProxyType(Class cls) {
        _meta.setProxyType(cls);
    }

    public boolean isTransient() {
        return _meta.isTransient();
    }

    public void setTransient(boolean trans) {
        _meta.setTransient(trans);
    }

    public int getIndex() {
        return _meta.getIndex();
    }

    public void setIndex(int idx) {
        _meta.setIndex(idx);
    }

    public int getDeclaredIndex() {
        return _meta.getDeclaredIndex();
    }

    public void setDeclaredIndex(int idx) {
        _meta.setDeclaredIndex(idx);
    }

    public int getDeclaredPrimaryKeyIndex() {
        return _meta.getDeclaredPrimaryKeyIndex();
    }

    public void setDeclaredPrimaryKeyIndex(int idx) {
        _meta.setDeclaredPrimaryKeyIndex(idx);
    }

    public int getPrimaryKeyIndex() {
        return _meta.getPrimaryKeyIndex();
    }

    public int getManagement() {
        return _meta.getManagement();
    }

    public void setManagement(int manage) {
        _meta.setManagement(manage);
    }

    public boolean isPrimaryKey() {
        return _meta.isPrimaryKey();
    }

    public void setPrimaryKey(boolean pk) {
        _meta.setPrimaryKey(pk);
    }

    public byte getFieldFlag() {
        return _meta.getFieldFlag();
    }

    public int getNullValue() {
        return _meta.getNullValue();
    }

    public void setNullValue(int nullValue) {
        _meta.setNullValue(nullValue);
    }

    public boolean isExplicit() {
        return _meta.isExplicit();
    }

    public void setExplicit(boolean explicit) {
        _meta.setExplicit(explicit);
    }

    public boolean isInDefaultFetchGroup() {
        return _meta.isInDefaultFetchGroup();
    }

    public void setInDefaultFetchGroup(boolean dfg) {
        _meta.setInDefaultFetchGroup(dfg);
    }

    public boolean isDefaultFetchGroupExplicit() {
        return _meta.isDefaultFetchGroupExplicit();
    }

    public boolean isEmbedded() {
        return _meta.isEmbedded();
    }

    public void setEmbedded(boolean embed) {
        _meta.setEmbedded(embed);
    }

    public Class getElementType() {
        return _meta.getElementType();
    }

    public int getElementTypeCode() {
        return _meta.getElementTypeCode();
    }

    public ClassMetaData getElementTypeMetaData() {
        return _meta.getElementTypeMetaData();
    }

    public Class getDeclaredElementType() {
        return _meta.getDeclaredElementType();
    }

    public void setDeclaredElementType(Class cls) {
        _meta.setDeclaredElementType(cls);
    }

    public int getDeclaredElementTypeCode() {
        return _meta.getDeclaredElementTypeCode();
    }

    public void setDeclaredElementTypeCode(int type) {
        _meta.setDeclaredElementTypeCode(type);
    }

    public ClassMetaData getDeclaredElementTypeMetaData() {
        return _meta.getDeclaredElementTypeMetaData();
    }

    public boolean isElementEmbedded() {
        return _meta.isElementEmbedded();
    }

    public void setElementEmbedded(boolean embed) {
        _meta.setElementEmbedded(embed);
    }

    public Class getKeyType() {
        return _meta.getKeyType();
    }

    public int getKeyTypeCode() {
        return _meta.getKeyTypeCode();
    }

    public ClassMetaData getKeyTypeMetaData() {
        return _meta.getKeyTypeMetaData();
    }

    public Class getDeclaredKeyType() {
        return _meta.getDeclaredKeyType();
    }

    public void setDeclaredKeyType(Class cls) {
        _meta.setDeclaredKeyType(cls);
    }

    public int getDeclaredKeyTypeCode() {
        return _meta.getDeclaredKeyTypeCode();
    }

    public void setDeclaredKeyTypeCode(int type) {
        _meta.setDeclaredKeyTypeCode(type);
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        return _meta.getDeclaredKeyTypeMetaData();
    }

    public boolean isKeyEmbedded() {
        return _meta.isKeyEmbedded();
    }

    public void setKeyEmbedded(boolean embed) {
        _meta.setKeyEmbedded(embed);
    }

    public Comparator getComparator() {
        return _meta.getComparator();
    }

    public void setComparator(Comparator comp) {
        _meta.setComparator(comp);
    }

    public String getInverseOwner() {
        return _meta.getInverseOwner();
    }

    public void setInverseOwner(String inverse) {
        _meta.setInverseOwner(inverse);
    }

    public FieldMetaData getInverseOwnerMetaData() {
        return _meta.getInverseOwnerMetaData();
    }

    public boolean isDependent() {
        return _meta.isDependent();
    }

    public void setDependent(boolean dep) {
        _meta.setDependent(dep);
    }

    public boolean isElementDependent() {
        return _meta.isElementDependent();
    }

    public void setElementDependent(boolean dep) {
        _meta.setElementDependent(dep);
    }

    public boolean isKeyDependent() {
        return _meta.isKeyDependent();
    }

    public void setKeyDependent(boolean dep) {
        _meta.setKeyDependent(dep);
    }

    public boolean isLRS() {
        return _meta.isLRS();
    }

    public void setLRS(boolean lrs) {
        _meta.setLRS(lrs);
    }

    public String getTypeName() {
        return _meta.getTypeName();
    }

    public void setTypeName(String type) {
        _meta.setTypeName(type);
    }

    public String getElementTypeName() {
        return _meta.getElementTypeName();
    }

    public void setElementTypeName(String type) {
        _meta.setElementTypeName(type);
    }

    public String getKeyTypeName() {
        return _meta.getKeyTypeName();
    }

    public void setKeyTypeName(String type) {
        _meta.setKeyTypeName(type);
    }

    public String getFetchGroup() {
        return _meta.getFetchGroup();
    }

    public void setFetchGroup(String fg) {
        _meta.setFetchGroup(fg);
    }

    public String getLockGroup() {
        return _meta.getLockGroup();
    }

    public void setLockGroup(String lg) {
        _meta.setLockGroup(lg);
    }

    public Method getExternalizerMethod() {
        return _meta.getExternalizerMethod();
    }

    public Member getFactoryMethod() {
        return _meta.getFactoryMethod();
    }

    /**
     * Conversion between stored and field values is done entirely by the delegate; the persistence
     * manager argument is passed along unchanged.
     */
    public Object getExternalValue(Object val, KodoPersistenceManager pm) {
        return _meta.getExternalValue(val, pm);
    }

    public Object getFieldValue(Object external, KodoPersistenceManager pm) {
        return _meta.getFieldValue(external, pm);
    }

    public String getExternalizer() {
        return _meta.getExternalizer();
    }

    public void setExternalizer(String externalizer) {
        _meta.setExternalizer(externalizer);
    }

    public String getFactory() {
        return _meta.getFactory();
    }

    public void setFactory(String factory) {
        _meta.setFactory(factory);
    }

    /**
     * Resolution state lives in the delegate, and invalidateResolve and resolve below act on it,
     * so a wrapper reports resolved exactly when the object it wraps does.
     */
    public boolean isResolved() {
        return _meta.isResolved();
    }

    public void invalidateResolve() {
    	_meta.invalidateResolve();
    }

    public void resolve() {
        _meta.resolve();
    }
}
