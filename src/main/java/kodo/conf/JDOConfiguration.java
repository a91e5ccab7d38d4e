package kodo.conf;

import com.belridex.conf.Configuration;
import com.belridex.license.License;
import com.belridex.profile.ProfilingHelper;
import com.belridex.remote.Transport;

import java.util.Collection;
import java.util.Map;

import javax.management.MBeanServer;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.meta.JDOMetaDataRepository;
import kodo.profile.KodoProfilingAgent;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.LockManager;
import kodo.runtime.PersistenceManagerImpl;
import kodo.util.ClassResolver;
import kodo.util.ProxyManager;

/**
 *  <p>Contains methods for accessing Kodo configuration properties.</p>
 *
 */
public interface JDOConfiguration
    extends Configuration {

    // strings used by local configuration for loggers
    public static final String LOG_METADATA       = "kodo.MetaData";
    /**
     * These are compile-time constants, so every class that reads one keeps its own copy of the
     * text, and a changed value reaches those classes only when they are recompiled. Like
     * LOG_METADATA, each one is a dotted channel name under the kodo prefix, and the local logger
     * setup sees only this text, not the field name.
     */
    public static final String LOG_ENHANCE        = "kodo.Enhance";
    public static final String LOG_RUNTIME        = "kodo.Runtime";
    public static final String LOG_REMOTE         = "kodo.Remote";
    public static final String LOG_DATACACHE      = "kodo.DataCache";
    public static final String LOG_TOOL           = "kodo.Tool";

    // strings for supported optional features
    public static final String OPTION_NONTRANS_READ =
        "javax.jdo.option.NontransactionalRead";
    /**
     * Standard option strings keep the javax.jdo.option prefix. Entries of supportedOptions take
     * this same form, so a change in spelling or case stops a reported option from matching its
     * constant. As with the log names, callers keep a copy of the value until they are recompiled.
     */
    public static final String OPTION_OPTIMISTIC =
        "javax.jdo.option.Optimistic";
    public static final String OPTION_ID_APPLICATION =
        "javax.jdo.option.ApplicationIdentity";
    /**
     * Application and datastore identity are separate strings, so the supportedOptions collection
     * can list either one, both, or neither.
     */
    public static final String OPTION_ID_DATASTORE =
        "javax.jdo.option.DatastoreIdentity";
    public static final String OPTION_NULL_COLLECTION =
        "javax.jdo.option.NullCollection";
    /**
     * Only the value, the List option string, is reported or matched; nothing is derived from the
     * field name.
     */
    public static final String OPTION_TYPE_COLLECTION =
        "javax.jdo.option.List";
    public static final String OPTION_TYPE_MAP =
        "javax.jdo.option.Map";
    public static final String OPTION_TYPE_ARRAY =
        "javax.jdo.option.Array";

    // Kodo optional feature contracts
    public static final String OPTION_EMBEDDED_RELATION =
        "kodo.option.EmbeddedRelation";
    /**
     * Kodo's own contracts use the kodo.option prefix, which keeps them apart from every
     * javax.jdo.option name. They take the same form in supportedOptions as the standard options.
     */
    public static final String OPTION_EMBEDDED_COLLECTION_RELATION =
        "kodo.option.EmbeddedCollectionRelation";
    public static final String OPTION_EMBEDDED_MAP_RELATION =
        "kodo.option.EmbeddedMapRelation";
    public static final String OPTION_INC_FLUSH =
        "kodo.option.IncrementalFlush";

    /**
     * Return a collection of string constants for features supported
     * by this plugin. The contents of the collection should be in the
     * same form as JDOConfiguration.OPTION_* vars.
     */
    public Collection supportedOptions(); 

    /////////////////////
    // License
    /////////////////////

    /**
     * The Kodo license key.
     */
    public String getLicenseKey();

    /**
     * The Kodo license key.
     */
    public void setLicenseKey(String licenseKey);

    /**
     * Returns the Kodo license.
     */
    public License getLicense();

    ////////////////////////////////////////
    // PMF settings not found in JDO spec
    ////////////////////////////////////////

    /**
     * This property can be used to set the {@link ClassResolver}
     * if one does not wish to use the default list of known resolvers.
     * If set to a non-empty value the specified class will be instantiated
     * as the ClassResolver. This class must be publically accessible
     * and implement the appropriate interface.
     */
    public String getClassResolver();

    /**
     * This property can be used to set the {@link ClassResolver}
     * if one does not wish to use the default list of known resolvers.
     * If set to a non-empty value the specified class will be instantiated
     * as the ClassResolver. This class must be publically accessible
     * and implement the appropriate interface.
     */
    public void setClassResolver(String classResolver);

    /**
     * Return the {@link ClassResolver} instance.
     */
    public ClassResolver getClassResolverInstance();

    /**
     * This property can be used to override the {@link ClassResolver}
     * via the API when one does not wish to use the default list of 
     * known resolvers.
     */
    public void setClassResolver(ClassResolver classResolver);

    /**
     * All PersistenceManager operations are performed by a runtime instance,
     * which is an implementation specific PersistenceManager subclass.
     */
    public String getPersistenceManagerImpl();

    /**
     * All PersistenceManager operations are performed by a runtime instance,
     * which is an implementation specific PersistenceManager subclass.
     */
    public void setPersistenceManagerImpl(String persistenceManagerImpl);

    /**
     * Create a new instance of the PersistenceManager implementation class.
     */
    public PersistenceManagerImpl newPersistenceManagerImplInstance();

    /////////////////////////////////////////
    // settings directly from PMF spec
    /////////////////////////////////////////

    /**
     * The data cache implementation to use.
     * This property can be used to use a different {@link DataCache}
     * implementation. If set to a non-empty value the specified class will 
     * be instantiated as the DataCache instances for this PMF. This class 
     * must be publically accessible and implement the appropriate interface.
     */
    public String getDataCache();

    /**
     * The data cache implementation to use.
     * This property can be used to use a different {@link DataCache}
     * implementation. If set to a non-empty value the specified class will 
     * be instantiated as the DataCache instances for this PMF. This class 
     * must be publically accessible and implement the appropriate interface.
     */
    public void setDataCache(String dataCache);

    /**
     * Return the {@link DataCache} instances.
     */
    public DataCache[] getDataCacheInstances();

    /**
     * Create a new instance of a {@link DataCache}.
     */
    public DataCache newDataCacheInstance();

    /**
     * <p>The milliseconds before data cache entries time out.</p>
     */
    public int getDataCacheTimeout();

    /**
     * <p>The milliseconds before data cache entries time out.</p>
     */
    public void setDataCacheTimeout(int dcTimeout);

    /**
     * <p>The milliseconds before data cache entries time out.</p>
     */
    public void setDataCacheTimeout(Integer dcTimeout);

    /**
     * The query cache implementation to use. This property can be used to use
     * a different {@link QueryCache} implementation. If set to a 
     * non-empty value the specified class will be instantiated 
     * as the QueryCache instances for this PMF. This class must be 
     * publically accessible and implement the appropriate interface.
     */
    public String getQueryCache();

    /**
     * The query cache implementation to use. This property can be used to use
     * a different {@link QueryCache} implementation. If set to a 
     * non-empty value the specified class will be instantiated 
     * as the QueryCache instances for this PMF. This class must be 
     * publically accessible and implement the appropriate interface.
     */
    public void setQueryCache(String queryCache);

    /**
     * Create a new instance of a {@link QueryCache}.
     */
    public QueryCache newQueryCacheInstance();

    /**
     * The query compilation cache implementation to use. If set to a 
     * non-empty value the specified class will be instantiated 
     * as the Map instance for this PMF. This class must be 
     * publically accessible and implement the appropriate interface.
     */
    public String getQueryCompilationCache();

    /**
     * The query compilation cache implementation to use. If set to a 
     * non-empty value the specified class will be instantiated 
     * as the Map instance for this PMF. This class must be 
     * publically accessible and implement the appropriate interface.
     */
    public void setQueryCompilationCache(String queryCompilationCache);

    /**
     * Return the query compilation cache.
     */
    public Map getQueryCompilationCacheInstance();

    /**
     * The {@link LockManager} to use. This property can be used to use
     * a different {@link LockManager} implementation. If set to a 
     * non-empty value the specified class will be instantiated as the 
     * LockManager instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public String getLockManager();

    /**
     * The {@link LockManager} to use. This property can be used to use
     * a different {@link LockManager} implementation. If set to a 
     * non-empty value the specified class will be instantiated as the 
     * LockManager instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public void setLockManager(String lockManager);

    /**
     * Create a new instance of the {@link LockManager}.
     */
    public LockManager newLockManagerInstance();

    /**
     * The {@link RemoteCommitProvider} to use.
     */
    public String getRemoteCommitProvider();

    /**
     * The {@link RemoteCommitProvider} to use.
     */
    public void setRemoteCommitProvider(String remoteProvider);

    /**
     * Create a new instance of the {@link RemoteCommitProvider}.
     */
    public RemoteCommitProvider newRemoteCommitProviderInstance();

    /**
     * A string representing the mechanism used to manage transaction commit
     * and rollback, either local or managed.
     */
    public String getTransactionMode();

    /**
     * A string representing the mechanism used to manage transaction commit
     * and rollback, either local or managed.
     */
    public void setTransactionMode(String transactionMode);

    /**
     * Returns true if the transaction mode is managed, false if it
     * is local.
     */
    public boolean isTransactionModeManaged();

    /**
     * Set whether transactions should be managed or local.
     */
    public void setTransactionModeManaged(boolean managed);

    /**
     * The managed runtime to use when transaction mode is managed. This
     * property can be used to use a different {@link ManagedRuntime}
     * implementation. If set to a non-empty value the specified class will 
     * be instantiated as the ManagedRuntime instance for this PMF. This 
     * class must be publically accessible and implement the appropriate 
     * interface.
     */
    public String getManagedRuntime();

    /**
     * The managed runtime to use when transaction mode is managed. This
     * property can be used to use a different {@link ManagedRuntime}
     * implementation. If set to a non-empty value the specified class will 
     * be instantiated as the ManagedRuntime instance for this PMF. This 
     * class must be publically accessible and implement the appropriate 
     * interface.
     */
    public void setManagedRuntime(String managedRuntime);

    /**
     * Return the {@link ManagedRuntime} instance.
     */
    public ManagedRuntime getManagedRuntimeInstance();

    /**
     * Set the {@link ManagedRuntime}.
     */
    public void setManagedRuntime(ManagedRuntime managedRuntime);

    /**
     * The {@link ProxyManager} to use. This property can be used to
     * override the default proxy manager with an instance of any class
     * that implements the {@link ProxyManager} interface.
     */
    public String getProxyManager();

    /**
     * The {@link ProxyManager} to use. This property can be used to
     * override the default proxy manager with an instance of any class
     * that implements the {@link ProxyManager} interface.
     */
    public void setProxyManager(String proxyManager);

    /**
     * Return the {@link ProxyManager} instance.
     */
    public ProxyManager getProxyManagerInstance();

    /**
     * Set the {@link ProxyManager} to use.
     */
    public void setProxyManager(ProxyManager proxyManager);

    /**
     * The properties used to configure the data store connections.
     */
    public String getConnectionProperties();

    /**
     * The properties used to configure the data store connections.
     */
    public void setConnectionProperties(String connectionProperties);

    /**
     * Properties in the format <code>name=value</code> used to
     * configure the connection factory.
     */
    public String getConnectionFactoryProperties();

    /**
     * Properties in the format <code>name=value</code> used to
     * configure the connection factory.
     */
    public void setConnectionFactoryProperties(String cfgProps);

    /** 
     * The username for a dataSource2.
     */
    public String getConnection2UserName();

    /** 
     * The username for a dataSource2.
     */
    public void setConnection2UserName(String userName2);

    /** 
     * The password for a dataSource2.
     */
    public String getConnection2Password();

    /** 
     * The password for a dataSource2.
     */
    public void setConnection2Password(String password2);

    /** 
     * The url for a dataSource2.
     */
    public String getConnection2URL();

    /** 
     * The url for a dataSource2.
     */
    public void setConnection2URL(String url2);

    /** 
     * The driver for a dataSource2.
     */
    public String getConnection2DriverName();

    /** 
     * The driver for a dataSource2.
     */
    public void setConnection2DriverName(String driver2);

    /**
     * The properties used to configure the secondary data store
     * connections.
     */
    public String getConnection2Properties();

    /**
     * The properties used to configure the secondary data store
     * connections.
     */
    public void setConnection2Properties(String connection2Properties);

    /**
     * Properties in the format <code>name=value</code> used to
     * configure the secondary connection factory.
     */
    public String getConnectionFactory2Properties();

    /**
     * Properties in the format <code>name=value</code> used to
     * configure the secondary connection factory.
     */
    public void setConnectionFactory2Properties(String cfgProps);

    /**
     * Property to configure whether ids are copied on makePersistent.
     */
    public boolean getCopyObjectIds();

    /**
     * Property to configure whether ids are copied on makePersistent.
     */
    public void setCopyObjectIds(boolean copy);

    /**
     * Property to configure whether ids are copied on makePersistent.
     */
    public void setCopyObjectIds(Boolean copyObjectIds);

    /**
     * <p>Property to configure what kind of PMF to use; equal to the
     * javax.jdo.PersistenceManagerFactoryClass property.</p>
     */
    public String getPersistenceManagerFactoryClass();

    /**
     * Set the implementation of the factory to use.
     */
    public void setPersistenceManagerFactoryClass(String cls);

    /**
     * [User] <code>true</code> (default) to optimistically compare data
     * store values on flush, <code>false</code> to lock rows.
     */
    public boolean getOptimistic();

    /**
     * [User] <code>true</code> (default) to optimistically compare data
     * store values on flush, <code>false</code> to lock rows.
     */
    public void setOptimistic(boolean optimistic);

    /**
     * [User] <code>true</code> (default) to optimistically compare data
     * store values on flush, <code>false</code> to lock rows.
     */
    public void setOptimistic(Boolean optimistic);

    /**
     * [User] <code>true</code> to retain field values after commit, <code>false</code> 
     * (default) to clear values. 
     */
    public boolean getRetainValues();

    /**
     * [User] <code>true</code> to retain field values after commit, <code>false</code> 
     * (default) to clear values. 
     */
    public void setRetainValues(boolean retainValues);

    /**
     * [User] <code>true</code> to retain field values after commit, <code>false</code> 
     * (default) to clear values. 
     */
    public void setRetainValues(Boolean retainValues);

    /**
     * [User] <code>true</code> to restore field values after rollback, <code>false</code> 
     * (default) to default clear values. 
     */
    public boolean getRestoreValues();

    /**
     * [User] <code>true</code> to restore field values after rollback, <code>false</code> 
     * (default) to default clear values. 
     */
    public void setRestoreValues(boolean restoreValues);

    /**
     * [User] <code>true</code> to restore field values after rollback, <code>false</code> 
     * (default) to default clear values. 
     */
    public void setRestoreValues(Boolean restoreValues);

    /**
     * [User] <code>true</code> to load instances from cache only, <code>false</code> 
     * (default) to load from database as needed.
     */
    public boolean getIgnoreCache();

    /**
     * [User] <code>true</code> to load instances from cache only, <code>false</code> 
     * (default) to load from database as needed.
     */
    public void setIgnoreCache(boolean ignoreCache);

    /**
     * [User] <code>true</code> to load instances from cache only, <code>false</code> 
     * (default) to load from database as needed.
     */
    public void setIgnoreCache(Boolean ignoreCache);

    /**
     * [User] <code>true</code> to read non-transactional instances from the 
     * database as needed, <code>false</code> (default) to only read from cache.
     */
    public boolean getNontransactionalRead();

    /**
     * [User] <code>true</code> to read non-transactional instances from the 
     * database as needed, <code>false</code> (default) to only read from cache.
     */
    public void setNontransactionalRead(boolean nontransactionalRead);

    /**
     * [User] <code>true</code> to read non-transactional instances from the 
     * database as needed, <code>false</code> (default) to only read from cache.
     */
    public void setNontransactionalRead(Boolean nontransactionalRead);

    /**
     * [User] <code>true</code> to allow writing non-transactional instances 
     * to the datastore, <code>false</code> (default) to throw a JDOFatalUserException 
     * if nontransactional writes are attempted.
     */
    public boolean getNontransactionalWrite();

    /**
     * [User] <code>true</code> to allow writing non-transactional instances 
     * to the datastore, <code>false</code> (default) to throw a JDOFatalUserException 
     * if nontransactional writes are attempted.
     */
    public void setNontransactionalWrite(boolean nontransactionalWrite);

    /**
     * [User] <code>true</code> to allow writing non-transactional instances 
     * to the datastore, <code>false</code> (default) to throw a JDOFatalUserException 
     * if nontransactional writes are attempted.
     */
    public void setNontransactionalWrite(Boolean nontransactionalWrite);

    /**
     * [User] <code>true</code> to indicate that this broker will be used
     * by multiple threads concurrently, <code>false</code> (default)
     * otherwise. Typically, only servers and other complex multi-threaded
     * systems need to set this to <code>true</code>. 
     */
    public boolean getMultithreaded();

    /**
     * [User] <code>true</code> to indicate that this broker will be used
     * by multiple threads concurrently, <code>false</code> (default)
     * otherwise. Typically, only servers and other complex multi-threaded
     * systems need to set this to <code>true</code>. 
     */
    public void setMultithreaded(boolean multithreaded);

    /**
     * [User] <code>true</code> to indicate that this broker will be used
     * by multiple threads concurrently, <code>false</code> (default)
     * otherwise. Typically, only servers and other complex multi-threaded
     * systems need to set this to <code>true</code>. 
    */ 
    public void setMultithreaded(Boolean multithreaded);

    /**
     * The JDO 2 mapping name (<code>javax.jdo.option.Mapping</code>).
     */
    public String getMapping();

    /**
     * The JDO 2 mapping name (<code>javax.jdo.option.Mapping</code>).
     */
    public void setMapping(String mapping);

    /**
     * The JDO 2 option <code>javax.jdo.option.DetachAllOnCommit</code>.
     */
    public boolean getDetachAllOnCommit();

    /**
     * The JDO 2 option <code>javax.jdo.option.DetachAllOnCommit</code>.
     */
    public void setDetachAllOnCommit(boolean detach);

    /** 
     * The username for the dataSource.
     */
    public String getConnectionUserName();

    /** 
     * The username for the dataSource.
     */
    public void setConnectionUserName(String userName);

    /** 
     * The password for the dataSource.
     */
    public String getConnectionPassword();

    /** 
     * The password for the dataSource.
     */
    public void setConnectionPassword(String password);

    /** 
     * The url for the dataSource.
     */
    public String getConnectionURL();

    /** 
     * The url for the dataSource.
     */
    public void setConnectionURL(String url);

    /** 
     * The driver for the dataSource.
     */
    public String getConnectionDriverName();

    /** 
     * The driver for the dataSource.
     */
    public void setConnectionDriverName(String driverName);

    /**
     * The name of the connection factory to use.
     */
    public String getConnectionFactoryName();

    /**
     * The name of the connection factory to use.
     */
    public void setConnectionFactoryName(String connectionFactoryName);

    /**
     * The connection factory to use, set via the API.
     */
    public Object getConnectionFactory();

    /**
     * The connection factory to use, set via the API.
     */
    public void setConnectionFactory(Object connectionFactory);

    /**
     * The name of the secondary connection factory to use.
     */
    public String getConnectionFactory2Name();

    /**
     * The name of the secondary connection factory to use.
     */
    public void setConnectionFactory2Name(String connectionFactoryName);

    /**
     * The secondary connection factory to use, set via the API.
     */
    public Object getConnectionFactory2();

    /** 
     * The secondary connection factory to use, set via the API.
     */
    public void setConnectionFactory2(Object connectionFactory2);

    /**
     * [User] What type of eager fetching, if any, should be performed
     * in queries.
     */
    public String getEagerFetchMode();

    /**
     * [User] What type of eager fetching, if any, should be performed
     * in queries.
     */
    public void setEagerFetchMode(String eagerFetchMode);

    /**
     * [User] The eager fetch mode as a constant.
     */ 
    public int getEagerFetchModeConstant();

    /**
     * [User] What type of eager fetching, if any, should be performed
     * in queries.
     */
    public void setEagerFetchMode(int eagerFetchMode);

    /**
     * [User] The number of objects to fetch at a time when executing queries.
     */
    public int getFetchBatchSize();

    /**
     * [User] The number of objects to fetch at a time when executing queries.
     */
    public void setFetchBatchSize(int fetchBatchSize);
    /**
     * [User] The number of objects to fetch at a time when executing queries.
     */
    public void setFetchBatchSize(Integer fetchBatchSize);

    /**
     * [User] The fetch groups to use.
     */
    public String getFetchGroups();

    /**
     * The fetch groups to use.
     */
    public void setFetchGroups(String fetchGroups);

    /**
     * The fetch groups list.
     */
    public String[] getFetchGroupsList();

    /**
     * The fetch groups list.
     */
    public void setFetchGroups(String[] fetchGroups);

    /**
     * [User] Whether changes in an existing transaction are to be flushed
     * before a query is performed.
     */
    public String getFlushBeforeQueries();

    /**
     * [User] Whether changes in an existing transaction are to be flushed
     * before a query is performed.
     */
    public void setFlushBeforeQueries(String flushBeforeQueries);

    /**
     * [User] Whether changes in an existing transaction are to be flushed
     * before a query is performed, as a constant.
     */
    public int getFlushBeforeQueriesConstant();

    /**
     * [User] Whether changes in an existing transaction are to be flushed
     * before a query is performed.
     */
    public void setFlushBeforeQueries(int flushBeforeQueries);

    /**
     * [User] The number of milliseconds to wait for a lock to be acquired.
     */
    public int getLockTimeout();

    /**
     * [User] The number of milliseconds to wait for a lock to be acquired.
     */
    public void setLockTimeout(int lockTimeout);

    /**
     * [User] The number of milliseconds to wait for a lock to be acquired.
     */
    public void setLockTimeout(Integer lockTimeout);

    /**
     * [User] The level of database-specific read lock acquired by Kodo.
     */
    public String getReadLockLevel();

    /**
     * [User] The level of database-specific read lock acquired by Kodo.
     */
    public void setReadLockLevel(String readLockLevel);

    /**
     * [User] The read lock level as a constant.
     */ 
    public int getReadLockLevelConstant();

    /**
     * [User] The level of database-specific read lock acquired by Kodo.
     */
    public void setReadLockLevel(int readLockLevel);

    /**
     * [User] The level of database-specific write lock acquired by Kodo in
     * transactional operations.
     */
    public String getWriteLockLevel();

    /**
     * [User] The level of database-specific write lock acquired by Kodo in
     * transactional operations.
     */
    public void setWriteLockLevel(String writeLockLevel);

    /**
     * [User] The write lock level as a constant.
     */ 
    public int getWriteLockLevelConstant();

    /**
     * [User] The level of database-specific write lock acquired by Kodo in
     * transactional operations.
     */
    public void setWriteLockLevel(int writeLockLevel);

    /**
     * [User] Whether Kodo should restore mutable values.
     */
    public boolean getRestoreMutableValues();

    /**
     * [User] Whether Kodo should restore mutable values.
     */
    public void setRestoreMutableValues(boolean restoreMV);

    /**
     * [User] Whether Kodo should restore mutable values.
     */
    public void setRestoreMutableValues(Boolean restoreMV);

    /**
     * [User] Whether to retain the field values that are necessary for
     * the optimistic lock.
     */
    public void setRetainValuesInOptimistic(boolean retainValuesInOptimistic);

    /**
     * [User] Whether to retain the field values that are necessary for
     * the optimistic lock.
     */
    public boolean getRetainValuesInOptimistic();

    /**
     * [User] Whether to retain the field values that are necessary for
     * the optimistic lock.
     */
    public void setRetainValuesInOptimistic(Boolean retainValuesInOptimistic);

    /**
     * [User] Determine when a PersistenceManager should retain its connections.
     */ 
    public String getConnectionRetainMode();

    /**
     * [User] Determine when a PersistenceManager should retain its connections.
     */ 
    public void setConnectionRetainMode(String connRetainMode);

    /**
     * [User] The constant for the mode to determine when a PersistenceManager 
     * should retain its connections. 
     */ 
    public int getConnectionRetainModeConstant();

    /**
     * [User] The constant for the mode to determine when a PersistenceManager 
     * should retain its connections. 
     */ 
    public void setConnectionRetainMode(int connRetainMode);

    /**
     * This property can be used to override the default list of known 
     * {@link FilterListener} classes. If set to a non-empty value the 
     * specified comma separated classes will be instantiated as the 
     * FilterListener instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public String getFilterListeners();

    /**
     * This property can be used to override the default list of known 
     * {@link FilterListener} classes. If set to a non-empty value the 
     * specified comma separated classes will be instantiated as the 
     * FilterListener instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public void setFilterListeners(String filterListeners);

    /**
     * Return the {@link FilterListener} instances.
     */
    public FilterListener[] getFilterListenerInstances();

    /**
     * Set the {@link FilterListener} instances to use via the API.
     */
    public void setFilterListeners(FilterListener[] filterListeners);

    /**
     * This property can be used to override the default list of known 
     * {@link AggregateListener} classes. If set to a non-empty value the 
     * specified comma separated classes will be instantiated as the 
     * AggregateListener instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public String getAggregateListeners();

    /**
     * This property can be used to override the default list of known 
     * {@link AggregateListener} classes. If set to a non-empty value the 
     * specified comma separated classes will be instantiated as the 
     * AggregateListener instances for this PMF. This class must be publically 
     * accessible and implement the appropriate interface.
     */
    public void setAggregateListeners(String aggregateListeners);

    /**
     * Return the {@link AggregateListener} instances.
     */
    public AggregateListener[] getAggregateListenerInstances();

    /**
     * Set the {@link AggregateListener} instances to use via the API.
     */
    public void setAggregateListeners(AggregateListener[] aggregateListeners);

    /**
     * This property can be used to specify all persistent classes manually.
     * If set to a non-empty value the specified comma separated classes
     * will be used as the persistent classes for this PMF.
     */
    public String getPersistentClasses();

    /**
     * This property can be used to specify all persistent classes manually.
     * If set to a non-empty value the specified comma separated classes
     * will be used as the persistent classes for this PMF.
     */
    public void setPersistentClasses(String persistentClasses);

    /**
     * Returns the persistent class names as a list.
     */
    public String[] getPersistentClassesList();

    /**
     * This property can be used to specify all persistent classes manually.
     */
    public void setPersistentClasses(String[] persistentClasses);

    /**
     * Return the PMF's metadata repository.
     */
    public JDOMetaDataRepository getMetaDataRepository();

    /**
     * Set the PMF's meta data repository to use.
     */
    public void setMetaDataRepository(JDOMetaDataRepository metaRepos);

    /**
     * Return the {@link DataCacheManager} associated with this configuration.
     */
    public DataCacheManager getDataCacheManager();

    /**
     * Give this configuration the given {@link DataCacheManager}.
     */
    public void setDataCacheManager(DataCacheManager dataCacheManager);

    /**
     * Return the {@link RemoteCommitEventManager} associated with this
     * configuration.
     */
    public RemoteCommitEventManager getRemoteCommitEventManager();

    /**
     * Give this configuration the given {@link RemoteCommitEventManager}.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager remoteCommitEventManager);

    /**
     * The PersistenceManager server to use.
     */
    public String getPersistenceManagerServer();

    /**
     * The PersistenceManager server to use.
     */
    public void setPersistenceManagerServer(String serverName);

    /**
     * Return the PersistenceManager server {@link Transport}.
     */
    public Transport getPersistenceManagerServerInstance();

    /**
     * Set the PersistenceManager server {@link Transport}.
     */
    public void setPersistenceManagerServer(Transport server);

    /**
     * Return the MBean server for this configuration.
     */
    public MBeanServer getMBeanServer();

    /**
     * The remote JMX adaptor to load.
     */
    public void setRemoteJMXAdaptor(String adaptor);

    /**
     * The remote JMX adaptor to load.
     */
    public String getRemoteJMXAdaptor();

    /**
     * The JMX interface to load.
     */
    public void setJMXInterface(String jmxInterface);

    /**
     * The JMX interface to load.
     */
    public String getJMXInterface();

    /**
     * Set the JMX strategy to use for working with MBean servers.
     */
    public void setMBeanServerStrategy(String mBeanServerStrategy);

    /**
     * The JMX strategy to use for working with MBean servers.
     */
    public String getMBeanServerStrategy();

    /**
     * Return the {@link KodoTimeWatchManager} for this configuration.
     */
    public KodoTimeWatchManager getTimeWatchManager();

    /**
     * Set the {@link KodoProfilingAgent} implementation.
     */
    public void setProfilingAgent(String profilingAgent);

    /**
     * Return the {@link KodoProfilingAgent} instance.
     */
    public KodoProfilingAgent getProfilingAgentInstance();

    /**
     * The {@link KodoProfilingAgent} implementation.
     */
    public String getProfilingAgent();

    /**
     * The interface by which the admin will attempt to connect to 
     * remote JMX agents.
     */
    public void setProfilingInterface(String profilingInterface);

    /**
     * The interface by which the admin will attempt to connect to 
     * remote JMX agents.
     */
    public String getProfilingInterface();

    /**
     * Set this to a {@link com.belridex.profile.ProfilingHelper}
     * class name to substitute a custom helper.
     */
    public void setProfilingHelper(String profilingHelper);

    /**
     * The {@link com.belridex.profile.ProfilingHelper} class name.
     */
    public String getProfilingHelper();

    /**
     * Returns the {@link ProfilingHelper} instance.
     */
    public ProfilingHelper getProfilingHelperInstance();

    /**
     * The names of the MBeans to bind, formatted as
     * <code>Name,Name</code>.
     */
    public void setMBeans(String mBeansString);

    /**
     * The names of the MBeans to bind, formatted as
     * <code>Name,Name</code>.
     */
    public String getMBeans();

    /**
     * The logging setting.
     */
    public void setLog(String bool);

    /**
     * The logging setting.
     */
    public String getLog();
}
