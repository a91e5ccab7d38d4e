package kodo.runtime;

import java.util.List;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOUnsupportedOptionException;

/**
 * Extension of the JDO extent.
 */
public interface KodoExtent
    extends Extent {

    /**
     * Return the fetch configuration of this extent.
     */
    public FetchConfiguration getFetchConfiguration();

    /**
     * Whether this extent ignores the current transaction's changes.
     */
    public boolean getIgnoreCache();

    /**
     * Whether this extent ignores the current transaction's changes.
     */
    public void setIgnoreCache(boolean ignoreCache);

    /**
     * Return a list of all instances of the extent.
     */
    public List list();

    /**
     * JDO 2 fetch plans are not supported; see
     * {@link #getFetchConfiguration}.
     */
    default public FetchPlan getFetchPlan() {
        // This fails on every call unless an implementing class overrides it.
        throw new JDOUnsupportedOptionException("getFetchPlan");
    }
}
