package kodo.jdbc.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;

/**
 * Represents all data abstracted from a mapping file for a {@link ClassMapping}.
 */
public class ClassMappingInfo
    extends MappingInfo
    implements java.lang.Comparable, SourceTracker {
    /**
     * Set once at construction. compareTo and toString depend on it, and a null name makes
     * compareTo throw NullPointerException.
     */
    private final String _className;
    private MappingInfo _versionInd = null;
    private MappingInfo _classInd = null;
    private File _sourceFile = null;

    public ClassMappingInfo(String className) {
        _className = className;
    }

    /**
     * The name of the mapped class.
     */
    public String getClassName() {
        return _className;
    }

    /**
     * The mapping info for the version indicator, or null if none.
     */
    public MappingInfo getVersionIndicator() {
        return _versionInd;
    }

    /**
     * The mapping info for the version indicator, or null if none.
     */
    public void setVersionIndicator(MappingInfo vi) {
        _versionInd = vi;
    }

    /**
     * The mapping info for the class indicator, or null if none.
     */
    public MappingInfo getClassIndicator() {
        return _classInd;
    }

    /**
     * The mapping info for the class indicator, or null if none.
     */
    public void setClassIndicator(MappingInfo ci) {
        _classInd = ci;
    }

    public File getSourceFile() {
        return _sourceFile;
    }

    public void setSourceFile(File file) {
        _sourceFile = file;
    }

    /**
     * Orders by class name only. Two infos for the same class compare as 0. A non-ClassMappingInfo
     * argument throws ClassCastException.
     */
    public int compareTo(Object other) {
        return getClassName().compareTo(((ClassMappingInfo) other).
            getClassName());
    }

    public String toString() {
        return super.toString() + ":" + getClassName();
    }
}
