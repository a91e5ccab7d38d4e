package kodo.jdbc.query;

import java.math.BigDecimal;

/**
 * A literal value in a query. A whole number literal (the parser gives
 * numbers as BigDecimal) is kept as a Long when it fits, so the database
 * computes with it as an integer, as Java does.
 */
class Literal
    extends Constant
{
    private final Object _val;

    public Literal(Object val) {
        // Scale <= 0 means no fraction and bitLength < 64 means it fits a long: 5 and 1E+2 become
        // Long 5 and 100, while 2.5 and 10.0 stay BigDecimal.
        if (val instanceof BigDecimal && ((BigDecimal) val).scale() <= 0
            && ((BigDecimal) val).toBigInteger().bitLength() < 64)
            val = new Long(((BigDecimal) val).longValue());
        _val = val;
    }

    public Object getValue() {
        return _val;
    }
}
