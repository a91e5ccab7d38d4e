/*
 * Exposes the in-process profiling agent through JMX as a dynamic MBean, answering attribute reads
 * and its one operation by hand rather than by reflection. Each attribute read takes a fresh
 * snapshot of the agent's profiles, and the reset operation clears the statistics those snapshots
 * come from.
 */
package kodo.profile;

import com.belridex.manage.jmx.MBeanHelper;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import serp.util.Localizer;

/**
 * The in-process agent, published as an MBean (under
 * <code>profilingAgent</code>, when an MBean server is configured):
 * attributes <code>MethodCount</code> and <code>Methods</code> (one line per
 * method, as {@link MethodProfile#toString}), operation <code>reset</code>.
 */
public class KodoProfilingAgentMBean
    extends KodoProfilingAgentImpl
    implements DynamicMBean
{
    private static final Localizer s_loc = Localizer.forPackage
        (KodoProfilingAgentMBean.class);

    public Object getAttribute(String attribute)
        throws AttributeNotFoundException
    {
        // The snapshot is taken before the name is checked, so an unknown name also reads the
        // profiles before the exception; MethodCount is the array length, e.g. 3 profiled methods
        // give 3.
        MethodProfile[] profiles = getMethodProfiles();
        if ("MethodCount".equals(attribute))
            return new Integer(profiles.length);
        if (!"Methods".equals(attribute))
            throw new AttributeNotFoundException(attribute);
        // Methods gives one tab-separated line per method, in the order the agent's map keeps,
        // which is the order of first calls.
        String[] lines = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++)
            lines[i] = profiles[i].toString();
        return lines;
    }

    /**
     * The attributes are read-only.
     */
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException
    {
        throw new AttributeNotFoundException(attribute.getName());
    }

    public AttributeList getAttributes(String[] attributes)
    {
        return MBeanHelper.getAttributes(this, attributes);
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        // An empty list reports that no attribute was set, matching setAttribute's refusal.
        return new AttributeList();
    }

    public Object invoke(String actionName, Object[] params,
        String[] signature)
        throws ReflectionException
    {
        // Parameters and signature are ignored; any other name, e.g. "clear", fails with a
        // NoSuchMethodException wrapped in a ReflectionException.
        if (!"reset".equals(actionName))
            throw new ReflectionException(new NoSuchMethodException
                (actionName));
        reset();
        return null;
    }

    public MBeanInfo getMBeanInfo()
    {
        // Both attributes are declared readable but not writable, matching setAttribute, and no
        // constructors or notifications are advertised.
        return new MBeanInfo(getClass().getName(), s_loc.get("agent-desc"),
            new MBeanAttributeInfo[]{
                new MBeanAttributeInfo("MethodCount", Integer.class.getName(),
                    s_loc.get("method-count"), true, false, false),
                new MBeanAttributeInfo("Methods", String[].class.getName(),
                    s_loc.get("methods"), true, false, false),
            }, new MBeanConstructorInfo[0], new MBeanOperationInfo[]{
                new MBeanOperationInfo("reset", s_loc.get("reset"),
                    new MBeanParameterInfo[0], "void",
                    MBeanOperationInfo.ACTION),
            }, new MBeanNotificationInfo[0]);
    }
}
