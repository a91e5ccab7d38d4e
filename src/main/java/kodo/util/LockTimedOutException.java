/*
 * Signals that a lock request timed out, keeping the timeout plus either a failed object or nested
 * throwables; on serialization, writeReplace substitutes a copy whose contents can be serialized.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOHelper;

import serp.util.Localizer;

/**
 * Thrown when an operation requests a lock and the request times out.
 *
 */
public class LockTimedOutException extends UserException
    implements Serializable
{
    private static final Localizer _loc = Localizer.forPackage(
        LockTimedOutException.class);

    private final long timeout;

    public LockTimedOutException(Object pc, long timeout) {
        super(_loc.get("lock-timeout-single", String.valueOf(timeout),
            JDOHelper.getObjectId(pc)), pc);
        this.timeout = timeout;
    }

    public LockTimedOutException(Throwable[] t, long timeout) {
        super(_loc.get("lock-timeout", String.valueOf(timeout)), t);
        this.timeout = timeout;
    }
    
    /**
     * Return the lock timeout that was exceeded.
     *
     * @return the timeout, in milliseconds
     */	
    public long getTimeout() {
        return timeout;
    }

    public Object writeReplace()
        throws ObjectStreamException {
        // Only when both the failed object and the nested array pass the trial write is this same
        // instance written.
        if (Exceptions.isSerializable(getFailedObject()) &&
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else if (getNestedExceptions() != null) {
            // When nested throwables exist, the copy keeps only their replacements, so the failed
            // object is dropped.
            return new LockTimedOutException(Exceptions.
                replaceNestedThrowables(getNestedExceptions()), timeout);
        }
        else {
            // Otherwise the copy is built from the replaced failed object, and its message is
            // recomputed from that replacement's object id.
            return new LockTimedOutException(Exceptions.
                replaceFailedObject(getFailedObject()), timeout);
        }
    }
}
