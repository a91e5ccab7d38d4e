package kodo.runtime;

import com.belridex.rop.ResultObjectProvider;
import com.belridex.rop.ResultObjectProviderIterator;
import com.belridex.util.Closeable;
import com.belridex.util.PatchedIteratorChain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.FilterIterator;
import org.apache.commons.collections.iterators.IteratorChain;
import org.apache.commons.collections.iterators.ProxyIterator;

import serp.util.ReferenceCollection;

/**
 * Implementation of the <code>KodoExtent</code> interface.
 */
public abstract class ExtentImpl
    implements KodoExtent
{
    private final KodoPersistenceManagerSPI _pm;
    private final Class _type;
    private final boolean _subs;
    private final Object _lock = new Object();
    private FetchConfiguration _fc = null;
    private boolean _ignoreCache = false;
    private ReferenceCollection _openItrs = null;

    /**
     * Constructor.
     *
     * @param pm the persistence manager that created this extent
     * @param type the extent type
     * @param subs includes subclasses?
     */
    public ExtentImpl(KodoPersistenceManager pm, Class type, boolean subs) {
        // The fetch configuration is cloned, so later changes on the extent do not alter the
        // persistence manager's settings.
        _pm = (KodoPersistenceManagerSPI) pm;
        _type = type;
        _subs = subs;
        _fc = (FetchConfiguration) pm.getFetchConfiguration().clone();
        _ignoreCache = pm.getIgnoreCache();
    }

    /**
     * Return the fetch configuration for this extent.
     */
    public FetchConfiguration getFetchConfiguration() {
        return _fc;
    }

    /**
     * Return true if this extent is set to ignore the cache.
     */
    public boolean getIgnoreCache() {
        return _ignoreCache;
    }

    /**
     * Set this extent to ignore the current transaction cache.
     */
    public void setIgnoreCache(boolean ignoreCache) {
        _ignoreCache = ignoreCache;
    }

    /**
     * Get a list view of instances of the class.
     *
     * @return a list of all requested instances in the datastore, including
     *                	newly-created instances that have yet to be committed.
     */
    public List list() {
        // The iterator is closed in the finally block even when reading fails partway, so its
        // result providers are released and it is dropped from the open set.
        List list = new ArrayList();
        Iterator itr = iterator();
        try {
            while (itr.hasNext())
                list.add(itr.next());
        } finally {
            close(itr);
        }
        return list;
    }

    /**
     * Get an iterator over instances of the class.
     *
     * @return an iterator over all requested instances in the datastore,
     * including newly-created instances that have yet to be committed.
     */
    public Iterator iterator() {
        // Reading outside a transaction is checked first, so no iterator is built or registered
        // when the persistence manager refuses nontransactional reads.
        _pm.assertNontransactionalRead();
        Iterator itr = null;
		FilterDeletedIterator delItr = null;
		FilterNewIterator newItr = null;

        try {
            CloseableIteratorChain chain = new CloseableIteratorChain();
            // Uncommitted new instances are visited only when the cache is honoured and a
            // transaction is active. Otherwise only datastore results are returned and no
            // deleted-instance filtering is applied.
            boolean trans = (!_ignoreCache 
                && ((Transaction) _pm).isActive());
			// The new-instance iterator is added before any datastore iterator, so pending new
			// objects come first in iteration order.
			if (trans) {
				newItr = new FilterNewIterator(this);
				chain.addIterator(newItr);
			}

            JDOMetaDataRepository repos = ((KodoPersistenceManager) _pm).
                getConfiguration().getMetaDataRepository();
            ClassMetaData[] metas = repos.getMetaDatas(_type, _subs, 
                ((KodoPersistenceManager) _pm).getClassLoader(), false);

            ResultObjectProvider rop;
            for (int i = 0; i < metas.length; i++) {
                // A null provider means that class contributes nothing, and it is skipped rather
                // than added as an empty iterator.
                rop = getResultObjectProvider(metas[i]);
                if (rop != null) {
                	chain.addIterator(new ResultObjectProviderIterator(rop));
                }
            }

            if (trans) {
            	// The deleted filter wraps the whole chain, so instances deleted in the
            	// transaction are hidden whether they came from the new-instance list or from the
            	// datastore.
            	delItr = new FilterDeletedIterator(chain);
	            itr = delItr;
            } else {
            	itr = chain;
			}
        } catch (JDOException joe) {
            throw joe;
        } catch (RuntimeException re) {
            throw new FatalInternalException(re.toString(), re);
        }

        // Every returned iterator is recorded so that closeAll can release it later. The
        // collection is created lazily under the lock, so extents that are never iterated allocate
        // nothing.
        synchronized (_lock) {
            if (_openItrs == null)
                _openItrs = new ReferenceCollection(2);
            _openItrs.add(itr);
        }
        return itr;
    }

    /**
     * Return the persistence manager.
     */
    public PersistenceManager getPersistenceManager() {
        return _pm;
    }

    /**
     * Return the class of elements for this extent.
     */
    public Class getCandidateClass() {
        return _type;
    }

    /**
     * Return true if subclasses are included.
     */
    public boolean hasSubclasses() {
        return _subs;
    }

    /**
     * Close all open iterators.
     */
    public void closeAll() {
        // This early return reads the open set outside the lock. It is null only if iterator() has
        // never been called.
        if (_openItrs == null)
            return;
        try {
            synchronized (_lock) {
                // Each close failure is swallowed, so one bad iterator cannot stop the others from
                // closing before the set is cleared.
                for (Iterator itr = _openItrs.iterator(); itr.hasNext();)
                    try {
                        ((Closeable) itr.next()).close();
                    } catch (Exception e) {
                    }
                _openItrs.clear();
            }
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new FatalInternalException(re.toString(), re);
        }
    }

    /**
     * Close the given iterator.
     */
    public void close(Iterator itr) {
        // A null iterator is ignored. Close failures are swallowed, and the iterator is still
        // removed from the open set afterward.
        if (itr == null)
            return;
        try {
            try {
                ((Closeable) itr).close();
            } catch (Exception e) {
            }
            synchronized (_lock) {
                if (_openItrs != null)
                    _openItrs.remove(itr);
            }
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new FatalInternalException(re.toString(), re);
        }
    }

    /**
     * Return an appropriate result object provider for the given metadata.
     */
    protected abstract ResultObjectProvider getResultObjectProvider
        (ClassMetaData meta);

    /**
     * Closeable iterator chain.
     */
    private static class CloseableIteratorChain
        extends PatchedIteratorChain
        implements Closeable {

        private boolean _closed = false;

        public boolean hasNext() {
            // A closed chain behaves as exhausted instead of touching providers that have already
            // been released.
            return _closed ? false : super.hasNext();
        }

        public Object next() {
            if (_closed) {
                throw new NoSuchElementException();
            }
            return super.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close()
            throws Exception {
            // Every chained iterator must be Closeable; this holds for the result-provider
            // iterators and FilterNewIterator added in iterator(). Once closed, hasNext reports
            // false and next throws.
            Iterator itr = getIterators().iterator();
            while (itr.hasNext()) {
                ((Closeable) itr.next()).close();
            }
            _closed = true;
        }
    }

    /**
     * Iterator that filters out any deleted objects.
     */
    private static class FilterDeletedIterator
        extends FilterIterator
        implements Closeable, Predicate {

        private boolean _closed = false;

        public FilterDeletedIterator(Iterator itr) {
            super(itr);
            setPredicate(this);
        }

        public boolean hasNext() {
            return _closed ? false : super.hasNext();
        }

        public Object next() {
            if (_closed) {
                throw new NoSuchElementException();
            }
            return super.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Closing delegates to the wrapped chain, which is always a CloseableIteratorChain as
         * built in iterator().
         */
        public void close()
            throws Exception {
            ((Closeable) getIterator()).close();
            _closed = true;
        }

        public boolean evaluate(Object o) {
            return !JDOHelper.isDeleted(o);
        }
    }

    /**
     * Iterator that filters out any objects that are not new instances that belong
     * to this extent, or that are flushed already
     */
    private static class FilterNewIterator
        extends FilterIterator
        implements Closeable, Predicate {
            
        private final ExtentImpl extent;

        public FilterNewIterator(ExtentImpl extent) {
            // This iterates the persistence manager's transactional objects directly, as supplied
            // at the moment iterator() is called.
            super(((KodoPersistenceManager) extent._pm).getTransactionalObjects().iterator());
            this.extent = extent;
            setPredicate(this);
        }

        /**
         * Nothing to release: the source is an in-memory collection, not a result provider.
         */
        public void close() {
        }
        
        public boolean evaluate(Object o) {
            if (!JDOHelper.isNew(o) || ((KodoPersistenceManager) extent._pm).
                getStateManager(o).isFlushed())
                return false;
            Class type = o.getClass();
            // Without subclasses the runtime class must equal the extent type exactly. With
            // subclasses, any assignable type matches.
            if (!extent._subs && type != extent._type)
                return false;
            if (extent._subs && !extent._type.isAssignableFrom(type))
            	return false;
            return true;
        }
    }
}
