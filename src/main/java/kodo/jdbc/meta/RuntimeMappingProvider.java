/*
 * Builds class, field, version-indicator and class-indicator mappings from stored mapping info
 * when a repository resolves metadata at runtime. getMapping creates a class mapping of the info's
 * type, links it to the repository and superclass mapping, and loads the info; initialize later
 * fills in primary key fields and both indicators. getFieldMapping builds one field mapping the
 * same way. Each builder throws MappingInfoNotFoundException when info is missing or its type
 * disagrees with a name requested by the metadata, and the two constructor flags shape every
 * component built.
 */
package kodo.jdbc.meta;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * A mapping resolver class that configures mappings at runtime based on
 * {@link MappingInfo} instances.
 *
 */
class RuntimeMappingProvider  implements MappingProvider {

    // cached class reference used to look up the localizer
    static Class providerClass;

    /**
     * The localizer is created during class initialization; loadClass fills providerClass on first
     * use, so forPackage always receives this class.
     */
    private static final Localizer _loc = Localizer
        .forPackage(providerClass == null 
            ? (providerClass = loadClass("kodo.jdbc.meta.RuntimeMappingProvider"))
            : providerClass);

    /**
     * Passed as the adapt argument to every fromMappingInfo call made here.
     */
    private final boolean _adapt;
    /**
     * When true, each built mapping or indicator calls refSchemaComponents before it is returned
     * or attached.
     */
    private final boolean _ref;

    /**
     * Defaults to adapt off and schema references on.
     */
    public RuntimeMappingProvider() {
        this(false, true);
    }

    public RuntimeMappingProvider(boolean adapt, boolean refSchema) {
        _adapt = adapt;
        _ref = refSchema;
    }

    public ClassMapping getMapping(MappingRepository repos,
        ClassMetaData meta, ClassMappingInfo info, ClassMapping superMapping) {
        if (info == null)
            throw new MappingInfoNotFoundException(_loc.
                get("no-map", meta.getDescribedType()));
        // The extension names the mapping type the metadata demands; it must equal the info's type
        // exactly, otherwise lookup fails instead of using another mapping.
        String useType = meta.getStringExtension("jdbc-class-map-name");
        if (useType != null && !useType.equals(info.getMappingType()))
            throw new MappingInfoNotFoundException(_loc.
                get("use-map-diff", meta.getDescribedType()));

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        ClassMapping mapping = Mappings.
            newClassMappingInstance(info.getMappingType(), meta);
        mapping.setRepository(repos);
        mapping.setPCSuperclassMapping(superMapping);
        mapping.fromMappingInfo(info, _adapt);
        
        // check license if using custom mappings
        boolean custom = true;
        // The mapping counts as custom unless some default mapping has exactly the same runtime
        // class name, so a subclass of a default type still counts as custom.
        ClassMapping[] defaults = Mappings.getClassMappingDefaults();
        for (int i = 0; custom && i < defaults.length; i++)
            if (defaults[i].getClass().getName().equals
                (mapping.getClass().getName()))
                custom = false;
        if (custom)
            repos.getConfiguration().getLicense().assertCapabilities
                (4098);

        if (_ref)
            mapping.refSchemaComponents();
        return mapping;
    }

    public void initialize(MappingRepository repos, ClassMapping mapping,
        ClassMappingInfo info) {
        // nothing to do if there is a non-virtual superclass mapping
        if (mapping.getNonVirtualPCSuperclassMapping() != null)
            return;

        // initialize the primary key field mappings
        FieldMetaData[] pks = mapping.getMetaData().getPrimaryKeyFields();
        // The returned mappings are discarded; only the lookup of each primary key field mapping
        // by index is wanted here.
        for (int i = 0; i < pks.length; i++)
            mapping.getFieldMapping(pks[i].getIndex());

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();

        // restore version indicator
        String useType = mapping.getVersionIndicatorName();
        MappingInfo ind = info.getVersionIndicator();
        // With useType from the class mapping: a requested name other than "none" with no usable
        // info fails with no-map; usable info fails with use-map-diff if "none" or a different
        // name was requested. For example, useType "none" with info type "none" counts as empty,
        // so no indicator is set and nothing is thrown.
        boolean none = "none".equals(useType);
        boolean empty = ind == null || "none"
            .equals(ind.getMappingType());
        if (empty && useType != null && !none)
            throw new MappingInfoNotFoundException(_loc.
                get("no-map", mapping.getDescribedType() + ".<version-indicator>"));

        if (!empty) {
            String type = ind.getMappingType();
            if (none || (useType != null && !type.equals(useType)))
                throw new MappingInfoNotFoundException(_loc.
                    get("use-map-diff", mapping.getDescribedType() + ".<version-indicator>"));

            // The indicator gets its owner before fromMappingInfo, then is attached to the mapping
            // only after it is fully loaded.
            VersionIndicator version =
                VersionIndicator.newInstance(ind.getMappingType());
            version.setOwnerMapping(mapping);
            version.fromMappingInfo(ind, _adapt);
            if (_ref)
                version.refSchemaComponents();
            mapping.setVersionIndicator(version);
        }

        // restore class indicator
        useType = mapping.getClassIndicatorName();
        ind = info.getClassIndicator();
        none = "none".equals(useType);
        empty = ind == null || "none"
            .equals(ind.getMappingType());
        if (empty && useType != null && !none)
            throw new MappingInfoNotFoundException(_loc.
                get("no-map", mapping.getDescribedType() + ".<class-indicator>"));

        if (!empty) {
            String type = ind.getMappingType();
            if (none || (useType != null && !type.equals(useType)))
                throw new MappingInfoNotFoundException(_loc.
                    get("use-map-diff", mapping.getDescribedType() + ".<class-indicator>"));

            ClassIndicator cls =
                ClassIndicator.newInstance(ind.getMappingType());
            cls.setOwnerMapping(mapping);
            cls.fromMappingInfo(ind, _adapt);
            if (_ref)
                cls.refSchemaComponents();
            mapping.setClassIndicator(cls);
        }
    }

    public FieldMapping getFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping ownerMapping,
        ClassMapping nonVirtualMapping, FieldMappingInfo field) {
        if (field == null)
            throw new MappingInfoNotFoundException(_loc.
                get("no-map", fmd.getFullName()));
        // Same exact-match check as getMapping, read from the field's own extension.
        String useType = fmd.getStringExtension("jdbc-field-map-name");
        if (useType != null && !useType.equals(field.getMappingType()))
            throw new MappingInfoNotFoundException(_loc.
                get("use-map-diff", fmd.getFullName()));

        FieldMapping mapping = Mappings.
            newFieldMappingInstance(field.getMappingType(), fmd);
        mapping.setOwner(ownerMapping);
        mapping.setNonVirtualOwner(nonVirtualMapping);
        // Owner and non-virtual owner are set before the info is loaded.
        mapping.fromMappingInfo(field, _adapt);
        if (_ref)
            mapping.refSchemaComponents();
        return mapping;
    }

    /**
     * Rethrows the checked ClassNotFoundException as an unchecked error so the static field
     * initializer can call it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
