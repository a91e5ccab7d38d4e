/*
 * Negates a wrapped expression by writing NOT around its SQL. Initialization, parameter clearing,
 * variable checks and contains checks are passed through to the wrapped expression.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Wraps an expression in NOT.
 */
class NotExpression implements JDBCExpression {
	private final JDBCExpression _exp;

    ////////////
	// Fields //
    ////////////

	private Select _select = null;
	private Joins _joins = null;

    //////////////////////
	// Constructor //
    //////////////////////

	public NotExpression(JDBCExpression exp) {
		_exp = exp;
	}

    /////////////
	// Methods //
    /////////////

	public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
		_exp.initialize(pm, select, containsCounts);

		_select = select;
		// The wrapped expression's joins are merged with or and kept for getJoins, which returns
		// null until initialize has run.
		_joins = select.or(_exp.getJoins(), null);
	}

	public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
		buf.append("NOT (");
		// The joins given here, not those from initialize, are passed to the wrapped expression.
		_exp.appendTo(buf, pm, params, joins);
		buf.append(")");
	}

	public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
        // this expression contributes no ordering
	}

	public void clearParameters() {
		_exp.clearParameters();
	}

	public Joins getJoins() {
		return _joins;
	}

	public boolean hasContainsExpression() {
		return _exp.hasContainsExpression();
	}

	public boolean hasVariable(Variable var) {
		return  _exp.hasVariable(var);
	}
}
