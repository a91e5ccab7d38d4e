package kodo.meta;

import java.util.Collection;

/**
 * Vendor extensions attached to a metadata object, as read from the
 * <code>extension</code> elements of a metadata file. Each extension has a
 * vendor, a key and a value; a key may also hold a nested set of
 * extensions. The forms without a vendor act on the "kodo" vendor.
 */
public interface Extensions {

    /**
     * Whether there are no extensions and no nested extension sets.
     */
    public boolean isEmpty();

    /**
     * The vendors that have extensions here.
     */
    public String[] getExtensionVendors();

    /**
     * The keys of the "kodo" vendor; never null.
     */
    public String[] getExtensionKeys();

    /**
     * The keys of the given vendor; never null.
     */
    public String[] getExtensionKeys(String vendor);

    /**
     * Whether the "kodo" vendor has the given key.
     */
    public boolean hasExtension(String key);

    /**
     * Whether the given vendor has the given key.
     */
    public boolean hasExtension(String vendor, String key);

    /**
     * Add an extension of the "kodo" vendor. A null value marks a key whose
     * content lives in its nested extensions.
     */
    public void addExtension(String key, Object value);

    /**
     * Add an extension of the given vendor.
     */
    public void addExtension(String vendor, String key, Object value);

    /**
     * Remove an extension of the "kodo" vendor, with its nested extensions.
     *
     * @return true if there was anything to remove
     */
    public boolean removeExtension(String key);

    /**
     * Remove an extension of the given vendor, with its nested extensions.
     *
     * @return true if there was anything to remove
     */
    public boolean removeExtension(String vendor, String key);

    /**
     * The value of the given "kodo" key, or null.
     */
    public Object getObjectExtension(String key);

    /**
     * The value of the given key of the given vendor, or null.
     */
    public Object getObjectExtension(String vendor, String key);

    /**
     * The value of the given "kodo" key as a string, or null when absent.
     */
    public String getStringExtension(String key);

    /**
     * The value of the given key as a string, or null when absent.
     */
    public String getStringExtension(String vendor, String key);

    /**
     * The value of the given "kodo" key as an int; 0 when absent.
     */
    public int getIntExtension(String key);

    /**
     * The value of the given key as an int; 0 when absent.
     */
    public int getIntExtension(String vendor, String key);

    /**
     * The value of the given "kodo" key as a double; 0 when absent.
     */
    public double getDoubleExtension(String key);

    /**
     * The value of the given key as a double; 0 when absent.
     */
    public double getDoubleExtension(String vendor, String key);

    /**
     * The value of the given "kodo" key as a boolean; false when absent.
     */
    public boolean getBooleanExtension(String key);

    /**
     * The value of the given key as a boolean; false when absent.
     */
    public boolean getBooleanExtension(String vendor, String key);

    /**
     * The nested extensions under the given "kodo" key. With
     * <code>create</code> false this is null when there are none; with
     * true they are created.
     */
    public Extensions getEmbeddedExtensions(String key, boolean create);

    /**
     * The nested extensions under the given key of the given vendor.
     */
    public Extensions getEmbeddedExtensions(String vendor, String key,
        boolean create);

    /**
     * Remove the nested extensions under the given "kodo" key.
     */
    public boolean removeEmbeddedExtensions(String key);

    /**
     * Remove the nested extensions under the given key of the given vendor.
     */
    public boolean removeEmbeddedExtensions(String vendor, String key);

    /**
     * Add every "kodo" key this object recognises to the given collection.
     */
    public void addExtensionKeys(Collection keys);
}
