/*
 * Negates a contained-element test by rendering it as a count subquery that must equal zero.
 * initialize only records the dictionary, select and contains counts. The wrapped expression is
 * first initialized inside appendTo, on a subselect built from the outer joins. Each append then
 * writes the wrapped condition and its joins into the where clause of a select taken from that
 * subselect.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Wraps an expression in a "0 = (SELECT COUNT ...)" test. Delays
 * initialization of the wrapped expression until it is appended, when
 * the joins of the outer select are known.
 */
class NotContainsExpression implements JDBCExpression {
    private final JDBCExpression _exp;

    /**
     * Outer select until the first append, then the subselect that replaces it.
     */
    private Select _select = null;
    private Map _containsCounts = null;
    private DBDictionary _dict = null;
    private boolean _init = false;
    private Joins _joins = null;

    public NotContainsExpression (JDBCExpression exp) {
        _exp = exp;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _dict = ((JDBCConfiguration) pm.getConfiguration())
            .getDBDictionaryInstance();
        _select = select;
        _containsCounts = containsCounts;
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm,
        Map params, Joins joins) {
        // Later calls skip this block, so the subselect and joins from the first call are reused
        // whatever joins are passed then.
        if (!_init) {
            _select = _select.subSelect(joins);
            _exp.initialize(pm, _select, _containsCounts);
            _joins = _select.and(null, _exp.getJoins());
            _init = true;
        }

        Select sel = _select.joinsSelect();

        SQLBuffer where = new SQLBuffer(_dict).append("(");
        _exp.appendTo(where, pm, params, _joins);
        // The buffer starts with "(", so a length of 1 means the wrapped expression wrote nothing
        // and no empty clause is added.
        if (where.getSQL().length() > 1)
            sel.where(where.append(")"));
        if (_joins != null)
            sel.where(_joins);

        // The condition holds when the count subquery finds no matching row.
        buf.append("0 = (");
        buf.append(sel.toSelectCount()).append(")");
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
        // this expression contributes no ordering
    }

    public void clearParameters() {
        _exp.clearParameters();
    }

    /**
     * Its joins stay inside the count subquery, so none reach the outer select.
     */
    public Joins getJoins() {
        return null;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _exp.hasVariable(var);
    }
}
