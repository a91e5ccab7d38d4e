/*
 * Commits the transaction of the server-side persistence manager this command targets;
 * ClientStoreManager.commit sends it.
 */
package kodo.remote;

import javax.jdo.Transaction;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Command to commit the transaction.
 */
class CommitCommand
    extends PersistenceManagerCommand
{
    public CommitCommand()
    {
        super((byte) 4);
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        ((Transaction) pm).commit();
    }
}
