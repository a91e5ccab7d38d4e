package kodo.query;

/**
 * Packs one row of query projections into the query's result class by the
 * JDO 2 result-class rules: the single value itself, a java.util.Map keyed
 * by alias, or a bean filled through public fields, setters or
 * put(Object, Object). It is not used for Object[] results.
 */
public class ResultPacker {

    // read by the packing that issue #6 adds
    private final String[] _aliases;
    private final Class _resultClass;

    public ResultPacker(String[] aliases, Class resultClass) {
        _aliases = aliases;
        _resultClass = resultClass;
    }

    /**
     * Pack the given row into an instance of the result class.
     */
    public Object pack(Result row) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * One row of projection values.
     */
    public static interface Result {

        /**
         * The value of the projection at the given index.
         */
        public Object get(int index);
    }
}
