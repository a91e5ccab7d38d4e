/*
 * Wraps a JDOMetaDataRepository and forwards registration, parser and generator access, validation
 * settings, metadata lookup, addition, removal and clear calls to it with unchanged arguments.
 * Like the field metadata wrapper, it can be nested: the constructor records a wrapped
 * DelegatingJDOMetaDataRepository, so getInnermostDelegate, hashCode and equals work on the
 * unwrapped repository. toString instead shows each wrapping layer.
 */
package kodo.meta;

import kodo.conf.JDOConfiguration;

/**
 * Implementation of {@link JDOMetaDataRepository} that delegates all method
 * to another {@link JDOMetaDataRepository} instance.
 *
 */
public class DelegatingJDOMetaDataRepository
    implements JDOMetaDataRepository
{
    private final JDOMetaDataRepository _repos;
    /**
     * Set only when the wrapped repository is itself this wrapper type; null marks _repos as the
     * innermost repository.
     */
    private final DelegatingJDOMetaDataRepository _del;

    public DelegatingJDOMetaDataRepository(JDOMetaDataRepository repos) {
        _repos = repos;
        if (repos instanceof DelegatingJDOMetaDataRepository)
            _del = (DelegatingJDOMetaDataRepository) repos;
        else
            _del = null;
    }

    public JDOMetaDataRepository getDelegate() {
        return _repos;
    }

    public JDOMetaDataRepository getInnermostDelegate() {
        // Recurses one layer per nested wrapper. For a wrapper around a wrapper around plain
        // repository R, the outer call reaches the inner wrapper, whose _del is null, and that
        // returns R.
        return (_del == null) ? _repos
            : _del.getInnermostDelegate();
    }

    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object obj) {
        if (obj==this)
            return true;
        // Both sides are reduced to their innermost repository, so wrappers of different depths
        // over one repository are compared by that repository's equals.
        if (obj instanceof DelegatingJDOMetaDataRepository)
            obj = ((DelegatingJDOMetaDataRepository)obj).getInnermostDelegate();
        return getInnermostDelegate().equals(obj);
    }

    public String toString() {
        // Combines Object.toString of this wrapper with the delegate's text. For two nested
        // wrappers over R this yields outer[inner[R]], with one bracket pair per layer.
        return super.toString() + "[" + _repos.toString() + "]";
    }

    public void registerClass(Class cls) {
        _repos.registerClass(cls);
    }

    public JDOConfiguration getConfiguration() {
        return _repos.getConfiguration();
    }

    public JDOMetaDataParser getParser() {
        return _repos.getParser();
    }

    public void setParser(JDOMetaDataParser parser) {
        _repos.setParser(parser);
    }

    public JDOMetaDataGenerator getGenerator() {
        return _repos.getGenerator();
    }

    public void setGenerator(JDOMetaDataGenerator gen) {
        _repos.setGenerator(gen);
    }

    public int getValidate() {
        return _repos.getValidate();
    }

    public void setValidate(int validate) {
        _repos.setValidate(validate);
    }

    public boolean getValidateExtensionKeys() {
        return _repos.getValidateExtensionKeys();
    }

    public void setValidateExtensionKeys(boolean validate) {
        _repos.setValidateExtensionKeys(validate);
    }

    /**
     * The resolve flag and environment loader are forwarded as given. This wrapper keeps no cache
     * of its own, so each lookup reaches the delegate.
     */
    public ClassMetaData getMetaData(Class cls, ClassLoader envLoader,
        boolean resolve) {
        return _repos.getMetaData(cls, envLoader, resolve);
    }

    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner,
        int field) {
        return _repos.getEmbeddedMetaData(owner, field);
    }

    public ClassMetaData[] getMetaDatas() {
        return _repos.getMetaDatas();
    }

    public boolean hasMetaData(Class cls) {
        return _repos.hasMetaData(cls);
    }

    public void addMetaData(ClassMetaData meta) {
        _repos.addMetaData(meta);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        return _repos.removeMetaData(meta);
    }

    public boolean removeMetaData(Class cls) {
        return _repos.removeMetaData(cls);
    }

    public ClassMetaData getMetaData(Object oid, ClassLoader envLoader,
        boolean resolve) {
        return _repos.getMetaData(oid, envLoader, resolve);
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean assign,
        ClassLoader envLoader, boolean resolve) {
        return _repos.getMetaDatas(cls, assign, envLoader, resolve);
    }

    public void clear() {
        _repos.clear();
    }
}
