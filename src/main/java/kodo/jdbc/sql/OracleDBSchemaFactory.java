/*
 * Oracle schema factory that stores schema text in a CLOB. A base write with null content runs
 * first. The row whose primary key is 1 is then locked with the dictionary's FOR UPDATE clause,
 * and the schema string is streamed into its CLOB before commit.
 */
package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.schema.DBSchemaFactory;

class OracleDBSchemaFactory extends DBSchemaFactory
{
    private OracleDictionary _dict = null;

    public OracleDBSchemaFactory (DBSchemaFactory factory,
        OracleDictionary dict)
    {
        super ();
        _dict = dict;
        setConfiguration (factory.getConfiguration ());
        startConfiguration ();
        setTableName (factory.getTableName ());
        endConfiguration ();
    }

    public void writeSchemaColumn (String schema)
        throws SQLException
    {
        // A null schema stops after this base write, so nothing is streamed.
        super.writeSchemaColumn (null);

        if (schema == null)
            return;

        String sel = "SELECT " + getSchemaColumn () +
            " FROM " + 
            _dict.getFullName (getPKColumn ().getTable ()) +
            " WHERE " + getPKColumn () + " = ? " + _dict.getForUpdateClause ();

        Connection conn = getConnection ();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            conn.setAutoCommit(false); 
            stmnt = conn.prepareStatement (sel,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            getConfiguration ().getDBDictionaryInstance ()
            .setInt (stmnt, 1, 1);
            rs = stmnt.executeQuery ();
            rs.next ();
            _dict.putString (rs.getClob (1), schema);
            // Commits the streamed CLOB and releases the lock taken by the select.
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
