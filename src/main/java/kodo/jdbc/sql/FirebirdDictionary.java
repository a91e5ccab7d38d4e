/*
 * Adapts the Interbase dictionary for Firebird by setting row locking through "FOR UPDATE WITH
 * LOCK" and disallowing multi-table locking.
 */
package kodo.jdbc.sql;

/**
 * Dictionary for Firebird databases.
 */ 

public class FirebirdDictionary
    extends InterbaseDictionary 
{
    public FirebirdDictionary ()
    {
        super ();
        setPlatform("Firebird");
        setSupportsSelectForUpdate(Boolean.TRUE);
        setSupportsLockingWithMultipleTables(false);
        setForUpdateClause("FOR UPDATE WITH LOCK");
    }     
}
