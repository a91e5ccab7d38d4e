package kodo.profile;

import com.belridex.profile.ProfilingHelper;

/**
 * Names the creation point by the stack: the first frame of the current
 * thread outside the product's and the Java platform's packages.
 */
public class KodoProfilingHelper
    implements ProfilingHelper
{
    private static final String[] SKIP = new String[]{
        "kodo.", "com.belridex.", "java.", "javax.", "sun.", "jdk.",
    };

    public String getCreationPoint()
    {
        // The first frames belong to this class, which is in kodo., so the same skip list passes
        // over them along with the callers inside the product and the platform.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++)
            if (!skip(stack[i].getClassName()))
                return stack[i].toString();
        // Returns null when every frame is skipped.
        return null;
    }

    private static boolean skip(String cls)
    {
        for (int i = 0; i < SKIP.length; i++)
            if (cls.startsWith(SKIP[i]))
                return true;
        return false;
    }
}
