package kodo.jdbc.schema;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCStoreManager;

/**
 * Hands out datastore identity values for the instances of a class
 * mapping. Plug-in of the "kodo.jdbc.SequenceFactory" setting and of the
 * "jdbc-sequence-factory" class extension; implementations need a public
 * no-arg constructor.
 */
public interface SequenceFactory {

    /**
     * The next identity value for a new instance of the given mapping.
     */
    public long getNext(ClassMapping mapping, JDBCStoreManager store)
        throws SQLException;
}
