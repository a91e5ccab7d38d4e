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

    public ExtensionExpression(JDBCFilterListener listener, JDBCValue target, JDBCValue arg, ClassMapping candidate) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _candidate = candidate;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
        throw new UnsupportedOperationException("#6");
    }

    public void clearParameters() {
        throw new UnsupportedOperationException("#6");
    }

    public Joins getJoins() {
        throw new UnsupportedOperationException("#6");
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return (_target != null && _target.hasVariable(var))
            || (_arg != null && _arg.hasVariable(var));
    }
}
