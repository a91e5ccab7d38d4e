/*
 * Holds the candidate class, the candidate extent or collection, and the declaration strings of a
 * JDO-style query, and turns them into executors that subclasses supply. Each setter trims its
 * input under the query lock and drops the current compilation when a value changes. Compiling
 * parses the strings into a Compilation, binds type names to classes, and may share the result
 * through the manager's compilation cache, keyed by those strings and the registered listeners.
 * Execution chooses in-memory or datastore evaluation, may flush first, and returns either a
 * single object or a result list that is tracked until closed. When there are several candidate
 * metadatas, a merged executor combines one executor per metadata and can order the merged rows
 * with a field comparator.
 */
package kodo.query;

import com.belridex.log.Log;
import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentProvider;
import com.belridex.profile.ProfilingCapable;
import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.MergedResultObjectProvider;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;
import serp.util.Maps;
import serp.util.ReferenceCollection;
import serp.util.Strings;
import serp.util.ThreadLock;

/**
 * Subclasses supply the language, the two support flags and the two executor factories. Locking,
 * profiling events, parsing, binding and compilation caching are all handled here.
 */
public abstract class AbstractQuery
    implements KodoQuerySPI, ProfilingCapable
{
    /**
     * Modes for internalCompile: memory and datastore also build and return the matching executor,
     * while parse only fills the Compilation and returns null.
     */
    private static final int COMPILE_MEMORY = 0;
    private static final int COMPILE_DATASTORE = 1;
    private static final int COMPILE_PARSE = 2;

    /**
     * Shared empty results that the getters return when a declaration is unset, so callers get
     * empty arrays instead of null.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    private static Localizer _loc = Localizer.forPackage
        (AbstractQuery.class);

    /**
     * Transient, so a deserialized query has no manager; assertNotSerialized reports that before
     * compiling or executing.
     */
    private final transient KodoPersistenceManagerSPI _pm;
    /**
     * Configuration-supplied map from CompilationKey to Compilation; when it is null, every query
     * parses on its own.
     */
    private final transient Map _compCache;
    /**
     * Loader used to resolve declared type names. toClass fills it lazily, and it is reset to null
     * whenever the candidate class changes.
     */
    private transient ClassLoader _loader = null;
    /**
     * Guards query state only when the manager is multithreaded or absent; see lock.
     */
    private final ThreadLock _lock = new ThreadLock();
    private Class _class = null;
    private boolean _subclasses = true;
    private String _filter = null;

	private String _imports = null;
	private String _parameters = null;
	private String _variables = null;
	private String _ordering = null;
	private String _result = null;
	/**
	 * Current parse result. Null means the strings must be parsed again, or fetched from the
	 * cache, before use.
	 */
	private transient Compilation _compiled = null;
	/**
	 * The candidate collection and the extent are alternative sources: setting one non-null clears
	 * the other, and a non-null collection forces in-memory execution.
	 */
	private transient Collection _collection = null;
	private transient KodoExtent _extent = null;
	/**
	 * Both listener collections feed the compilation key, so registering a listener drops the
	 * current compilation.
	 */
	private Collection _filtListeners = null;
	private Collection _aggListeners = null;
	private FetchConfiguration _fc = null;
	private boolean _ignoreCache = false;
	/**
	 * Tri-state: null means never set, which lets an aggregate query return its bare value, as
	 * executeWithMap shows.
	 */
	private Boolean _unique = null;
	private Class _resultClass = null;
	/**
	 * Result lists handed out by executeWithMap, kept so that closeAll and close can release them.
	 */
	private final transient Collection _resultLists =
		new ReferenceCollection(2);

	/**
	 * Construct a query associated with <code>pm</code>.
	 */
	public AbstractQuery(KodoPersistenceManager pm) {
		this(pm, null);
	}

	/**
	 * Construct a query associated with <code>pm</code>, initialized
	 * with the settings from <code>template</code>.
	 */
	public AbstractQuery(KodoPersistenceManager pm, Object template) {
		// The cast requires the manager to also implement the SPI. The fetch configuration is
		// cloned so that changes made on the query do not reach the manager's own.
		_pm = (KodoPersistenceManagerSPI) pm;
		_compCache = pm.getConfiguration().getQueryCompilationCacheInstance();
		_fc = (FetchConfiguration) pm.getFetchConfiguration().clone();
		if (template == null)
			return;

		// Only the declaration strings, flags, result class, fetch settings and listeners are
		// copied. The candidate collection, extent and compilation start empty and are rebuilt on
		// first use.
		AbstractQuery query = (AbstractQuery) template;
		_class = query._class;
		_subclasses = query._subclasses;
		_filter = query._filter;
		_imports = query._imports;
		_parameters = query._parameters;
		_variables = query._variables;
		_ordering = query._ordering;
		_result = query._result;
		_ignoreCache = query._ignoreCache;
		_unique = query._unique;
		_resultClass = query._resultClass;
        // Overlays the template's fetch settings onto the clone taken from the manager.
        _fc.copy(query._fc);
        // The listener collections are copied, so registering a listener on either query leaves
        // the other unchanged.
        if (query._filtListeners != null)
            _filtListeners = new ArrayList(query._filtListeners);
        if (query._aggListeners != null)
            _aggListeners = new ArrayList(query._aggListeners);
	}

	public PersistenceManager getPersistenceManager() {
		return _pm;
	}

	/**
	 * Resets the subclass flag to true and clears the loader, so the next compile resolves type
	 * names against the new class.
	 */
	public void setClass(Class candidateClass) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        // When the manager supplies a profiling agent, an enter event is sent before locking and
        // an exit event in the outer finally. The pair is therefore emitted even when assertOpen
        // or the body throws; the same pattern repeats in the other profiled methods.
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "Class: "+candidateClass;
                mii = new MethodInfoImpl("Query.setClass (Class pcClass)", 
                    mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            lock();
            try {
                assertOpen();
                _class = candidateClass;
                _subclasses = true;
                _loader = null;
                invalidateCompilation();
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	/**
	 * A non-null collection replaces the extent, while null keeps any extent. The compilation is
	 * kept because neither candidate source is part of the compilation key.
	 */
	public void setCandidates(Collection candidateCollection) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "";
                mii = new MethodInfoImpl("Query.setCandidates (Collection" +
                    " cln)", mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            lock();
            try {
                assertOpen();
                _collection = candidateCollection;
                if (_collection != null)
                    _extent = null;
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	public void setCandidates(Extent candidateExtent) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "";
                mii = new MethodInfoImpl("Query.setCandidates (Extent ext)", 
                    mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            lock();
            try {
                assertOpen();
                // Passing the current extent is a no-op; this includes passing null when no extent
                // is set.
                if (candidateExtent == _extent)
                    return;

                // Clearing the extent leaves the candidate collection, the class and the
                // compilation untouched.
                if (candidateExtent == null) {
                    _extent = null;
                    return;
                }

                // Adopting an extent takes over its candidate class and subclass flag. The
                // compilation is dropped only if either one differs, so an extent over the same
                // class with subclasses keeps the parsed query.
                _extent = (KodoExtent) candidateExtent;
                _collection = null;
                boolean invalidate = false;
                if (((Extent) _extent).getCandidateClass() != _class) {
                    _class = ((Extent) _extent).getCandidateClass();
                    _loader = null;
                    invalidate = true;
                }
                if (((Extent) _extent).hasSubclasses() != _subclasses) {
                    _subclasses = ((Extent) _extent).hasSubclasses();
                    invalidate = true;
                }
                if (invalidate)
                    invalidateCompilation();
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	public void setFilter(String filter) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "Filter: "+filter;
                mii = new MethodInfoImpl("Query.setFilter (String filter)", 
                    mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            // A blank filter or the literal "true" is stored as null. For example, "  true " trims
            // to "true" and becomes null, so it equals an unset filter and does not trigger
            // recompilation.
            if (filter != null) {
                filter = filter.trim();
                if (filter.length() == 0 || "true".equals(filter))
                    filter = null;
            }
            lock();
            try {
                assertOpen();
                if (!StringUtils.equals(filter, _filter)) {
                    _filter = filter;
                    invalidateCompilation();
                }
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

    public Boolean getUnique() {
        return _unique;
    }

	/**
	 * Stored as a Boolean constant so that the unset state stays distinct from an explicit false;
	 * executeWithMap compares it by identity with Boolean.TRUE.
	 */
	public void setUnique(boolean unique) {
		lock();
		try {
			assertOpen();
			_unique = (unique) ? Boolean.TRUE : Boolean.FALSE;
		} finally {
			unlock();
		}
	}

	/**
	 * An empty result is stored as null. A change invalidates the compilation because the result
	 * expressions and aliases are parsed into it.
	 */
	public void setResult(String result) {
		if (result != null) {
			result = result.trim();
			if (result.length() == 0)
				result = null;
		}

		lock();
		try {
			assertOpen();
			if (!StringUtils.equals(result, _result)) {
				_result = result;
				invalidateCompilation();
			}
		} finally {
			unlock();
		}
	}

    /**
     * The result class is not part of the compilation key, so changing it keeps the current
     * compilation.
     */
    public void setResultClass(Class cls) {
        lock();
        try {
            assertOpen();
            _resultClass = cls;
        } finally {
            unlock();
        }
    }

    /**
     * Grouping is not supported; only an empty grouping is accepted.
     */
    public void setGrouping(String grouping) {
        if (grouping != null && grouping.trim().length() > 0)
            throw new UnsupportedOptionException(_loc.get("unsupported",
                "setGrouping"));
    }

    /**
     * Ranges are not supported; only the full range is accepted.
     */
    public void setRange(long start, long end) {
        // Only start 0 with end Long.MAX_VALUE passes; any other pair throws.
        if (start != 0 || end != Long.MAX_VALUE)
            throw new UnsupportedOptionException(_loc.get("unsupported",
                "setRange"));
    }

    /**
     * Ranges are not supported; only an empty range is accepted.
     */
    public void setRange(String range) {
        if (range != null && range.trim().length() > 0)
            throw new UnsupportedOptionException(_loc.get("unsupported",
                "setRange"));
    }

    /**
     * No query extension is recognised; as JDO allows, unknown extensions
     * are ignored.
     */
    public void addExtension(String key, Object value) {
    }

    /**
     * No query extension is recognised; as JDO allows, unknown extensions
     * are ignored.
     */
    public void setExtensions(Map extensions) {
    }

    /**
     * Fetch plans are not supported; see {@link #getFetchConfiguration}.
     */
    public FetchPlan getFetchPlan() {
        throw new UnsupportedOptionException(_loc.get("unsupported",
            "getFetchPlan"));
    }

    /**
     * Runs the query and deletes whatever it returns; deleteResult decides how single and list
     * results are counted.
     */
    public long deletePersistentAll() {
        return deleteResult(execute());
    }

    public long deletePersistentAll(Object[] params) {
        return deleteResult(executeWithArray(params));
    }

    public long deletePersistentAll(Map params) {
        return deleteResult(executeWithMap(params));
    }

    /**
     * Delete the objects of the given query result, returning their number.
     */
    private long deleteResult(Object result) {
        // A null result, such as a unique query matching nothing, deletes nothing and returns 0.
        if (result == null)
            return 0;
        Collection objs;
        if (result instanceof Collection) {
            // The list is copied before the result is closed, so the objects remain available for
            // deletion. close acts only on result lists that this query tracks.
            objs = new ArrayList((Collection) result);
            close(result);
        } else
            objs = Collections.singleton(result);
        ((PersistenceManager) _pm).deletePersistentAll(objs);
        return objs.size();
    }

    /**
     * Unmodifiable queries are not supported.
     */
    public void setUnmodifiable() {
        throw new UnsupportedOptionException(_loc.get("unsupported",
            "setUnmodifiable"));
    }

    public boolean isUnmodifiable() {
        return false;
    }

	/**
	 * Imports are separated by semicolons, as in "import a.b.C; import d.*"; populateCompilation
	 * keeps the second word of each pair.
	 */
	public void declareImports(String imports) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "Parameters: "+imports;
                mii = new MethodInfoImpl("Query.declareImports (String imports)", 
                    mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            if (imports != null) {
                imports = imports.trim();
                if (imports.length() == 0)
                    imports = null;
            }
            lock();
            try {
                assertOpen();
                if (!StringUtils.equals(imports, _imports)) {
                    _imports = imports;
                    invalidateCompilation();
                }
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	/**
	 * Variables are type-name pairs separated by semicolons, for example "Address a; Phone p".
	 */
	public void declareVariables(String variables) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "Parameters: "+variables;
                mii = new MethodInfoImpl("Query.declareVariables (String" +
                    " variables)", mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            if (variables != null) {
                variables = variables.trim();
                if (variables.length() == 0)
                    variables = null;
            }
            lock();
            try {
                assertOpen();
                if (!StringUtils.equals(variables, _variables)) {
                    _variables = variables;
                    invalidateCompilation();
                }
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	/**
	 * Parameters are type-name pairs separated by commas, for example "String name, int age".
	 * Their order fixes the positions used by executeWithArray.
	 */
	public void declareParameters(String parameters) {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "Parameters: "+parameters;
                mii = new MethodInfoImpl("Query.declareParameters (String" +
                    " parameters)", mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            if (parameters != null) {
                parameters = parameters.trim();
                if (parameters.length() == 0)
                    parameters = null;
            }
            lock();
            try {
                assertOpen();
                if (!StringUtils.equals(parameters, _parameters)) {
                    _parameters = parameters;
                    invalidateCompilation();
                }
            } finally {
                unlock();
            }
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
	}

	/**
	 * Ordering is expression-direction pairs separated by commas, for example "name ascending, age
	 * descending".
	 */
	public void setOrdering(String ordering) {
		if (ordering != null) {
			ordering = ordering.trim();
			if (ordering.length() == 0)
				ordering = null;
		}

		lock();
		try {
			assertOpen();
			if (!StringUtils.equals(ordering, _ordering)) {
				_ordering = ordering;
				invalidateCompilation();
			}
		} finally {
			unlock();
		}
	}

	public void setIgnoreCache(boolean flag) {
		lock();
		try {
			assertOpen();
			_ignoreCache = flag;
		} finally {
			unlock();
		}
	}

	public boolean getIgnoreCache() {
		assertOpen();
		return _ignoreCache;
	}

	/**
	 * Compiles for datastore execution when the subclass supports it, and otherwise for in-memory
	 * execution, so declaration errors surface before execute.
	 */
	public void compile() {
		lock();
		try {
			assertOpen();
			if (supportsDataStoreExecution())
				compileForDataStore();
			else
				compileForInMemory();
		} finally {
			unlock();
		}
	}

	/**
	 * Parses and binds declarations without building an executor. The getters and executeWithArray
	 * use it to read parameter names, ordering and result expressions.
	 */
	private Executor compileForParse() {
		return internalCompile(COMPILE_PARSE);
	}

	/**
	 * Datastore counterpart of compileForInMemory. Both report profiling events under the public
	 * compile name.
	 */
	private Executor compileForDataStore() {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "";
                mii = new MethodInfoImpl("Query.compile ()", mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            return internalCompile(COMPILE_DATASTORE);
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
    }

	private Executor compileForInMemory() {
        MethodInfoImpl mii = null;
        ProfilingAgent agent = null;
        if (_pm != null) {
            agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
            if (agent != null) {
                String mPara = "";
                mii = new MethodInfoImpl("Query.compile ()", mPara);
                agent.handleEvent(new MethodEnterEvent(_pm,mii));
            }
        }
        try {
            return internalCompile(COMPILE_MEMORY);
        } finally {
            if (agent != null) {
                agent.handleEvent(new MethodExitEvent(_pm,mii));
            }
        }
    }

	/**
	 * Reuses _compiled when present, otherwise looks it up in the shared cache, otherwise parses,
	 * checks that no name is both a parameter and a variable, and binds type names to classes. The
	 * executor for the requested mode is then built lazily and kept on the compilation; parse mode
	 * returns null.
	 */
	private Executor internalCompile(int mode) {
		assertNotSerialized();
		assertOpen();
		assertCandidateClass();
		try {
			// first try to use the cache if we don't have a compiled
			// query yet
			CompilationKey key = null;
			// The cache is consulted only when there is no current compilation. On the path where
			// _compiled already exists, key stays null and nothing is put back.
			if (_compiled == null && _compCache != null) {
				key = this.newCompilationKey();
				this.populateCompilationKey(key);
				_compiled = (Compilation) _compCache.get(key);
			}

			boolean cache = false;
			if (_compiled == null) {
				_compiled = this.newCompilation();
				this.populateCompilation(_compiled);
				// The namespace check runs before binding. Binding then replaces type name strings
				// with Class objects inside the parameter and variable maps.
				assertNamespaces(_compiled.parameters, _compiled.variables);
				this.bindParameters(_compiled.parameters);
				this.bindVariables(_compiled.variables);
				cache = true;
			}

			Executor exec = null;
			if (mode == COMPILE_MEMORY) {
				// Each mode's executor is created once per compilation, so a compilation taken
				// from the cache may already carry one.
				if (_compiled.memory == null)
					_compiled.memory = createExecutor(true);
				exec = _compiled.memory;
			} else if (mode == COMPILE_DATASTORE) {
				if (_compiled.datastore == null)
					_compiled.datastore = createExecutor(false);
				exec = _compiled.datastore;
			}

			// Only freshly parsed compilations are stored; a cache hit is not put again.
			if (cache && _compCache != null)
				_compCache.put(key, _compiled);
			return exec;
		} catch (JDOException je) {
			throw je;
		} catch (RuntimeException re) {
			throw new FatalInternalException(re.toString(), re);
		}
	}

	/**
	 * Return an executor for this query. Check the repository to find
	 * all the possible subclasses that we must execute against.
	 */
	private Executor createExecutor(boolean inMem) {
		// find the metadatas of the candidate class and, if included,
		// its subclasses; more than one yields a merged executor
		JDOMetaDataRepository repos = ((KodoPersistenceManager) _pm)
			.getConfiguration().getMetaDataRepository();
		ClassMetaData[] metas = repos.getMetaDatas(_class, _subclasses,
            ((KodoPersistenceManager)_pm).getClassLoader(), false);
		// Exactly one metadata gets a plain executor. Zero or several get a MergedExecutor, which
		// returns an empty provider when it holds no executors.
		if (metas.length == 1) {
			if (inMem)
				return newInMemoryExecutor(metas[0], _subclasses);
			else
				return newDataStoreExecutor(metas[0], _subclasses);
		}

		// Each per-metadata executor still receives the query's subclass flag.
		Executor[] es = new Executor[metas.length];
		for (int i = 0; i < es.length; i++) {
			if (inMem)
				es[i] = newInMemoryExecutor(metas[i], _subclasses);
			else
				es[i] = newDataStoreExecutor(metas[i], _subclasses);

		}
		return new MergedExecutor(es);
	}

	/**
	 * Invalidate this query's compilation information. Intended to be
	 * called by methods that change the query parameters, either directly
	 * or by the user.
	 */
	protected void invalidateCompilation() {
		// Only the local compilation is dropped; entries in the shared cache stay, because they
		// are keyed by the query strings and own listeners and remain valid for those.
		_compiled = null;
	}

	/**
	 * Populate the given compilation key.
	 */
	protected void populateCompilationKey(CompilationKey key) {
		// Including the runtime query class keeps compilations of different AbstractQuery
		// subclasses apart, even when their strings match.
		key.queryClass = this.getClass();
		key.candidateClass = _class;
		key.subclasses = _subclasses;
		key.imports = _imports;
		key.filter = _filter;
		key.parameters = _parameters;
		key.variables = _variables;
		key.ordering = _ordering;
		key.result = _result;
		// a copy: the key must not change once it is in the cache
		key.listeners = new ArrayList(getFilterListeners());
		// Filter listeners come first, then aggregate listeners, so the same listeners registered
		// in the same order give equal keys.
		key.listeners.addAll(getAggregateListeners());
	}

	/**
	 * Parse the query data and load it into the given structure.
	 */
	protected void populateCompilation(Compilation comp) {
		// parse imports
		List imports = parseDeclaration(_imports, false, "imports");
		// Imports are parsed as word pairs split on semicolons, and only the second word of each
		// pair is kept. For example, "import a.b.C; import d.*" gives {"a.b.C", "d.*"}.
		if (imports != null) {
			comp.imports = new String[imports.size() / 2];
			for (int i = 0; i < imports.size(); i += 2)
				comp.imports[i / 2] = (String) imports.get(i + 1);
		}

		// parse parameters
		List parameters = parseDeclaration(_parameters, true, "parameters");
		if (parameters != null) {
			// Parameters map name to type name in declaration order. The SequencedHashMap keeps
			// that order for executeWithArray; for example, "String a, int b" gives a to String,
			// then b to int.
			comp.parameters = new SequencedHashMap(parameters.size() / 2, 1);
			for (int i = 0; i < parameters.size(); i += 2)
				comp.parameters.put(parameters.get(i + 1), parameters.get(i));
		}

		// parse variables
		List variables = parseDeclaration(_variables, false, "variables");
        if (variables != null) {
            // Variables map name to type name the same way, but in a HashMap that does not keep
            // declaration order.
            comp.variables = new HashMap(variables.size() / 2, 1);
            for (int i = 0; i<variables.size(); i += 2)
                (comp.variables).put(variables.get(i + 1), variables.get(i));
        }
            
            // parse ordering
            List ordering = parseDeclaration
            (_ordering, true, "ordering");
            // Ordering pairs are an expression followed by a direction. "name ascending, age
            // descending" gives ordering {name, age} and ascending {true, false}; any other
            // direction word throws.
            if (ordering != null) {
                comp.ordering = new String[ordering.size() / 2];
                comp.ascending = new boolean[ordering.size() / 2];
                for (int i = 0; i < ordering.size(); i += 2) {
                    comp.ordering[i / 2] = (String) ordering.get(i);
                    if ("ascending".equals(ordering.get(i + 1)))
                        comp.ascending[i / 2] = true;
                    else if ("descending".equals(ordering.get(i + 1)))
                        comp.ascending[i / 2] = false;
                    else
                        throw new UserException(_loc.get("bad-ordering-dec",
                                ordering.get(i), ordering.get(i +
                                1)));
                }
            }
            
            // parse result
            if (_result != null) {
                // Result expressions are split on commas, and the last " as " in each part
                // separates the alias. For example, "count(x) as c, name" gives results {count(x),
                // name} and aliases {c, name}.
                comp.result = Strings.split(_result, ",", 0);
                comp.aliases = new String[comp.result.length];
                for (int i = 0; i < comp.result.length; i++) {
                    int idx = comp.result[i].lastIndexOf(" as ");
                    if (idx == -1) {
                        comp.result[i] = comp.result[i].trim();
                        comp.aliases[i] = comp.result[i];
                    } else {
                        comp.aliases[i] = comp.result[i]
                            .substring(idx + 4).trim();
                        comp.result[i] = comp.result[i].substring(0, idx)
                            .trim();
                    }
                }
			}
		}

		/**
		 * Parse the given variable declaration. If <code>useCommas</code>
		 * is true, declarations are of the form "Type1 name1, Type2 name2";
             * otherwise they have the form "Type1 name1; Type2 name2".
             *
             * @param decType something like "imports" or "parameters" to indicate
             * the type of declaration we're parsing, to aid in error reporting
             */
            private static List parseDeclaration(String dec, boolean useCommas,
                String decType) {
                // Null or empty input yields null, which leaves the Compilation's empty defaults
                // in place.
                if (dec == null || dec.length() == 0)
                    return null;

                // The wrong separator for this kind of declaration, such as a semicolon in a
                // parameter list, is rejected at once.
                char splitChar = (useCommas) ? ',' : ';';
                char badChar = (useCommas) ? ';' : ',';
                // The sentinel alternates between a space, which ends a type word, and the
                // separator, which ends a name, so words are collected as type, name, type, name.
                char sentinal = ' ';
                int start = 0;
                boolean skipSpace = false;
                List results = new ArrayList(6);
                // Trace for "String a, int b" with commas: the space after String yields "String",
                // the comma yields "a", the following space is skipped, the next space yields
                // "int", and "b" is added after the loop. The result is [String, a, int, b].
                for (int i = 0; i < dec.length(); i++) {
                    char cur = dec.charAt(i);
                    if (cur == badChar)
                        throw new UserException(_loc.get("bad-dec", dec,
                                decType));
                    // Spaces directly after a split advance start instead of ending a word, so "a,
                    // int b" produces no empty words.
                    if (cur == ' ' && skipSpace)
                        start++;
                    else {
                        skipSpace = false;
                        if (cur == sentinal) {
                            sentinal = (sentinal == ' ') ? splitChar : ' ';
                            results.add(dec.substring(start, i).trim());
                            start = i + 1;
                            skipSpace = true;
                        }
                    }
                }

                // The last word has no trailing separator, so it is added here, untrimmed.
                if (start < dec.length())
                    results.add(dec.substring(start));
                // An odd count means a type without a name; for example, "String a, int" gives
                // [String, a, int] and is rejected.
                if (results.isEmpty() || (results.size() % 2) != 0)
                    throw new UserException(_loc.get("bad-dec", dec, decType));
                return results;
            }

		/**
		 * Every execute variant ends in executeWithMap, where null means no parameter values.
		 */
		public Object execute() {
			return this.executeWithMap(null);
		}

		public Object execute(Object param1) {
			return this.executeWithArray(new Object[] { param1 });
		}

		public Object execute(Object param1, Object param2) {
			return this.executeWithArray(new Object[] { param1, param2 });
		}

		public Object execute(Object param1, Object param2, Object param3) {
			return this
				.executeWithArray(new Object[] { param1, param2, param3 });
		}

		public Object executeWithArray(Object[] params) {
			lock();
			try {
				// Without values this behaves like execute(), and assertParams there still reports
				// any declared parameter as unbound.
				if (params == null || params.length == 0)
					return executeWithMap(null);

				// Parsing first supplies the declared names in order. With none declared, any
				// given values are discarded and the query runs without parameters.
				compileForParse();
				if (_compiled.parameters.isEmpty())
					return executeWithMap(null);

				// Values pair with declarations by position, and values beyond the declared count
				// are dropped. With a and b declared and one value v, the map is {a=v}, and
				// assertParams then reports b as unbound.
				int min = Math.min(params.length, _compiled.parameters.size
												   ());
				Map map = new HashMap(min, 1);
				Iterator itr = _compiled.parameters.keySet().iterator();
				for (int i = 0; i < min; i++)
					map.put(itr.next(), params[i]);
				return executeWithMap(map);
			} finally {
				unlock();
			}
		}

		public Object executeWithMap(Map params) {
       
            MethodInfoImpl mii = null;
            ProfilingAgent agent = null;
            
            if (_pm != null) {
                agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
                if (agent != null) {
                    String mPara = "Class: "+_class+"\nFilter: "+_filter;
                    mii = new MethodInfoImpl("Query.execute (...)", mPara);
                    agent.handleEvent(new MethodEnterEvent(_pm,mii));
                }
            }
            
            try {
                lock();
                try {
                    assertNotSerialized();
                    assertOpen();
                    assertCandidateClass();
                    // Validation runs before anything touches the store: the manager must be open,
                    // a candidate class set, every declared parameter given a value, and the
                    // manager's nontransactional read check passed.
                    assertParams(this.getParameterTypes(), params);
                    _pm.assertNontransactionalRead();
                    // From here on params is never null; a query without parameters gets an empty
                    // map.
                    if (params == null)
                        params = Maps.EMPTY_MAP;
                    
                    // ensure we have a valid extent
                    if (_collection == null && _extent == null)
                        _extent = (KodoExtent) ((PersistenceManager) _pm)
                            .getExtent(_class, true);
                    
                    // see if this is an in-memory or a datastore query
                    boolean inMem = !supportsDataStoreExecution()
                        || _collection != null;
                    // Within an active transaction that does not ignore the cache, when a class
                    // this query reads has uncommitted changes, the datastore query either flushes
                    // first so the store sees them, or falls back to evaluation in memory.
                    if (!inMem && !_ignoreCache && 
                        ((Transaction) _pm).isActive() && isAccessPathDirty()) {
                        // see if we can do a smart flush
                        int flush = _fc.getFlushBeforeQueries();
                        // Flushes when the flush setting is 0, or when it is 2, the store manager
                        // already holds a connection and the configuration lists incremental flush
                        // support. Otherwise it logs at info level and switches to in-memory
                        // execution.
                        if (flush == 0 || 
                            (flush == 2
                            && _pm.getStoreManager(false).hasConnection() &&
                            ((KodoPersistenceManager) _pm).getConfiguration()
                            .supportedOptions().contains("kodo.option.IncrementalFlush"))
                            ) {
                            ((KodoPersistenceManager) _pm).flush();
                        } else {
                            Log log = ((KodoPersistenceManager) _pm)
                                .getConfiguration().getLog("kodo.Runtime");
                            if (log.isInfoEnabled())
                                log.info(_loc.get("force-in-mem", _class));
                            inMem = true;
                        }
                    }
                    // Whether in-memory evaluation was forced or chosen, it fails with a user
                    // error if the subclass cannot run in memory.
                    if (inMem && !supportsInMemoryExecution())
                        throw new UserException(_loc.get("cant-exec-inmem",
                            this.getClass()));
                    
                    // get the executor for the candidate class
                    Executor ex = (inMem) ? compileForInMemory() :
                        compileForDataStore();
                    ResultObjectProvider rop = ex.executeQuery(this, params);
                    
                    // unique and aggregate queries return a single result
                    // instead of a result list
                    boolean aggregate = ex.isAggregate(this);
                    // Unique and aggregate results are read at once: the first row, or null when
                    // there is none. It is returned as is unless uniqueness was explicitly set to
                    // false, in which case it is wrapped in a one-element list. So an aggregate
                    // with _unique null returns the value, and with _unique false returns [value].
                    if (_unique == Boolean.TRUE || aggregate) {
                        rop.open();
                        try {
                            Object single = null;
                            if (rop.next())
                                single = rop.getResultObject();
                            if (_unique != Boolean.FALSE)
                                return single;
                            return Arrays.asList(new Object[] { single });
                        } finally {
                            // The provider is closed on every path, since nothing refers to it
                            // after this method.
                            rop.close();
                        }
                    }
                    
                    // All other queries return a result list built by the fetch configuration from
                    // the provider, and that list is tracked for closeAll and close.
                    ResultList res = _fc.newResultList(rop);
                    _resultLists.add(res);
                    return res;
                    
                } catch (JDOException je) {
                    throw je;
                } catch (Exception e) {
                    throw new UserException(e.toString(), e);
                } finally {
                    unlock();
                }
            } finally {
                if (agent != null) {
                    agent.handleEvent(new MethodExitEvent(_pm,mii));
                }
            }
        }

		/**
		 * Return whether the access path to this query is dirty.
		 */
		private boolean isAccessPathDirty() {
			// first see if we have dirty classes
			Collection dirtyClasses = ((KodoPersistenceManager) _pm)
				.getDirtyClasses();
			// With no dirty classes there is nothing the datastore could miss.
			if (dirtyClasses.size() == 0)
				return false;

			// next compare dirty classes to the classes we access
			ClassMetaData[] accessMetas = getAccessPathMetaDatas();
			// An empty access path counts as dirty whenever any class is dirty.
			if (accessMetas.length == 0)
				return true;

			Class accClass;
			// A dirty class matches an accessed type if it is the same class or a subclass of it;
			// for example, accessing Animal while Dog is dirty returns true.
			for (int i = 0; i < accessMetas.length; i++) {
				accClass = accessMetas[i].getDescribedType();
				if (dirtyClasses.contains(accClass))
					return true;
				Iterator dirty = dirtyClasses.iterator();
				while (dirty.hasNext()) {
					if (accClass.isAssignableFrom((Class) dirty.next()))
						return true;
				}
			}
			return false;
		}

		/**
		 * Closes each tracked result list that is not already closed, then forgets them all.
		 * Results of unique or aggregate queries are never tracked and are unaffected.
		 */
		public void closeAll() {
            MethodInfoImpl mii = null;
            ProfilingAgent agent = null;
            if (_pm != null) {
                agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
                if (agent != null) {
                    String mPara = "";
                    mii = new MethodInfoImpl("query.closeAll ()", mPara);
                    agent.handleEvent(new MethodEnterEvent(_pm,mii));
                }
            }
            try {
                lock();
                try {
                    assertOpen();
                    
                    ResultList res;
                    Iterator itr = _resultLists.iterator();
                    while (itr.hasNext()) {
                        res = (ResultList) itr.next();
                        if (!res.isClosed())
                            res.close();
                    }
                    _resultLists.clear();
                } finally {
                    unlock();
                }
            } finally {
                if (agent != null) {
                    agent.handleEvent(new MethodExitEvent(_pm,mii));
                }
            }
        }
        
        /**
         * Matches by identity against tracked lists only; any other object, including a single
         * unique result, is ignored. The loop stops at the first match.
         */
        public void close(Object queryResult) {
            MethodInfoImpl mii = null;
            ProfilingAgent agent = null;
            if (_pm != null) {
                agent = ((ProfilingAgentProvider)_pm).getProfilingAgent();
                if (agent != null) {
                    String mPara = "";
                    mii = new MethodInfoImpl("query.close (Object queryResult)",
                        mPara);
                    agent.handleEvent(new MethodEnterEvent(_pm,mii));
                }
            }
            try {
                lock();
                try {
                    assertOpen();
                    Iterator itr = _resultLists.iterator();
                    while (itr.hasNext()) {
                        if (itr.next() == queryResult) {
                            itr.remove();
                            ResultList res = (ResultList) queryResult;
                            if (!res.isClosed())
                                res.close();
                            break;
                        }
                    }
                } finally {
                    unlock();
                }
            } finally {
                if (agent != null) {
                    agent.handleEvent(new MethodExitEvent(_pm,mii));
                }
            }
        }
        
        public FetchConfiguration getFetchConfiguration() {
            return _fc;
        }
        
        /**
         * Returns the live collection, not a copy, or a shared empty list when no listener has
         * been registered.
         */
        public Collection getFilterListeners() {
            return (_filtListeners == null) ? Collections.EMPTY_LIST :
            _filtListeners;
        }
        
	/**
	 * The identity of the argument is reflected in the results of
	 * <code>getFilterListeners</code>.
	 */
	public void registerListener(FilterListener listener) {
		lock();
		try {
			assertOpen();
			// The collection is created on first registration. Registering changes the compilation
			// key, so the current compilation is dropped.
			if (_filtListeners == null)
				_filtListeners = new LinkedList();
			_filtListeners.add(listener);
			invalidateCompilation();
		} finally {
			unlock();
		}
	}

	public Collection getAggregateListeners() {
		return (_aggListeners == null) ? Collections.EMPTY_LIST :
			   _aggListeners;
	}

	/**
	 * The identity of the argument is reflected in the results of
	 * <code>getAggregateListeners</code>.
	 */
	public void registerListener(AggregateListener listener) {
		lock();
		try {
			assertOpen();
			if (_aggListeners == null)
				_aggListeners = new LinkedList();
			_aggListeners.add(listener);
			invalidateCompilation();
		} finally {
			unlock();
		}
	}

	/**
	 * Creates the extent lazily when neither candidate source is set, or recreates it, keeping its
	 * subclass flag, when its ignore-cache setting no longer matches the query's. Returns null
	 * while a candidate collection is set.
	 */
	public KodoExtent getCandidateExtent() {
		if (_extent == null && _collection == null && _pm != null &&
			_class != null) {
			_extent = (KodoExtent) ((PersistenceManager) _pm).getExtent
															  (_class, true);
			_extent.setIgnoreCache(_ignoreCache);
		} else if (_extent != null
			&& _extent.getIgnoreCache() != _ignoreCache) {
			_extent = (KodoExtent) ((PersistenceManager) _pm).getExtent
															  (_class, ((Extent) _extent).hasSubclasses());
			_extent.setIgnoreCache(_ignoreCache);
		}

		return _extent;
	}

	public Collection getCandidateCollection() {
		return _collection;
	}

	public Class getCandidateClass() {
		return _class;
	}

	public boolean hasSubclasses() {
		return _subclasses;
	}

	public String getFilter() {
		return _filter;
	}

	public String getOrdering() {
		return _ordering;
	}

	public String getImports() {
		return _imports;
	}

	public String getParameters() {
		return _parameters;
	}

	public String getVariables() {
		return _variables;
	}

	public String getResult() {
		return _result;
	}

    public Class getResultClass() {
        return _resultClass;
    }

	/**
	 * Compiles if needed and asks the preferred executor: datastore when supported, otherwise
	 * in-memory.
	 */
	public boolean isAggregate() {
		lock();
		try {
			Executor executor = (supportsDataStoreExecution()) ?
				compileForDataStore() : compileForInMemory();
			return executor.isAggregate(this);
		} finally {
			unlock();
		}
	}

	/**
	 * Like isAggregate, this compiles as needed and delegates to the preferred executor with the
	 * given parameter values.
	 */
	public String[] getDataStoreActions(Map params) {
		lock();
		try {
			Executor executor = (supportsDataStoreExecution()) ?
				compileForDataStore() : compileForInMemory();
			return executor.getDataStoreActions(this, params);
		} finally {
			unlock();
		}
	}

	/**
	 * Prefers the datastore executor's answer, and falls back to the in-memory executor when that
	 * answer is empty and in-memory execution is supported.
	 */
	public ClassMetaData[] getAccessPathMetaDatas() {
		lock();
		try {
			ClassMetaData[] datas;
			if (this.supportsDataStoreExecution()) {
				datas = compileForDataStore().getAccessPathMetaDatas(this);
				if (datas.length == 0 && this.supportsInMemoryExecution())
					datas = compileForInMemory().getAccessPathMetaDatas(this);
			} else
				datas = compileForInMemory().getAccessPathMetaDatas(this);
			return datas;
		} finally {
			unlock();
		}
	}

	/**
	 * Unset imports return the shared empty array without compiling; otherwise the compilation's
	 * own array is returned.
	 */
	public String[] getImportPackages() {
		lock();
		try {
			if (_imports == null)
				return EMPTY_STRINGS;
			this.compileForParse();
			return _compiled.imports;
		} finally {
			unlock();
		}
	}

	/**
	 * Returns the compilation's parameter map. It is in declaration order, and after binding its
	 * values are Class objects.
	 */
	public Map getParameterTypes() {
		lock();
		try {
			if (_parameters == null)
                return Maps.EMPTY_MAP;
                this.compileForParse();
                return _compiled.parameters;
            } finally {
                unlock();
            }
        }
        
        /**
         * Returns the compilation's variable map, whose values are Class objects after binding.
         */
        public Map getVariableTypes() {
            lock();
            try {
                if (_variables == null)
                    return Maps.EMPTY_MAP;
                this.compileForParse();
                return _compiled.variables;
            } finally {
                unlock();
            }
        }
        
        /**
         * The ordering and ascending arrays are parallel: index i gives criterion i and its
         * direction.
         */
        public String[] getOrderingCriteria() {
            lock();
            try {
                if (_ordering == null)
                    return EMPTY_STRINGS;
                this.compileForParse();
                return _compiled.ordering;
            } finally {
                unlock();
            }
        }
        
        /**
         * Parallel to getOrderingCriteria, so both arrays always have the same length.
         */
        public boolean[] getAscending() {
            lock();
            try {
                if (_ordering == null)
                    return EMPTY_BOOLEANS;
                this.compileForParse();
                return _compiled.ascending;
            } finally {
                unlock();
            }
        }
        
	/**
	 * The result expressions and aliases are parallel; an expression without " as " is its own
	 * alias.
	 */
	public String[] getResultExpressions() {
		lock();
		try {
			if (_result == null)
				return EMPTY_STRINGS;
			this.compileForParse();
			return _compiled.result;
		} finally {
			unlock();
		}
	}

    /**
     * Returns the compilation's aliases array, one per result expression.
     */
    public String[] getAliases() {
        lock();
        try {
            if (_result == null)
                return EMPTY_STRINGS;
            this.compileForParse();
            return _compiled.aliases;
        } finally {
            unlock();
        }
    }

    /**
     * Locks only when the manager is multithreaded or absent, so single-threaded managers skip
     * locking entirely. executeWithArray calls executeWithMap, which locks again while the lock is
     * already held.
     */
    public void lock() {
        if (_pm == null || ((PersistenceManager) _pm).getMultithreaded())
            _lock.lock();
    }

    /**
     * Releases only when the lock is held, which matches lock skipping the acquire for
     * single-threaded managers.
     */
    public void unlock() {
        if (_lock.isLocked())
            _lock.unlock();
    }

    /**
     * Lets subclasses read the current compilation, which is null until compiled and after any
     * invalidation.
     */
    protected Compilation getCompilation() {
        return _compiled;
    }

    /**
     * Whether this query can be executed against the datastore.
     */
    protected abstract boolean supportsDataStoreExecution();

    /**
     * Whether this query can be executed in memory.
     */
    protected abstract boolean supportsInMemoryExecution();

    /**
     * Create an executor for this query that executes against a collection
     * of candidate instances.
     */
    protected abstract Executor newInMemoryExecutor(ClassMetaData meta,
        boolean subs);

    /**
     * Create an executor for this query that executes against a datastore.
     */
    protected abstract Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs);

    /**
     * Create a compilation key.
     */
    protected CompilationKey newCompilationKey() {
        // Overridable factory for the cache key; equals requires both keys to have the same
        // runtime class.
        return new CompilationKey();
    }

    /**
     * Create a compilation structure.
     */
    protected Compilation newCompilation() {
        // Overridable factory for the parse structure that internalCompile fills and caches.
        return new Compilation();
    }

	/**
	 * Return the <code>Class</code> represented by the name,
	 * or <code>null</code> if it does not match.
	 */
	protected Class classForName(String name) {
		// try as-is
		Class type = toClass(name);
		if (type != null)
			return type;

		// try in this package
		if (_class != null) {
			// For candidate com.x.Person and name Address this tries com.x.Address. A candidate in
			// the default package gives just the bare name.
			String fullName = _class.getName().substring(0, _class.getName
																  ().lastIndexOf('.') + 1)
				+ name;
			type = toClass(fullName);
			if (type != null)
				return type;
		}

		// try java.lang
		type = toClass("java.lang." + name);
		if (type != null)
			return type;

		// try each of the supplied imports
		String dotName = "." + name;
		// Reading the imports parses the declarations if needed.
		String[] imports = getImportPackages();
		for (int i = 0; i < imports.length; i++) {
			String importName = imports[i];
			// A single-type import must end with the dotted name, as a.b.Address does. A wildcard
			// such as a.b.* has the star removed and the name appended, giving a.b.Address. Any
			// other import is skipped.
			if (importName.endsWith(dotName)) {
				type = toClass(importName);
			} else if (importName.endsWith(".*")) {
				importName = importName.substring(0, importName.length() - 1);
				type = toClass(importName + name);
			} else
				continue;

			if (type != null)
				return type;
		}

		return null;
	}

	/**
	 * Return the <code>Class</code> represented by the given name,
	 * or <code>null</code> if none.
	 */
	private Class toClass(String name) {
		// resolve the class loader lazily
		if (_loader == null)
			_loader = ((KodoPersistenceManager)
				_pm).getConfiguration().getClassResolverInstance()
						.getClassLoader(_class, ((KodoPersistenceManager)
							_pm).getClassLoader());
		try {
			// Any runtime failure to load counts as not found, so classForName can go on to its
			// next candidate.
			return Strings.toClass(name, _loader);
		} catch (RuntimeException re) {
			return null;
		}
	}

	/**
	 * Resolve the declared parameter types to classes.
	 */
	protected boolean bindParameters(Map parameters) {
		// Always returns true; an unresolvable type throws instead.
		bindClasses(parameters);
		return true;
	}

	/**
	 * Resolve the declared variable types to classes.
	 */
	protected boolean bindVariables(Map variables) {
		bindClasses(variables);
		return true;
	}

	/**
	 * Bind classes for both parameters and variables.
	 */
	private void bindClasses(Map map) {
		Map.Entry entry;
		Class type;
		String typeName;
		// Replaces values in place through each entry, turning type name strings into classes.
		// Entries that already hold a Class are skipped, so binding a map a second time changes
		// nothing.
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
			entry = (Map.Entry) itr.next();

			// skip values already resolved to classes
			if (entry.getValue() instanceof Class)
				continue;

			typeName = (String) entry.getValue();
			type = classForName(typeName);
			// An unresolvable type name aborts compilation with a user error naming the type.
			if (type == null)
				throw new UserException(_loc.get("bad-type", typeName));
			entry.setValue(type);
		}
	}

	/**
	 * Throw a user exception if this query has no persistence manager,
	 * as after deserialization.
	 */
	private void assertNotSerialized() {
		// A query with no manager, as after deserialization, cannot compile or execute.
		if (_pm == null)
			throw new UserException(_loc.get("serialized"));
	}

	/**
	 * Throw a user exception if the associated persistence manager is closed.
	 */
	protected void assertOpen() {
		_pm.assertOpen();
	}

	/**
	 * Throw a user exception if the candidate class is null.
	 */
	private void assertCandidateClass() {
		if (_class == null)
			throw new UserException(_loc.get("no-class"));
	}

	/**
	 * Make sure that no parameter is also a variable.
	 */
	private void assertNamespaces(Map parameters, Map variables) {
		// A parameter x together with a variable x is an error; the check is skipped when either
		// map is empty.
		if (parameters.isEmpty() || variables.isEmpty())
			return;

		Object name;
		for (Iterator itr = parameters.keySet().iterator(); itr.hasNext();) {
			name = itr.next();
			if (variables.containsKey(name))
				throw new UserException(_loc.get("param-var", name));
		}
	}

	/**
	 * Assert that the given parameter types match the given values.
	 */
	private void assertParams(Map paramTypes, Map params) {
		// make sure all parameters have values
		String name;
		// Each declared name must be a key in params, and a null value counts as bound. With a and
		// b declared and params {a=1}, b is reported as unbound.
		for (Iterator itr = paramTypes.keySet().iterator(); itr.hasNext();) {
			name = (String) itr.next();
			if (params == null || !params.containsKey(name))
				throw new UserException(_loc.get("unbound-param", name));
		}

		// sanity check: don't allow more parameter values than there
		// are parameter types
		int paramCount = (params == null) ? 0 : params.size();
		// More values than declarations is an error; for example, a declared with {a=1, z=2}.
		if (paramCount > paramTypes.size())
			throw new UserException(_loc.get("extra-params"));
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(64);
		buf.append("Query: ").append(super.toString());
		buf.append("; candidate class: ").append(_class);
		buf.append("; filter: ").append(_filter);
		return buf.toString();
	}

	public abstract String getLanguage();

	/**
	 * An executor obtains a result object provider for the given query.
	 */
	public static interface Executor {

		/**
		 * Return a ResultObjectProvider for the given query with the given
		 * parameter values.
		 */
		public ResultObjectProvider executeQuery(AbstractQuery query,
			Map params);

		/**
		 * Return the datastore actions that the given query will perform if
		 * executed with the given parameter values.
		 */
		public String[] getDataStoreActions(AbstractQuery query, Map params);

		/**
		 * Return the metadatas for the classes that this query accesses.
		 */
		public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query);

		/**
		 * Return whether or not the specified query is an aggregate query.
		 */
		public boolean isAggregate(AbstractQuery query);

    }

    /**
     * Executor that combines the results of several executors, one per
     * candidate class metadata.
     */
    public static class MergedExecutor implements Executor {
        private final Executor[] _executors;

        /**
         * Stores the given array reference; every method treats zero and one executors as special
         * cases.
         */
        public MergedExecutor(Executor[] executors) {
            _executors = executors;
        }

        /**
         * Concatenates the actions of every executor, in executor order.
         */
        public String[] getDataStoreActions(AbstractQuery query, Map params) {
            if (_executors.length == 0)
                return new String[0];
            if (_executors.length == 1)
                return _executors[0].getDataStoreActions(query, params);

            List results = new ArrayList(_executors.length);
            for (int i = 0; i < _executors.length; i++)
                results.addAll(Arrays.asList(_executors[i]
                    .getDataStoreActions(query, params)));
            return (String[]) results.toArray(new String[results.size()]);
        }

        public ResultObjectProvider executeQuery(AbstractQuery query, Map
            params) {
            if (_executors.length == 0)
                return new ListResultObjectProvider
                    (Collections.EMPTY_LIST);
            if (_executors.length == 1)
                return _executors[0].executeQuery(query, params);
            
            ResultObjectProvider[] rops = new ResultObjectProvider
                [_executors.length];
            for (int i = 0; i < rops.length; i++) {
                // Aggregates over several candidate metadatas are rejected; the check runs after
                // that executor's provider has been obtained.
                rops[i] = _executors[i].executeQuery(query, params);
                if (_executors[i].isAggregate(query))
                    throw new UnsupportedOptionException(_loc.get
                        ("merged-aggregate", query.getCandidateClass(),
                        query.getFilter()));
            }
            
            // if we are going to order the results, make sure we're not
            // also asking for a result, and pass a comparator to the merged
            // result object provider
            Comparator comp = null;
            String[] ordering = query.getOrderingCriteria();
            if (ordering.length > 0) {
                if (query.getResult() != null)
                    throw new UnsupportedOptionException(_loc.get
                        ("merged-order-with-result", query.getCandidateClass(),
                        query.getFilter()));
                // The ordering and directions come from the query's parsed compilation. Without
                // ordering, comp stays null.
                comp = new QueryResultComparator(
                    (KodoPersistenceManager) query.getPersistenceManager(),
                    ordering, query.getAscending());
            }
            return new MergedResultObjectProvider(rops, comp);
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query) {
            if (_executors.length == 0)
                return new ClassMetaData[0];
            if (_executors.length == 1)
                return _executors[0].getAccessPathMetaDatas(query);

            List metas = null;
            ClassMetaData[] path;
            ClassMetaData meta;
            int last;

            // Merges the paths so that only the most general types remain: a type already covered
            // by a superclass is skipped, and a new superclass replaces a subclass in place. Metas
            // [Dog] with path [Animal] becomes [Animal]; metas [Animal] with path [Dog] stays
            // [Animal].
            for (int i = 0; i < _executors.length; i++) {
                path = _executors[i].getAccessPathMetaDatas(query);
                if (path.length == 0)
                    continue;
                if (metas == null)
                    metas = new ArrayList();
                // last fixes the size before this path, so types within one executor's path are
                // compared only with entries from earlier paths, not with each other.
                last = metas.size();

                for (int j = 0; j < path.length; j++) {
                    boolean add = true;
                    for (int k = 0; add && k < last; k++) {
                        meta = (ClassMetaData) metas.get(k);
                        if (meta.getDescribedType().isAssignableFrom
                            (path[j].getDescribedType()))
                            add = false;
                        else if (path[j].getDescribedType().isAssignableFrom
                            (meta.getDescribedType())) {
                            add = false;
                            metas.set(k, path[j]);
                        }
                    }

                    if (add)
                        metas.add(path[j]);
                }
            }

            // Null here means every executor's path was empty.
            if (metas == null)
                return new ClassMetaData[0];
            return (ClassMetaData[]) metas.toArray(new ClassMetaData[metas
                .size()]);
        }

		/**
		 * Takes the first executor's answer; executeQuery rejects the merge if any part is
		 * aggregate.
		 */
		public boolean isAggregate(AbstractQuery query) {
			if (_executors.length == 0)
				return false;
			return _executors[0].isAggregate(query);
		}
	}

    /**
     * Class used to order results in merged ops.
     */
    private static class QueryResultComparator
        implements Comparator {

        private final KodoPersistenceManager _pm;
        private final String[] _ordering;
        private final boolean[] _ascending;

        public QueryResultComparator(KodoPersistenceManager pm,
            String[] ordering, boolean[] ascending) {
            _pm = pm;
            _ordering = ordering;
            _ascending = ascending;
        }

        /**
         * Compares field by field until one differs. Nulls sort after values, and the sign then
         * flips for descending: a null f1 against a non-null f2 gives 1 ascending and -1
         * descending.
         */
        public int compare(Object o1, Object o2) {
            int comp = 0;
            Comparable f1, f2;
            for (int i = 0; comp == 0 && i < _ordering.length; i++) {
                f1 = getField(o1, _ordering[i]);
                f2 = getField(o2, _ordering[i]);
                if (f1 == null && f2 == null)
                    comp = 0;
                else if (f1 == null)
                    comp = 1;
                else if (f2 == null)
                    comp = -1;
                else
                    comp = f1.compareTo(f2);

                if (!_ascending[i])
                    comp *= -1;
            }
            return comp;
        }

        /**
         * Reads the named persistent field through the object's state manager, and an unknown
         * field name is a user error. The cast requires field values to be Comparable.
         */
        private Comparable getField(Object ob, String fieldName) {
            if (_pm == null || ob == null || fieldName == null)
                return null;

            KodoStateManager sm = _pm.getStateManager(ob);
            FieldMetaData fmd = sm.getMetaData().getField(fieldName);
            if (fmd == null)
                throw new UserException(_loc.get("unknown-field",
                    fieldName));
            return (Comparable) sm.fetchField(fmd.getIndex(), true);
        }
    }

    /**
	 * Key type for the compilation cache.
	 */
	public static class CompilationKey implements Serializable, Cloneable {

		protected CompilationKey() {
		}

		public Class queryClass = null;
		public Class candidateClass = null;
		public boolean subclasses = true;
		public String filter = null;
		public String imports = null;
		public String parameters = null;
		public String variables = null;
		public String ordering = null;
		public String result = null;
		/**
		 * The query's own filter and aggregate listeners.
		 */
		public List listeners = null;

		/**
		 * Combines every field with the usual 17 and 37 scheme, using 0 for nulls. The listeners
		 * add their List hash, which depends on element order.
		 */
		public int hashCode() {
			int rs = 17;
			rs = 37 * rs + ((queryClass == null) ? 0 : queryClass.hashCode());
			rs = 37 * rs + ((candidateClass == null) ? 0 : candidateClass
				.hashCode());
			rs = 37 * rs + ((subclasses) ? 1 : 0);
			rs = 37 * rs + ((filter == null) ? 0 : filter.hashCode());
			rs = 37 * rs + ((imports == null) ? 0 : imports.hashCode());
			rs = 37 * rs + ((parameters == null) ? 0 : parameters.hashCode());
			rs = 37 * rs + ((variables == null) ? 0 : variables.hashCode());
			rs = 37 * rs + ((ordering == null) ? 0 : ordering.hashCode());
			rs = 37 * rs + ((result == null) ? 0 : result.hashCode());
			rs = 37 * rs + ((listeners == null) ? 0 : listeners.hashCode());
			return rs;
		}

		/**
		 * Equal only for the same runtime key class: classes must be identical, strings equal by
		 * value with nulls equal, and listener lists equal element by element in order.
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;
			if (other == null || other.getClass() != this.getClass())
				return false;
			CompilationKey key = (CompilationKey) other;
			return key.queryClass == queryClass && key.candidateClass ==
												   candidateClass
				&& key.subclasses == subclasses
				&& StringUtils.equals(key.filter, filter)
				&& StringUtils.equals(key.imports, imports)
				&& StringUtils.equals(key.parameters, parameters)
				&& StringUtils.equals(key.variables, variables)
				&& StringUtils.equals(key.ordering, ordering)
				&& StringUtils.equals(key.result, result)
				&& ObjectUtils.equals(key.listeners, listeners);
		}
	}

	/**
	 * Holds data on a query's compilation.
	 */
	protected static class Compilation {

		/**
		 * Built lazily per mode by internalCompile and kept for as long as this compilation is
		 * reused.
		 */
		public Executor memory = null;
		public Executor datastore = null;
		/**
		 * The defaults are shared empty constants, so unset declarations need no null checks, as
		 * in executeWithArray's isEmpty test on parameters.
		 */
		public String[] imports = EMPTY_STRINGS;
		public Map parameters = Maps.EMPTY_MAP;
		public Map variables = Maps.EMPTY_MAP;
		public String[] ordering = EMPTY_STRINGS;
		public boolean[] ascending = EMPTY_BOOLEANS;
		public String[] result = EMPTY_STRINGS;
		public String[] aliases = EMPTY_STRINGS;
	}
}
