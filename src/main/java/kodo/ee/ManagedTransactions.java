package kodo.ee;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Binds persistence managers in the managed transaction mode to the JTA
 * transaction of the calling thread: the manager's transaction begins when
 * the manager is handed out or used inside the JTA transaction, is flushed
 * before the JTA transaction completes, and commits or rolls back with it;
 * a manager closed meanwhile closes then.
 */
public class ManagedTransactions {

    private static final Localizer _loc = Localizer.forPackage
        (ManagedTransactions.class);

    /**
     * The managers bound to a JTA transaction that has not completed, with
     * their synchronizations.
     */
    private static final Map _joined = Collections.synchronizedMap
        (new HashMap());

    /**
     * Bind the given manager to the active JTA transaction of the thread,
     * found through the configuration's managed runtime; nothing happens
     * if there is none or the manager is bound already. Fails with a user
     * exception if the runtime finds no transaction manager.
     */
    public static void join(KodoPersistenceManager pm) {
        if (_joined.containsKey(pm))
            return;
        Transaction jta = getActive(pm.getConfiguration());
        if (jta == null)
            return;

        // marked first: beginning may come back here
        ManagedSynchronization sync = new ManagedSynchronization(pm, jta);
        _joined.put(pm, sync);
        // Rollback only if begin succeeded. Otherwise the manager would stay in a transaction that
        // no JTA completion ends.
        boolean begun = false;
        try {
            pm.currentTransaction().begin();
            begun = true;
            jta.registerSynchronization(sync);
        } catch (Exception e) {
            _joined.remove(pm);
            if (begun)
                pm.currentTransaction().rollback();
            // Runtime exceptions pass unchanged; checked ones, such as those from
            // registerSynchronization, are wrapped.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new UserException(_loc.get("no-jta"), e);
        }
    }

    /**
     * The active JTA transaction of the thread, or null.
     */
    private static Transaction getActive(JDOConfiguration conf) {
        try {
            Transaction jta = conf.getManagedRuntimeInstance().
                getTransactionManager().getTransaction();
            // A transaction that is marked for rollback or completing counts as none, so no
            // manager joins it.
            if (jta == null || jta.getStatus() != Status.STATUS_ACTIVE)
                return null;
            return jta;
        } catch (Exception e) {
            throw new UserException(_loc.get("no-jta"), e);
        }
    }

    /**
     * The manager of the given factory bound to the active JTA transaction
     * of the thread, or null.
     */
    public static KodoPersistenceManager getJoined
        (PersistenceManagerFactoryImpl factory) {
        Transaction jta = getActive(factory.getConfiguration());
        if (jta == null)
            return null;
        // Iterating a synchronized map's views requires holding the map's lock. The first match by
        // JTA equality and factory identity wins.
        synchronized (_joined) {
            ManagedSynchronization sync;
            for (Iterator itr = _joined.values().iterator(); itr.hasNext();) {
                sync = (ManagedSynchronization) itr.next();
                if (sync._jta.equals(jta)
                    && sync._pm.getPersistenceManagerFactory() == factory)
                    return sync._pm;
            }
        }
        return null;
    }

    /**
     * Close the given manager when its JTA transaction completes. Return
     * false if it is bound to none.
     */
    public static boolean closeOnCompletion(KodoPersistenceManager pm) {
        ManagedSynchronization sync = (ManagedSynchronization)
            _joined.get(pm);
        if (sync == null)
            return false;
        sync._close = true;
        return true;
    }

    /**
     * Flushes its manager before the JTA transaction completes, and ends
     * the manager's transaction as the JTA transaction ended, closing the
     * manager if it was closed meanwhile.
     */
    private static class ManagedSynchronization
        implements Synchronization {

        private final KodoPersistenceManager _pm;
        private final Transaction _jta;
        /**
         * Volatile because afterCompletion may run on another thread than the one closing the
         * manager.
         */
        private volatile boolean _close = false;

        public ManagedSynchronization(KodoPersistenceManager pm,
            Transaction jta) {
            _pm = pm;
            _jta = jta;
        }

        /**
         * A failure here makes the JTA transaction roll back.
         */
        public void beforeCompletion() {
            _pm.flush();
        }

        public void afterCompletion(int status) {
            try {
                // Any status other than committed, including unknown, rolls the manager back.
                if (status == Status.STATUS_COMMITTED)
                    _pm.currentTransaction().commit();
                else
                    _pm.currentTransaction().rollback();
            } finally {
                // Runs even if commit or rollback throws, so the manager is always unbound and can
                // join a later transaction.
                _joined.remove(_pm);
                if (_close)
                    _pm.close();
            }
        }
    }
}
