package kodo.query;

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
}
