package kodo.remote;

/**
 * Server-side handle to a query or extent result paged to a client.
 */
interface Result
{
    /**
     * The number of objects in the result.
     */
    public int size();
}
