package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.SQLExceptions;

/**
 * Schema factory that reads the schema from the database itself: a table is read through
 * the JDBC database metadata (its columns, which of them are auto-increment, its primary key
 * and foreign keys) the first time a mapping looks it up, so only the tables the mappings
 * use, and the tables they refer to, are read.
 */
public class LiveSchemaFactory
    implements SchemaFactory, Configurable {

    private JDBCConfiguration _conf = null;

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * An empty group that reads each table when it is first looked up.
     */
    public SchemaGroup readSchema() {
        // Only a miss goes to the database. A table found there is added to the group, but a table
        // the database lacks is queried again on every lookup.
        return new SchemaGroup() {
            public Table findTable(String name) {
                Table table = super.findTable(name);
                // A null name returns null without touching the database.
                if (table == null && name != null)
                    table = readTable(this, name);
                return table;
            }
        };
    }

    /**
     * Read the named table, "schema.table" or "table", into the group; null if the database
     * has no such table. The table is added under the schema name given (none for an
     * unqualified name) with the name the database reports.
     */
    private Table readTable(SchemaGroup group, String name) {
        String schemaName = null;
        // Only the last dot splits, so "a.b.c" gives schema "a.b" and table "c".
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            schemaName = name.substring(0, dot);
            name = name.substring(dot + 1);
        }

        try {
            Connection conn = _conf.getDataSource().getConnection();
            try {
                DatabaseMetaData meta = conn.getMetaData();
                // The name is tried as given, then upper case, then lower case, so a table stored
                // in either case is found.
                String[] names = new String[]{ name, name.toUpperCase(),
                    name.toLowerCase() };
                Table table = null;
                // Each try is a separate metadata query; the first one that finds the table wins.
                for (int i = 0; table == null && i < names.length; i++)
                    table = readColumns(group, meta, conn.getCatalog(),
                        schemaName, names[i]);
                return table;
            } finally {
                conn.close();
            }
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * Read the columns and primary key of the table of exactly the given name; if several
     * schemas hold one, the first schema reported wins. Null if there is none.
     */
    private Table readColumns(SchemaGroup group, DatabaseMetaData meta,
        String catalog, String schemaName, String name)
        throws SQLException {
        Table table = null;
        String dbSchema = null;
        ResultSet rs = meta.getColumns(catalog, schemaName, name, null);
        try {
            while (rs.next()) {
                // the name is a pattern: '_' matches any character
                if (!name.equals(rs.getString("TABLE_NAME")))
                    continue;
                // The first matching row fixes the database schema and creates the table. The
                // table goes in the group under the requested schema name, which may be null, not
                // under the database's schema. Rows from other schemas are then skipped; if the
                // first row reports no schema, all rows are kept.
                if (table == null) {
                    dbSchema = rs.getString("TABLE_SCHEM");
                    Schema schema = group.getSchema(schemaName);
                    if (schema == null)
                        schema = group.addSchema(schemaName);
                    table = schema.addTable(name);
                } else if (dbSchema != null
                    && !dbSchema.equals(rs.getString("TABLE_SCHEM")))
                    continue;

                Column col = table.addColumn(rs.getString("COLUMN_NAME"));
                col.setType(rs.getInt("DATA_TYPE"));
                col.setSize(rs.getInt("COLUMN_SIZE"));
                col.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
                // Only columnNoNulls marks a column not null; columnNullableUnknown counts as
                // nullable.
                col.setNotNull(rs.getInt("NULLABLE")
                    == DatabaseMetaData.columnNoNulls);
                col.setAutoIncrement(isAutoIncrement(rs));
            }
        } finally {
            rs.close();
        }
        if (table != null) {
            // Keys are read from the database schema the columns came from, not the requested one.
            readPrimaryKey(table, meta, catalog, dbSchema);
            readForeignKeys(group, table, schemaName, meta, catalog, dbSchema);
        }
        return table;
    }

    /**
     * Whether the column row reports an auto-increment column; false for drivers that don't
     * tell.
     */
    private static boolean isAutoIncrement(ResultSet rs) {
        try {
            // A missing, empty or "NO" value all count as false.
            return "YES".equals(rs.getString("IS_AUTOINCREMENT"));
        } catch (SQLException se) {
            return false;
        }
    }

    /**
     * Read the primary key of the table, if it has one.
     */
    private void readPrimaryKey(Table table, DatabaseMetaData meta,
        String catalog, String dbSchema)
        throws SQLException {
        ResultSet rs = meta.getPrimaryKeys(catalog, dbSchema,
            table.getName());
        try {
            PrimaryKey pk = null;
            while (rs.next()) {
                // The key takes its name, possibly null, from the first row. Key columns the table
                // lacks are skipped.
                if (pk == null)
                    pk = table.addPrimaryKey(rs.getString("PK_NAME"));
                Column col = table.getColumn(rs.getString("COLUMN_NAME"));
                if (col != null)
                    pk.addColumn(col);
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Read the foreign keys of the table, reading the tables they refer to (looked up in the
     * table's schema) as needed. The database's delete rule and deferral carry over.
     */
    private void readForeignKeys(SchemaGroup group, Table table,
        String schemaName, DatabaseMetaData meta, String catalog,
        String dbSchema)
        throws SQLException {
        // read all rows first: reading another table must not interleave
        List rows = new ArrayList();
        ResultSet rs = meta.getImportedKeys(catalog, dbSchema, table.getName());
        try {
            // Row layout: 0 key name, 1 target table, 2 target column, 3 local column, 4 delete
            // rule, 5 deferrability, 6 key sequence.
            while (rs.next())
                rows.add(new Object[]{ rs.getString("FK_NAME"),
                    rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"),
                    rs.getString("FKCOLUMN_NAME"),
                    new Integer(rs.getInt("DELETE_RULE")),
                    new Integer(rs.getInt("DEFERRABILITY")),
                    new Integer(rs.getInt("KEY_SEQ")) });
        } finally {
            rs.close();
        }

        // rows of one key share its name; unnamed keys to one table are told
        // apart by their order among the rows of each key sequence
        Map fks = new HashMap();
        Map unnamed = new HashMap();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            Object key = row[0];
            // Unnamed keys get a counter per target table and key sequence. For example, two
            // unnamed two-column keys to ADDRESS count 0 and 1 for sequence 1, and again 0 and 1
            // for sequence 2. That yields the keys (ADDRESS, 0) and (ADDRESS, 1).
            if (key == null) {
                List seq = Arrays.asList(new Object[]{ row[1], row[6] });
                Integer n = (Integer) unnamed.get(seq);
                n = new Integer((n == null) ? 0 : n.intValue() + 1);
                unnamed.put(seq, n);
                // Named keys are keyed by string and unnamed keys by list, so the two can never
                // collide.
                key = Arrays.asList(new Object[]{ row[1], n });
            }
            ForeignKey fk = (ForeignKey) fks.get(key);
            if (fk == null) {
                // An unnamed key is created with a null name. A key's delete rule and deferral
                // come from its first row only.
                fk = table.addForeignKey((String) row[0]);
                fk.setDeleteAction(getDeleteAction(((Integer) row[4]).
                    intValue()));
                // Only initially deferred keys count as deferred; a deferrable key that starts
                // immediate does not.
                fk.setDeferred(((Integer) row[5]).intValue()
                    == DatabaseMetaData.importedKeyInitiallyDeferred);
                fks.put(key, fk);
            }
            // The target table is looked up in the requested schema, which may read it from the
            // database in turn.
            Table pkTable = group.findTable((schemaName == null)
                ? (String) row[1] : schemaName + "." + row[1]);
            Column col = table.getColumn((String) row[3]);
            Column pkCol = (pkTable == null) ? null
                : pkTable.getColumn((String) row[2]);
            // A pair with a column missing on either side is skipped, so a key may end up with no
            // joins.
            if (col != null && pkCol != null)
                fk.join(col, pkCol);
        }
    }

    /**
     * The foreign key delete action of a JDBC delete rule.
     */
    private static int getDeleteAction(int rule) {
        switch (rule) {
            case DatabaseMetaData.importedKeyCascade:
                return ForeignKey.ACTION_CASCADE;
            case DatabaseMetaData.importedKeySetNull:
                return ForeignKey.ACTION_NULL;
            case DatabaseMetaData.importedKeySetDefault:
                return ForeignKey.ACTION_DEFAULT;
            // Restrict, no action and any other rule become ACTION_EXCEPTION. A key read from the
            // database is never ACTION_NONE.
            default:
                return ForeignKey.ACTION_EXCEPTION;
        }
    }
}
