package kodo.util;

import kodo.runtime.KodoStateManager;

/**
 * Utility methods for proxies.
 */
public class Proxies
{
    /**
     * Return whether the given proxy is owned by the given state manager
     * and field, so that its change tracker holds the changes to that
     * field.
     */
    public static boolean isOwner(Proxy proxy, KodoStateManager sm,
        int field)
    {
        // The state manager is compared by identity and the field index must also match, so the
        // same proxy under another field is not owned.
        return proxy.getOwner() == sm && proxy.getOwnerField() == field;
    }
}
