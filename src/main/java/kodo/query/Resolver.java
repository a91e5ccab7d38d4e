package kodo.query;

/**
 * Resolves the names of a filter for the {@link FilterParser}.
 */
interface Resolver {

    public boolean isParameter(String name);

    public boolean isVariable(String name);

    /**
     * The query's resolver returns null for an undeclared name. The same holds for variables.
     */
    public Class getParameterClass(String name);

    public Class getVariableClass(String name);

    /**
     * The class of the given name, or null when it names no class.
     */
    public Class classForName(String name);

    /**
     * Whether the ordering at the given index is ascending.
     */
    public boolean getSortDirection(int orderingIndex);

    /**
     * The filter listener of the given tag, or null.
     */
    public FilterListener getFilterListener(String tag);

    /**
     * The aggregate listener of the given tag, or null.
     */
    public AggregateListener getAggregateListener(String tag);
}
