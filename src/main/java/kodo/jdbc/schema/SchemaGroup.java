package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All the schemas known to a mapping repository.
 */
public class SchemaGroup {

    /**
     * Keys are upper-cased schema names; the default schema sits under the null key, which a
     * LinkedHashMap allows.
     */
    private final Map _schemas = new LinkedHashMap();

    public Schema[] getSchemas() {
        return (Schema[]) _schemas.values().toArray
            (new Schema[_schemas.size()]);
    }

    /**
     * The schema of the given name regardless of case; null names the
     * default schema. Null if there is no such schema.
     */
    public Schema getSchema(String name) {
        return (Schema) _schemas.get(key(name));
    }

    /**
     * Add a schema of the given name (null for the default schema); it
     * replaces any schema of that name.
     */
    public Schema addSchema(String name) {
        Schema schema = new Schema(name, this);
        // Removing first moves a replaced schema to the end of the order, as in Schema.addTable.
        _schemas.remove(key(name));
        _schemas.put(key(name), schema);
        return schema;
    }

    private static String key(String name) {
        return (name == null) ? null : name.toUpperCase();
    }

    /**
     * The table of the given name, which may be qualified by a schema name
     * ("SCHEMA.TABLE"). An unqualified name is looked up in the default
     * schema first, then in the others. Null if not found or the name is
     * null.
     */
    public Table findTable(String name) {
        if (name == null)
            return null;
        // Everything before the last dot is the schema name, e.g. "A.B.T" looks for table T in
        // schema "A.B".
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            Schema schema = getSchema(name.substring(0, dot));
            return (schema == null) ? null
                : schema.getTable(name.substring(dot + 1));
        }

        Schema def = getSchema(null);
        Table table = (def == null) ? null : def.getTable(name);
        // Stops at the first hit, in the order schemas were added; the default schema is asked
        // again here but already had no match.
        for (Iterator itr = _schemas.values().iterator();
            table == null && itr.hasNext();)
            table = ((Schema) itr.next()).getTable(name);
        return table;
    }

    /**
     * Every foreign key, in any table, that joins to the columns of the
     * given primary key.
     */
    public ForeignKey[] findExportedForeignKeys(PrimaryKey pk) {
        List exported = new ArrayList();
        Table pkTable = pk.getTable();
        Schema[] schemas = getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                ForeignKey[] fks = tables[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++)
                    if (fks[k].getPrimaryKeyTable() == pkTable
                        && joinsTo(fks[k], pk))
                        exported.add(fks[k]);
            }
        }
        return (ForeignKey[]) exported.toArray(new ForeignKey[exported.size()]);
    }

    /**
     * Whether every target column of the foreign key is in the primary key.
     */
    private static boolean joinsTo(ForeignKey fk, PrimaryKey pk) {
        // A foreign key with no target columns counts as joining to any key of its target table.
        Column[] cols = fk.getPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++)
            if (!pk.containsColumn(cols[i]))
                return false;
        return true;
    }
}
