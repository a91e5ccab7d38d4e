package kodo.query;

import kodo.meta.ClassMetaData;

/**
 * A value in a parsed query: a constant, parameter, variable, field path,
 * extension or aggregate, built by an {@link ExpressionFactory}.
 */
public interface Value {

    /**
     * The metadata of the value's persistent type, or null.
     */
    public ClassMetaData getMetaData();

    /**
     * The metadata of the value's persistent type, or null.
     */
    public void setMetaData(ClassMetaData meta);

    /**
     * Whether this value is a query variable.
     */
    public boolean isVariable();
}
