package kodo.profile;

import com.belridex.profile.ProfilingHelper;

/**
 * A helper for tests: always names the same creation point,
 * {@link #CREATION_POINT}.
 */
public class KodoProfilingHelperTest
    implements ProfilingHelper
{
    /**
     * A fixed value lets tests check the creation point without depending on the call stack.
     */
    public static final String CREATION_POINT = "test";

    public String getCreationPoint()
    {
        return CREATION_POINT;
    }
}
