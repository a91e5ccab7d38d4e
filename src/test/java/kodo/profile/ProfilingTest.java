/*
 * Drives the query profiling support through factory properties and also by hand. The helper query
 * builds an HSQLDB factory with extra settings, opens a manager and makes two profiled calls on a
 * JDOQL query. The tests then look at what the agent recorded, through its method profiles, an
 * exported text file, the log, a JMX attribute and a Swing window. One test feeds enter and exit
 * events straight to an agent to check how calls nest, and how exits from another thread or for
 * calls never entered are handled. The export and window tests close the configuration at the end;
 * the window test then waits for its frame to go away.
 */
package kodo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belridex.ide.Gui;
import com.belridex.manage.jmx.MBeanHelper;
import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.jdo.Query;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.query.JDOQLQuery;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.TestPMs;
import kodo.test.Base;

import org.junit.Test;

import serp.util.Localizer;

/**
 * kodo.ProfilingAgent records the enter and exit events of query calls;
 * the profiling interfaces show or export them, and the profiling channel
 * logs them.
 */
public class ProfilingTest {

    /**
     * Display name under which the agent records setFilter; exported lines and the JMX attribute
     * start with it, followed by a tab and the call count.
     */
    private static final String SET_FILTER = "Query.setFilter (String filter)";

    /**
     * A manager of a factory with the given settings, after two profiled
     * query calls.
     */
    private static PersistenceManagerImpl query(String db, Properties extra) {
        // The extra properties are put over the base HSQLDB settings, so any key they share
        // replaces the base value.
        Properties props = TestPMs.props("hsqldb", db);
        props.putAll(extra);
        JDBCPersistenceManagerFactory pmf = TestPMs.newFactory(props);
        PersistenceManagerImpl pm = TestPMs.newPM(pmf);
        // setClass and setFilter are the two profiled calls; the manager is returned so callers
        // can reach its configuration and agent.
        Query query = new JDOQLQuery(pm, null);
        query.setClass(Base.class);
        query.setFilter("name == 'x'");
        return pm;
    }

    private static MethodProfile profile(KodoProfilingAgent agent,
        String name) {
        // Linear search by display name; a missing name fails the test with an AssertionError
        // instead of returning null.
        MethodProfile[] profiles = agent.getMethodProfiles();
        for (int i = 0; i < profiles.length; i++)
            if (profiles[i].getName().equals(name))
                return profiles[i];
        throw new AssertionError("no profile of " + name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void testLocalAgentExportAndLog() throws Exception {
        File export = File.createTempFile("profiling", ".txt");
        export.deleteOnExit();
        File log = File.createTempFile("profiling", ".log");
        log.deleteOnExit();
        Properties props = new Properties();
        props.setProperty("kodo.ProfilingAgent", "local");
        // The export interface rewrites the file on an interval, which is why the check below
        // polls the file instead of reading it once.
        props.setProperty("kodo.ProfilingInterface", "export(File="
            + export.getPath() + ", Interval=50)");
        props.setProperty("kodo.Log", "kodo(File=" + log.getPath() + ")");
        PersistenceManagerImpl pm = query("profiling", props);
        JDOConfiguration conf = pm.getConfiguration();

        MethodProfile filter = profile(conf.getProfilingAgentInstance(),
            SET_FILTER);
        assertEquals(1, filter.getCallCount());
        // Each recent call is an Object array whose first element is the text shown for that call,
        // here Filter: followed by the filter string.
        assertEquals("Filter: name == 'x'", ((Object[])
            filter.getRecentCalls().get(0))[0]);
        assertEquals("Query", filter.getCategory());

        // each export rewrites the file: test one reading of it
        long end = System.currentTimeMillis() + Gui.WAIT;
        String exported;
        while (!(exported = read(export)).contains(SET_FILTER + "\t1\t")
            && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(exported, exported.contains(SET_FILTER + "\t1\t"));
        String text = read(log);
        assertTrue(text, text.contains("INFO [com.belridex.Profile]")
            && text.contains(SET_FILTER));
        conf.close();
    }

    @Test
    public void testNestedCallsPerThread() throws Exception {
        // The agent is used without any configuration, and events are fed straight to handleEvent
        // on the test thread.
        final KodoProfilingAgentImpl agent = new KodoProfilingAgentImpl();
        MethodInfoImpl outer = new MethodInfoImpl("Query.execute ()", "");
        MethodInfoImpl inner = new MethodInfoImpl("Query.compile ()", "");
        // outer is entered, then inner inside it, and inner stays open for at least 5 ms so its
        // total time can be checked against that bound.
        agent.handleEvent(new MethodEnterEvent(this, outer));
        agent.handleEvent(new MethodEnterEvent(this, inner));
        Thread.sleep(5);
        agent.handleEvent(new MethodExitEvent(this, inner));
        // an exit of a call this thread did not enter counts nothing
        final MethodInfoImpl other = new MethodInfoImpl("Query.execute ()",
            "");
        // other shares outer's display name, so the single Query.execute () count below shows that
        // exits are matched to the entered call, not to the name.
        agent.handleEvent(new MethodExitEvent(this, other));
        // This exit comes from a different thread than the enter below, so it does not close the
        // call the main thread opened; that call is still open when outer exits.
        Thread thread = new Thread() {
            public void run() {
                agent.handleEvent(new MethodExitEvent(this, other));
            }
        };
        agent.handleEvent(new MethodEnterEvent(this, other));
        thread.start();
        thread.join();
        agent.handleEvent(new MethodExitEvent(this, outer));

        MethodProfile exec = profile(agent, "Query.execute ()");
        MethodProfile compile = profile(agent, "Query.compile ()");
        // the exit of the outer call closed the one left open inside it
        assertEquals(1, exec.getCallCount());
        assertEquals(1, compile.getCallCount());
        // outer spans inner, so its total time is at least inner's.
        assertTrue(exec.getTotalTime() >= compile.getTotalTime());
        assertTrue(compile.getTotalTime() >= 5);
    }

    @Test
    public void testRemoteAgentMBean() throws Exception {
        Properties props = new Properties();
        props.setProperty("kodo.ProfilingAgent", "remote");
        // create has the configuration set up its own MBean server, which getMBeanServer below
        // returns.
        props.setProperty("kodo.MBeanServerStrategy", "create");
        JDOConfiguration conf = query("profilingmbean", props).
            getConfiguration();
        // The agent is registered under the profilingAgent name built from this configuration;
        // Methods holds one line per profiled method, two here for setClass and setFilter.
        String[] methods = (String[]) conf.getMBeanServer().getAttribute
            (MBeanHelper.getObjectName("profilingAgent", null, conf),
            "Methods");
        assertEquals(2, methods.length);
        assertTrue(methods[1].startsWith(SET_FILTER + "\t1\t"));
    }

    @Test
    public void testGui() throws Exception {
        Properties props = new Properties();
        props.setProperty("kodo.ProfilingAgent", "local");
        props.setProperty("kodo.ProfilingInterface", "gui");
        final JDOConfiguration conf = query("profilinggui", props).
            getConfiguration();
        // The window is found by its localized title, since the profiling interface opens it on
        // its own and hands out no reference.
        final String title = Localizer.forPackage(ProfilingInterface.class).
            get("profiling-title");
        final JFrame[] frame = new JFrame[1];
        // Frame.getFrames is polled until a showing frame has that title; the one-element array
        // lets the lambda hand the frame back.
        Gui.waitFor(() -> {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
                if (frames[i].isShowing() && title.equals(frames[i].getTitle()))
                    frame[0] = (JFrame) frames[i];
            return frame[0] != null;
        }, "profiling window");
        try {
            final JTable methods = Gui.find(frame[0], JTable.class);
            Gui.waitFor(() -> methods.getRowCount() == 2, "methods");
            Gui.onEdt(() -> {
                // Row 1 is the setFilter method; selection is changed on the event dispatch thread
                // through Gui.onEdt, as Swing components require.
                methods.setRowSelectionInterval(1, 1);
                return null;
            });
            // the selected method's viewer lists its call
            Gui.waitFor(() -> {
                MethodProfilePanel panel = Gui.find(frame[0],
                    MethodProfilePanel.class);
                return panel != null && Gui.find(panel, JTable.class).
                    getValueAt(0, 0).equals("Filter: name == 'x'");
            }, "viewer");
            // and sums its calls up in words
            assertTrue(Gui.onEdt(() -> Gui.find(Gui.find(frame[0],
                MethodProfilePanel.class), JLabel.class).getText()).
                contains("Calls: 1, total "));
        } finally {
            // Closing the configuration also takes the window down, which the wait after the try
            // block confirms.
            conf.close();
        }
        Gui.waitFor(() -> !frame[0].isDisplayable(), "closed");
    }
}
