package kodo.query;

/**
 * A custom method usable in query filters, written as
 * <code>target.tag(arg)</code>, <code>tag(arg)</code> or <code>tag()</code>.
 * Implementations listed in the kodo.FilterListeners configuration need a
 * public no-arg constructor.
 */
public interface FilterListener {

    /**
     * The name of the method in filters.
     */
    public String getTag();

    /**
     * Whether the method takes an argument.
     */
    public boolean expectsArgument();

    /**
     * Whether the method is invoked on a target value.
     */
    public boolean expectsTarget();

    /**
     * Whether the method gives a boolean condition rather than a value.
     */
    public boolean isExpression();

    /**
     * Evaluate the method in memory: the value, or a Boolean for a
     * condition. Target and argument are null when the method expects none.
     */
    public Object evaluate(Object target, Object arg);
}
