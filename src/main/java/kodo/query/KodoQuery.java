package kodo.query;

import java.util.Collection;
import java.util.Map;

import javax.jdo.Query;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;

/**
 * A JDO query with access to its settings and its filter and aggregate
 * listeners.
 */
public interface KodoQuery
    extends Query
{
    /**
     * The query language, such as "javax.jdo.query.JDOQL".
     */
    public String getLanguage();

    /**
     * The fetch configuration used when executing this query.
     */
    public FetchConfiguration getFetchConfiguration();

    /**
     * The filter listeners registered on this query.
     */
    public Collection getFilterListeners();

    /**
     * Register a filter listener for this query only.
     */
    public void registerListener(FilterListener listener);

    /**
     * The aggregate listeners registered on this query.
     */
    public Collection getAggregateListeners();

    /**
     * Register an aggregate listener for this query only.
     */
    public void registerListener(AggregateListener listener);

    /**
     * The candidate extent, or null when a candidate collection is set.
     */
    public KodoExtent getCandidateExtent();

    /**
     * The candidate collection, or null.
     */
    public Collection getCandidateCollection();

    /**
     * Candidates must be of this class, or of a subclass when hasSubclasses is true.
     */
    public Class getCandidateClass();

    /**
     * Whether subclasses of the candidate class are candidates too.
     */
    public boolean hasSubclasses();

    /**
     * How the text is read depends on getLanguage. For JDOQL it is an expression; for
     * kodo.MethodQL it is a package.Class.method name.
     */
    public String getFilter();

    public String getOrdering();

    public String getImports();

    /**
     * The declared names are the keys of the params map given at execution.
     */
    public String getParameters();

    public String getVariables();

    public String getResult();

    /**
     * Whether the query returns a single result; null when not set.
     */
    public Boolean getUnique();

    /**
     * Passed to in-memory evaluation to shape each result row.
     */
    public Class getResultClass();

    /**
     * The datastore statements the query would run with the given
     * parameter values.
     */
    public String[] getDataStoreActions(Map params);
}
