package kodo.jdbc.query;



/**
 * A literal value in a query.
 */
class Literal
    extends Constant
{
    private final Object _val;

    public Literal(Object val) {
        _val = val;
    }

    public Object getValue() {
        return _val;
    }
}
