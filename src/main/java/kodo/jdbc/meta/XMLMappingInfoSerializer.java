package kodo.jdbc.meta;

import java.io.File;
import java.io.IOException;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * Writes the infos of a {@link MappingInfoRepository} as mapping files, in
 * the format {@link XMLMappingInfoParser} reads.
 */
public class XMLMappingInfoSerializer {

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoSerializer(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository whose infos are written.
     */
    public void setRepository(MappingInfoRepository repos) {
        _repos = repos;
    }

    /**
     * Write every info into the given file.
     */
    public void serialize(File file, boolean append, boolean backup)
        throws IOException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Write each info into its source file, grouping infos that share one.
     */
    public void serialize()
        throws IOException {
        throw new UnsupportedOperationException("#4");
    }
}
