package kodo.jdbc.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of tables of a {@link SchemaGroup}. A null name stands for
 * the default schema.
 */
public class Schema {

    private final String _name;
    private final SchemaGroup _group;
    /**
     * Keys are upper-cased table names, so lookup ignores case; the linked map keeps the order
     * tables were added.
     */
    private final Map _tables = new LinkedHashMap();

    Schema(String name, SchemaGroup group) {
        _name = name;
        _group = group;
    }

    /**
     * The schema name, or null for the default schema.
     */
    public String getName() {
        return _name;
    }

    public SchemaGroup getSchemaGroup() {
        return _group;
    }

    /**
     * The tables in the order they were added.
     */
    public Table[] getTables() {
        return (Table[]) _tables.values().toArray(new Table[_tables.size()]);
    }

    /**
     * The table of the given name regardless of case, or null if none.
     */
    public Table getTable(String name) {
        if (name == null)
            return null;
        return (Table) _tables.get(name.toUpperCase());
    }

    /**
     * Add a new table of the given name; it replaces any table of that name.
     */
    public Table addTable(String name) {
        Table table = new Table(name, this);
        String key = name.toUpperCase();
        // Removing first moves a replaced table to the end of the order; a plain put would keep
        // the old table's position.
        _tables.remove(key);
        _tables.put(key, table);
        return table;
    }

    /**
     * Remove the given table; false if it is not in this schema.
     */
    public boolean removeTable(Table table) {
        // Removes by upper-cased name, not by identity.
        return _tables.remove(table.getName().toUpperCase()) != null;
    }

    public String toString() {
        return String.valueOf(_name);
    }
}
