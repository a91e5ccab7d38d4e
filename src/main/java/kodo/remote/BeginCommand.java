/*
 * Remote command whose execution begins a transaction by casting the persistence manager to a JDO
 * Transaction.
 */
package kodo.remote;

import javax.jdo.Transaction;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Command to begin a transaction.
 *
 */
class BeginCommand
    extends PersistenceManagerCommand
{
    public BeginCommand()
    {
        super((byte) 1);
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        ((Transaction) pm).begin();
    }
}
