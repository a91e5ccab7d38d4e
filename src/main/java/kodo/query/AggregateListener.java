package kodo.query;

/**
 * An aggregate function usable in query results, such as
 * <code>max(field)</code>. Implementations listed in the
 * kodo.AggregateListeners configuration need a public no-arg constructor.
 */
public interface AggregateListener {

    /**
     * The name of the function in query results.
     */
    public String getTag();

    /**
     * Whether the function takes an argument.
     */
    public boolean expectsArgument();
}
