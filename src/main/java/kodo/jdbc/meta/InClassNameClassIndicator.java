/*
 * A class indicator that stores each class's fully qualified name in a string column.
 * getClassIndicator writes Class.getName(), and getClass turns a stored value back into a class
 * through the given loader. loadSubclasses selects every value of the indicator column from its
 * table and loads and initializes each named class. It closes the result set, statement and
 * connection in a finally block.
 */
package kodo.jdbc.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLBuffer;
import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * A class indicator strategy that stores a fully qualified class name.
 */
public class InClassNameClassIndicator
    extends InValueClassIndicator {

    /**
     * Mapping identifier.
     */
    public static final String TYPE = "in-class-name";

    private static final Localizer _loc = Localizer.forPackage
        (InClassNameClassIndicator.class);

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    protected Object getClassIndicator(ClassMapping map) {
        return map.getDescribedType().getName();
    }

    protected Class getClass(Object val, ClassLoader loader)
        throws ClassNotFoundException {
        // Any non-null value is read through toString. Null and empty text both raise
        // ClassNotFoundException, naming the owner mapping and the column.
        String str = (val == null) ? null : val.toString();
        if (str == null || str.length() == 0)
            throw new ClassNotFoundException(_loc.get("no-class-name",
                getOwnerMapping(), getColumn()));
        // Passing true runs the class's static initializers as it is loaded.
        return Class.forName(str, true, loader);
    }

    public void loadSubclasses(JDBCStoreManager store)
        throws SQLException, ClassNotFoundException {
        Column col = getColumn();
        DBDictionary dict = getDBDictionary();
        // Selects only the indicator column, from the table that the column belongs to.
        SQLBuffer select = dict.toSelect(new SQLBuffer(dict).append(col),
            new SQLBuffer(dict).append(col.getTable()), null, null, true,
            false);

        getMappingRepository().getLog().trace
            (_loc.get("load-subclasses", col.getTable().getFullName()));
        ClassLoader loader = getClassLoader(store);
        Connection conn = store.getJDBCConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            stmnt = select.prepareStatement(conn);
            rs = stmnt.executeQuery();

            String className;
            // One row with a null or empty name stops the loop with ClassNotFoundException. The
            // finally block still releases the resources.
            while (rs.next()) {
                className = dict.getString(rs, 1);
                if (className == null || className.length() == 0)
                    throw new ClassNotFoundException(_loc.get("no-class-name",
                        getOwnerMapping(), getColumn()));

                // force the class to get initialized
                Class.forName(className, true, loader);
            }
        }
        finally {
            // Close failures are swallowed so the later resources still get closed and an
            // exception from the query or loop is not masked.
            if (rs != null) try {
                rs.close();
            }
            catch (SQLException se) {
            }
            if (stmnt != null) try {
                stmnt.close();
            }
            catch (SQLException se) {
            }

            try {
                // The connection taken from the store is closed on every exit path, after the
                // result set and statement that depend on it.
                conn.close();
            }
            catch (SQLException se) {
            }
        }
    }
}
