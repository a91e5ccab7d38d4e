package kodo.query;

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
}
