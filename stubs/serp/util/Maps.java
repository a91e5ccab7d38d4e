/*
 * Stand-in for serp.util.Maps, outside code that no registry serves.
 * Written from the project's calls to it.
 */
package serp.util;

import java.util.Collections;
import java.util.Map;

/**
 * Map constants.
 */
public class Maps {

    /**
     * An empty map that cannot be changed.
     */
    public static final Map EMPTY_MAP = Collections.EMPTY_MAP;
}
