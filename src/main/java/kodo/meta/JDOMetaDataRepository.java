package kodo.meta;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * Central store of ClassMetaData, keyed by persistent class or by object id. It extends
 * ImplHelper.RegisterClassListener, so an instance can be registered to hear about persistent
 * classes as they register. The lookup methods share one rule. With mustExist false, a miss gives
 * null, or an empty array for getMetaDatas(Class, ...). With mustExist true, a miss throws
 * instead, so callers need no null check. getMetaDatas() with no arguments also returns embedded
 * and transactional metadata, not only persistent classes. The parser and generator are the two
 * sources of new entries: parsed definitions and metadata made for classes that have none. Both
 * removeMetaData forms take out the whole pre-generated family tree of the match, and clear drops
 * everything loaded.
 */
public interface JDOMetaDataRepository
    extends ImplHelper.RegisterClassListener
{
    /**
     * Return the configuration for this repository.
     */
    public JDOConfiguration getConfiguration ();

    /**
     * Return the parser to use for loading metadata.
     */
    public JDOMetaDataParser getParser ();

    /**
     * Set the parser to use for loading metadata.
     */
    public void setParser (JDOMetaDataParser parser);

    /**
     * Return the generator to use for creating new metadata for
     * classes without respository definitions.
     */
    public JDOMetaDataGenerator getGenerator ();

    /**
     * Set the generator to use for creating new metadata for
     * classes without respository definitions.
     */
    public void setGenerator (JDOMetaDataGenerator generator);

    /**
     * Return the validation constrain when loading metadata.
     */
    public int getValidate ();

    /**
     * Set the validation constrain when loading metadata.
     */
    public void setValidate (int validate);

    /**
     * Validate extension keys into this repository?
     */
    public boolean getValidateExtensionKeys ();

    /**
     * Validate extension keys into this repository?
     */
    public void setValidateExtensionKeys (boolean validate);

    /**
     * Return the ClassMetaData instance for the
     * specified class, or null if there is none and the mustExist flag
     * is set to false.
     *
     * @param cls the persistent class
     * @param clsLoader the class loader to load by
     * @param mustExist if true, then this method will never return null.
     * Instead, it will attempt to throw an appropriate exception
     */
    public ClassMetaData getMetaData (Class cls, ClassLoader clsLoader, boolean mustExist);

    /**
     * Return the embedded ClassMetaData instance for the
     * specified owner class and field index.
     */
    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner, int field);

    /**
     * Return an array containing all loaded persistent ClassMetaDatas.
     * This array will also contain metadata for all embedded objects and
     * transactional objects. 
     */
    public ClassMetaData[] getMetaDatas ();

    /**
     * Return true if the repository has metadata for the specified class.
     */ 
    public boolean hasMetaData (Class cls);

    /**
     * Add persistence metadata to this repository.
     */
    public void addMetaData (ClassMetaData meta);

    /**
     * Remove existing metadata and all pre-generated metadata in its
     * family tree, returning true if any metadata matched.
     */
    public boolean removeMetaData (ClassMetaData meta);

    /**
     * Remove existing metadata and all pre-generated metadata in its
     * family tree, returning true if any metadata matched.
     */
    public boolean removeMetaData(Class cls);
    
    /**
     * Return the ClassMetaData instance for the specified
     * ObjectId by performing the following action:
     * <br>1) If the oid class is an application identity, the returned
     * meta data will be the meta data of the oid class.
     * <br>2) if the oid uses the built in class identity, the returned meta
     * data will be the first represented instance of the oid.
     *
     * @param oid the oid of the instance
     * @param clsLoader the class loader to load by
     * @param mustExist if true, then this method will never return null.
     * Instead, it will attempt to throw an appropriate exception
     */
    public ClassMetaData getMetaData (Object oid, ClassLoader clsLoader, boolean mustExist);

    /**
     * Return an array of the concrete meta datas represented
     * by the specified class. If pc is persistence capable, the returned
     * meta data will be the meta data of the class itself. If subclasses is
     * true, and pc is an intermediate persistence-capable or
     * persistence-aware class, the meta data will represent all its
     * persistence-capable subclasses.
     *
     * @param pc the base class to describe
     * @param subclasses whether to include metadata of subclasses
     * @param clsLoader the class loader to load by
     * @param mustExist if true, then this method will never return an empty
     * array. Instead, it will attempt to throw an appropriate exception
     */
    public ClassMetaData[] getMetaDatas (Class pc, boolean subclasses, ClassLoader clsLoader, boolean mustExist);

    /**
     * Reset the repository, clearing all loaded metadata infomation.
     */
    public void clear ();
}
