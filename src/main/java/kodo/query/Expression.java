package kodo.query;

/**
 * A boolean condition built by an {@link ExpressionFactory} from a parsed
 * filter. The factory that created it is the only one that reads it.
 */
public interface Expression {
}
