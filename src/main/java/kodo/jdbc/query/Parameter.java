package kodo.jdbc.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A declared query parameter; its value is taken from the parameter map.
 */
class Parameter
    extends Constant
{
    private final String _name;
    private final Class _type;
    private Object _val = null;

    public Parameter(String name, Class type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public Class getType() {
        return _type;
    }

    /**
     * The parameter's value from the last calculateValue, or null.
     */
    public Object getValue() {
        return _val;
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        // A name absent from the map gives null. The value is stored before super.calculateValue
        // runs, so it is in place then.
        _val = params.get(_name);
        super.calculateValue(pm, params, other);
    }

    public void clearParameters() {
        // Cleared so one execution's value cannot carry over to the next.
        _val = null;
        super.clearParameters();
    }
}
