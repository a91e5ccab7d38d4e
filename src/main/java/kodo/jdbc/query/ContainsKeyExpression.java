package kodo.jdbc.query;



/**
 * Map contains key: joins the map's table and compares its key columns with the value.
 */
class ContainsKeyExpression
    extends ContainsExpression
{
    public ContainsKeyExpression(JDBCValue val1, JDBCValue val2) {
        super(val1, val2);
        // The path is turned to the map key here, before initialize, so the comparison uses the
        // key columns.
        if (val1 instanceof SQLPath)
            ((SQLPath) val1).getKey();
    }
}
