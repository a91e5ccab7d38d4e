package kodo.jdbc.schema;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCStoreManager;

/**
 * Sequence factory used where the database generates the key after insert
 * (auto-increment columns), so no value has to come from a table.
 */
public class SimpleSequenceFactory
    implements SequenceFactory {

    public long getNext(ClassMapping mapping, JDBCStoreManager store)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }
}
