package kodo.query;

import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>min(arg)</code> aggregate: the smallest argument value.
 */
public class Min
    implements AggregateListener
{
    public String getTag() {
        return "min";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * The smallest value, or null when there is none.
     */
    public Object evaluate(Collection args) {
        Object min = null;
        Object val;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            val = itr.next();
            // A later value replaces the current one only when strictly smaller, so on ties the
            // earliest value is kept.
            if (min == null || InMemoryExpressionFactory.compare(val, min) < 0)
                min = val;
        }
        return min;
    }
}
