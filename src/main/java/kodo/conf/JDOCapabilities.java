package kodo.conf;

import java.util.ArrayList;
import java.util.List;

import com.belridex.license.Capabilities;

/**
 * <p>
 * Names the capability bits a licence may grant, for licence messages.
 * </p>
 */
public class JDOCapabilities
    implements Capabilities
{
    private static final int[] BITS = new int[]{
        2, 64, 128, 1024, 2048, 4096, 8192, 32768, 16777216,
    };

    private static final String[] NAMES = new String[]{
        "enterprise edition",
        "performance pack",
        "statement batching",
        "custom dictionaries",
        "other databases",
        "custom class mappings",
        "SQL queries",
        "custom fetch groups",
        "eager fetching",
    };

    /**
     * Returns one description per bit set in the given capabilities; a bit
     * with no name is described by its value.
     */
    public String[] getDescription (int cap)
    {
        List desc = new ArrayList ();
        for (int bit = 1; bit != 0; bit <<= 1)
        {
            if ((cap & bit) == 0)
                continue;

            String name = String.valueOf (bit);
            for (int i = 0; i < BITS.length; i++)
                if (BITS[i] == bit)
                    name = NAMES[i];
            desc.add (name);
        }
        return (String[]) desc.toArray (new String[desc.size ()]);
    }
}
