/*
 * Oracle mapping for byte-array fields that chooses by size how the value is written. Arrays no
 * longer than the dictionary's embedded BLOB limit go straight into the row as a binary stream.
 * Longer ones put a null BLOB in the row, and isCustomUpdate returns null instead of FALSE for
 * them. The store-level update then re-reads that row's BLOB by primary key through an updatable
 * cursor and fills it with the dictionary's putBytes.
 */
package kodo.jdbc.sql;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.meta.ByteArrayFieldMapping;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.runtime.KodoStateManager;

class OracleByteArrayFieldMapping
    extends ByteArrayFieldMapping
{
    /**
     * Copies the delegate, owner, referenced foreign key and column from the given mapping, so
     * this Oracle variant can stand in for it with the same setup.
     */
    public OracleByteArrayFieldMapping (ByteArrayFieldMapping mapping)
    {
        super(mapping.getDelegate ());
        setOwner (mapping.getOwner ());
        setRefForeignKey (mapping.getRefForeignKey ());
        setColumn (mapping.getColumn ());
    }

    public Boolean isCustomInsert (KodoStateManager sm)
    {
        // Inserts use the same size test as updates.
        return isCustomUpdate (sm);
    }

    public Boolean isCustomUpdate (KodoStateManager sm)
    {
        byte[] bytes = (byte[]) sm.fetchObject (getIndex ());
        if (bytes == null)
            return Boolean.FALSE;

        OracleDictionary dict = (OracleDictionary) getDBDictionary ();
        // With a limit of 4000, a 4001-byte array yields null and a 4000-byte array yields FALSE;
        // a null array always yields FALSE.
        return (bytes.length > dict.getMaxEmbeddedBlobSize ()) ? null :
            Boolean.FALSE;
    }

    protected void update (KodoStateManager sm, Row row)
        throws SQLException
    {
        // insert null into the row for the blob column so we already have
        // something there
        byte[] bytes = (byte[]) sm.fetchObject (getIndex ());
        OracleDictionary dict = (OracleDictionary) getDBDictionary ();
        // Uses the same threshold as isCustomUpdate, so a value that is streamed later is never
        // also written inline here.
        if (bytes == null
            || bytes.length > dict.getMaxEmbeddedBlobSize ())
        {
            row.setBlob (getColumn (), null);
        }
        else
        {
            row.setBinaryStream (getColumn (), new ByteArrayInputStream (bytes),
                bytes.length);
        }
    }

    public void insert (KodoStateManager sm, JDBCStoreManager store)
        throws SQLException
    {
        // Relies on the row already existing, because the write below finds it again by primary
        // key.
        update (sm, store);
    }

    public void update (KodoStateManager sm, JDBCStoreManager store)
       throws SQLException
    {
       byte[] bytes = (byte[]) sm.fetchObject (getIndex ());
       // Selects only the BLOB column, limited to this object's primary key.
       Select sel = new Select (store.getConfiguration ());
       sel.select (getColumn ());
       super.wherePrimaryKey (sel, sm);
       SQLBuffer sql = sel.toSelect (true);
       Connection conn = store.getJDBCConnection ();
       PreparedStatement stmnt = null;
       ResultSet rs = null;

        try
        {
            // Both the scrollable and the updatable options are requested so the BLOB returned can
            // be written through.
            stmnt = sql.prepareStatement (conn,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = stmnt.executeQuery ();
            // The return of next is not checked, so the code expects exactly one matching row.
            rs.next ();
            Object blob = rs.getBlob (1);
            OracleDictionary dict = (OracleDictionary) getDBDictionary ();
            dict.putBytes (blob, bytes);
       }
        finally
        {
            if (rs != null)
                try { rs.close (); } catch (SQLException se) {}
            if (stmnt != null)
                try { stmnt.close (); } catch (SQLException se) {}
            // The connection is closed on every path, including when the write throws.
            try { conn.close (); } catch (SQLException se) {}
        }
    }
}
