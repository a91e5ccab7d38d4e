/*
 * Runs a client's rollback request on the server, treating the persistence manager as a JDO
 * Transaction.
 */
package kodo.remote;

import javax.jdo.Transaction;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 ** Remote command for {@link Transaction#rollback}.
 **
 ** @see PersistenceManagerCommand
 **/
class RollbackCommand 
    extends PersistenceManagerCommand 
{
    public RollbackCommand()
    {
        super((byte) 17);
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        // A rollback request with no active transaction does nothing instead of failing.
        if (((Transaction) pm).isActive())
            ((Transaction) pm).rollback();
    }
}
