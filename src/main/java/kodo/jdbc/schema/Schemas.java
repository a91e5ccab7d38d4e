package kodo.jdbc.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.sql.DBDictionary;

/**
 * Static helpers for the schema model.
 */
public class Schemas {

    /**
     * {@link Types} value to name, and upper-case name to value.
     */
    private static final Map _names = new HashMap();
    /**
     * Keys are the field names as declared in Types, which are upper-case, so lookups upper-case
     * their input.
     */
    private static final Map _types = new HashMap();

    static {
        // Only static int fields are taken. If two constants share a value, the name kept depends
        // on the order getFields returns them in.
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers())
                || fields[i].getType() != int.class)
                continue;
            try {
                // A static field is read with a null target; the int value comes back boxed as an
                // Integer.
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
        // e.g. an unknown code 9999 gives "9999".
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
        // The first dot ends the schema part: " S.T " trims to "S.T" and gives "S"; ".T" gives an
        // empty string and so null.
        int dot = schema.indexOf('.');
        if (dot != -1)
            schema = schema.substring(0, dot);
        return (schema.length() == 0) ? null : schema;
    }

    /**
     * A table of the given name, "SCHEMA.TABLE" or "TABLE" (default schema),
     * in a new group.
     */
    public static Table newTable(String name) {
        int dot = name.lastIndexOf('.');
        // The last dot splits: "A.B.T" gives schema "A.B" and table "T"; with no dot, substring(0)
        // keeps the whole name.
        String schema = (dot == -1) ? null : name.substring(0, dot);
        return new SchemaGroup().addSchema(schema).
            addTable(name.substring(dot + 1));
    }

    /**
     * Whether the database has the given table, looked up by its name as
     * it is, in upper case and in lower case.
     */
    public static boolean hasTable(Connection conn, Table table)
        throws SQLException {
        // Three spellings are tried because a database may store unquoted names in upper or lower
        // case, and the metadata lookup matches the given case.
        String[] names = new String[]{ table.getName(),
            table.getName().toUpperCase(), table.getName().toLowerCase() };
        for (int i = 0; i < names.length; i++) {
            // A null schema name lets the metadata call search every schema.
            ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(),
                table.getSchema().getName(), names[i], null);
            try {
                if (rs.next())
                    return true;
            } finally {
                // The result set is closed in finally, also when returning true.
                rs.close();
            }
        }
        return false;
    }

    /**
     * Create the given table unless the database has it.
     */
    public static void ensureTable(Connection conn, DBDictionary dict,
        Table table)
        throws SQLException {
        // The check is made once; every statement the dictionary returns is then run.
        if (hasTable(conn, table))
            return;
        Statement create = conn.createStatement();
        String[] sql = dict.getCreateTableSQL(table);
        for (int i = 0; i < sql.length; i++)
            create.executeUpdate(sql[i]);
        create.close();
    }
}
