package com.belridex.rop;

/**
 * A source of result objects, such as the rows of a query. Call
 * {@link #open} first, then move with {@link #next} or {@link #absolute}
 * and read the current object with {@link #getResultObject}.
 *
 * @nojavadoc
 */
public interface ResultObjectProvider {
    /**
     * Return true if {@link #absolute} and {@link #size} may be used to
     * move freely through the results.
     */
    boolean supportsRandomAccess();

    /**
     * Prepare the results for reading. The position is before the first
     * result.
     */
    void open() throws Exception;

    /**
     * Return the result object at the current position.
     */
    Object getResultObject() throws Exception;

    /**
     * Move to the next result; return false if there is none.
     */
    boolean next() throws Exception;

    /**
     * Move to the result at the given 0-based index; return false if there
     * is none. A later {@link #next} moves to the result after it.
     */
    boolean absolute(int pos) throws Exception;

    /**
     * Return the number of results, or Integer.MAX_VALUE if it is unknown.
     */
    int size() throws Exception;

    /**
     * Move back to before the first result.
     */
    void reset() throws Exception;

    /**
     * Free the resources of this provider.
     */
    void close() throws Exception;

    /**
     * Rethrow the given checked exception, which one of the other methods
     * of this provider threw, as an unchecked exception.
     */
    void handleCheckedException(Exception e);
}
