package kodo.meta;

import com.belridex.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalException;
import kodo.util.ImplHelper;

import serp.util.Localizer;

/**
 * Standard metadata repository implementation.
 */
public class JDOMetaDataRepositoryImpl implements JDOMetaDataRepository {

    static Class jdoMetaDataRepositoryImplClass;
    static Class objectClass;

    private static final ClassMetaData[] EMPTY_META = new ClassMetaData[0];
    private static final Localizer _loc = Localizer.forPackage
        (jdoMetaDataRepositoryImplClass == null 
        ? (jdoMetaDataRepositoryImplClass = classForName("kodo.meta.JDOMetaDataRepositoryImpl"))
        : jdoMetaDataRepositoryImplClass);

    // real repositories of metadata
    private final Map _metas = Collections.synchronizedMap(new HashMap());
    private final Map _oids = Collections.synchronizedMap(new HashMap());

    // subclass and implementation listeners
    private final Map _impls = Collections.synchronizedMap(new HashMap());
    private final Map _subs = Collections.synchronizedMap(new HashMap());

    // list of persistent classes to check
    private final Set _pcNames;

    // conf and optional metadata parser and generator
    private final JDOConfiguration _conf;
    private JDOMetaDataGenerator _generator = null;
    private JDOMetaDataParser _parser = null;

    // validation level
    private int _validate = ClassMetaData.VALIDATE_UNENHANCED;
    private boolean _validateExts = true;

    // classes registered but not yet processed
    private final Collection _registered = new HashSet();

    // for preventing infinite recursion from mutually referencing
    // classmetadatas; InheritanceSet lets us add in any order, and ensures
    // that super/sub class relationships among its members are maintained
    // according to inherited/declared fields
    private final InheritanceSet _resolving = new InheritanceSet();

    public JDOMetaDataRepositoryImpl (JDOConfiguration conf) {
        _conf = conf;
        String[] names = conf.getPersistentClassesList();
        // An empty configured list turns off the warning for unlisted persistent classes.
        if (names.length == 0)
            _pcNames = null;
        else
            _pcNames = new HashSet(Arrays.asList(names));
        ImplHelper.addRegisterClassListener(this);
    }

    public JDOConfiguration getConfiguration () {
        return _conf;
    }

    public synchronized JDOMetaDataParser getParser () {
        if (_parser == null) {
            _parser = new JDOMetaDataParser(_conf);
            _parser.setRepository(this);
        }
        return _parser;
    }

    public synchronized void setParser (JDOMetaDataParser parser) {
        // The old parser is detached first so it no longer points at this repository.
        if (_parser != null)
            _parser.setRepository(null);
        if (parser != null)
            parser.setRepository(this);
        _parser = parser;
    }

    public synchronized JDOMetaDataGenerator getGenerator () {
        if (_generator == null)
            _generator = new JDOMetaDataGenerator(_conf);
        return _generator;
    }

    public synchronized void setGenerator (JDOMetaDataGenerator gen) {
        _generator = gen;
    }

    public int getValidate () {
        return _validate;
    }

    public void setValidate (int val) {
        _validate = val;
    }

    public boolean getValidateExtensionKeys () {
        return _validateExts;
    }

    public void setValidateExtensionKeys (boolean val) {
        _validateExts = val;
    }

    public synchronized ClassMetaData getMetaData (Class cls, 
        ClassLoader envLoader, boolean mustExist) {
        ClassMetaData meta = getMetaDataInternal(cls, envLoader);
        if (meta == null && mustExist)
            throw new JDOMetaDataNotFoundException(_loc.get("no-meta", cls));
        // resolve accepts null, so a missing class with mustExist false just returns null.
        resolve(meta);
        return meta;
    }

    /**
     * Internal loader. Does not call {@link #resolve}.
     */
    private ClassMetaData getMetaDataInternal (Class cls, 
        ClassLoader envLoader) {
        if (cls == null)
            return null;

        // ignore system classes and classes already known to have no metadata
        ClassMetaData meta = (ClassMetaData) _metas.get(cls);
        if (meta != null)
            return meta;
        // A cached null value means an earlier parse found no metadata, which differs from a class
        // never looked up.
        if (_metas.containsKey(cls))
            return null;
        if (cls.isPrimitive() || cls.getName().startsWith("java."))
            return null;

        // warn if the class isn't in the configured persistent classes list
        if (_pcNames != null && !_pcNames.contains(cls.getName())) {
            Log log = _conf.getLog("kodo.MetaData");
            if (log.isWarnEnabled())
                log.warn(_loc.get("ptype?", cls, _pcNames));
        }

        // at this validation level, initialize the class first
        if (_validate == ClassMetaData.VALIDATE_RUNTIME) {
            try {
                // Initialization failures are ignored; this step only triggers static initializers
                // and parsing goes on regardless.
                Class.forName(cls.getName(), true, cls.getClassLoader());
            } catch (Throwable t) {
            }
        }

        // get an appropriate metadata loader; this is also our class loader
        // for resolving non-persistent classes
        ClassLoader pmLoader = _conf.getClassResolverInstance().
            getClassLoader(cls, envLoader);
        
        // parse the metadata
        try {
            JDOMetaDataParser parser = getParser();
            // The parser is shared and its class loaders are per-call state, so setting them and
            // parsing must happen under one lock.
            synchronized (parser) {
                parser.setClassLoader(pmLoader);
                parser.setPMClassLoader(envLoader);
                parser.parse(cls);
            }
        } catch (IOException ioe) {
            // I/O failures while reading metadata are turned into an unchecked fatal error.
            throw new FatalException(ioe.toString(), ioe);
        }

        // did we get something from the metadata?
        meta = (ClassMetaData) _metas.get(cls);
        if (meta != null)
            return meta;

        // no metadata found; remember that the class is not pc to 
        // prevent future attempts to load it
        _metas.put(cls, null);
        return null;
    }

    /**
     * Fill out superclass metadata, resolve persistent type instances, etc.
     */
    private void resolve (ClassMetaData meta) {
        // skip missing or already resolved metadata, or when validation
        // level disables resolution
        if (meta == null || _validate == ClassMetaData.VALIDATE_NORESOLVE || meta.isResolved())
            return;

        // resolve superclass metadata
        if (meta.getPCSuperclass() != null)
            meta.setPCSuperclassMetaData(getMetaData(meta.getPCSuperclass(),
                meta.getPMClassLoader(), true));

        // we need to do resolving after all super metas anyway
        if (!_resolving.add(meta) || _resolving.size() != 1)
            return;

        // Only the outermost caller, the one whose add left exactly one member, runs this loop;
        // nested calls made while resolving just buffer their metadata and return.
        RuntimeException err = null;
        while (!_resolving.isEmpty()) {
            ClassMetaData buffered = (ClassMetaData) _resolving.getFirst();
            try {
                // resolve buffered metas until no more to resolve,
                // validating exceptions as we go
                buffered.resolve();
            } catch (RuntimeException re) {
                // Only the first failure is kept and rethrown, but every buffered metadata is
                // still resolved or removed before that happens.
                if (err == null)
                    err = re;
                // A metadata that fails to resolve is dropped from the repository, so a later
                // lookup for its class parses it again instead of returning a half-resolved
                // instance.
                removeMetaData(buffered);
            } finally {
                // Removal happens in finally so a failing member still leaves the set; without it
                // the loop would retry the same metadata forever.
                _resolving.remove(buffered);
            }
        }

        // if there was a parsing exception, throw it now that
        // all the puppies are back in their pens
        if (err != null)
            throw err;
    }

    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner, int field) {
        FieldMetaData fmd = owner.getField(field);
        // Only fields whose declared type code is PC and that are embedded yield metadata; every
        // other field gives null.
        if (fmd != null && fmd.getDeclaredTypeCode() == JDOTypes.PC
            && fmd.isEmbedded())
            return fmd.getDeclaredTypeMetaData();
        return null;
    }

    public synchronized ClassMetaData[] getMetaDatas () {
        ClassMetaData[] arr;
        // The map is copied under its own lock, and the resolve calls run after the lock is
        // released.
        synchronized (_metas) {
            ArrayList metas = new ArrayList(_metas.size());
            for (Iterator itr = _metas.values().iterator(); itr.hasNext();) {
                ClassMetaData meta = (ClassMetaData) itr.next();
                if (meta != null)
                    metas.add(meta);
            }

            arr = (ClassMetaData[]) metas.toArray
                (new ClassMetaData[metas.size()]);
        }

        // sort results so that ordering is consistent
        Arrays.sort(arr);

        // resolve each one outside the lock on the metadata map
        for (int i = 0; i < arr.length; i++)
            resolve(arr[i]);
        return arr;
    }

    /**
     * A class cached as having no metadata maps to null, so it also reports false here.
     */
    public boolean hasMetaData (Class cls) {
        return _metas.get(cls) != null;
    }

    public void addMetaData (ClassMetaData meta) {
        if (meta != null) {
            meta.setRepository(this);
            _metas.put(meta.getDescribedType(), meta);
        }
    }

    public boolean removeMetaData (ClassMetaData meta) {
        if (meta == null)
            return false;
        return removeMetaData(meta.getDescribedType());
    }

    public boolean removeMetaData (Class cls) {
        if (cls == null)
            return false;

        ClassMetaData meta = (ClassMetaData) _metas.remove(cls);
        if (meta != null) {
            // Detaching the repository means a removed metadata no longer refers back to this
            // instance.
            meta.setRepository(null);
            return true;
        }
        return false;
    }

    public ClassMetaData getMetaData (Object oid, ClassLoader envLoader, 
        boolean mustExist) {
        if (oid == null && mustExist)
            throw new JDOMetaDataNotFoundException(_loc.get("no-meta", oid));
        else if (oid == null)
            return null;

        // process any registered classes and check for oid class
        processRegisteredClasses();
        Class cls = (Class) _oids.get(oid.getClass());
        if (cls != null)
            return getMetaData(cls, envLoader, mustExist);
        // A key mapped to null means an earlier lookup already failed for this oid class.
        if (_oids.containsKey(oid.getClass())) {
            if (mustExist)
                throw new JDOMetaDataNotFoundException(_loc.get("no-meta",
                    oid));
            return null;
        }

        // try to pre-initialize any metas that may help us find oid class,
        // process newly registered classes, and try again
        resolveIdentityClass(oid);
        processRegisteredClasses();
        cls = (Class) _oids.get(oid.getClass());
        if (cls != null)
            return getMetaData(cls, envLoader, mustExist);
        // A null entry records that this oid class has no metadata, so the prefix scan above is
        // not repeated for it.
        _oids.put(oid.getClass(), null);
        if (!mustExist)
            return null;
        throw new JDOMetaDataNotFoundException(_loc.get("no-oid-meta", oid),
            oid);
    }

    /**
     * Initializes classes whose names are prefixes of the oid class
     * hierarchy's names, so that they can register the oid class.
     */
    private void resolveIdentityClass (Object oid) {
        if (oid == null)
            return;
        Class oidClass = oid.getClass();

        // walk the oid class hierarchy up to Object
        String name;
        ClassLoader cl = oidClass.getClassLoader();
        for (; oidClass != null && !oidClass.getName().equals
            ((objectClass == null 
            ? (objectClass = classForName("java.lang.Object"))
            : objectClass).getName()); 
            oidClass = oidClass.getSuperclass()) {
            name = oidClass.getName();
            // Prefixes are tried from the full name down to the last package separator. For
            // "a.b.CId" this loads "a.b.CId", "a.b.CI", "a.b.C", and so on, stopping before
            // "a.b.".
            for (int i = name.length(); i > 1
                && name.charAt(i - 1) != '.'; i--) {
                // if the name prefix is for a class, this call may
                // register the real oid class with _oids
                try {
                    // Loading with initialization runs static initializers, which is how a
                    // persistent class registers itself and so its oid class.
                    Class.forName(name.substring(0, i), true, cl);
                } catch (Exception e) { }
            }
        }
    }

    public ClassMetaData[] getMetaDatas (Class cls, boolean subs,
        ClassLoader envLoader, boolean mustExist) {
        if (cls == null && mustExist)
            throw new JDOMetaDataNotFoundException(_loc.get("no-meta", cls));
        else if (cls == null)
            return EMPTY_META;

        // check basic class
        ClassMetaData meta = getMetaData(cls, envLoader, false);
        if (meta != null)
            return new ClassMetaData[]{ meta };
        // Implementations are searched only when subs is true; without subs a missing class gives
        // an empty array or an exception, as mustExist chooses.
        if (!subs && !mustExist)
            return EMPTY_META;
        if (!subs)
            throw new JDOMetaDataNotFoundException(_loc.get("no-meta", cls));

        // process any registered classes, then check implementations
        processRegisteredClasses();        
        Collection vals;
        synchronized (_impls) {
            vals = (Collection) _impls.get(cls);
            if (vals != null)
                vals = new ArrayList(vals);
        }
        if (vals != null) {
            // The list is copied under the map lock; each class in it must have metadata, or the
            // lookup throws.
            ClassMetaData[] metas = new ClassMetaData[vals.size()];
            int i = 0;
            for (Iterator itr = vals.iterator(); itr.hasNext(); i++)
                metas[i] = getMetaData((Class) itr.next(), envLoader, true);
            return metas;
        }
        return EMPTY_META;
    }

    public void registerClass (Class cls) {
        synchronized (_registered) {
            _registered.add(cls);
        }
    }

    public void clear () {
        // Each metadata is detached before the maps are cleared; cached nulls are skipped.
        for (Iterator itr = _metas.values().iterator(); itr.hasNext();) {
            ClassMetaData meta = (ClassMetaData) itr.next();
            if (meta != null)
                meta.setRepository(null);
        }
        _metas.clear();
        _oids.clear();
        _subs.clear();
        _impls.clear();
        if (_parser != null)
            _parser.clear();
        _registered.clear();
    }

    Collection getPCSubclasses (Class cls) {
        // Pending registrations are processed first so the subclass list includes newly loaded
        // classes.
        processRegisteredClasses();
        synchronized (_subs) {
            Collection subs = (Collection) _subs.get(cls);
            return (subs == null) ? Collections.EMPTY_LIST : new ArrayList(subs);
        }
    }

    /**
     * Processes all registered classes and updates cached values, such as
     * superclass listeners, etc.
     */
    private void processRegisteredClasses () {
        // This unsynchronized size check is only a shortcut; the copy below rereads the set under
        // its lock.
        if (_registered.size() == 0)
            return;

        // process any registered classes; since we'll be processing
        // recursively, empty the current collection before iteration to
        // prevent infinite recursion
        Collection reg;
        synchronized (_registered) {
            // The pending set is copied and emptied under its lock before processing, because
            // processing can load classes that register more entries and re-enter this method.
            reg = new ArrayList(_registered);
            _registered.clear();
        }

        JDOImplHelper helper = ImplHelper.getJDOHelper();
        for (Iterator itr = reg.iterator(); itr.hasNext();)
            processRegisteredClass((Class) itr.next(), helper);
    }

    /**
     * Processes the given class, updating internal listeners.
     */
    private void processRegisteredClass (Class cls, JDOImplHelper helper) {
        // subclass listeners
        Class leastDerived = cls;
        synchronized (_subs) {
            // Each persistent ancestor records this class as a subclass. When the loop ends,
            // leastDerived is the root persistent class of the hierarchy, or the class itself if
            // it has none.
            for (Class anc = helper.getPersistenceCapableSuperclass(cls);
                anc != null; 
                anc = helper.getPersistenceCapableSuperclass(anc)) {
                addToCollection(_subs, anc, cls, true);
                leastDerived = anc;
            }
        }

        // oid listeners
        Object oid = helper.newObjectIdInstance(cls);
        if (oid != null) {
            Class existing = (Class) _oids.get(oid.getClass());
            if (existing != null) {
                // ensure that _oids has the base type of this hierarchy
                Class sup = cls;
                while (helper.getPersistenceCapableSuperclass(sup) != null)
                    sup = helper.getPersistenceCapableSuperclass(sup);
                _oids.put(oid.getClass(), sup);
            } else if (existing == null || cls.isAssignableFrom(existing)) {
                _oids.put(oid.getClass(), cls);
            }
        }

        // implementation listeners
        synchronized (_impls) {
            updateImpls(cls, leastDerived, cls, helper);
        }
    }

    /**
     * Update implementation listeners for the given class.
     */
    private void updateImpls (Class cls, Class leastDerived, Class check, 
        JDOImplHelper helper) {
        Class sup = check.getSuperclass();
        // compare by name rather than by class identity
        if (leastDerived == cls && sup != null && !(objectClass == null 
            ? (objectClass = classForName("java.lang.Object")) 
            : objectClass).getName().equals(sup.getName())) {
            addToCollection(_impls, sup, cls, false);
            updateImpls(cls, leastDerived, sup, helper);
        }
        Class[] ints = check.getInterfaces();
        for (int i = 0; i < ints.length; i++) {
            // Platform interfaces such as Serializable are never tracked as implementation keys.
            if (ints[i].getName().startsWith("java."))
                continue;
            // For a persistent subclass, an interface is recorded only if no persistent superclass
            // declares it directly, so one implementation entry stands for the whole hierarchy.
            if (leastDerived == cls || 
                isLeastDerivedImpl(ints[i], cls, helper)) {
                addToCollection(_impls, ints[i], cls, false);
                updateImpls(cls, leastDerived, ints[i], helper);
            }
        }
    }

    /**
     * Return whether none of the persistent superclasses of the given class
     * directly implements the given interface.
     */
    private boolean isLeastDerivedImpl (Class inter, Class cls, 
        JDOImplHelper helper) {
        for (Class parent = helper.getPersistenceCapableSuperclass(cls);
            parent != null; 
            parent = helper.getPersistenceCapableSuperclass(parent))
            if (Arrays.asList(parent.getInterfaces()).contains(inter))
                return false;
        return true;
    }

    /**
     * Utility method to add the given value to a collection in the given map
     * at the given key, creating a new collection in the map if needed.
     */
    private void addToCollection (Map map, Object key, Class value,
        boolean inheritanceSet) {
        synchronized (map) {
            Collection coll = (Collection) map.get(key);
            if (coll == null) {
                // Subclass collections use InheritanceSet so members stay ordered by inheritance
                // whatever order they are added in; implementation lists are plain LinkedLists.
                if (inheritanceSet)
                    coll = new InheritanceSet();
                else
                    coll = new LinkedList();
                map.put(key, coll);
            }

            if (inheritanceSet)
                ((InheritanceSet) coll).add(value);
            else
                coll.add(value);
        }
    }
    
    /**
     * Perform a class lookup that will throw a NoClassDefFoundError
     * if the class is not found.
     */
    static Class classForName (String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ce) {
            // A missing class is raised as an error instead of a checked exception, so static
            // field initializers can call this.
            throw new NoClassDefFoundError(ce.getMessage());
        }
    }
}
