/*
 * Wraps an Extensions object and forwards each extension query and update to it unchanged, so a
 * subclass can override chosen methods while inheriting the rest. The delegate is fixed at
 * construction, and every call, including the vendor-qualified overloads and embedded-extension
 * lookups, reaches it with the same arguments and returns its result as is.
 */
package kodo.meta;

import java.util.Collection;

/**
 * Delegating extensions.
 */
public class DelegatingExtensions
    implements Extensions
{
    /**
     * Target of every forwarding call. It is final, so the wrapped object cannot be swapped after
     * construction. Writes such as addExtension and removeExtension change this shared delegate,
     * so anyone else holding it sees them.
     */
    private final Extensions _exts;

    /**
     * Constructor; supply delegate.
     */
    public DelegatingExtensions(Extensions exts) {
        // Stored without a null check; a null delegate would make each later call throw
        // NullPointerException.
        _exts = exts;
    }

    public boolean isEmpty() {
        return _exts.isEmpty();
    }

    public String[] getExtensionVendors() {
        return _exts.getExtensionVendors();
    }

    public String[] getExtensionKeys() {
        return _exts.getExtensionKeys();
    }

    public String[] getExtensionKeys(String vendorName) {
        return _exts.getExtensionKeys(vendorName);
    }

    public boolean hasExtension(String key) {
        return _exts.hasExtension(key);
    }

    public boolean hasExtension(String vendorName, String key) {
        return _exts.hasExtension(vendorName, key);
    }

    public void addExtension(String key, Object value) {
        _exts.addExtension(key, value);
    }

    public void addExtension(String vendorName, String key, Object value) {
        _exts.addExtension(vendorName, key, value);
    }

    public boolean removeExtension(String key) {
        return _exts.removeExtension(key);
    }

    public boolean removeExtension(String vendorName, String key) {
        return _exts.removeExtension(vendorName, key);
    }

    public Object getObjectExtension(String key) {
        return _exts.getObjectExtension(key);
    }

    public Object getObjectExtension(String vendorName, String key) {
        return _exts.getObjectExtension(vendorName, key);
    }

    public String getStringExtension(String key) {
        return _exts.getStringExtension(key);
    }

    public String getStringExtension(String vendorName, String key) {
        return _exts.getStringExtension(vendorName, key);
    }

    public int getIntExtension(String key) {
        return _exts.getIntExtension(key);
    }

    public int getIntExtension(String vendorName, String key) {
        return _exts.getIntExtension(vendorName, key);
    }

    public double getDoubleExtension(String key) {
        return _exts.getDoubleExtension(key);
    }

    public double getDoubleExtension(String vendorName, String key) {
        return _exts.getDoubleExtension(vendorName, key);
    }

    public boolean getBooleanExtension(String key) {
        return _exts.getBooleanExtension(key);
    }

    public boolean getBooleanExtension(String vendorName, String key) {
        return _exts.getBooleanExtension(vendorName, key);
    }

    /**
     * The addToParent flag is passed through untouched, and the embedded Extensions the delegate
     * returns is handed back directly rather than wrapped.
     */
    public Extensions getEmbeddedExtensions(String key, boolean addToParent) {
        return _exts.getEmbeddedExtensions(key, addToParent);
    }

    public Extensions getEmbeddedExtensions(String vendorName, String key,
        boolean addToParent) {
        return _exts.getEmbeddedExtensions(vendorName, key, addToParent);
    }

    public boolean removeEmbeddedExtensions(String key) {
        return _exts.removeEmbeddedExtensions(key);
    }

    public boolean removeEmbeddedExtensions(String vendorName, String key) {
        return _exts.removeEmbeddedExtensions(vendorName, key);
    }

    /**
     * The caller's collection object is passed as is, not copied, so whatever the delegate does
     * with it acts on the caller's own instance.
     */
    public void addExtensionKeys(Collection exts) {
        _exts.addExtensionKeys(exts);
    }
}
