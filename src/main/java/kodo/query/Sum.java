package kodo.query;

/**
 * The <code>sum(arg)</code> aggregate: the sum of the argument values; integral
 * types are summed as long.
 */
public class Sum
    implements AggregateListener
{
    public String getTag() {
        return "sum";
    }

    public boolean expectsArgument() {
        return true;
    }
}
