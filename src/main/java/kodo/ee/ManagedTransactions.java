package kodo.ee;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Binds persistence managers in the managed transaction mode to the JTA
 * transaction of the calling thread: the manager's transaction begins when
 * the manager is first used inside the JTA transaction, is flushed before
 * the JTA transaction completes, and commits or rolls back with it.
 */
public class ManagedTransactions {

    private static final Localizer _loc = Localizer.forPackage
        (ManagedTransactions.class);

    /**
     * The managers bound to a JTA transaction that has not completed.
     */
    private static final Set _joined = Collections.synchronizedSet
        (new HashSet());

    /**
     * Bind the given manager to the active JTA transaction of the thread,
     * found through the configuration's managed runtime; nothing happens
     * if there is none or the manager is bound already. Fails with a user
     * exception if the runtime finds no transaction manager.
     */
    public static void join(KodoPersistenceManager pm) {
        if (_joined.contains(pm))
            return;
        Transaction jta;
        try {
            jta = pm.getConfiguration().getManagedRuntimeInstance().
                getTransactionManager().getTransaction();
            if (jta == null || jta.getStatus() != Status.STATUS_ACTIVE)
                return;
        } catch (Exception e) {
            throw new UserException(_loc.get("no-jta"), e);
        }

        // marked first: beginning may come back here
        _joined.add(pm);
        boolean begun = false;
        try {
            pm.currentTransaction().begin();
            begun = true;
            jta.registerSynchronization(new ManagedSynchronization(pm));
        } catch (Exception e) {
            _joined.remove(pm);
            if (begun)
                pm.currentTransaction().rollback();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new UserException(_loc.get("no-jta"), e);
        }
    }

    /**
     * Flushes its manager before the JTA transaction completes, and ends
     * the manager's transaction as the JTA transaction ended.
     */
    private static class ManagedSynchronization
        implements Synchronization {

        private final KodoPersistenceManager _pm;

        public ManagedSynchronization(KodoPersistenceManager pm) {
            _pm = pm;
        }

        /**
         * A failure here makes the JTA transaction roll back.
         */
        public void beforeCompletion() {
            _pm.flush();
        }

        public void afterCompletion(int status) {
            try {
                if (status == Status.STATUS_COMMITTED)
                    _pm.currentTransaction().commit();
                else
                    _pm.currentTransaction().rollback();
            } finally {
                _joined.remove(_pm);
            }
        }
    }
}
