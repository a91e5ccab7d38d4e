package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.manage.LogManagement;
import com.belridex.manage.ManageRuntimeException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

import mx4j.adaptor.rmi.jrmp.JRMPAdaptor;
import mx4j.tools.naming.NamingService;

import serp.util.Localizer;

/**
 * Serves the MBean server over RMI (JRMP): {@link #init} starts an RMI
 * registry on the given port and binds an adaptor in it under the given
 * JNDI name; a client reaches it with
 * <code>mx4j.connector.rmi.jrmp.JRMPConnector</code>. Both are registered
 * as MBeans <code>Naming</code> and <code>JRMPAdaptor</code>. Plug-in
 * properties: <code>Port</code> (default 1099), <code>JNDIName</code>
 * (default <code>jrmp</code>) and <code>Host</code>, the registry's host
 * in the adaptor's JNDI address (default <code>127.0.0.1</code>).
 */
public class RemoteJMXAdaptorImpl
    implements RemoteJMXAdaptor
{
    private static final Localizer s_loc = Localizer.forPackage
        (RemoteJMXAdaptorImpl.class);

    /**
     * setConfiguration and setMBeanServer must come before init and close, which use both fields.
     */
    private Configuration _conf = null;
    private MBeanServer _server = null;
    private int _port = 1099;
    private String _jndiName = "jrmp";
    private String _host = "127.0.0.1";
    private NamingService _naming = null;
    private JRMPAdaptor _adaptor = null;

    public int getPort()
    {
        return _port;
    }

    public void setPort(int port)
    {
        _port = port;
    }

    public String getJNDIName()
    {
        return _jndiName;
    }

    public void setJNDIName(String jndiName)
    {
        _jndiName = jndiName;
    }

    public String getHost()
    {
        return _host;
    }

    public void setHost(String host)
    {
        _host = host;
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

    public void setMBeanServer(MBeanServer server)
    {
        _server = server;
    }

    /**
     * Start the registry and the adaptor.
     *
     * @throws ManageRuntimeException if either cannot start
     */
    public void init()
    {
        try
        {
            // The registry must run before the adaptor starts, because the adaptor binds itself
            // into it at PROVIDER_URL.
            _naming = new NamingService(_port);
            // Registered before starting, so close can find it by name even if a later step fails.
            _server.registerMBean(_naming, MBeanHelper.getObjectName
                ("Naming", null, _conf));
            _naming.start();

            _adaptor = new JRMPAdaptor();
            _adaptor.setJNDIName(_jndiName);
            _adaptor.putJNDIProperty(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.rmi.registry.RegistryContextFactory");
            _adaptor.putJNDIProperty(Context.PROVIDER_URL, "rmi://" + _host
                + ":" + _port);
            _server.registerMBean(_adaptor, MBeanHelper.getObjectName
                ("JRMPAdaptor", null, _conf));
            _adaptor.start();
        }
        catch (Exception e)
        {
            // Undoes whatever part had started, then reports the port that failed.
            close();
            throw new ManageRuntimeException(s_loc.get("cant-start-adaptor",
                String.valueOf(_port)), e);
        }
    }

    /**
     * Stop the adaptor and the registry; failures are logged.
     */
    public void close()
    {
        try
        {
            // Stops in the reverse order of init. Each step is guarded, so closing after a partial
            // init or twice is harmless.
            if (_adaptor != null && _adaptor.isRunning())
                _adaptor.stop();
            if (_naming != null && _naming.isRunning())
                _naming.stop();
            String[] names = new String[]{ "JRMPAdaptor", "Naming" };
            for (int i = 0; i < names.length; i++)
            {
                ObjectName name = MBeanHelper.getObjectName(names[i], null,
                    _conf);
                // An exception in any step skips the remaining ones and is only logged.
                if (_server.isRegistered(name))
                    _server.unregisterMBean(name);
            }
        }
        catch (Exception e)
        {
            _conf.getLog(LogManagement.LOG_MANAGEMENT).warn(e.toString(), e);
        }
        // Cleared even after a failure, so a later init creates new instances.
        _adaptor = null;
        _naming = null;
    }
}
