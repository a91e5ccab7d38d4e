package kodo.query;

/**
 * Builds the expressions and values of a parsed query for one way of
 * executing it. Number constants arrive as java.math.BigDecimal and
 * character constants as Character.
 */
public interface ExpressionFactory {

    /**
     * An expression that is always true.
     */
    public Expression emptyExpression();

    /**
     * Comparisons take two values of this factory's own kind; nulls may reach them at evaluation.
     */
    public Expression equal(Value v1, Value v2);

    public Expression notEqual(Value v1, Value v2);

    public Expression lessThan(Value v1, Value v2);

    public Expression greaterThan(Value v1, Value v2);

    public Expression lessThanEqual(Value v1, Value v2);

    public Expression greaterThanEqual(Value v1, Value v2);

    /**
     * Whether the given collection or map value is empty.
     */
    public Expression isEmpty(Value val);

    /**
     * Whether the collection value contains the element value.
     */
    public Expression contains(Value coll, Value elem);

    /**
     * Whether the map value contains the given key.
     */
    public Expression containsKey(Value map, Value key);

    /**
     * Whether the map value contains the given value.
     */
    public Expression containsValue(Value map, Value val);

    /**
     * The two conditions may bind variables, so their order of evaluation can matter to an
     * implementation.
     */
    public Expression and(Expression exp1, Expression exp2);

    public Expression or(Expression exp1, Expression exp2);

    public Expression not(Expression exp);

    /**
     * Add an ordering by the given value to the given expression.
     */
    public Expression orderBy(Expression exp, Value val, boolean ascending);

    /**
     * A boolean extension given by a filter listener.
     */
    public Expression extensionExpression(FilterListener listener,
        Value target, Value arg);

    /**
     * Bind the variable to the elements of the collection value.
     */
    public Expression bindVariable(Value var, Value coll);

    /**
     * Bind the variable to the keys of the map value.
     */
    public Expression bindKeyVariable(Value var, Value map);

    /**
     * Bind the variable to the values of the map value.
     */
    public Expression bindValueVariable(Value var, Value map);

    /**
     * A path rooted at the candidate.
     */
    public Path newPath();

    /**
     * A path rooted at the given value.
     */
    public Path newPath(Value root);

    /**
     * Numbers arrive as BigDecimal and characters as Character; an implementation may narrow whole
     * numbers.
     */
    public Value newConstant(Object val);

    /**
     * The candidate object itself.
     */
    public Value getThis();

    public Value getNull();

    /**
     * The value is looked up by name when the query runs.
     */
    public Value newParameter(String name, Class type);

    /**
     * A value given by a filter listener.
     */
    public Value newExtension(FilterListener listener, Value target,
        Value arg);

    /**
     * The argument may be null for a listener that expects none; the value covers all matches, not
     * one candidate.
     */
    public Value newAggregate(AggregateListener listener, Value arg);

    public Value newUnboundVariable(String name, Class type);

    /**
     * Binding comes from a later bindVariable, bindKeyVariable or bindValueVariable call on the
     * same value.
     */
    public Value newBoundVariable(String name, Class type);

    public Value cast(Value val, Class cls);

    public Value add(Value v1, Value v2);

    public Value subtract(Value v1, Value v2);

    public Value multiply(Value v1, Value v2);

    public Value divide(Value v1, Value v2);

    public Value mod(Value v1, Value v2);
}
