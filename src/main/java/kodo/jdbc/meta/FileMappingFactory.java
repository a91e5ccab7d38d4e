package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Simple file-based mapping factory. This class supports to read and write
 * Kodo XML mapping files in two modes. In the default, non-single-file
 * mode, a mapping file is maintained for every file-based metadata object.
 * Thus, each .jdo metadata file has a corresponding .mapping mapping file.
 * In the alternative, single-file mode, all mappings are placed in a
 * single file. This file defaults to "package.mapping" and is looked up
 * through the class loader.
 */
public class FileMappingFactory
    implements MappingFactory, Configurable {

    private static final Localizer _loc = Localizer.forPackage
        (FileMappingFactory.class);

    private JDBCConfiguration _conf = null;
    private ClassLoader _loader = null;
    private boolean _singleFile = false;
    private String _fileName = "package.mapping";

    /**
     * Whether to use single mapping file for all mappings.
     */
    public boolean isSingleFile() {
        return _singleFile;
    }

    /**
     * Whether to use single mapping file for all mappings.
     */
    public void setSingleFile(boolean singleFile) {
        _singleFile = singleFile;
    }

    /**
     * The mapping filename.
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * The mapping filename.
     */
    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        _loader = _conf.getClassResolverInstance().getClassLoader
            (getClass(), null);
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public boolean isSingleOperation() {
        return _singleFile;
    }

    /**
     * Synchronized so concurrent reads don't interleave on the shared repository. In single-file
     * mode a missing mapping file is not an error and leaves the repository unchanged.
     */
    public synchronized void readMapping(ClassMetaData type,
        MappingInfoRepository repos) {
        XMLMappingInfoParser parser = new XMLMappingInfoParser(_conf);
        parser.setRepository(repos);
        try {
            if (_singleFile) {
                URL url = _loader.getResource(_fileName);
                if (url != null)
                    parser.parse(url);
            } else
                parser.parse(type.getDescribedType());
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Single-file mode writes every mapping into one file resolved through the class loader;
     * otherwise each mapping is first given a file derived from its class's metadata file and the
     * serializer writes each to its own file.
     */
    public void storeMappings(MappingInfoRepository mappings, 
        JDOMetaDataRepository repos) {
        // assign mapping files to the mappings
        if (!_singleFile) {
            ClassMappingInfo[] infos = mappings.getMappingInfos();
            File file;
            for (int i = 0; i < infos.length; i++) {
                // map mapping to file and warn if changing
                ClassMetaData meta = getMetaData(infos[i], repos);
                // Throws if the class's metadata has no source file, so every stored class must
                // have been loaded from a metadata file.
                file = getMappingFile(meta);
                // A mapping read from another location is moved to the derived file, with a
                // warning; the old file is left in place.
                if (infos[i].getSourceFile() != null && !infos[i].getSourceFile()
                    .getAbsolutePath().equals(file.getAbsolutePath())) {
                    _conf.getLog("kodo.MetaData").warn
                        (_loc.get("move-map-info", meta,
                            infos[i].getSourceFile(), file));
                }

                infos[i].setSourceFile(file);
            }
        }

        // serialize mappings
        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        ser.setRepository(mappings);
        try {
            if (_singleFile) {
                File file = Configurations.getFile(_fileName, _loader);
                ser.serialize(file, false, true);
            } else
                ser.serialize();
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Return the metadata for the given class mapping.
     */
    private ClassMetaData getMetaData(ClassMappingInfo info,
        JDOMetaDataRepository repos) {
        String clsName = info.getClassName();
        Class cls;
        try {
            // Loads without initializing the class, so only the metadata lookup runs and no static
            // initializers.
            cls = Class.forName(clsName, false, _loader);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
        return repos.getMetaData(cls, null, true);
    }

    /**
     * Return the file to use to write the mapping for the given metadata.
     */
    private File getMappingFile(ClassMetaData meta) {
        // replace the jdo extension with mapping to map metadata to mapping file
        File metaFile = meta.getSourceFile();
        if (metaFile == null)
            throw new FatalInternalException
                (_loc.get("no-srcfile", meta.getDescribedType()));

        String path = metaFile.getAbsolutePath();
        // Drops the last three characters and appends "mapping", so "/a/b/package.jdo" becomes
        // "/a/b/package.mapping". This assumes a three-letter extension after the dot.
        path = path.substring(0, path.length() - 3) + "mapping";
        return new File(path);
    }

    /**
     * Returns true only when every dropped mapping's file was backed up; an empty array is a no-op
     * that reports success.
     */
    public boolean dropMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        // find the current mappings for the classes to remove, 
        // and remove the infos
        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        // Reading one class's mappings can also load its neighbours from the same file, so a class
        // already present is not read again.
        for (int i = 0; i < types.length; i++)
            if (infos.getMappingInfo(types[i].getDescribedType(), false) == null)
                readMapping(types[i], infos);

        Log log = _conf.getLog("kodo.MetaData");
        Set removeFiles = new HashSet();
        ClassMappingInfo info;
        for (int i = 0; i < types.length; i++) {
            info = infos.getMappingInfo(types[i].getDescribedType(), false);
            // A null info (class with no mapping) is handed to removeMappingInfo; either way a
            // class whose mapping is not removed only produces a warning.
            if (infos.removeMappingInfo(info)) {
                if (info.getSourceFile() != null)
                    removeFiles.add(info.getSourceFile());
                else
                    log.warn(_loc.get("no-file", types[i]));
            } else
                log.warn(_loc.get("no-file", types[i]));
        }

        // source files that have other mappings remaining shouldn't be backed up
        ClassMappingInfo[] remaining = infos.getMappingInfos();
        // A file still holding mappings of other classes is rewritten by storeMappings below
        // rather than backed up.
        for (int i = 0; i < remaining.length; i++)
            removeFiles.remove(remaining[i].getSourceFile());

        // store the remaining mappings before backing up files; a single
        // file is backed up as it is rewritten, even with no mapping left
        storeMappings(infos, types[0].getRepository());
        if (_singleFile)
            removeFiles.clear();

        // back up the mapping files of the dropped mappings
        boolean dropAll = true;
        for (Iterator itr = removeFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            if (Files.backup(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                dropAll = false;
            }
        }

        return dropAll;
    }

    /**
     * Restores each affected mapping file from its backup; a file shared by several classes is
     * reverted once thanks to the set. Returns false if any revert fails.
     */
    public boolean revertMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        // the files the mappings are stored in: the drop has rewritten
        // them or moved them to their backups
        Log log = _conf.getLog("kodo.MetaData");
        Set revertFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            if (_singleFile)
                revertFiles.add(Configurations.getFile(_fileName, _loader));
            else if (types[i].getSourceFile() != null)
                revertFiles.add(getMappingFile(types[i]));
            else
                log.warn(_loc.get("no-file", types[i]));
        }

        // revert files
        boolean revertAll = true;
        for (Iterator itr = revertFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            if (Files.revert(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }

        return revertAll;
    }

    public void addExtensionKeys(Collection exts, Mapping mapping) {
    }
}
