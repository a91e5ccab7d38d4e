/*
 * Holds the full runtime configuration of the persistence layer as typed property value objects
 * registered with the superclass, and turns plugin properties into live components when they are
 * asked for. The constructor registers each property under its key, attaches alias tables that map
 * short names to class names or numbers, sets defaults, fills the set of supported JDO options and
 * may then load defaults. Most setters call assertNotFrozen before changing a value, and getters
 * read the value objects back. The get...Instance methods build a component on first call under a
 * lock on the matching property object and cache it in a field, while the new...Instance methods
 * build a fresh component on every call. getMBeanServer and getProfilingAgentInstance wire several
 * plugins together, and close releases the cached managers, factories and adaptors.
 */
package kodo.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.ConfigurationImpl;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.license.License;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.manage.jmx.MBeanHelper;
import com.belridex.manage.jmx.MBeanProvider;
import com.belridex.manage.jmx.RemoteJMXAdaptor;
import com.belridex.manage.jmx.gui.JMXInterface;
import com.belridex.profile.ProfilingHelper;
import com.belridex.profile.ProfilingInterface;
import com.belridex.remote.Transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.profile.KodoProfilingAgent;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.KodoHelper;
import kodo.runtime.LockManager;
import kodo.runtime.PersistenceManagerImpl;
import kodo.util.CacheMap;
import kodo.util.ClassResolver;
import kodo.util.FatalUserException;
import kodo.util.ProxyManager;

import serp.util.Localizer;

/**
 * <p>
 * Default {@link JDOConfiguration} implementation.
 * </p>
 */
public class JDOConfigurationImpl
    extends ConfigurationImpl
    implements JDOConfiguration
{
    /**
     * Package message bundle; its keys, such as "multi-default-cache" and "cant-find-agentid",
     * supply the text of the exceptions and warnings raised below.
     */
    private static final Localizer _loc = Localizer.forPackage (JDOConfigurationImpl.class);

    // possible cache objects
    protected Object connectionFactory = null;
    /**
     * Connection factory objects, filled either by the setters or lazily by a name lookup in
     * getConnectionFactory and getConnectionFactory2; close hands both to KodoHelper.close.
     */
    protected Object connectionFactory2 = null;

    // possible named object instances
    protected ProxyManager proxyManager = null;
    /**
     * Cached component instances. A null field means the component has not been built yet, so the
     * matching getter instantiates it from its plugin property on the next call. A direct setter
     * stores an object here and bypasses the plugin entirely.
     */
    protected FilterListener[] filterListeners = null;
    protected AggregateListener[] aggregateListeners = null;
    protected JDOMetaDataRepository metaRepos = null;
    protected ClassResolver classResolver = null;
    protected License license = null;
    protected ManagedRuntime managedRuntime = null;
    protected RemoteCommitEventManager remoteEventManager = null;
    protected Transport pmServer = null;
    protected KodoTimeWatchManager timeWatchManager = null;
    protected MBeanServer mbeanServer = null;
    protected DataCacheManager dataCacheManager = null;
    protected DataCache[] dataCaches = null;
    /**
     * Holds either a CacheMap or a synchronized wrapper around some other Map; see
     * getQueryCompilationCacheInstance for how the choice is made.
     */
    protected Map queryCompilationCache = null;
    /**
     * The agent and interface are created together in getProfilingAgentInstance, and close shuts
     * the interface down.
     */
    protected KodoProfilingAgent profilingAgent = null;
    protected ProfilingInterface profilingInterface = null;
    protected ProfilingHelper profilingHelper = null;
    /**
     * Assigned only inside getMBeanServer, when a server is first obtained; close shuts it down if
     * it was created.
     */
    protected RemoteJMXAdaptor remoteJMXAdaptor = null;

    // properties
    protected final StringValue licenseKey;
    /**
     * Property value objects, each registered with the superclass in the constructor under its
     * key. They are final, so setters change the value held inside an object, never the object
     * itself, and the lazy getters lock on these objects.
     */
    protected final PluginValue classResolverPlugin;
    protected final PluginValue pmPlugin;
    protected final PluginListValue dataCachePlugins;
    protected final IntValue dataCacheTimeout;
    protected final PluginValue queryCachePlugin;
    protected final PluginValue queryCompilationCachePlugin;
    protected final PluginValue remoteProviderPlugin;
    protected final PluginValue pmServerPlugin;
    protected final PluginValue managedRuntimePlugin;
    protected final BooleanValue transactionMode;
    protected final IntValue connectionRetainMode;
    protected final IntValue eagerFetchMode;
    protected final IntValue fetchBatchSize;
    protected final StringListValue fetchGroups;
    protected final IntValue flushBeforeQueries;
    protected final IntValue lockTimeout;
    protected final IntValue readLockLevel;
    protected final IntValue writeLockLevel;
    protected final BooleanValue restoreMutableValues;
    protected final BooleanValue retainValuesInOptimistic;
    protected final BooleanValue copyObjectIds;
    protected final PluginListValue filterListenerPlugins;
    protected final PluginListValue aggregateListenerPlugins;
    protected final StringListValue persistentClasses;
    protected final PluginValue proxyManagerPlugin;
    protected final StringValue connectionProperties;
    protected final StringValue connectionFactoryProperties;
    protected final StringValue connection2UserName;
    protected final StringValue connection2Password;
    protected final StringValue connection2URL;
    protected final StringValue connection2DriverName;
    protected final StringValue connection2Properties;
    protected final StringValue connectionFactory2Properties;
    protected final PluginValue pmFactoryPlugin;
    protected final BooleanValue optimistic;
    protected final BooleanValue retainValues;
    protected final BooleanValue restoreValues;
    protected final BooleanValue ignoreCache;
    protected final BooleanValue nontransactionalRead;
    protected final BooleanValue nontransactionalWrite;
    protected final BooleanValue multithreaded;
    protected final StringValue mapping;
    protected final BooleanValue detachAllOnCommit;
    protected final StringValue connectionUserName;
    protected final StringValue connectionPassword;
    protected final StringValue connectionURL;
    protected final StringValue connectionDriverName;
    protected final StringValue connectionFactoryName;
    protected final StringValue connectionFactory2Name;
    protected final PluginValue remoteJMXAdaptorPlugin;
    protected final PluginValue jmxInterfacePlugin;
    protected final StringValue mbeanServerStrategy;
    protected final PluginValue profilingAgentPlugin;
    protected final PluginValue profilingInterfacePlugin;
    protected final PluginValue lockManagerPlugin;
    protected final PluginValue profilingHelperPlugin;
    protected final PluginValue logFactoryPlugin;
    protected final PluginListValue mbeanPlugins;

    /**
     * Copy of the data cache plugin entry whose cache is named "default". getDataCacheInstances
     * builds it and newDataCacheInstance instantiates from it. It stays null when no cache is
     * configured.
     */
    private PluginValue defDataCachePlugin = null;
    
    ////////////////
    // Constructors
    ////////////////

    public JDOConfigurationImpl ()
    {
        // Passing true makes the constructor call loadDefaults once every property is registered.
        this (true);
    }

    public JDOConfigurationImpl (boolean doInitialize)
    {
        // All properties below are registered before the optional loadDefaults call at the end of
        // this constructor, so that call sees every one of them.
        super (false);

        ////////////////////////////////
        // create property value objects
        ////////////////////////////////

        licenseKey = addString ("kodo.LicenseKey");

        // create classResolver plugin property
        classResolverPlugin = addPlugin ("kodo.ClassResolver");
        // Alias arrays hold alternating alias and class-name pairs. For a single plugin,
        // setDefault takes the default alias and setClassName preloads the class that alias names;
        // here that is "spec" and its resolver class. A fresh array is built for each property
        // below, so no two properties share one array.
        String[] aliases = new String[]{
            "spec", "kodo.util.SpecClassResolver",
        };
        classResolverPlugin.setAliases (aliases);
        classResolverPlugin.setDefault (aliases[0]);
        classResolverPlugin.setClassName (aliases[1]);

        // create PersistenceManager plugin property
        pmPlugin = addPlugin ("kodo.PersistenceManagerImpl");
        // The sole alias, "default", is both the default and the preloaded class, so a
        // PersistenceManagerImpl is used unless another class is configured.
        aliases = new String[]{
            "default", "kodo.runtime.PersistenceManagerImpl",
        };
        pmPlugin.setAliases (aliases);
        pmPlugin.setDefault (aliases[0]);
        pmPlugin.setClassName (aliases[1]);
              
        // create DataCache plugin property list
        dataCachePlugins = addPluginList ("kodo.DataCache");
        // A null class name means the alias names no implementation. This list property can hold
        // several caches at once. Its default is "false", and no class is preloaded, unlike the
        // single plugins.
        aliases = new String[]{
            "false", null,
            "true", "kodo.datacache.CacheImpl",
            "tangosol", "kodo.datacache.TangosolCache",
        };
        dataCachePlugins.setAliases (aliases);
        dataCachePlugins.setDefault (aliases[0]);

        // -1 is set both as the default text and as the current value, so the two agree before any
        // configuration is read.
        dataCacheTimeout = addInt ("kodo.DataCacheTimeout");
        dataCacheTimeout.setDefault ("-1");
        dataCacheTimeout.set (-1);

        // create QueryCache plugin property
        queryCachePlugin = addPlugin ("kodo.QueryCache");
        // "true" comes first, so it becomes the default and QueryCacheImpl is preloaded; "false"
        // maps to no class.
        aliases = new String[]{
            "true", "kodo.datacache.QueryCacheImpl",
            "false", null,
        };
        queryCachePlugin.setAliases (aliases);
        queryCachePlugin.setDefault (aliases[0]);
        queryCachePlugin.setClassName (aliases[1]);

        // create query compilation cache plugin
        queryCompilationCachePlugin = addPlugin ("kodo.QueryCompilationCache");
        // "true" selects CacheMap and "all" selects a plain HashMap;
        // getQueryCompilationCacheInstance wraps any Map that is not a CacheMap in a synchronized
        // view.
        aliases = new String[]{
            "true", "kodo.util.CacheMap",
            "all", "java.util.HashMap",
            "false", null,
        };
        queryCompilationCachePlugin.setAliases (aliases);
        queryCompilationCachePlugin.setDefault (aliases[0]);
        queryCompilationCachePlugin.setClassName (aliases[1]);

        // create lock manager plugin
        lockManagerPlugin = addPlugin ("kodo.LockManager");
        // "none" is the default and its class is preloaded; "sjvm" selects the single-JVM
        // exclusive lock manager.
        aliases = new String[]{
            "none", "kodo.runtime.NoLockManager",
            "sjvm", "kodo.runtime.SingleJVMExclusiveLockManager",
        };
        lockManagerPlugin.setAliases (aliases);
        lockManagerPlugin.setDefault (aliases[0]);
        lockManagerPlugin.setClassName (aliases[1]);
              
        // create RemoteCommitProvider plugin property
        remoteProviderPlugin = addPlugin ("kodo.RemoteCommitProvider");
        // Only aliases are set, so this property gets neither a default nor a preloaded class
        // here.
        aliases = new String[]{
            "sjvm", "kodo.event.SingleJVMRemoteCommitProvider",
            "jms", "kodo.event.JMSRemoteCommitProvider",
            "tcp", "kodo.event.TCPRemoteCommitProvider",
        };
        remoteProviderPlugin.setAliases (aliases);

        // create PersistenceManagerServer plugin property
        pmServerPlugin = addPlugin ("kodo.PersistenceManagerServer");
        // The default "false" maps to no class, so no server transport is created unless "tcp",
        // "http" or a class name is configured.
        aliases = new String[]{
            "false", null,
            "tcp", "com.belridex.remote.TCPTransport",
            "http", "com.belridex.remote.HTTPTransport",
        };
        pmServerPlugin.setAliases (aliases);
        pmServerPlugin.setDefault (aliases[0]);

        // create ManagedRuntime plugin property
        managedRuntimePlugin = addPlugin ("kodo.ManagedRuntime");        
        // "auto" is the default, and its class is preloaded.
        aliases = new String[]{
            "auto", "kodo.ee.AutomaticManagedRuntime",
            "jndi", "kodo.ee.JNDIManagedRuntime",
            "invocation", "kodo.ee.InvocationManagedRuntime",
        };
        managedRuntimePlugin.setAliases (aliases);
        managedRuntimePlugin.setDefault (aliases[0]);
        managedRuntimePlugin.setClassName (aliases[1]);

        eagerFetchMode = addInt ("kodo.EagerFetchMode");
        // For int properties each alias maps to a number as text. Here "multiple" is 2 and is the
        // default, and set(2) makes the current value match.
        aliases = new String[]{
            "multiple", String.valueOf (2),
            "single", String.valueOf (1),
            "none", String.valueOf (0),
        };
        eagerFetchMode.setAliases (aliases);
        eagerFetchMode.setDefault (aliases[0]);
        eagerFetchMode.set (2);
		
        // -1 is both the default text and the current value.
        fetchBatchSize = addInt ("kodo.FetchBatchSize");
        fetchBatchSize.setDefault ("-1");
        fetchBatchSize.set (-1);

        fetchGroups = addStringList ("kodo.FetchGroups");

        flushBeforeQueries = addInt ("kodo.FlushBeforeQueries");
        // "with-connection" is 2 and is the default, "true" is 0 and "false" is 1. The numbers do
        // not follow boolean order, so code must compare against these constants rather than treat
        // 0 as false.
        aliases = new String[]{
            "with-connection", String.valueOf (2),
            "true", String.valueOf (0),
            "false", String.valueOf (1),
        };
        flushBeforeQueries.setAliases (aliases);
        flushBeforeQueries.setDefault (aliases[0]);
        flushBeforeQueries.set (2);
		
        // -1 is both the default text and the current value.
        lockTimeout = addInt ("kodo.LockTimeout");
        lockTimeout.setDefault ("-1");
        lockTimeout.set (-1);

        readLockLevel = addInt ("kodo.ReadLockLevel");
        // The names map to numbers: "none" is 0, "read" is 10 and "write" is 20. "read" is the
        // default and 10 is the current value.
        aliases = new String[]{
            "read", String.valueOf (10),
            "write", String.valueOf (20),
            "none", String.valueOf (0),
        };
        readLockLevel.setAliases (aliases);
        readLockLevel.setDefault (aliases[0]);
        readLockLevel.set (10);

        writeLockLevel = addInt ("kodo.WriteLockLevel");
        // The same name-to-number table as the read level; the current value is set to 20, the
        // number "write" maps to.
        aliases = new String[]{
            "read", String.valueOf (10),
            "write", String.valueOf (20),
            "none", String.valueOf (0),
        };
        writeLockLevel.setAliases (aliases);
        writeLockLevel.setDefault (aliases[2]);
        writeLockLevel.set (20);

        // No default is set here for this flag or for copyObjectIds below.
        restoreMutableValues = addBoolean ("kodo.RestoreMutableValues");

        // Defaults to true, both as text and as the current value.
        retainValuesInOptimistic = addBoolean ("kodo.RetainValuesInOptimistic");
        retainValuesInOptimistic.setDefault ("true");
        retainValuesInOptimistic.set (true);

        copyObjectIds = addBoolean ("kodo.CopyObjectIds");              

        transactionMode = addBoolean ("kodo.TransactionMode");
        // This boolean takes the aliases "local" for false, which is the default, and "managed"
        // for true; isTransactionModeManaged returns the boolean.
        aliases = new String[]{
            "local", "false",
            "managed", "true",
        };
        transactionMode.setAliases (aliases);
        transactionMode.setDefault (aliases[0]);

        connectionRetainMode = addInt ("kodo.ConnectionRetainMode");
        // "on-demand" is 0 and is the default, "transaction" is 1 and "persistence-manager" is 2;
        // set(0) makes the current value match.
        aliases = new String[]{
            "on-demand", String.valueOf (0),
            "transaction", String.valueOf (1),
            "persistence-manager", String.valueOf (2),
        };
        connectionRetainMode.setAliases (aliases);
        connectionRetainMode.setDefault (aliases[0]);
        connectionRetainMode.set (0);

        // These listener lists have no aliases or defaults; their entries are instantiated
        // together by getFilterListenerInstances and getAggregateListenerInstances.
        filterListenerPlugins = addPluginList ("kodo.FilterListeners");
        aggregateListenerPlugins = addPluginList ("kodo.AggregateListeners");
                    
        persistentClasses = addStringList ("kodo.PersistentClasses");                  

        proxyManagerPlugin = addPlugin ("kodo.ProxyManager");
        // The single alias "default" is both the default and the preloaded class.
        aliases = new String[]{
            "default", "kodo.util.ProxyManagerImpl",
        };
        proxyManagerPlugin.setAliases (aliases);
        proxyManagerPlugin.setDefault (aliases[0]);
        proxyManagerPlugin.setClassName (aliases[1]);

        // Plain string properties with no defaults; the values are only stored and returned by the
        // accessors below.
        connectionProperties = addString ("kodo.ConnectionProperties");
        connectionFactoryProperties = addString ("kodo.ConnectionFactoryProperties");
        connection2UserName = addString ("kodo.Connection2UserName");
        connection2Password = addString ("kodo.Connection2Password");
        connection2URL = addString ("kodo.Connection2URL");
        connection2DriverName = addString ("kodo.Connection2DriverName");
        connection2Properties = addString ("kodo.Connection2Properties");
        connectionFactory2Properties = addString ("kodo.ConnectionFactory2Properties");
                            
        // standard JDO config properties
        pmFactoryPlugin = addPlugin ("javax.jdo.PersistenceManagerFactoryClass");
        // Optimistic, RetainValues, RestoreValues, IgnoreCache and NontransactionalRead default to
        // true, both as text and as value. NontransactionalWrite, Multithreaded and
        // DetachAllOnCommit get no default here.
        optimistic = addBoolean ("javax.jdo.option.Optimistic");
        optimistic.setDefault ("true");
        optimistic.set (true);
        retainValues = addBoolean ("javax.jdo.option.RetainValues");
        retainValues.setDefault ("true");
        retainValues.set (true);
        restoreValues = addBoolean ("javax.jdo.option.RestoreValues");
        restoreValues.setDefault ("true");
        restoreValues.set (true);
        ignoreCache = addBoolean ("javax.jdo.option.IgnoreCache");
        ignoreCache.setDefault ("true");
        ignoreCache.set (true);
        nontransactionalRead = addBoolean ("javax.jdo.option.NontransactionalRead");
        nontransactionalRead.setDefault ("true");
        nontransactionalRead.set (true);
        nontransactionalWrite = addBoolean ("javax.jdo.option.NontransactionalWrite");
        multithreaded = addBoolean ("javax.jdo.option.Multithreaded");
        mapping = addString ("javax.jdo.option.Mapping");
        detachAllOnCommit = addBoolean ("javax.jdo.option.DetachAllOnCommit");
        connectionUserName = addString ("javax.jdo.option.ConnectionUserName");
        connectionPassword = addString ("javax.jdo.option.ConnectionPassword");
        connectionURL = addString ("javax.jdo.option.ConnectionURL");
        connectionDriverName = addString ("javax.jdo.option.ConnectionDriverName");
        connectionFactoryName = addString ("javax.jdo.option.ConnectionFactoryName");
        connectionFactory2Name = addString ("javax.jdo.option.ConnectionFactory2Name");

        remoteJMXAdaptorPlugin = addPlugin ("kodo.RemoteJMXAdaptor");
        // The default "none" maps to no class, so getMBeanServer skips adaptor setup unless
        // "mx4j-jrmp" or a class name is configured.
        aliases = new String[]{
            "none", null,
            "mx4j-jrmp", "com.belridex.manage.jmx.RemoteJMXAdaptorImpl",
        };
        remoteJMXAdaptorPlugin.setAliases (aliases);
        remoteJMXAdaptorPlugin.setDefault (aliases[0]);

        jmxInterfacePlugin = addPlugin ("kodo.JMXInterface");
        // The default "none" maps to no class; "gui" selects the interface that getMBeanServer
        // starts on its own thread.
        aliases = new String[]{
            "none", null,
            "gui", "com.belridex.manage.jmx.gui.JMXGui",
        };
        jmxInterfacePlugin.setAliases (aliases);
        jmxInterfacePlugin.setDefault (aliases[0]);
        
        mbeanServerStrategy = addString ("kodo.MBeanServerStrategy");
        // With "none", getMBeanServer returns null and sets up no adaptor, MBeans or interface.
        mbeanServerStrategy.setDefault ("none");

        profilingAgentPlugin = addPlugin ("kodo.ProfilingAgent");
        // The default "none" maps to no class, so getProfilingAgentInstance returns null and
        // builds no profiling interface.
        aliases = new String[]{
            "none", null,
            "local", "kodo.profile.KodoProfilingAgentImpl",
            "remote", "kodo.profile.KodoProfilingAgentMBean",
        };
        profilingAgentPlugin.setAliases (aliases);
        profilingAgentPlugin.setDefault (aliases[0]);
        
        profilingInterfacePlugin = addPlugin ("kodo.ProfilingInterface");
        // The default "none" maps to no class; "gui" and "export" name two interface classes.
        aliases = new String[]{
            "none", null,
            "gui", "kodo.profile.ProfilingInterface",
            "export", "kodo.profile.ProfilingInterfaceTimedExport",
        };
        profilingInterfacePlugin.setAliases (aliases);
        profilingInterfacePlugin.setDefault (aliases[0]);

        profilingHelperPlugin = addPlugin ("kodo.ProfilingHelper");
        // "stack" comes first, so it is the default and its class is preloaded; "none" maps to no
        // class.
        aliases = new String[]{
            "stack", "kodo.profile.KodoProfilingHelper",
            "none", null,
            "test", "kodo.profile.KodoProfilingHelperTest",
        };
        profilingHelperPlugin.setAliases (aliases);
        profilingHelperPlugin.setDefault (aliases[0]);
        profilingHelperPlugin.setClassName (aliases[1]);

        logFactoryPlugin = addPlugin ("kodo.Log");
        // Several aliases share a class: "kodo" and "true" select the same factory, and so do
        // "none" and "false". "kodo" is the default, and its class is preloaded.
        aliases = new String[]{
            "kodo", "com.belridex.log.LogFactoryImpl",
            "true", "com.belridex.log.LogFactoryImpl",
            "commons", "com.belridex.log.CommonsLogFactory",
            "log4j", "com.belridex.log.Log4JLogFactory",
            "none", "com.belridex.log.NoOpLogFactory",
            "false", "com.belridex.log.NoOpLogFactory",
        };
        logFactoryPlugin.setAliases (aliases);
        logFactoryPlugin.setDefault (aliases[0]);
        logFactoryPlugin.setClassName (aliases[1]);

        mbeanPlugins = addPluginList ("kodo.MBeans");
        // The default "none" maps to no class, so no MBean providers are registered unless others
        // are listed.
        aliases = new String[]{
            "none", null,
            "log", "com.belridex.manage.jmx.LogMBean",
            "runtime", "com.belridex.manage.jmx.RuntimeMBeanFactory",
        };
        mbeanPlugins.setAliases (aliases);
        mbeanPlugins.setDefault (aliases[0]);

        // The supportedOptions field is declared below this constructor, but Java runs its
        // initializer after the super call and before this body, so the set already exists here.
        // These 22 calls add the JDO option keys this configuration reports as supported.
        supportedOptions.add("javax.jdo.option.NontransactionalRead");
        supportedOptions.add("javax.jdo.option.Optimistic");
        supportedOptions.add("javax.jdo.option.ApplicationIdentity");
        supportedOptions.add("javax.jdo.option.DatastoreIdentity");
        supportedOptions.add("javax.jdo.option.List");
        supportedOptions.add("javax.jdo.option.Map");
        supportedOptions.add("javax.jdo.option.Array");
        supportedOptions.add("javax.jdo.option.NullCollection");
        supportedOptions.add("kodo.option.EmbeddedRelation");
        supportedOptions.add("kodo.option.IncrementalFlush");
        supportedOptions.add("javax.jdo.option.TransientTransactional");
        supportedOptions.add("javax.jdo.option.NontransactionalWrite");
        supportedOptions.add("javax.jdo.option.RetainValues");
        supportedOptions.add("javax.jdo.option.RestoreValues");
        supportedOptions.add("javax.jdo.option.ArrayList");
        supportedOptions.add("javax.jdo.option.HashMap");
        supportedOptions.add("javax.jdo.option.Hashtable");
        supportedOptions.add("javax.jdo.option.LinkedList");
        supportedOptions.add("javax.jdo.option.TreeMap");
        supportedOptions.add("javax.jdo.option.TreeSet");
        supportedOptions.add("javax.jdo.option.Vector");
        supportedOptions.add("javax.jdo.query.JDOQL");

        // With false, loadDefaults is not called here.
        if (doInitialize)
            loadDefaults ();
    }

    protected String getProductName ()
    {
        return "kodo";
    }

    ///////////////////////////////
    // Supported options
    ///////////////////////////////

    private Collection supportedOptions = new HashSet (33);

    /**
     * Returns the live set itself, so a caller that changes it changes what this configuration
     * reports.
     */
    public Collection supportedOptions ()
    {
        return supportedOptions;
    }

    //////////////////////////
    ///// JDOConfiguration impl
    //////////////////////////

    ////////////
    // LicenseKey
    ////////////

    public void setLicenseKey (String licenseKey)
    {
        // Replaces only the key text; a License already built by getLicense keeps the key it was
        // built from.
        assertNotFrozen ();
        this.licenseKey.setString (licenseKey);
    }

    public String getLicenseKey ()
    {
        return licenseKey.getString ();
    }

    public License getLicense ()
    {
        // The license is built from the current key on the first call and cached. Later calls
        // return the same object even after setLicenseKey, because the null check no longer
        // passes.
        synchronized (licenseKey)
        {
            if (license == null)
                license = new License (licenseKey.getString (),
                    new JDOCapabilities ());
        }

        return license;
    }

    ///////////////
    // ClassResolver
    ///////////////

    public void setClassResolver (String classResolver)
    {
        assertNotFrozen ();
        // Changes only the plugin text. Once getClassResolverInstance has cached an instance,
        // later calls keep returning that instance, because the field is no longer null.
        classResolverPlugin.setString (classResolver);
    }

    public String getClassResolver ()
    {
        return classResolverPlugin.getString ();
    }

    public void setClassResolver (ClassResolver classResolver)
    {
        assertNotFrozen ();
        // Stores the object directly, so getClassResolverInstance returns it without using the
        // plugin.
        this.classResolver = classResolver;
    }

    public ClassResolver getClassResolverInstance ()
    {
        // Locks on the plugin object, so each lazily built component has its own lock and threads
        // building different components do not block one another.
        synchronized (classResolverPlugin)
        {
            if (classResolver == null)
                classResolver = (ClassResolver) classResolverPlugin.
                    instantiate (ClassResolver.class, this);
        }
        return classResolver;
    }    
    
    ////////////////////////////
    // PersistenceManagerImpl
    ////////////////////////////
        
    public void setPersistenceManagerImpl (String persistenceManager)
    {
        assertNotFrozen ();
        pmPlugin.setString (persistenceManager);
    }

    public String getPersistenceManagerImpl ()
    {
        return pmPlugin.getString ();
    }

    public PersistenceManagerImpl newPersistenceManagerImplInstance ()
    {
        // Builds a new instance on every call; nothing is cached.
        return (PersistenceManagerImpl) pmPlugin.
            instantiate (PersistenceManagerImpl.class, this);
    }
    
    /////////
    // DataCache
    /////////

    public void setDataCache (String dataCacheImpl)
    {
        assertNotFrozen ();
        dataCachePlugins.setString (dataCacheImpl);
    }

    public String getDataCache ()
    {
        return dataCachePlugins.getString ();
    }

    /**
     * Builds the cache array once, under the lock on the plugin list. Null entries, from aliases
     * such as "false", are dropped. Exactly one non-null cache must be named "default": a second
     * one, or none at all, throws FatalUserException. For example, two configured caches where
     * only the second is named "default" give an array of two caches, and defDataCachePlugin
     * copies the second entry's class name and properties. When every entry is null, the result is
     * an empty array and defDataCachePlugin stays null.
     */
    public DataCache[] getDataCacheInstances ()
    {
        synchronized (dataCachePlugins)
        {
            if (dataCaches == null)
            {
                DataCache[] caches = (DataCache[]) dataCachePlugins.instantiate
                    (DataCache.class, this);
                // Class names and properties come back in the same order as the instantiated
                // caches, so index i refers to the same entry in all three arrays.
                String[] clsNames = dataCachePlugins.getClassNames();
                String[] props = dataCachePlugins.getProperties();
                List nonNulls = null;
                for (int i = 0; i < caches.length; i++)
                {
                    if (caches[i] != null)
                    {
                        if (nonNulls == null)
                            nonNulls = new ArrayList (caches.length - i);
                        nonNulls.add (caches[i]);

                        if ("default".equals (caches[i].getName()))
                        {
                            if (defDataCachePlugin != null)
                                throw new FatalUserException(_loc.get("multi-default-cache", 
                                        getDataCache(), "default"));
                            else
                            {
                                // Builds a standalone plugin for just this entry, with the same
                                // property key and aliases, so newDataCacheInstance can create
                                // more caches of the same class and settings.
                                defDataCachePlugin = new PluginValue(dataCachePlugins.getProperty());
                                defDataCachePlugin.setAliases(dataCachePlugins.getAliases());
                                defDataCachePlugin.setClassName(clsNames[i]);
                                defDataCachePlugin.setProperties(props[i]);
                            }
                        }
                    }
                }

                if (nonNulls != null)
                {
                    // Reached only when at least one cache exists; a set of caches with no
                    // "default" among them is rejected.
                    if (defDataCachePlugin == null)
                        throw new FatalUserException(_loc.get("no-default-cache", 
                                getDataCache(), "default"));

                    dataCaches = (DataCache[]) nonNulls.toArray
                        (new DataCache[nonNulls.size()]);
                }
                else
                    dataCaches = new DataCache[0];                
            }
        }
        return dataCaches;
    }

    public DataCache newDataCacheInstance ()
    {
        // Ensures the default cache entry has been resolved; this can throw the same
        // FatalUserException as getDataCacheInstances. Each call then builds a new cache, and
        // returns null when no cache is configured.
        getDataCacheInstances();
        if (defDataCachePlugin == null)
            return null;
        else
            return (DataCache) defDataCachePlugin.
                    instantiate (DataCache.class, this);
    }

    public void setDataCacheTimeout (int dataCacheTimeout)
    {
        assertNotFrozen ();
        this.dataCacheTimeout.set (dataCacheTimeout);
    }

    public void setDataCacheTimeout (Integer dataCacheTimeout)
    {
        // A null argument is ignored and the current value kept; the other boxed setters below
        // behave the same way.
        if (dataCacheTimeout != null)
            setDataCacheTimeout (dataCacheTimeout.intValue ());
    }

    public int getDataCacheTimeout ()
    {
        return dataCacheTimeout.get ();
    }
    
    public void setQueryCache (String queryCacheImpl)
    {
        assertNotFrozen ();
        queryCachePlugin.setString (queryCacheImpl);
    }

    public String getQueryCache ()
    {
        return queryCachePlugin.getString ();
    }

    public QueryCache newQueryCacheInstance ()
    {
        // Builds a new query cache on every call.
        return (QueryCache) queryCachePlugin.
            instantiate (QueryCache.class, this);
    }

    public void setQueryCompilationCache (String queryCompilationCache)
    {
        assertNotFrozen ();
        queryCompilationCachePlugin.setString (queryCompilationCache);
    }

    public String getQueryCompilationCache ()
    {
        return queryCompilationCachePlugin.getString ();
    }

    public Map getQueryCompilationCacheInstance ()
    {
        // Builds the map once. A CacheMap is stored as it is, while any other Map, such as the
        // HashMap behind "all", is wrapped by Collections.synchronizedMap before it is stored. A
        // null result is stored as null, so the next call tries to instantiate again.
        synchronized (queryCompilationCachePlugin)
        {
            if (queryCompilationCache == null)
            {
                Map m = (Map) queryCompilationCachePlugin.
                    instantiate (CacheMap.class, this);
                if (m != null && !(m instanceof CacheMap))
                    m = Collections.synchronizedMap (m);
                queryCompilationCache = m;
            }
        }
        return queryCompilationCache;
    }                  
                  

    ///////////////
    // LockManager
    ///////////////

    public void setLockManager (String lockManager)
    {
        assertNotFrozen ();
        lockManagerPlugin.setString (lockManager);
    }

    public String getLockManager ()
    {
        return lockManagerPlugin.getString ();
    }

    public LockManager newLockManagerInstance ()
    {
        // Builds a new lock manager on every call.
        return (LockManager) lockManagerPlugin.
            instantiate (LockManager.class, this);
    }

    ///////////////////////
    // RemoteCommitProvider
    ///////////////////////

    public void setRemoteCommitProvider (String remoteCommitProvider)
    {
        assertNotFrozen ();
        remoteProviderPlugin.setString (remoteCommitProvider);
    }

    public String getRemoteCommitProvider ()
    {
        return remoteProviderPlugin.getString ();
    }

    public RemoteCommitProvider newRemoteCommitProviderInstance ()
    {
        // Builds a new provider on every call.
        return (RemoteCommitProvider) remoteProviderPlugin.
            instantiate (RemoteCommitProvider.class, this);
    }          

    ///////////////////////
    // PersistenceManagerServer
    ///////////////////////
    public void setPersistenceManagerServer (String pmServer)
	{
		assertNotFrozen ();
        pmServerPlugin.setString (pmServer);
	}
	
    public String getPersistenceManagerServer ()
	{
		return pmServerPlugin.getString ();
	}
	
    public Transport getPersistenceManagerServerInstance ()
	{
		// Cached once created. A null result, as with the default "false" alias, leaves the field
		// null, so each later call tries again.
		synchronized (pmServerPlugin)
		{
			if (pmServer == null)
				pmServer = (Transport) pmServerPlugin.
					instantiate (Transport.class, this);
		}
		return pmServer;
	}

    public void setPersistenceManagerServer (Transport pmServer)
	{
		assertNotFrozen ();
		// Stores a transport directly, so the plugin is bypassed and close closes this object.
		this.pmServer = pmServer;
	}
	
    ///////////////
    // Transaction
    ///////////////

    public void setTransactionMode (String transactionMode)
	{
		assertNotFrozen ();
		this.transactionMode.setString(transactionMode);
	}

    public String getTransactionMode ()
	{
		return transactionMode.getString();
	}

    public void setTransactionModeManaged (boolean transactionMode)
	{
		assertNotFrozen ();
		// Sets the same boolean that getTransactionMode exposes as text, where false is "local"
		// and true is "managed".
		this.transactionMode.set(transactionMode);
	}

    public boolean isTransactionModeManaged ()
	{
		return transactionMode.get();
	}

    ///////////////
    // ManagedRuntime
    ///////////////	
	
    public void setManagedRuntime (String managedRuntime)
    {
        assertNotFrozen ();
        managedRuntimePlugin.setString (managedRuntime);
    }

    public String getManagedRuntime ()
    {
        return managedRuntimePlugin.getString ();
    }

    public void setManagedRuntime (ManagedRuntime managedRuntime)
    {
        assertNotFrozen ();
        this.managedRuntime = managedRuntime;
    }
	
    public ManagedRuntime getManagedRuntimeInstance ()
    {
        // Built once under the plugin lock and cached; setManagedRuntime can replace the cached
        // object until the configuration is frozen.
        synchronized (managedRuntimePlugin)
        {
            if (managedRuntime == null)
                managedRuntime = (ManagedRuntime) managedRuntimePlugin.
                    instantiate (ManagedRuntime.class, this);
        }
        return managedRuntime;
    }

    ///////////////
    // ProxyManager
    ///////////////

    public void setProxyManager (String val)
    {
        assertNotFrozen ();
        proxyManagerPlugin.setString (val);
    }

    public String getProxyManager ()
    {
        return proxyManagerPlugin.getString ();
    }

    public void setProxyManager (ProxyManager val)
    {
        assertNotFrozen ();
        proxyManager = val;
    }

    public ProxyManager getProxyManagerInstance ()
    {
        // Built once under the plugin lock and cached, like the other lazy instances.
        synchronized (proxyManagerPlugin)
        {
            if (proxyManager == null)
                proxyManager = (ProxyManager)
                    proxyManagerPlugin.instantiate
                    (ProxyManager.class, this);
        }
        return proxyManager;
    }

    ////////////////////
    // ConnectionProperties
    ////////////////////

    public void setConnectionProperties (String connectionProperties)
    {
        assertNotFrozen ();
        this.connectionProperties.setString(connectionProperties);
    }

    public String getConnectionProperties ()
    {
        return connectionProperties.getString();
    }

    ////////////////////////////
    // ConnectionFactoryProperties
    ////////////////////////////

    public void setConnectionFactoryProperties (String connectionFactoryProperties)
    {
        assertNotFrozen ();
        this.connectionFactoryProperties.setString(connectionFactoryProperties);
    }

    public String getConnectionFactoryProperties ()
    {
        return connectionFactoryProperties.getString();
    }

    //////////////////////
    // Connection2UserName
    //////////////////////

    public void setConnection2UserName (String connection2UserName)
    {
        assertNotFrozen ();
        this.connection2UserName.setString(connection2UserName);
    }

    public String getConnection2UserName ()
    {
        return connection2UserName.getString();
    }

    //////////////////////
    // Connection2Password
    //////////////////////

    public void setConnection2Password (String connection2Password)
    {
        assertNotFrozen ();
        this.connection2Password.setString(connection2Password);
    }

    public String getConnection2Password ()
    {
        return connection2Password.getString();
    }

    ///////////////////
    // Connection2URL
    ///////////////////

    public void setConnection2URL (String connection2URL)
    {
        assertNotFrozen ();
        this.connection2URL.setString(connection2URL);
    }

    public String getConnection2URL ()
    {
        return connection2URL.getString();
    }

    ////////////////////////
    // Connection2DriverName
    ////////////////////////

    public void setConnection2DriverName (String driverName)
    {
        assertNotFrozen ();
        connection2DriverName.setString(driverName);
    }

    public String getConnection2DriverName ()
    {
        return connection2DriverName.getString();
    }

    //////////////////////
    // Connection2Properties
    //////////////////////

    public void setConnection2Properties (String connection2Properties)
    {
        assertNotFrozen ();
        this.connection2Properties.setString(connection2Properties);
    }

    public String getConnection2Properties ()
    {
        return connection2Properties.getString();
    }

    ////////////////////////////
    // ConnectionFactory2Properties
    ////////////////////////////

    public void setConnectionFactory2Properties (String connectionFactory2Properties)
    {
        assertNotFrozen ();
        this.connectionFactory2Properties.setString(connectionFactory2Properties);
    }

    public String getConnectionFactory2Properties ()
    {
        return connectionFactory2Properties.getString();
    }

    ///////////////////////////////////////////////////////
    ///// JDO Property impl (package specifics implemented)
    ///////////////////////////////////////////////////////

    ///////////////////////////////////
    // PersistenceManagerFactoryClass
    ///////////////////////////////////

    public void setPersistenceManagerFactoryClass (String pmFactoryClass)
    {
        assertNotFrozen ();
        pmFactoryPlugin.setString (pmFactoryClass);
    }

    public String getPersistenceManagerFactoryClass ()
    {
        return pmFactoryPlugin.getString ();
    }

    ////////////
    // Optimistic
    ////////////

    public void setOptimistic (boolean optimistic)
    {
        assertNotFrozen ();
        this.optimistic.set (optimistic);
    }

    public void setOptimistic (Boolean optimistic)
    {
        // A null argument leaves the current value unchanged.
        if (optimistic != null)
            setOptimistic (optimistic.booleanValue ());
    }

    public boolean getOptimistic ()
    {
        return optimistic.get ();
    }

    //////////////
    // RetainValues
    //////////////

    public void setRetainValues (boolean retainValues)
    {
        assertNotFrozen ();
        this.retainValues.set (retainValues);
    }

    public void setRetainValues (Boolean retainValues)
    {
        if (retainValues != null)
            setRetainValues (retainValues.booleanValue ());
    }

    public boolean getRetainValues ()
    {
        return retainValues.get ();
    }

    /////////////
    // RestoreValues
    /////////////

    public void setRestoreValues (boolean restoreValues)
    {
        assertNotFrozen ();
        this.restoreValues.set (restoreValues);
    }

    public void setRestoreValues (Boolean restoreValues)
    {
        if (restoreValues != null)
            setRestoreValues (restoreValues.booleanValue ());
    }

    public boolean getRestoreValues ()
    {
        return restoreValues.get ();
    }

    ///////////////
    // IgnoreCache
    ///////////////

    public void setIgnoreCache (boolean ignoreCache)
    {
        assertNotFrozen ();
        this.ignoreCache.set (ignoreCache);
    }

    public void setIgnoreCache (Boolean ignoreCache)
    {
        if (ignoreCache != null)
            setIgnoreCache (ignoreCache.booleanValue ());
    }

    public boolean getIgnoreCache ()
    {
        return ignoreCache.get ();
    }

    ///////////////////////
    // NontransactionalRead
    ///////////////////////

    public void setNontransactionalRead (boolean nontransactionalRead)
    {
        assertNotFrozen ();
        this.nontransactionalRead.set (nontransactionalRead);
    }

    public void setNontransactionalRead (Boolean nontransactionalRead)
    {
        if (nontransactionalRead != null)
            setNontransactionalRead (nontransactionalRead.booleanValue ());
    }

    public boolean getNontransactionalRead ()
    {
        return nontransactionalRead.get ();
    }

    ////////////////////////
    // NontransactionalWrite
    ////////////////////////

    public void setNontransactionalWrite (boolean nontransactionalWrite)
    {
        assertNotFrozen ();
        this.nontransactionalWrite.set (nontransactionalWrite);
    }

    public void setNontransactionalWrite (Boolean nontransactionalWrite)
    {
        if (nontransactionalWrite != null)
            setNontransactionalWrite (nontransactionalWrite.booleanValue ());
    }

    public boolean getNontransactionalWrite ()
    {
        return nontransactionalWrite.get ();
    }

    ////////////////////
    // Multithreaded
    ////////////////////

    public void setMultithreaded (boolean multithreaded)
    {
        assertNotFrozen ();
        this.multithreaded.set (multithreaded);
    }

    public void setMultithreaded (Boolean multithreaded)
    {
        if (multithreaded != null)
            setMultithreaded (multithreaded.booleanValue ());
    }

    public boolean getMultithreaded ()
    {
        return multithreaded.get ();
    }

    ////////////////////
    // Mapping
    ////////////////////

    public void setMapping (String mapping)
    {
        assertNotFrozen ();
        this.mapping.setString (mapping);
    }

    public String getMapping ()
    {
        return mapping.getString ();
    }

    ////////////////////
    // DetachAllOnCommit
    ////////////////////

    public void setDetachAllOnCommit (boolean detach)
    {
        assertNotFrozen ();
        detachAllOnCommit.set (detach);
    }

    public boolean getDetachAllOnCommit ()
    {
        return detachAllOnCommit.get ();
    }

    ////////////////////
    // ConnectionUserName
    ////////////////////

    public void setConnectionUserName (String connectionUserName)
    {
        assertNotFrozen ();
        this.connectionUserName.setString(connectionUserName);
    }

    public String getConnectionUserName ()
    {
        return connectionUserName.getString();
    }

    ////////////////////
    // ConnectionPassword
    ////////////////////

    public void setConnectionPassword (String connectionPassword)
    {
        assertNotFrozen ();
        this.connectionPassword.setString(connectionPassword);
    }

    public String getConnectionPassword ()
    {
        return connectionPassword.getString();
    }

    /////////////////
    // ConnectionURL
    /////////////////

    public void setConnectionURL (String connectionURL)
    {
        assertNotFrozen ();
        this.connectionURL.setString(connectionURL);
    }

    public String getConnectionURL ()
    {
        return connectionURL.getString();
    }

    //////////////////////
    // ConnectionDriverName
    //////////////////////

    public void setConnectionDriverName (String driverName)
    {
        assertNotFrozen ();
        connectionDriverName.setString(driverName);
    }

    public String getConnectionDriverName ()
    {
        return connectionDriverName.getString();
    }

    /////////////////////////
    // ConnectionFactoryName
    /////////////////////////

    public void setConnectionFactoryName (String connectionFactoryName)
    {
        assertNotFrozen ();
        this.connectionFactoryName.setString (connectionFactoryName);
    }

    public String getConnectionFactoryName ()
    {
        return connectionFactoryName.getString();
    }

    //////////////////////
    // ConnectionFactory
    //////////////////////

    public void setConnectionFactory (Object connectionFactory)
    {
        // Stores the factory directly without a frozen check; getConnectionFactory then returns it
        // and no name lookup happens.
        this.connectionFactory = connectionFactory;
    }

    public Object getConnectionFactory ()
    {
        // in some cases, the property may not have been retrieved from a
        // String source, so lazy populate here, if needed
        synchronized (connectionFactoryName)
        {
            if (connectionFactory == null)
                connectionFactory = Configurations.lookup
                    (getConnectionFactoryName ());
        }
        return connectionFactory;
    }

    //////////////////////////
    // ConnectionFactory2Name
    //////////////////////////

    public void setConnectionFactory2Name (String name)
    {
        assertNotFrozen ();
        connectionFactory2Name.setString(name);
    }

    public String getConnectionFactory2Name ()
    {
        return connectionFactory2Name.getString();
    }

    ////////////////////////
    // ConnectionFactory2
    ////////////////////////

    public void setConnectionFactory2 (Object factory)
    {
        this.connectionFactory2 = factory;
    }

    public Object getConnectionFactory2 ()
    {
        // in some cases, the property may not have been retrieved from a
        // String source, so lazy populate here, if needed
        synchronized (connectionFactory2Name)
        {
            if (connectionFactory2 == null)
                connectionFactory2 = Configurations.lookup
                    (getConnectionFactory2Name ());
        }
        return connectionFactory2;
    }

    ///////////////
    // EagerFetchMode
    ///////////////

    public void setEagerFetchMode (String eagerFetchMode)
    {
        assertNotFrozen ();
        this.eagerFetchMode.setString (eagerFetchMode);
    }

    public String getEagerFetchMode ()
    {
        return eagerFetchMode.getString ();
    }

    public void setEagerFetchMode (int eagerFetchMode)
    {
        assertNotFrozen ();
        // Sets the number directly; 0, 1 and 2 are the values the "none", "single" and "multiple"
        // aliases stand for.
        this.eagerFetchMode.set (eagerFetchMode);
    }

    public int getEagerFetchModeConstant ()
    {
        // Returns the number, for example 2 for the default "multiple".
        return eagerFetchMode.get ();
    }

    /////////////////
    // FetchBatchSize
    /////////////////

    public void setFetchBatchSize (int fetchBatchSize)
    {
        assertNotFrozen ();
        this.fetchBatchSize.set (fetchBatchSize);
    }

    public void setFetchBatchSize (Integer fetchBatchSize)
    {
        if (fetchBatchSize != null)
            setFetchBatchSize (fetchBatchSize.intValue ());
    }

    public int getFetchBatchSize ()
    {
        return fetchBatchSize.get ();
    }

    public void setFetchGroups (String fetchGroups)
    {
        assertNotFrozen ();
        this.fetchGroups.setString (fetchGroups);
    }

    public String getFetchGroups ()
    {
        return fetchGroups.getString ();
    }

    public String[] getFetchGroupsList ()
    {
        // Returns the parsed array form of the same value that getFetchGroups returns as text.
        return fetchGroups.get ();
    }

    public void setFetchGroups (String[] fetchGroups)
    {
        this.fetchGroups.set (fetchGroups);
    }

    /////////////////////////
    // FlushBeforeQueries
    /////////////////////////

    public void setFlushBeforeQueries (String flush)
    {
        assertNotFrozen ();
        flushBeforeQueries.setString (flush);
    }

    public String getFlushBeforeQueries ()
    {
        return flushBeforeQueries.getString ();
    }

    public void setFlushBeforeQueries (int flush)
    {
        assertNotFrozen ();
        flushBeforeQueries.set (flush);
    }

    public int getFlushBeforeQueriesConstant ()
    {
        // Returns 2 for the default "with-connection", 0 for "true" and 1 for "false".
        return flushBeforeQueries.get ();
    }

    /////////////////
    // LockTimeout
    /////////////////

    public void setLockTimeout (int timeout)
    {
        assertNotFrozen ();
        lockTimeout.set (timeout);
    }

    public void setLockTimeout (Integer timeout)
    {
        if (timeout != null)
            setLockTimeout (timeout.intValue ());
    }

    public int getLockTimeout ()
    {
        return lockTimeout.get ();
    }

    /////////////////
    // ReadLockLevel
    /////////////////

    public void setReadLockLevel (String level)
    {
        assertNotFrozen ();
        readLockLevel.setString (level);
    }

    public String getReadLockLevel ()
    {
        return readLockLevel.getString ();
    }

    public void setReadLockLevel (int level)
    {
        assertNotFrozen ();
        readLockLevel.set (level);
    }

    public int getReadLockLevelConstant ()
    {
        // Returns 10 for "read", 20 for "write" and 0 for "none".
        return readLockLevel.get ();
    }

    /////////////////
    // WriteLockLevel
    /////////////////

    public void setWriteLockLevel (String level)
    {
        assertNotFrozen ();
        writeLockLevel.setString (level);
    }

    public String getWriteLockLevel ()
    {
        return writeLockLevel.getString ();
    }

    public void setWriteLockLevel (int level)
    {
        assertNotFrozen ();
        writeLockLevel.set (level);
    }

    public int getWriteLockLevelConstant ()
    {
        // Returns a number from the same table as the read level.
        return writeLockLevel.get ();
    }

    //////////////////////////
    // RestoreMutableValues
    //////////////////////////

    public boolean getRestoreMutableValues ()
    {
        return restoreMutableValues.get ();
    }

    public void setRestoreMutableValues (boolean restore)
    {
        assertNotFrozen ();
        restoreMutableValues.set (restore);
    }

    public void setRestoreMutableValues (Boolean restore)
    {
        if (restore != null)
            setRestoreMutableValues (restore.booleanValue ());
    }

    /////////////////////////////
    // RetainValuesInOptimistic
    /////////////////////////////

    public boolean getRetainValuesInOptimistic ()
    {
        return retainValuesInOptimistic.get ();
    }

    public void setRetainValuesInOptimistic (boolean retain)
    {
        assertNotFrozen ();
        retainValuesInOptimistic.set (retain);
    }

    public void setRetainValuesInOptimistic (Boolean retain)
    {
        if (retain != null)
            setRetainValuesInOptimistic (retain.booleanValue ());
    }

    //////////////////
    // CopyObjectIds
    //////////////////

    public boolean getCopyObjectIds ()
    {
        return copyObjectIds.get ();
    }

    public void setCopyObjectIds (boolean copy)
    {
        assertNotFrozen ();
        copyObjectIds.set (copy);
    }

    public void setCopyObjectIds (Boolean copy)
    {
        if (copy != null)
            setCopyObjectIds (copy.booleanValue ());
    }

    ////////////////////////
    // ConnectionRetainMode
    ////////////////////////

    public void setConnectionRetainMode (String connectionRetainMode)
    {
        assertNotFrozen ();
        this.connectionRetainMode.setString(connectionRetainMode);
    }

    public String getConnectionRetainMode ()
    {
        return connectionRetainMode.getString ();
    }

    public void setConnectionRetainMode (int connectionRetainMode)
    {
        assertNotFrozen ();
        this.connectionRetainMode.set(connectionRetainMode);
    }

    public int getConnectionRetainModeConstant ()
    {
        // Returns 0, 1 or 2 for "on-demand", "transaction" or "persistence-manager".
        return connectionRetainMode.get ();
    }

    ////////////////////
    // Query
    ////////////////////

    public void setFilterListeners (String val)
    {
        assertNotFrozen ();
        filterListenerPlugins.setString (val);
    }

    public String getFilterListeners ()
    {
        return filterListenerPlugins.getString ();
    }

    public void setFilterListeners (FilterListener[] val)
    {
        assertNotFrozen ();
        filterListeners = val;
    }

    public FilterListener[] getFilterListenerInstances ()
    {
        // Builds all listeners named in the list property in one call and caches the array;
        // setFilterListeners can store an array directly instead.
        synchronized (filterListenerPlugins)
        {
            if (filterListeners == null)
                filterListeners =
                    (FilterListener[])
                    filterListenerPlugins.instantiate
                    (FilterListener.class, this);
        }
        return filterListeners;
    }

    public void setAggregateListeners (String val)
    {
        assertNotFrozen ();
        aggregateListenerPlugins.setString (val);
    }

    public String getAggregateListeners ()
    {
        return aggregateListenerPlugins.getString ();
    }

    public void setAggregateListeners (AggregateListener[] val)
    {
        assertNotFrozen ();
        aggregateListeners = val;
    }

    public AggregateListener[] getAggregateListenerInstances ()
    {
        // Same lazy, cached build as the filter listeners, under the lock on its own list
        // property.
        synchronized (aggregateListenerPlugins)
        {
            if (aggregateListeners == null)
                aggregateListeners =
                    (AggregateListener[])
                    aggregateListenerPlugins.instantiate
                    (AggregateListener.class, this);
        }
        return aggregateListeners;
    }

    ////////////////////////////
    // PersistentClasses
    ////////////////////////////

    public void setPersistentClasses (String classes)
    {
        assertNotFrozen ();
        this.persistentClasses.setString (classes);
    }

    public String getPersistentClasses ()
    {
        return persistentClasses.getString ();
    }

    public void setPersistentClasses (String[] classes)
    {
        assertNotFrozen ();
        this.persistentClasses.set (classes);
    }

    public String[] getPersistentClassesList ()
    {
        // Returns the array form of the class list that getPersistentClasses returns as text.
        return persistentClasses.get ();
    }

    ////////////////////////////////////////
    // kodo-specific properties implemented
    ////////////////////////////////////////

    ///////////////////////////////////////////
    // MetaDataRepository Instance (not a plugin)
    ///////////////////////////////////////////

    public void setMetaDataRepository (JDOMetaDataRepository metaRepos)
    {
        assertNotFrozen ();
        this.metaRepos = metaRepos;
    }

    /**
     * Unlike the plugin getters, this locks on the configuration object itself and creates the
     * repository from this configuration instead of from a plugin.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository ()
    {
        if (metaRepos == null)
            metaRepos = new JDOMetaDataRepositoryImpl (this);
        return metaRepos;
    }

    ////////////////////////////////
    // DataCacheManager Instance (not a plugin)
    ////////////////////////////////

    public void setDataCacheManager (DataCacheManager dataCacheManager)
    {
        assertNotFrozen ();
        this.dataCacheManager = dataCacheManager;
    }

    public synchronized DataCacheManager getDataCacheManager ()
    {
        // Created once, under the lock on this configuration, from this configuration; close later
        // hands it to KodoHelper.close.
        if (dataCacheManager == null)
            dataCacheManager = new DataCacheManager (this);
        return dataCacheManager;
    }

    ///////////////////////////////////////////
    // remote commit event manager instance
    ///////////////////////////////////////////

    public void setRemoteCommitEventManager (RemoteCommitEventManager manager)
    {
        assertNotFrozen ();
        remoteEventManager = manager;
    }

    public synchronized RemoteCommitEventManager getRemoteCommitEventManager ()
    {
        // Created once under the lock on this configuration; close later hands it to
        // KodoHelper.close.
        if (remoteEventManager == null)
            remoteEventManager = new RemoteCommitEventManager (this);
        return remoteEventManager;
    }

    /////////////////////
    // RemoteJMXAdaptor
    /////////////////////

    public void setRemoteJMXAdaptor (String remoteJMXAdaptorVal)
    {
        assertNotFrozen ();
        remoteJMXAdaptorPlugin.setString (remoteJMXAdaptorVal);
    }

    public String getRemoteJMXAdaptor ()
    {
        return remoteJMXAdaptorPlugin.getString ();
    }

    //////////////////
    // JMXInterface
    //////////////////

    public void setJMXInterface (String jmxInterface)
    {
        assertNotFrozen ();
        jmxInterfacePlugin.setString (jmxInterface);
    }

    public String getJMXInterface ()
    {
        return jmxInterfacePlugin.getString ();
    }
    
    //////////////////////////
    // MBeanServer strategy
    //////////////////////////
    
    public void setMBeanServerStrategy (String mbeanServerStrategy)
    {
         assertNotFrozen ();
        this.mbeanServerStrategy.setString (mbeanServerStrategy);
    }

    public String getMBeanServerStrategy ()
    {
        return mbeanServerStrategy.getString ();
    }
    
    public MBeanServer getMBeanServer ()
    {
        // Obtains the server once, according to the strategy text, and then does the one-time
        // setup: the remote adaptor, MBean registration and the JMX interface. "none" or null
        // returns null, "agentId:X" finds the server with agent id X or creates one, "create"
        // always creates one, and "any-create" takes the first registered server or creates one.
        // Any other value logs a warning and returns null. The strategy lock is held while
        // getLogFactory takes the log plugin lock, so these two locks nest in that order.
        synchronized (mbeanServerStrategy)
        {
            if (mbeanServer == null)
            {
                // Prefix marking a strategy value that carries an agent id after the colon.
                String agentIdStr = "agentId:";
                String strat = mbeanServerStrategy.getString ();
    
                // Returns from inside the lock without caching anything, so every call repeats
                // this check while the strategy stays "none".
                if (strat == null || "none".equals (strat))
                    return null;
                
                // there's a provided MBeanServer id -- see if it's around
                else if (strat.startsWith (agentIdStr))
                {
                    // For a strategy of "agentId:abc", the id passed to findMBeanServer is "abc".
                    String agentId = strat.substring (agentIdStr.length ());
                    List serverList = MBeanServerFactory.findMBeanServer (agentId);
                    // The first match is used. If no server has that id, a new one is created and
                    // a warning names the missing id, so a server is still returned.
                    if (serverList.size () > 0)
                        mbeanServer = (MBeanServer) serverList.get (0);
                    else
                    {
                        mbeanServer = MBeanServerFactory.createMBeanServer ();
                        getLog ("com.belridex.Manage").warn(_loc.get("cant-find-agentid", agentId));
                    }
                }
                
                // MBeanServer needs to be created
                else if ("create".equals (strat))
                {
                    mbeanServer = MBeanServerFactory.createMBeanServer ();
                }
                
                // attempt to use any known 'standard' MBeanServers, then
                // fallback on creating a new one
                else if ("any-create".equals (strat))
                {
                    // A null agent id makes findMBeanServer return every registered server, so the
                    // first one found is used.
                    List serverList = MBeanServerFactory.findMBeanServer (null);
                    if (serverList.size () > 0)
                        mbeanServer = (MBeanServer) serverList.get (0);
                    else
                    {
                        mbeanServer = MBeanServerFactory.createMBeanServer ();
                    }
                }
                
                // unrecognized property value
                else
                {
                    // Nothing is cached for an unrecognized value, so this warning repeats on
                    // every call.
                    getLog ("com.belridex.Manage").warn(_loc.get("unknown-mbeanserverstrategy", getMBeanServerStrategy ()));
                    return null;
                }
                    
                // check for and register a RemoteJMXAdaptor
                remoteJMXAdaptor = (RemoteJMXAdaptor) remoteJMXAdaptorPlugin.
                    instantiate (RemoteJMXAdaptor.class, this);
                // This setup runs only on the call that first obtains the server. An adaptor is
                // built only when the plugin names a class, and it is given the server before init
                // is called.
                if (remoteJMXAdaptor != null)
                {
                    remoteJMXAdaptor.setMBeanServer (mbeanServer);
                    remoteJMXAdaptor.init ();
                }
                
                // register MBeans
                LogFactory logFactory = getLogFactory ();
                // Null providers, such as those from the "none" alias, are skipped; each of the
                // others is registered with the server and the log factory.
                MBeanProvider providers[] = 
                        (MBeanProvider[]) mbeanPlugins.instantiate (MBeanProvider.class, this, false);
                for (int i = 0; i < providers.length; i++)
                {
                    if (providers[i] != null)
                        MBeanHelper.register (providers[i], mbeanServer, logFactory, this);
                }
                
                // start the JMX interface
                JMXInterface jmxInterface = (JMXInterface) jmxInterfacePlugin.
                    instantiate (JMXInterface.class, this);
                if (jmxInterface != null)
                {
                    // The interface gets the server and then runs on a new thread, so this call
                    // does not wait for it. A failure while setting it up or starting the thread
                    // is logged as a warning, and the server is still returned.
                    try
                    {
                        jmxInterface.setMBeanServer (mbeanServer);
                        new Thread(jmxInterface).start();
                    }
                    catch (Exception e)
                    {
                        getLog ("com.belridex.Manage").warn(_loc.get("cant-start-jmxinterface"), e);
                    }
                }
            }
        }
        
        // Once obtained, the server is cached, and later calls return it without repeating any of
        // the setup.
        return mbeanServer;
    }

    ///////////////////////
    // TimeWatchManager
    ///////////////////////

    public synchronized KodoTimeWatchManager getTimeWatchManager ()
    {
        // Created once, under the lock on this configuration, from this configuration.
        if (timeWatchManager == null)
            timeWatchManager = new KodoTimeWatchManager (this);
        return timeWatchManager;
    }

    ////////////////////////////
    // The profiling package
    ////////////////////////////

    public void setProfilingAgent (String profilingAgent)
    {
        assertNotFrozen ();
        profilingAgentPlugin.setString (profilingAgent);
    }

    public String getProfilingAgent ()
    {
        return profilingAgentPlugin.getString ();
    }

    public void setProfilingInterface (String profilingInterface)
    {
        assertNotFrozen ();
        profilingInterfacePlugin.setString (profilingInterface);
    }
    
    public String getProfilingInterface ()
    {
        return profilingInterfacePlugin.getString ();
    }

    public void setProfilingHelper (String profilingHelper)
    {
        assertNotFrozen ();
        profilingHelperPlugin.setString (profilingHelper);
    }
    
    public String getProfilingHelper ()
    {
        return profilingHelperPlugin.getString ();
    }

    public ProfilingHelper getProfilingHelperInstance ()
    {
        // Built once under the plugin lock; the default "stack" alias preloads its class.
        synchronized (profilingHelperPlugin)
        {
            if (profilingHelper == null)
                profilingHelper = (ProfilingHelper) profilingHelperPlugin.
                    instantiate (ProfilingHelper.class, this);
        }
        return profilingHelper;
    }

    public KodoProfilingAgent getProfilingAgentInstance ()
    {
        synchronized (profilingAgentPlugin)
        {
            // Builds the agent once. If one is created, the profiling interface is built, linked
            // to it and started, and an agent that is also a DynamicMBean is registered under the
            // name "profilingAgent". A null agent, from the default "none", leaves all of this
            // undone, and the next call tries again.
            if (profilingAgent == null)
            {
                // The plugin is instantiated against the general ProfilingAgent type and the
                // result is cast to KodoProfilingAgent; a configured class of another kind fails
                // here with a ClassCastException.
                profilingAgent = (KodoProfilingAgent) profilingAgentPlugin.
                    instantiate (com.belridex.profile.ProfilingAgent.class, this);

                if (profilingAgent != null)
                {
                    profilingInterface = (ProfilingInterface) profilingInterfacePlugin.
                        instantiate (ProfilingInterface.class, this);
    
                    // init and run are called on the calling thread while the agent lock is held,
                    // unlike the JMX interface, which runs on a new thread.
                    if (profilingInterface != null)
                    {
                        profilingInterface.setProfilingAgent (profilingAgent);
                        profilingInterface.init ();
                        profilingInterface.run ();
                    }
                    
                    // getMBeanServer is called while the agent lock is held, so the strategy lock
                    // and then the log plugin lock nest inside it; it returns null when the
                    // strategy is "none".
                    if (profilingAgent instanceof DynamicMBean)
                        MBeanHelper.register (profilingAgent, "profilingAgent", null, getMBeanServer(),
                            getLogFactory(), this);
                }
            }
        }
        return profilingAgent;
    }

    public void setLog (String log)
    {
        assertNotFrozen ();
        logFactoryPlugin.setString (log);
    }

    public String getLog ()
    {
        return logFactoryPlugin.getString ();
    }

    public LogFactory getLogFactory ()
    {
        synchronized (logFactoryPlugin)
        {
            // The logFactory field comes from the superclass. It is built once under the plugin
            // lock; the default "kodo" alias preloads its class.
            if (logFactory == null)
                logFactory = (LogFactory) logFactoryPlugin.
                    instantiate (LogFactory.class, this);
        }
        return logFactory;
    }
    
    public void setMBeans (String mbeans)
    {
        assertNotFrozen ();
        mbeanPlugins.setString (mbeans);
    }
    
    public String getMBeans ()
    {
        return mbeanPlugins.getString ();
    }        
    
    ////////////
    // ConfigurationImpl implementation
    ////////////

    public void close ()
    {
    	// Closes only what has been created or set. The managers, the server transport and both
    	// connection factories are passed to KodoHelper.close, whether or not they were ever
    	// built.
    	KodoHelper.close(dataCacheManager);
    	KodoHelper.close(remoteEventManager);    	
    	KodoHelper.close(pmServer);
    	KodoHelper.close(connectionFactory);
    	KodoHelper.close(connectionFactory2);
    	
    	// These two are checked for null because they are closed directly here and exist only once
    	// getProfilingAgentInstance or getMBeanServer has built them.
    	if (profilingInterface != null)
            profilingInterface.close ();

        if (remoteJMXAdaptor != null)
            remoteJMXAdaptor.close ();
        
    	// The superclass close runs last, after the components that this class owns have been
    	// closed.
    	super.close ();
    }
    
    protected boolean isInvalidProperty (String propName)
    {
        // The comparison is case-insensitive, so "JAVAX.JDO.option.Optimistic" returns true as
        // well.
        if(propName.toLowerCase().startsWith("javax.jdo"))
            return true;

        // True for a "kodo." key with one segment after the prefix. For example, "kodo.LicenseKey"
        // returns true because no dot follows index 5, while "kodo.option.X" returns false and
        // "kodo." by itself, only 5 characters long, also returns false.
        if(propName.toLowerCase().startsWith("kodo.") && propName.length() > 5 &&
                    propName.indexOf('.', 5) == -1)
            return true;

        return false;
    }

    public Log getConfigurationLog ()
    {
        // Configuration messages go to the "kodo.Runtime" log channel of the configured log
        // factory.
        return getLog ("kodo.Runtime");
    }

    public RuntimeException getConfigurationException (String msg, Throwable cause)
    {
        // Throws a FatalUserException, carrying the cause when one is given, instead of returning,
        // so callers never receive a value.
        if (cause != null)
		    throw new FatalUserException(msg, cause);
		else
		    throw new FatalUserException(msg);
    }
}
