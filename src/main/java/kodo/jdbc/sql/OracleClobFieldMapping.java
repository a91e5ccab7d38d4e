/*
 * Oracle mapping for CLOB string fields that works the same way as the byte-array variant. Strings
 * no longer than the dictionary's embedded CLOB limit are set straight in the row. Longer ones
 * leave a null in the row and are written later into the selected CLOB by primary key through the
 * dictionary's putString.
 */
package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.meta.ClobFieldMapping;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.runtime.KodoStateManager;

class OracleClobFieldMapping
    extends ClobFieldMapping
{
    /**
     * Copies the delegate, owner, referenced foreign key and column from the wrapped mapping.
     */
    public OracleClobFieldMapping (ClobFieldMapping mapping)
    {
        super(mapping.getDelegate ());
        setOwner (mapping.getOwner ());
        setRefForeignKey (mapping.getRefForeignKey ());
        setColumn (mapping.getColumn ());
    }

    public Boolean isCustomInsert (KodoStateManager sm)
    {
        return isCustomUpdate (sm);
    }

    public Boolean isCustomUpdate (KodoStateManager sm)
    {
        String s = sm.fetchString (getIndex ());
        OracleDictionary dict = (OracleDictionary) getDBDictionary ();
        // With a limit of 4000, a 5000-character string yields null, while a null or
        // 4000-character string yields FALSE.
        return (s != null && s.length () > dict.getMaxEmbeddedClobSize ()) ?
            null : Boolean.FALSE;
    }

    protected void update (KodoStateManager sm, Row row)
        throws SQLException
    {
        // insert null into the row for the clob column so we already have
        // something there
        String s = sm.fetchString (getIndex ());
        OracleDictionary dict = (OracleDictionary) getDBDictionary ();
        // Mirrors the isCustomUpdate test; a null string and an oversized string both leave the
        // column null here.
        if (s == null || s.length () > dict.getMaxEmbeddedClobSize ())
        {
            row.setString (getColumn (), null);
        }
        else
        {
            row.setString (getColumn (), s);
        }
    }

    public void insert (KodoStateManager sm, JDBCStoreManager store)
        throws SQLException
    {
        // Insert shares the update path, so the row must already be present.
        update (sm, store);
    }

    public void update (KodoStateManager sm, JDBCStoreManager store)
       throws SQLException
    {
       String s = sm.fetchString (getIndex ());
       Select sel = new Select (store.getConfiguration ());
       sel.select (getColumn ());
       super.wherePrimaryKey (sel, sm);
       Connection conn = store.getJDBCConnection ();

        PreparedStatement stmnt = null;
        ResultSet rs = null;

        try
        {
            // Unlike the byte-array mapping, the SQL is built inside the try, so a failure there
            // still closes the connection.
            SQLBuffer sql = sel.toSelect (true);
            stmnt = sql.prepareStatement (conn,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = stmnt.executeQuery ();
            // Assumes the primary-key select finds its row, since next is not checked.
            rs.next ();
            Object clob = rs.getClob (1);
            OracleDictionary dict = (OracleDictionary) getDBDictionary ();
            dict.putString (clob, s);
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
