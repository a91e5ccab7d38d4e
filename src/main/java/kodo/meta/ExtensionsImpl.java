/*
 * Keeps vendor extensions in two maps that are created on the first add: one from vendor to an
 * insertion-ordered map of key to value, the other from vendor to key to a nested ExtensionsImpl.
 * The forms without a vendor pass "kodo" to the vendor forms. The int, double and boolean getters
 * all read the value through getStringExtension and parse its toString form. Removing a key leaves
 * its vendor's inner map in place even when it becomes empty, so the emptiness and vendor checks
 * look inside the inner maps. validateExtensionKeys compares an object's "kodo" keys with those
 * its own class reports and logs the rest.
 */
package kodo.meta;

import com.belridex.log.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import serp.util.Localizer;

/**
 * Map-based implementation of {@link Extensions}: vendor to key to value,
 * and vendor to key to nested extensions. Keys keep their insertion order.
 */
public class ExtensionsImpl
    implements Extensions, Serializable
{
    /**
     * Vendor used by every one-argument method, and so the only vendor whose keys
     * validateExtensionKeys checks.
     */
    private static final String VENDOR = "kodo";
    /**
     * Returned when a vendor has no keys, so getExtensionKeys never returns null; a zero-length
     * array cannot be changed, so one instance is shared.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final Localizer _loc = Localizer.forPackage
        (ExtensionsImpl.class);

    // vendor -> (key -> value)
    private Map _exts = null;
    // vendor -> (key -> ExtensionsImpl)
    private Map _embed = null;

    /**
     * Log a warning for each "kodo" key of <code>exts</code> that it does
     * not recognise through {@link Extensions#addExtensionKeys}; nothing is
     * thrown.
     *
     * @param skipMappingKeys if true, keys starting with "jdbc-" are not
     * checked: they belong to the mapping layer, which checks them itself
     */
    public static void validateExtensionKeys(Extensions exts, Log log,
        boolean skipMappingKeys) {
        // Returning early skips the addExtensionKeys call and the key scan when no warning could
        // be logged.
        if (exts == null || log == null || !log.isWarnEnabled())
            return;

        // Holds the keys that the concrete class accepts; this base class adds none, so with
        // skipMappingKeys true a plain ExtensionsImpl holding "jdbc-x" and "foo" warns only for
        // "foo".
        Set valid = new HashSet();
        exts.addExtensionKeys(valid);
        String[] keys = exts.getExtensionKeys();
        for (int i = 0; i < keys.length; i++) {
            if (valid.contains(keys[i]))
                continue;
            if (skipMappingKeys && keys[i].startsWith("jdbc-"))
                continue;
            log.warn(_loc.get("bad-ext-key", keys[i], exts));
        }
    }

    public boolean isEmpty() {
        return isEmpty(_exts) && isEmpty(_embed);
    }

    /**
     * Whether the given vendor map holds no entry.
     */
    private static boolean isEmpty(Map vendors) {
        // A null map means nothing was ever added for this side.
        if (vendors == null)
            return true;
        // Inner maps can be empty after removals, so each one is checked rather than the outer
        // map's size.
        for (Iterator itr = vendors.values().iterator();
            itr.hasNext();)
            if (!((Map) itr.next()).isEmpty())
                return false;
        return true;
    }

    public String[] getExtensionVendors() {
        // The set drops a vendor found in both maps and lists vendors with values before vendors
        // that only have nested sets.
        Set vendors = new LinkedHashSet();
        addVendors(_exts, vendors);
        addVendors(_embed, vendors);
        return (String[]) vendors.toArray(new String[vendors.size()]);
    }

    private static void addVendors(Map vendors, Set into) {
        if (vendors == null)
            return;
        for (Iterator itr = vendors.entrySet().iterator();
            itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            // A vendor whose keys have all been removed is left out.
            if (!((Map) entry.getValue()).isEmpty())
                into.add(entry.getKey());
        }
    }

    public String[] getExtensionKeys() {
        return getExtensionKeys(VENDOR);
    }

    public String[] getExtensionKeys(String vendor) {
        // Null when nothing was added yet or the vendor is unknown.
        Map keys = getMap(_exts, vendor);
        if (keys == null || keys.isEmpty())
            return EMPTY_STRINGS;
        return (String[]) keys.keySet().toArray(new String[keys.size()]);
    }

    public boolean hasExtension(String key) {
        return hasExtension(VENDOR, key);
    }

    public boolean hasExtension(String vendor, String key) {
        Map keys = getMap(_exts, vendor);
        // containsKey, so a key stored with a null value still counts as present.
        return keys != null && keys.containsKey(key);
    }

    public void addExtension(String key, Object value) {
        addExtension(VENDOR, key, value);
    }

    public void addExtension(String vendor, String key, Object value) {
        if (_exts == null)
            _exts = new LinkedHashMap();
        Map keys = (Map) _exts.get(vendor);
        if (keys == null) {
            keys = new LinkedHashMap();
            _exts.put(vendor, keys);
        }
        // Replaces any earlier value of the key, and the key keeps its first place in the
        // insertion order.
        keys.put(key, value);
    }

    public boolean removeExtension(String key) {
        return removeExtension(VENDOR, key);
    }

    public boolean removeExtension(String vendor, String key) {
        boolean removed = false;
        Map keys = getMap(_exts, vendor);
        // Checked with containsKey because remove returns null for a key whose value is null.
        if (keys != null && keys.containsKey(key)) {
            keys.remove(key);
            removed = true;
        }
        // The nested removal comes first so that it always runs; with the operands swapped,
        // removing a value would skip the nested set.
        return removeEmbeddedExtensions(vendor, key) || removed;
    }

    public Object getObjectExtension(String key) {
        return getObjectExtension(VENDOR, key);
    }

    public Object getObjectExtension(String vendor, String key) {
        Map keys = getMap(_exts, vendor);
        return (keys == null) ? null : keys.get(key);
    }

    public String getStringExtension(String key) {
        return getStringExtension(VENDOR, key);
    }

    public String getStringExtension(String vendor, String key) {
        Object val = getObjectExtension(vendor, key);
        // Any stored object becomes its toString form; only an absent key or a null value gives
        // null.
        return (val == null) ? null : val.toString();
    }

    public int getIntExtension(String key) {
        return getIntExtension(VENDOR, key);
    }

    public int getIntExtension(String vendor, String key) {
        String val = getStringExtension(vendor, key);
        // Surrounding whitespace is trimmed, so " 42 " gives 42; text that is not an integer makes
        // parseInt throw NumberFormatException.
        return (val == null) ? 0 : Integer.parseInt(val.trim());
    }

    public double getDoubleExtension(String key) {
        return getDoubleExtension(VENDOR, key);
    }

    public double getDoubleExtension(String vendor, String key) {
        String val = getStringExtension(vendor, key);
        return (val == null) ? 0 : Double.parseDouble(val.trim());
    }

    public boolean getBooleanExtension(String key) {
        return getBooleanExtension(VENDOR, key);
    }

    public boolean getBooleanExtension(String vendor, String key) {
        String val = getStringExtension(vendor, key);
        // Only "true", in any case, is true; "yes" or "1" give false.
        return val != null && "true".equalsIgnoreCase(val.trim());
    }

    public Extensions getEmbeddedExtensions(String key, boolean create) {
        return getEmbeddedExtensions(VENDOR, key, create);
    }

    public Extensions getEmbeddedExtensions(String vendor, String key,
        boolean create) {
        Map keys = getMap(_embed, vendor);
        Extensions exts = (keys == null) ? null : (Extensions) keys.get(key);
        // An existing set is returned whatever create says; with create false and no set, null
        // comes back and no map is created.
        if (exts != null || !create)
            return exts;

        if (_embed == null)
            _embed = new LinkedHashMap();
        if (keys == null) {
            keys = new LinkedHashMap();
            _embed.put(vendor, keys);
        }
        exts = new ExtensionsImpl();
        // The new empty set is stored before it is returned, so later calls return the same
        // instance.
        keys.put(key, exts);
        return exts;
    }

    public boolean removeEmbeddedExtensions(String key) {
        return removeEmbeddedExtensions(VENDOR, key);
    }

    public boolean removeEmbeddedExtensions(String vendor, String key) {
        Map keys = getMap(_embed, vendor);
        // Values here are always ExtensionsImpl instances, never null, so a non-null result means
        // a set was really removed.
        return keys != null && keys.remove(key) != null;
    }

    /**
     * The base recognises no key.
     */
    public void addExtensionKeys(Collection keys) {
    }

    /**
     * Gives null both when the outer map is unset and when the vendor has no entry.
     */
    private static Map getMap(Map vendors, String vendor) {
        return (vendors == null) ? null : (Map) vendors.get(vendor);
    }
}
