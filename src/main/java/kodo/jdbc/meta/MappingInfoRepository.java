package kodo.jdbc.meta;

import java.util.Map;
import java.util.TreeMap;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * Holds the {@link ClassMappingInfo} of each class, by class name.
 */
public class MappingInfoRepository {

    private static final Localizer _loc = Localizer.forPackage
        (MappingInfoRepository.class);

    private final JDBCConfiguration _conf;
    /**
     * A TreeMap keyed by class name, so getMappingInfos returns the infos sorted by name.
     */
    private final Map _infos = new TreeMap();

    public MappingInfoRepository(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The info of the given class. Null if there is none and
     * <code>mustExist</code> is false.
     */
    public synchronized ClassMappingInfo getMappingInfo(Class cls,
        boolean mustExist) {
        // Looked up by name only, so same-named classes from different loaders share one info.
        ClassMappingInfo info = (ClassMappingInfo) _infos.get(cls.getName());
        if (info == null && mustExist)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                cls));
        return info;
    }

    /**
     * All infos, ordered by class name.
     */
    public synchronized ClassMappingInfo[] getMappingInfos() {
        return (ClassMappingInfo[]) _infos.values().toArray
            (new ClassMappingInfo[_infos.size()]);
    }

    /**
     * Add the given info, replacing any info of the same class.
     */
    public synchronized void addMappingInfo(ClassMappingInfo info) {
        _infos.put(info.getClassName(), info);
    }

    /**
     * Record the given mapping: its type and attributes, the info of each
     * declared field that is not virtual, and its indicators.
     */
    public void addMappingInfo(ClassMapping mapping) {
        // The info is built without the lock; only the final addMappingInfo(info) call takes it.
        ClassMappingInfo info = new ClassMappingInfo
            (mapping.getDescribedType().getName());
        info.setMappingType(mapping.getMappingType());
        mapping.toMappingInfo(info);

        FieldMapping[] fields = mapping.getDeclaredFieldMappings();
        for (int i = 0; i < fields.length; i++) {
            // Virtual fields get no stored info.
            if (fields[i] instanceof VirtualFieldMapping)
                continue;
            FieldMappingInfo field = new FieldMappingInfo
                (fields[i].getName());
            field.setMappingType(fields[i].getMappingType());
            fields[i].toMappingInfo(field);
            info.addField(field);
        }

        // Indicators are optional; only the ones present are recorded.
        if (mapping.getVersionIndicator() != null)
            info.setVersionIndicator(toInfo(mapping.getVersionIndicator()));
        if (mapping.getClassIndicator() != null)
            info.setClassIndicator(toInfo(mapping.getClassIndicator()));
        // Replaces any info already stored for the class.
        addMappingInfo(info);
    }

    private static MappingInfo toInfo(Indicator ind) {
        MappingInfo info = new MappingInfo();
        info.setMappingType(ind.getMappingType());
        ind.toMappingInfo(info);
        return info;
    }

    /**
     * Remove the given info; false if it is null or not here.
     */
    public synchronized boolean removeMappingInfo(ClassMappingInfo info) {
        // Identity check: an equal but different info stored for the class is left in place.
        if (info == null || _infos.get(info.getClassName()) != info)
            return false;
        _infos.remove(info.getClassName());
        return true;
    }

    /**
     * Remove the info of the given class; false if there is none.
     */
    public synchronized boolean removeMappingInfo(Class cls) {
        return _infos.remove(cls.getName()) != null;
    }

    public synchronized void clear() {
        _infos.clear();
    }
}
