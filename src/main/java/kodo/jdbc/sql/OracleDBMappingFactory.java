/*
 * Oracle mapping factory that writes class mapping text into CLOB columns. The base write runs
 * first with null mapping values, which creates or updates the class's row. The row is then locked
 * by class name with the dictionary's FOR UPDATE clause inside a manual transaction, and each
 * non-null value is streamed into its CLOB.
 */
package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.meta.DBMappingFactory;

class OracleDBMappingFactory extends DBMappingFactory 
{
    private OracleDictionary _dict = null;

    /**
     * Configuration, single-row flag and table name are copied between startConfiguration and
     * endConfiguration.
     */
    public OracleDBMappingFactory (DBMappingFactory factory, 
        OracleDictionary dict)
    {
        super ();
        _dict = dict;
        setConfiguration (factory.getConfiguration ());
        startConfiguration ();
        setSingleRow (factory.isSingleRow ());
        setTableName (factory.getTableName ());
        endConfiguration ();
    }

    public void writeMappingColumn (String clsName, String mapping,
        String lastMapping, boolean insert)
        throws SQLException
    {
        // Nulls go into the base write so the row exists before its CLOBs are filled.
        super.writeMappingColumn (clsName, null, null, insert);

        if (mapping == null && lastMapping == null)
            return;

        String sel = "SELECT " + getMappingColumn () +", " + getBKColumn () +
            " FROM " + 
            _dict.getFullName (getPKColumn ().getTable ()) +
            " WHERE " + getPKColumn () + " = ? " + _dict.getForUpdateClause ();

        Connection conn = getConnection ();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            // Auto-commit is off so the row lock lasts until the commit once both CLOBs are
            // written.
            conn.setAutoCommit(false); 
            stmnt = conn.prepareStatement (sel,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            getConfiguration ().getDBDictionaryInstance ()
            .setString (stmnt, 1, clsName);
            rs = stmnt.executeQuery ();
            rs.next ();
            if (mapping != null)
                _dict.putString (rs.getClob (1), mapping);
            if (lastMapping != null)
                _dict.putString (rs.getClob (2), lastMapping);
            conn.commit ();
        }
        finally
        {
            if (rs != null)
                try { rs.close (); } catch (SQLException se) {}
            if (stmnt != null)
                try { stmnt.close (); } catch (SQLException se) {}
            try { conn.close (); } catch (SQLException se) {}
        }
    }
}
