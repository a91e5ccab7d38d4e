package kodo.jdbc.query;

import java.util.Collection;
import java.util.Map;

/**
 * Value among the values of a constant map, written as an SQL IN list.
 */
class InValueExpression
    extends InExpression
{
    public InValueExpression(JDBCValue val, Constant constant) {
        super(val, constant);
    }

    protected Collection getElements(Object val) {
        // A null map matches nothing. Values that repeat in the map are repeated in the list.
        return (val == null) ? null : ((Map) val).values();
    }
}
