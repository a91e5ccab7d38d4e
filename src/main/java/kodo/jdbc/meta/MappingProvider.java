package kodo.jdbc.meta;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Creates the mappings of a {@link MappingRepository} from metadata and
 * mapping info.
 */
public interface MappingProvider {

    /**
     * The mapping of the given class; the info may be null.
     */
    public ClassMapping getMapping(MappingRepository repos,
        ClassMetaData meta, ClassMappingInfo info, ClassMapping superMapping);

    /**
     * Finish a new class mapping once it is cached: key fields and
     * indicators.
     */
    public void initialize(MappingRepository repos, ClassMapping mapping,
        ClassMappingInfo info);

    /**
     * The mapping of the given field; the info may be null.
     */
    public FieldMapping getFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping owner, ClassMapping nonVirtualOwner,
        FieldMappingInfo info);
}
