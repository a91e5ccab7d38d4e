package kodo.jdbc.meta;

import java.util.Collection;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

/**
 * Reads and stores mapping info. Plug-in returned by
 * <code>JDBCConfiguration.getMappingFactoryInstance()</code>.
 */
public interface MappingFactory {

    /**
     * Read the mapping info of the given class into the repository.
     */
    public void readMapping(ClassMetaData meta, MappingInfoRepository repos);

    /**
     * Whether one read loads the info of every class.
     */
    public boolean isSingleOperation();

    /**
     * Store the given mapping info.
     */
    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos);

    /**
     * Remove the stored mappings of the given classes; false if some could
     * not be removed.
     */
    public boolean dropMappings(ClassMetaData[] types);

    /**
     * Restore the previous mappings of the given classes; false if some
     * could not be restored.
     */
    public boolean revertMappings(ClassMetaData[] types);

    /**
     * Add the metadata extension keys this factory uses for the given
     * mapping.
     */
    public void addExtensionKeys(Collection keys, Mapping mapping);
}
