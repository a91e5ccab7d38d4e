/*
 * Null constant: its value is always null, nothing is computed from parameters, and every column
 * index renders the same null SQL value.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Represents the null constant.
 */
class Null
    extends Constant {

    public Object getValue() {
        return null;
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        sql.appendValue(null);
    }

    public void clearParameters() {
    }
    
}
