package kodo.query;

import java.util.Collection;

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

    /**
     * Evaluate the function in memory over the non-null argument values of
     * the matching candidates, or over the candidates themselves when the
     * function takes no argument.
     */
    public Object evaluate(Collection args);
}
