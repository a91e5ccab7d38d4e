package kodo.jdbc.meta;

import java.io.IOException;
import java.net.URL;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * Reads mapping files into a {@link MappingInfoRepository}.
 */
public class XMLMappingInfoParser {

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoParser(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository the parsed infos are added to.
     */
    public void setRepository(MappingInfoRepository repos) {
        _repos = repos;
    }

    /**
     * Parse the mapping file at the given location.
     */
    public void parse(URL url)
        throws IOException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Parse the mapping file(s) of the given class: its metadata file with
     * the ".jdo" extension replaced by ".mapping".
     */
    public void parse(Class cls)
        throws IOException {
        throw new UnsupportedOperationException("#4");
    }
}
