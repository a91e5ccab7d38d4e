package kodo.jdbc.meta;

/**
 * Mapping info of one field, kept under the field name.
 */
public class FieldMappingInfo
    extends MappingInfo {

    /**
     * Also the key under which MappingInfo.addField stores this info.
     */
    private final String _name;

    public FieldMappingInfo(String fieldName) {
        _name = fieldName;
    }

    /**
     * The field name; it may be qualified by a class name.
     */
    public String getName() {
        return _name;
    }

    public String toString() {
        return super.toString() + ":" + _name;
    }
}
