package kodo.query;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.FatalInternalException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A query in the "kodo.MethodQL" language: the filter names a user static
 * method, as package.Class.method, that selects the results. It runs in
 * memory only: the method is called for each candidate of the candidate
 * collection, or else of the candidate extent, and the candidates for which
 * it returns true are the results, in candidate order. The method must be
 * <code>public static boolean method(javax.jdo.PersistenceManager pm,
 * Object candidate, java.util.Map params)</code>; params maps the declared
 * parameter names to their values. The class name is resolved like a
 * JDOQL class name (candidate package, java.lang, imports).
 */
public class MethodQuery
    extends AbstractQuery
{
    private static final Localizer _loc = Localizer.forPackage
        (MethodQuery.class);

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
        String filter = getFilter();
        // A null filter or a filter with no dot leaves cls null and reports "no-method". For
        // example, "a.b.C.pick" gives class "a.b.C" and method "pick".
        int dot = (filter == null) ? -1 : filter.lastIndexOf('.');
        Class cls = (dot == -1) ? null : classForName(filter.substring(0,
            dot));
        if (cls == null)
            throw new UserException(_loc.get("no-method", filter));

        // getMethods returns only public methods, inherited ones included, so a non-public
        // selector is never found.
        Method[] methods = cls.getMethods();
        String name = filter.substring(dot + 1);
        for (int i = 0; i < methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            // The first and third parameters are checked by assignability, so a method declared
            // with Object in those places also matches. The second parameter must be exactly
            // Object. When several overloads qualify, the first in getMethods order wins, and that
            // order is unspecified.
            if (methods[i].getName().equals(name)
                && Modifier.isStatic(methods[i].getModifiers())
                && methods[i].getReturnType() == boolean.class
                && params.length == 3
                && params[0].isAssignableFrom(PersistenceManager.class)
                && params[1] == Object.class
                && params[2].isAssignableFrom(Map.class))
                return new MethodExecutor(methods[i], meta, subs);
        }
        throw new UserException(_loc.get("no-method", filter));
    }

    /**
     * Never asked: this query does not support datastore execution.
     */
    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs) {
        throw new FatalInternalException();
    }

    /**
     * Calls the selecting method for each candidate.
     */
    private static class MethodExecutor
        implements Executor {

        private final Method _method;
        private final ClassMetaData _meta;
        private final boolean _subs;

        MethodExecutor(Method method, ClassMetaData meta, boolean subs) {
            _method = method;
            _meta = meta;
            _subs = subs;
        }

        public ResultObjectProvider executeQuery(AbstractQuery query,
            Map params) {
            Collection cands = query.getCandidateCollection();
            if (cands == null)
                cands = query.getCandidateExtent().list();
            Class type = _meta.getDescribedType();
            List results = new ArrayList();
            Object cand;
            try {
                for (Iterator itr = cands.iterator(); itr.hasNext();) {
                    cand = itr.next();
                    // Null candidates are skipped. Without subclasses only instances of exactly
                    // the described class count, so subclass instances are dropped.
                    if (cand == null || (_subs && !type.isInstance(cand))
                        || (!_subs && cand.getClass() != type))
                        continue;
                    // Reflection boxes the boolean result. The params map is passed through
                    // exactly as execution received it.
                    if (((Boolean) _method.invoke(null, new Object[]{
                        query.getPersistenceManager(), cand, params }))
                        .booleanValue())
                        results.add(cand);
                }
            } catch (InvocationTargetException ite) {
                Throwable t = ite.getTargetException();
                // Runtime exceptions from the selector propagate unchanged. Checked ones are
                // wrapped so callers always see a UserException.
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                throw new UserException(t.toString(), t);
            } catch (IllegalAccessException iae) {
                throw new UserException(iae.toString(), iae);
            }
            // Selection is finished before the provider is returned. Results keep candidate order.
            return new ListResultObjectProvider(results);
        }

        public String[] getDataStoreActions(AbstractQuery query, Map params) {
            return new String[0];
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query) {
            // Only the candidate metadata, because the query cannot see which classes the method
            // reads.
            return new ClassMetaData[]{ _meta };
        }

        public boolean isAggregate(AbstractQuery query) {
            return false;
        }
    }
}
