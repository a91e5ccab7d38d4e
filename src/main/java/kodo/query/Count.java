package kodo.query;

import java.util.Collection;

/**
 * The <code>count(arg)</code> aggregate: the number of non-null argument
 * values.
 */
public class Count
    implements AggregateListener
{
    public String getTag() {
        return "count";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * The number of values, as a Long.
     */
    public Object evaluate(Collection args) {
        // The caller drops null argument values first, so the size alone is the count.
        return new Long(args.size());
    }
}
