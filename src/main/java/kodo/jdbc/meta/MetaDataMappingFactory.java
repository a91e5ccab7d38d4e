/*
 * Turns JDBC mapping extensions on class and field meta data into mapping info objects, and writes
 * mapping info back as those extensions. readMapping builds one ClassMappingInfo per class that
 * has a class-map extension, with its indicators and nested fields, and adds it to a
 * MappingInfoRepository. storeMappings and addMappingExtensions do the reverse, replacing the
 * extensions on the meta data and then serializing the whole repository. revertMappings restores
 * source files through serp's Files.revert, and dropMappings strips the extensions and
 * re-serializes. setConfiguration must run before storeMappings, revertMappings or dropMappings,
 * since they read _conf.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;
import kodo.util.FatalInternalException;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Uses Kodo meta-data extentions to manage field mappings. All field meta
 * data, class mappings and field mappings must have their own JDBC
 * extenstions, otherwise they cannot be mapped by Kodo. Field names
 * correspond to the meta-data names.
 *
 * @nojavadoc
 */
public class MetaDataMappingFactory
    implements MappingFactory, Configurable {

    /**
     * Supplies the localized warnings that revertMappings logs when a type has no source file or a
     * file cannot be reverted.
     */
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataMappingFactory.class);

    /**
     * Null until setConfiguration runs; supplies the class resolver, the log and the serializer's
     * configuration.
     */
    private JDBCConfiguration _conf = null;

    public void setConfiguration(Configuration conf) {
        // The cast throws ClassCastException unless the configuration is a JDBCConfiguration.
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public boolean isSingleOperation() {
        return false;
    }

    /**
     * Read mapping definitions from the meta data.
     */
    public synchronized void readMapping(ClassMetaData meta,
        MappingInfoRepository repos) {
        // A class without a jdbc-class-map extension yields no info, and nothing is added to the
        // repository.
        String type = meta.getStringExtension("jdbc-class-map");
        if (type == null)
            return;
        // The info is keyed by the fully qualified class name, which getMetaData later resolves
        // with Class.forName.
        ClassMappingInfo info = new ClassMappingInfo
            (meta.getDescribedType().getName());
        info.setMappingType(type);

        // Key/value pairs under jdbc-class-map become class attributes; keys with an empty value
        // become fields, through addExtensionAttributes.
        Extensions exts = meta.getEmbeddedExtensions("jdbc-class-map", false);
        addExtensionAttributes(exts, info);

        // The version and class indicators are optional; when one is absent, the info's indicator
        // is never set.
        type = meta.getStringExtension("jdbc-version-ind");
        MappingInfo ind;
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-version-ind", false);
            addExtensionAttributes(exts, ind);
            info.setVersionIndicator(ind);
        }

        type = meta.getStringExtension("jdbc-class-ind");
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-class-ind", false);
            addExtensionAttributes(exts, ind);
            info.setClassIndicator(ind);
        }

        // Each declared field is read from its own jdbc-field-map extension; readField skips
        // fields that lack one.
        FieldMetaData[] fmds = meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++)
            readField(fmds[i].getName(), fmds[i], info);

        // Virtual fields, those with no declared field, sit under jdbc-field-mappings keyed by
        // field name, each with its own jdbc-field-map; this is the layout addMappingExtensions
        // writes.
        Extensions vfields =
            meta.getEmbeddedExtensions("jdbc-field-mappings", false);
        if (vfields != null) {
            String[] fieldNames = vfields.getExtensionKeys();
            for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
                Extensions fieldExtension = vfields.getEmbeddedExtensions
                    (fieldNames[i], false);
                readField(fieldNames[i], fieldExtension, info);
            }
        }

        // The info is registered only after its indicators and all fields have been attached.
        repos.addMappingInfo(info);
    }

    /**
     * Reads a field and adds it to the given mapping info
     * under the given field name.
     */
    private void readField(String name, Extensions exts, MappingInfo info) {
        // The value of jdbc-field-map is the mapping type, and the extensions embedded under it
        // become the field's attributes.
        String type = exts.getStringExtension("jdbc-field-map");
        if (type == null)
            return;
        FieldMappingInfo field = new FieldMappingInfo(name);
        field.setMappingType(type);
        // This may be null; addExtensionAttributes then returns without adding anything.
        exts = exts.getEmbeddedExtensions("jdbc-field-map", false);
        addExtensionAttributes(exts, field);
        // The target may be a class info or, in a recursive call from addExtensionAttributes,
        // another field, so fields can nest to any depth.
        info.addField(field);
    }

    /**
     * Add the given extensions as attributes of the given mapping info.
     */
    private void addExtensionAttributes(Extensions ext, MappingInfo info) {
        if (ext == null)
            return;

        String[] keys = ext.getExtensionKeys();
        String val;
        for (int i = 0; i < keys.length; i++) {
            val = ext.getStringExtension(keys[i]);

            // if the value is null or empty then this is possibly a
            // multi-level extension, which is read as an embedded field
            if (val == null || val.length() == 0) {
                // For example, key "x" with an empty value and an embedded jdbc-field-map of "y"
                // becomes a field x of type y inside info; readField and this method recurse for
                // deeper levels.
                readField(keys[i], ext.getEmbeddedExtensions(keys[i], false),
                    info);
            } else {
                info.addAttribute(keys[i], ext.getStringExtension(keys[i]));
            }
        }
    }

    /**
     * Store the given mappings in the given metadata, and serialize the
     * repository.
     */
    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // The extensions must be in the meta data before serialization, or the written files would
        // lack the new mappings.
        addMappingExtensions(mappings, repos);

        // serialize mappings
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        // The entire repository is serialized, not only the classes in the mapping repository; an
        // IOException is rethrown as an unchecked FatalInternalException.
        ser.addMetaDatas(repos);
        try {
            ser.serialize();
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Apply the given mappings to the class meta data extensions in the
     * given meta data repository.
     */
    void addMappingExtensions(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // Class names from the mapping infos are resolved with this loader in getMetaData.
        ClassLoader loader = _conf.getClassResolverInstance().
            getClassLoader(getClass(), null);
        ClassMappingInfo[] infos = mappings.getMappingInfos();
        ClassMetaData meta;
        Extensions virtual;
        Extensions virtualField;
        FieldMetaData fmd;
        FieldMappingInfo[] fields;
        MappingInfo indInfo;

        for (int i = 0; i < infos.length; i++) {
            // add class-level extensions
            meta = getMetaData(infos[i], repos, loader);
            // addExtensions removes the old key first, so the class mapping is replaced rather
            // than merged.
            addExtensions(meta, "jdbc-class-map", infos[i]);

            // A missing indicator removes any existing extension, so the meta data matches the
            // mapping info.
            indInfo = infos[i].getVersionIndicator();
            if (indInfo != null)
                addExtensions(meta, "jdbc-version-ind", indInfo);
            else
                meta.removeExtension("jdbc-version-ind");

            indInfo = infos[i].getClassIndicator();
            if (indInfo != null)
                addExtensions(meta, "jdbc-class-ind", indInfo);
            else
                meta.removeExtension("jdbc-class-ind");

            // add non-virtual field extensions
            fields = infos[i].getFields();
            // First pass: fields that match a declared field get their extensions on that
            // FieldMetaData, and their nested fields are written beneath by addFields.
            for (int j = 0; j < fields.length; j++) {
                fmd = meta.getDeclaredField(fields[j].getName());
                if (fmd != null) {
                    Extensions exts = addExtensions(fmd, "jdbc-field-map",
                        fields[j]);
                    addFields(exts, fields[j]);
                }
            }

            // search for virtual fields and add them under the 
            // jdbc-field-mappings extension
            virtual = null;
            // Second pass: the jdbc-field-mappings container is created lazily, only on the first
            // field with no declared match. For fields "a" (declared) and "b" (not), "a" goes on
            // its FieldMetaData and "b" goes under jdbc-field-mappings, then b, then
            // jdbc-field-map.
            for (int j = 0; j < fields.length; j++) {
                fmd = meta.getDeclaredField(fields[j].getName());
                if (fmd == null) {
                    if (virtual == null)
                        virtual = addExtension(meta,
                            "jdbc-field-mappings");
                    virtualField = addExtension(virtual,
                        fields[j].getName());
                    addFields(addExtensions(virtualField, "jdbc-field-map",
                        fields[j]), fields[j]);
                }
            }
        }
    }

    /**
     * Add the given key as an extension under the given {@link Extensions}.
     */
    private Extensions addExtension(Extensions ext, String name) {
        // The key is added with a null value; its embedded extension set is then fetched so that
        // entries can be written beneath it.
        ext.addExtension(name, null);
        return ext.getEmbeddedExtensions(name, true);
    }

    /**
     * Add extension keys for the given field mapping.
     */
    private void addFields(Extensions exts, MappingInfo info) {
        // Each nested field becomes a key with a null value and its own jdbc-field-map beneath it,
        // the empty-valued form that addExtensionAttributes reads back as a field; recursion
        // follows deeper nesting.
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            exts.addExtension(fields[i].getName(), null);
            Extensions attrs = exts.getEmbeddedExtensions(
                fields[i].getName(), true);
            Extensions embed = addExtensions(attrs, "jdbc-field-map",
                fields[i]);
            addFields(embed, fields[i]);
        }
    }


    /**
     * Add meta data extensions for the given mapping info, using the
     * given key as the root.
     */
    private Extensions addExtensions(Extensions ext, String key,
        MappingInfo info) {
        // Removing the key first keeps stale attributes from surviving under the new mapping type.
        ext.removeExtension(key);
        ext.addExtension(key, info.getMappingType());
        Extensions exts = ext.getEmbeddedExtensions(key, true);
        String[] attrNames = info.getAttributeNames();
        for (int i = 0; i < attrNames.length; i++)
            exts.addExtension(attrNames[i], info.getAttribute(attrNames[i]));
        // The embedded set is returned so callers can add nested fields under the same root.
        return exts;
    }

    /**
     * Get the class metadata associated with the given class mapping.
     */
    private ClassMetaData getMetaData(ClassMappingInfo info,
        JDOMetaDataRepository repos, ClassLoader loader) {
        String clsName = info.getClassName();
        Class cls;
        try {
            // Passing false loads the class without running its static initializers; any failure
            // is wrapped as a FatalInternalException.
            cls = Class.forName(clsName, false, loader);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
        return repos.getMetaData(cls, null, true);
    }

    public boolean revertMappings(ClassMetaData[] types) {
        // An empty array needs no work and counts as success.
        if (types.length == 0)
            return true;

        Log log = _conf.getLog("kodo.MetaData");
        // Stays true only if every type has a source file and every file reverts.
        boolean revertAll = true;
        // The set holds each file once, so classes that share a source file cause a single revert.
        Set revertFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getSourceFile() == null) {
                log.warn(_loc.get("no-file", types[i]));
                revertAll = false;
            } else {
                revertFiles.add(types[i].getSourceFile());
            }
        }
        
        Iterator itr = revertFiles.iterator();
        File file;
        while (itr.hasNext()) {
            file = (File) itr.next();
            // A null result from Files.revert counts as a failure and is logged, but the remaining
            // files are still processed.
            if (Files.revert(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }
        return revertAll;
    }

    public boolean dropMappings(ClassMetaData[] types) {
        // Returning here also keeps types[0] from being read on an empty array.
        if (types.length == 0)
            return true;

        FieldMetaData[] fmds;
        for (int i = 0; i < types.length; i++) {
            // Removes the class map, both indicators and each declared field's map extension.
            types[i].removeExtension("jdbc-class-map");
            types[i].removeExtension("jdbc-class-ind");
            types[i].removeExtension("jdbc-version-ind");
            fmds = types[i].getDeclaredFields();
            for (int j = 0; j < fmds.length; j++)
                fmds[j].removeExtension("jdbc-field-map");
        }

        // serialize meta data
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        // Only the repository of the first type is serialized.
        ser.addMetaDatas(types[0].getRepository());
        try {
            ser.serialize();
            // Success returns true; a write failure throws rather than returning false.
            return true;
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    public void addExtensionKeys(Collection exts, Mapping mapping) {
        // A class mapping owns four keys, including the container for virtual fields, while a
        // field mapping owns only jdbc-field-map.
        if (mapping instanceof ClassMapping) {
            exts.add("jdbc-class-ind");
            exts.add("jdbc-version-ind");
            exts.add("jdbc-class-map");
            exts.add("jdbc-field-mappings");
        } else if (mapping instanceof FieldMapping) {
            exts.add("jdbc-field-map");
        }
    }
}
