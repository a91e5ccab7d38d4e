package kodo.query;

import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>max(arg)</code> aggregate: the largest argument value.
 */
public class Max
    implements AggregateListener
{
    public String getTag() {
        return "max";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * The largest value, or null when there is none.
     */
    public Object evaluate(Collection args) {
        Object max = null;
        Object val;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            val = itr.next();
            // A later value replaces the current one only when strictly greater, so on ties the
            // earliest value is kept.
            if (max == null || InMemoryExpressionFactory.compare(val, max) > 0)
                max = val;
        }
        return max;
    }
}
