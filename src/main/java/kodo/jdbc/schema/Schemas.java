package kodo.jdbc.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the schema model.
 */
public class Schemas {

    /**
     * {@link Types} value to name, and upper-case name to value.
     */
    private static final Map _names = new HashMap();
    private static final Map _types = new HashMap();

    static {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers())
                || fields[i].getType() != int.class)
                continue;
            try {
                Integer type = (Integer) fields[i].get(null);
                _names.put(type, fields[i].getName());
                _types.put(fields[i].getName(), type);
            } catch (IllegalAccessException iae) {
                // public fields of a public class
            }
        }
    }

    /**
     * The name of the given {@link Types} value, e.g. "VARCHAR"; the number
     * itself if it names no type.
     */
    public static String getJDBCName(int jdbcType) {
        String name = (String) _names.get(Integer.valueOf(jdbcType));
        return (name == null) ? String.valueOf(jdbcType) : name;
    }

    /**
     * The {@link Types} value of the given type name, regardless of case;
     * {@link Types#OTHER} for an unknown or null name.
     */
    public static int getJDBCType(String name) {
        Integer type = (name == null) ? null
            : (Integer) _types.get(name.toUpperCase());
        return (type == null) ? Types.OTHER : type.intValue();
    }

    /**
     * The schema for new tables: the schema part of the first entry of the
     * configured schema list ("SCHEMA" or "SCHEMA.TABLE"), or null for the
     * default schema.
     */
    public static String getNewTableSchema(String[] schemasList) {
        if (schemasList == null || schemasList.length == 0
            || schemasList[0] == null)
            return null;
        String schema = schemasList[0].trim();
        int dot = schema.indexOf('.');
        if (dot != -1)
            schema = schema.substring(0, dot);
        return (schema.length() == 0) ? null : schema;
    }
}
