package kodo.datacache;

import kodo.query.KodoQuerySPI;

/**
 * Formats a query as one readable line for profiling events.
 */
public class QueryFormatter {

    /**
     * The candidate class, filter, parameters and ordering of the given
     * query on one line.
     */
    public String printFilter(KodoQuerySPI query) {
        // A query without candidate class shows as "?". Parts that are null are left out, e.g.
        // "a.Person where age > 3 order by name ascending".
        StringBuffer buf = new StringBuffer();
        Class cls = query.getCandidateClass();
        buf.append((cls == null) ? "?" : cls.getName());
        if (query.getFilter() != null)
            buf.append(" where ").append(query.getFilter());
        if (query.getParameters() != null)
            buf.append(" parameters ").append(query.getParameters());
        if (query.getOrdering() != null)
            buf.append(" order by ").append(query.getOrdering());
        return buf.toString();
    }
}
