package kodo.profile;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;
import com.belridex.profile.LogProfiling;
import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import serp.util.Localizer;

/**
 * The in-process profiling agent. Each thread keeps a stack of the calls it
 * entered; an exit event closes the call of the same method info (and any
 * inner call left open), adds its time to the method's
 * {@link MethodProfile} and logs it on the profiling channel
 * {@link LogProfiling#LOG_PROFILING} at info level.
 */
public class KodoProfilingAgentImpl
    implements KodoProfilingAgent, Configurable
{
    private static final Localizer s_loc = Localizer.forPackage
        (KodoProfilingAgentImpl.class);

    private final Map _profiles = new LinkedHashMap();
    /**
     * Each thread has its own stack of open calls, so no lock is needed. Each entry is an array of
     * the method info and the System.nanoTime() at entry.
     */
    private final ThreadLocal _stacks = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new LinkedList();
        }
    };
    private Log _log = null;

    public void setConfiguration(Configuration conf)
    {
        // Until this is called the log stays null; calls are still recorded, just not logged.
        _log = conf.getLog(LogProfiling.LOG_PROFILING);
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }

    public void handleEvent(EventObject event)
    {
        LinkedList stack = (LinkedList) _stacks.get();
        if (event instanceof MethodEnterEvent)
        {
            stack.addLast(new Object[]{ ((MethodEnterEvent) event).
                getMethodInfo(), new Long(System.nanoTime()) });
            return;
        }
        // Any other event is ignored.
        if (!(event instanceof MethodExitEvent))
            return;

        MethodInfoImpl info = ((MethodExitEvent) event).getMethodInfo();
        // Search from the innermost call for the very same info object, by identity. An exit with
        // no matching enter is ignored.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            Object[] call = (Object[]) stack.get(i);
            if (call[0] != info)
                continue;
            // Popping down to index i also drops inner calls whose exit never came; their time is
            // never recorded.
            while (stack.size() > i)
                stack.removeLast();
            // For example, 2,500,000 ns is logged as 2.5 ms.
            long nanos = System.nanoTime() - ((Long) call[1]).longValue();
            getProfile(info.getMethodName()).record(info.getParameters(),
                nanos);
            if (_log != null && _log.isInfoEnabled())
                _log.info(s_loc.get("call", info.getMethodName(),
                    info.getParameters(), new Double(nanos / 1000000.0)));
            return;
        }
    }

    /**
     * The profile of the given method, made on first use.
     */
    private MethodProfile getProfile(String name)
    {
        // The map is shared by all threads, so every access holds its lock. Insertion order keeps
        // the order of first calls.
        synchronized (_profiles)
        {
            MethodProfile profile = (MethodProfile) _profiles.get(name);
            if (profile == null)
            {
                profile = new MethodProfile(name);
                _profiles.put(name, profile);
            }
            return profile;
        }
    }

    public MethodProfile[] getMethodProfiles()
    {
        synchronized (_profiles)
        {
            return (MethodProfile[]) _profiles.values().toArray
                (new MethodProfile[_profiles.size()]);
        }
    }

    public void reset()
    {
        synchronized (_profiles)
        {
            _profiles.clear();
        }
    }
}
