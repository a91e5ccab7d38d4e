package kodo.profile;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.profile.LogProfiling;
import com.belridex.profile.ProfilingAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import serp.util.Localizer;

/**
 * Writes the agent's statistics to a file every <code>Interval</code>
 * milliseconds (default 60000) and once more on close. Each export replaces
 * the file (<code>File</code>, default <code>profiling.txt</code>): a line
 * with the time of the export, then one line per method as
 * {@link MethodProfile#toString}. Failures are logged on the profiling
 * channel.
 */
public class ProfilingInterfaceTimedExport
    implements com.belridex.profile.ProfilingInterface, Configurable
{
    private static final Localizer s_loc = Localizer.forPackage
        (ProfilingInterfaceTimedExport.class);

    private Configuration _conf = null;
    private KodoProfilingAgent _agent = null;
    private String _file = "profiling.txt";
    /**
     * The interval is in milliseconds. setInterval only affects a later call to run.
     */
    private long _interval = 60000;
    private Timer _timer = null;

    public String getFile()
    {
        return _file;
    }

    public void setFile(String file)
    {
        _file = file;
    }

    public long getInterval()
    {
        return _interval;
    }

    public void setInterval(long interval)
    {
        _interval = interval;
    }

    public void setConfiguration(Configuration conf)
    {
        _conf = conf;
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }

    public void setProfilingAgent(ProfilingAgent agent)
    {
        _agent = (KodoProfilingAgent) agent;
    }

    public void init()
    {
    }

    /**
     * Start the exports on a timer thread.
     */
    public synchronized void run()
    {
        // The daemon thread does not keep the JVM alive, which is why close writes a last export.
        _timer = new Timer("profiling-export", true);
        // The first export comes after one interval, not at once.
        _timer.schedule(new TimerTask()
        {
            public void run()
            {
                export();
            }
        }, _interval, _interval);
    }

    /**
     * Stop the exports and write the last one.
     */
    public synchronized void close()
    {
        // close without run, or a second close, does nothing and writes no file.
        if (_timer == null)
            return;
        // export holds the same lock, so a running timer export finishes before this final one.
        _timer.cancel();
        _timer = null;
        export();
    }

    /**
     * Write the statistics to the file.
     */
    private synchronized void export()
    {
        MethodProfile[] profiles = _agent.getMethodProfiles();
        try
        {
            // FileOutputStream truncates the file, so each export replaces the last one. The file
            // is always UTF-8.
            PrintWriter out = new PrintWriter(new OutputStreamWriter
                (new FileOutputStream(_file), "UTF-8"));
            try
            {
                out.println(s_loc.get("export-header", new Date()));
                for (int i = 0; i < profiles.length; i++)
                    out.println(profiles[i]);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ioe)
        {
            // PrintWriter does not throw on write errors, so only opening the file ends here.
            // Without a configuration the failure is not reported.
            if (_conf != null)
                _conf.getLog(LogProfiling.LOG_PROFILING).warn
                    (s_loc.get("cant-export", _file), ioe);
        }
    }
}
