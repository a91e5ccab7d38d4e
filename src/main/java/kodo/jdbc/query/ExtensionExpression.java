/*
 * Hands the SQL of a filter extension over to a JDBCFilterListener. initialize adds the joins of
 * the target and the argument to the select, joining the relation of any path. appendTo calculates
 * both values and then calls the listener's where with the buffer, both values and the candidate
 * mapping. Either value may be null, and each method checks for that before using it.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;
import kodo.jdbc.meta.ClassMapping;

/**
 * A boolean filter extension.
 */
class ExtensionExpression
    implements JDBCExpression
{
    private final JDBCFilterListener _listener;
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _candidate;
    private Joins _joins = null;

    public ExtensionExpression(JDBCFilterListener listener, JDBCValue target, JDBCValue arg, ClassMapping candidate) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _candidate = candidate;
    }

    /**
     * Both target and argument are optional; a path joins its relation so the listener sees
     * the related columns.
     */
    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // A value that is absent leaves its joins null.
        Joins j1 = null, j2 = null;
        if (_target != null) {
            _target.initialize(pm, select, false);
            if (_target instanceof SQLPath)
                ((SQLPath) _target).joinRelation();
            j1 = _target.getJoins();
        }
        if (_arg != null) {
            _arg.initialize(pm, select, false);
            if (_arg instanceof SQLPath)
                ((SQLPath) _arg).joinRelation();
            j2 = _arg.getJoins();
        }
        _joins = select.and(j1, j2);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Values are calculated with no other value, so a constant is not converted to a column's
        // datastore form; a character still becomes a string.
        if (_target != null)
            _target.calculateValue(pm, params, null);
        if (_arg != null)
            _arg.calculateValue(pm, params, null);
        // The listener writes the whole condition, and nothing is added around it here.
        _listener.where(buf, _target, _arg, _candidate, pm);
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        if (_target != null)
            _target.clearParameters();
        if (_arg != null)
            _arg.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    /**
     * Each side is tested only when it is present.
     */
    public boolean hasVariable(Variable var) {
        return (_target != null && _target.hasVariable(var))
            || (_arg != null && _arg.hasVariable(var));
    }
}
