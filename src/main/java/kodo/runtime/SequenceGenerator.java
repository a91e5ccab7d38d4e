package kodo.runtime;

/**
 * Generates sequence numbers for a persistent class.
 */
public interface SequenceGenerator {

    /**
     * Return the next number, boxed.
     */
    public Number getNext();

    /**
     * Return the next number.
     */
    public long next();

    /**
     * Make room for the given count of numbers without another trip to
     * the datastore; return true if done.
     */
    public boolean ensureCapacity(int count);
}
