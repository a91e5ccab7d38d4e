package kodo.jdbc.meta;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping data as read from a mapping file: a mapping type alias, string
 * attributes, and nested field infos.
 */
public class MappingInfo {

    private String _type = null;
    /**
     * Linked maps keep first-insertion order; replacing a value keeps the name in its original
     * position.
     */
    private final Map _attrs = new LinkedHashMap();
    /**
     * Fields are keyed by their exact name, so a class-qualified name and a plain name are
     * separate entries.
     */
    private final Map _fields = new LinkedHashMap();

    /**
     * The mapping type alias or class name.
     */
    public String getMappingType() {
        return _type;
    }

    public void setMappingType(String type) {
        _type = type;
    }

    /**
     * Set the attribute of the given name, replacing any previous value.
     */
    public void addAttribute(String name, String value) {
        _attrs.put(name, value);
    }

    /**
     * The value of the given attribute, or null if absent.
     */
    public String getAttribute(String name) {
        return (String) _attrs.get(name);
    }

    /**
     * The attribute names in the order they were added.
     */
    public String[] getAttributeNames() {
        return (String[]) _attrs.keySet().toArray(new String[_attrs.size()]);
    }

    /**
     * Add the given field info, replacing any of the same name.
     */
    public void addField(FieldMappingInfo field) {
        _fields.put(field.getName(), field);
    }

    /**
     * The field info stored under exactly the given name, or null.
     */
    public FieldMappingInfo getField(String name) {
        return (FieldMappingInfo) _fields.get(name);
    }

    /**
     * The field infos in the order they were added.
     */
    public FieldMappingInfo[] getFields() {
        return (FieldMappingInfo[]) _fields.values().toArray
            (new FieldMappingInfo[_fields.size()]);
    }

    public String toString() {
        // String.valueOf gives "null" when no type is set, instead of throwing.
        return String.valueOf(_type);
    }
}
