package kodo.runtime;

import com.belridex.util.Closeable;

/**
 * Static helpers of the runtime.
 */
public class KodoHelper {

    /**
     * Close the given object, ignoring null and any failure: a
     * {@link Closeable} through its interface, anything else through a
     * public no-arg <code>close</code> method if it has one.
     */
    public static void close(Object obj) {
        if (obj == null)
            return;
        try {
            // A missing public close method also lands in the catch, as does anything close
            // throws. Errors are not caught.
            if (obj instanceof Closeable)
                ((Closeable) obj).close();
            else
                obj.getClass().getMethod("close", new Class[0]).
                    invoke(obj, new Object[0]);
        } catch (Exception e) {
        }
    }
}
