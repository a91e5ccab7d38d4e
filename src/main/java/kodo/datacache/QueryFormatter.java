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
        throw new UnsupportedOperationException("#7");
    }
}
