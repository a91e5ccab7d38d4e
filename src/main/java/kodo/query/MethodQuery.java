package kodo.query;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * A query in the "kodo.MethodQL" language: the filter names a user static
 * method, as package.Class.method, that selects or produces the candidates
 * given the parameter values. It runs in memory only.
 */
public class MethodQuery
    extends AbstractQuery
{
    /**
     * @param template a query whose settings are copied, or null
     */
    public MethodQuery(KodoPersistenceManager pm, Object template) {
        super(pm, template);
    }

    public String getLanguage() {
        return "kodo.MethodQL";
    }

    protected boolean supportsInMemoryExecution() {
        return true;
    }

    protected boolean supportsDataStoreExecution() {
        return false;
    }

    protected Executor newInMemoryExecutor(ClassMetaData meta, boolean subs) {
        throw new UnsupportedOperationException("#6");
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs) {
        throw new UnsupportedOperationException("#6");
    }
}
