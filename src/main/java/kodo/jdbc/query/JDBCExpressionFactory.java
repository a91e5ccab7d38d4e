/*
 * Builds a tree of JDBC query expressions and values from the generic query compiler's callbacks,
 * then evaluates that tree into a Select. While the tree is built, the factory counts non-constant
 * contains expressions, orderings and parameters. evaluate later uses these counts to size the
 * ordering buffers, to decide whether a contains-count map is needed, and to decide whether the
 * generated WHERE and ORDER BY SQL may be kept for the next run. evaluate is synchronized because
 * the joins, WHERE buffer and orderings are instance state shared across calls.
 */
package kodo.jdbc.query;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.AggregateListener;
import kodo.query.Expression;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.Path;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;

/**
 * Factory for a JDBC expression.
 *
 * @nojavadoc
 */
class JDBCExpressionFactory
    implements ExpressionFactory
{
    ////////////
    // Fields //
    ////////////

    private static final JDBCValue _null = new Null();

    /**
     * Template select on which the expression is initialized and its joins are combined; evaluate
     * takes its working select from this through joinsSelect rather than adding conditions here.
     */
    private final Select _select;
    private final ClassMapping _type;

    /**
     * Incremented only by non-constant contains, containsKey and containsValue calls; two or more
     * make evaluateCriteria pass a contains-count map to initialize.
     */
    private int _contains = 0;
    /**
     * Incremented by each orderBy call; fixes the length of the ordering and direction arrays when
     * they are allocated.
     */
    private int _orders = 0;
    /**
     * Number of parameters created; when nonzero, clear discards the WHERE and ordering SQL after
     * each evaluation so that it is rebuilt with the next parameter values.
     */
    private int _params = 0;

    // evaluated expression components
    private boolean _init = false;
    /**
     * Joins required by the whole expression, computed on the first evaluation and reused by every
     * later where call.
     */
    private Joins _joins = null;
    private SQLBuffer _where = null;
    /**
     * WHERE text without its leading parenthesis; non-null means the criteria are cached, and an
     * empty string means the expression produced no criteria.
     */
    private String _whereStr = null;
    /**
     * Parallel arrays holding one ordering SQL buffer and one direction per orderBy call.
     */
    private SQLBuffer[] _ordering = null;
    private boolean[] _ascending = null;

    /////////////////
    // Constructor //
    /////////////////

    public JDBCExpressionFactory(Select sel, ClassMapping type) {
        _select = sel;
        _type = type;
    }

    ///////////////
    // Actions //
    ///////////////

    /**
     * Evaluate the given expression to produce the appropriate select
     * statement.
     *
     * @param mapping the base class to initialize the select with
     * @param subclasses whether to include subclasses of the given
     * class; ignored if the mapping is null
     * @return a select statement to be executed, or null if there are
     * no criteria, orderings or result values
     */
    public synchronized Select evaluate(JDBCStoreManager store,
        Expression exp, Value[] vals, ClassMapping mapping,
        boolean subclasses, JDBCFetchConfiguration fetch, Map params) {
        // The finally block resets parameter-dependent state even when evaluation throws or
        // returns null.
        try {
            // With no criteria, no orderings and no result values, null is returned so the caller
            // can load instances another way.
            if (!evaluateCriteria(store, exp, params) && vals.length == 0)
                return null;

            // Conditions and orderings go onto the select obtained from joinsSelect, not onto
            // _select itself.
            Select sel = _select.joinsSelect();
            where(sel);
            order(sel);
            // Result columns are added only when a mapping is given; without one, the select
            // carries just conditions and orderings.
            if (mapping != null)
                select(store, sel, mapping, subclasses, fetch, vals, params);
            return sel;
        } finally {
            clear();
        }
    }

    /**
     * Evaluate the where clause of the given expression tree.
     */
    private boolean evaluateCriteria(JDBCStoreManager store, Expression exp,
        Map params) {
        // don't need to do anything if we've already cached the criteria
        if (_whereStr != null)
            return _whereStr.length() > 0 || _orders > 0;

        // Every expression this factory creates is a JDBCExpression; an expression from another
        // factory would throw ClassCastException here.
        JDBCExpression jdbcExp = (JDBCExpression) exp;

        // initialize the expression to add any joins it requires and
        // perform other calculations
        KodoPersistenceManager pm = store.getPersistenceManager();
        // Initialization runs only on the first evaluation; later evaluations reuse _joins and the
        // ordering arrays allocated here.
        if (!_init) {
            // after initialization, other forms of the expression with the
            // same value will be populated with specific parameter values
            // as they are executed
            Map containsCounts = (_contains < 2) ? null : new HashMap();
            // The counts map is created only when there are at least two contains expressions;
            // with zero or one, null is passed.
            jdbcExp.initialize(pm, _select, containsCounts);

            // Combines the expression's joins with the template select; the result is kept for
            // every later where call.
            _joins = _select.and(null, jdbcExp.getJoins());
            _ordering = new SQLBuffer[_orders];
            _ascending = new boolean[_orders];
            _init = true;
        }

        // where
        DBDictionary dict = store.getConfiguration().getDBDictionaryInstance();
        _where = new SQLBuffer(dict);
        // The opening parenthesis lets substring(1) test whether the expression wrote anything: an
        // empty expression leaves "(", giving "" and a null _where, while "a = 1" leaves "(a = 1",
        // which is then closed with ")".
        _where.append("(");
        jdbcExp.appendTo(_where, pm, params, _joins);
        _whereStr = _where.getSQL().substring(1);
        if (_whereStr.length() == 0)
            _where = null;
        else
            _where.append(")");

        // ordering
        for (int i = 0; i < _orders; i++)
            _ordering[i] = new SQLBuffer(dict);
        // Every slot gets a fresh buffer before the expression fills them, starting from index
        // _orders - 1, which is -1 when there are no orderings.
        jdbcExp.appendOrdering(_ordering, _ascending, _orders - 1, pm, params);
        // Parameter values bound while appending SQL are cleared so the tree does not carry them
        // into the next evaluation.
        jdbcExp.clearParameters();

        // True with criteria or at least one ordering, since an ordering alone still needs a
        // select.
        return _where != null || _orders > 0;
    }

    /**
     * Add the local query conditions to the given select.
     */
    private void where(Select sel) {
        // Criteria and joins are added together; with no criteria but some joins, only the joins
        // are added; with neither, the select is left as is.
        if (_where != null)
            sel.where(_where, _joins);
        else if (_joins != null)
            sel.where(_joins);
    }

    /**
     * Relies on _ordering having been allocated by evaluateCriteria; orderings are applied in
     * array order.
     */
    private void order(Select sel) {
        for (int i = 0; i < _ordering.length; i++)
            sel.orderBy(_ordering[i], _ascending[i]);
    }

    /**
     * Clear the component expressions if appropriate.
     */
    private void clear() {
        // Without parameters the SQL is the same on every run, so _whereStr stays set and
        // evaluateCriteria returns early next time. With parameters, the buffers are dropped, but
        // the ordering array keeps its length _orders.
        if (_params > 0) {
            _where = null;
            _whereStr = null;
            if (_ordering != null)
                Arrays.fill(_ordering, null);
        }
    }

    /**
     * Add the result selects to the given select.
     */
    private void select(JDBCStoreManager store, Select sel, ClassMapping mapping,
        boolean subclasses, JDBCFetchConfiguration fetch, Value[] vals, Map params) {
        // Without result values the whole mapping is selected, with the subclass flag passed as
        // code 1 when true and 2 when false.
        if (vals.length == 0) {
            int subs = (subclasses) ? 1 : 2;
            sel.select(mapping, subs, store, fetch, 2);
            return;
        }

        KodoPersistenceManager pm = store.getPersistenceManager();
        // Each result value is initialized on the select, computed with the parameters, adds its
        // columns, and then drops its parameters, in that order.
        for (int i = 0; i < vals.length; i++) {
            JDBCValue val = (JDBCValue) vals[i];
            val.initialize(pm, sel, false);
            val.calculateValue(pm, params, null);
            val.select(sel, store, fetch);
            val.clearParameters();
        }

        // must still add polymorphic conditions
        store.loadSubclasses(mapping);
        ClassIndicator ind = mapping.getClassIndicator();
        if (ind != null)
            ind.addClassConditions(store, sel, mapping, subclasses);
    }

    ///////////////////
    // Factory Methods //
    ///////////////////

    public Expression emptyExpression() {
        return new EmptyExpression();
    }

    public Expression equal(Value v1, Value v2) {
        // An equality with a variable path that has not yet been accessed is routed to contains,
        // with the variable as the first argument, so it also increments _contains.
        if (v1 instanceof SQLPath && ((SQLPath) v1).isUnaccessedVariable())
            return contains(v1, v2);
        if (v2 instanceof SQLPath && ((SQLPath) v2).isUnaccessedVariable())
            return contains(v2, v1);
        return new EqualExpression((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression notEqual(Value v1, Value v2) {
        return new NotEqualExpression((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression lessThan(Value v1, Value v2) {
        return new CompareExpression((JDBCValue) v1, (JDBCValue) v2, " < ");
    }

    public Expression greaterThan(Value v1, Value v2) {
        return new CompareExpression((JDBCValue) v1, (JDBCValue) v2, " > ");
    }

    public Expression lessThanEqual(Value v1, Value v2) {
        return new CompareExpression((JDBCValue) v1, (JDBCValue) v2, " <= ");
    }

    public Expression greaterThanEqual(Value v1, Value v2) {
        return new CompareExpression((JDBCValue) v1, (JDBCValue) v2, " >= ");
    }

    public Expression isEmpty(Value v1) {
        return new IsEmptyExpression((JDBCValue) v1);
    }

    public Expression contains(Value v1, Value v2) {
        // A constant collection becomes an IN test on the other value and is not counted in
        // _contains.
        if (v1 instanceof Constant)
            return new InExpression((JDBCValue) v2, (Constant) v1);

        _contains++;
        return new ContainsExpression((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression containsKey(Value v1, Value v2) {
        if (v1 instanceof Constant)
            return new InKeyExpression((JDBCValue) v2, (Constant) v1);

        _contains++;
        return new ContainsKeyExpression((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression containsValue(Value v1, Value v2) {
        if (v1 instanceof Constant)
            return new InValueExpression((JDBCValue) v2, (Constant) v1);

        _contains++;
        // A non-constant containsValue uses the same ContainsExpression as contains.
        return new ContainsExpression((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression and(Expression exp1, Expression exp2) {
        // Only the left operand is checked for a variable binding; a binding on the right side
        // gets a plain AndExpression.
        if (exp1 instanceof BindVariableExpression)
            return new BindVariableAndExpression((BindVariableExpression) exp1,
                (JDBCExpression) exp2);
        return new AndExpression((JDBCExpression) exp1,
            (JDBCExpression) exp2);
    }

    public Expression or(Expression exp1, Expression exp2) {
        return new OrExpression((JDBCExpression) exp1, (JDBCExpression) exp2);
    }

    public Expression not(Expression exp) {
        JDBCExpression jexp = (JDBCExpression) exp;
        // A negated expression that holds a contains expression gets its own NOT form rather than
        // NotExpression.
        if (jexp.hasContainsExpression())
            return new NotContainsExpression(jexp);
        return new NotExpression(jexp);
    }

    public Expression orderBy(Expression exp, Value val, boolean ascending) {
        // The ordering arrays are sized once, at the first evaluate, so every orderBy call must
        // come before it.
        _orders++;
        return new OrderExpression((JDBCExpression) exp, (JDBCValue) val,
            ascending);
    }

    public Expression extensionExpression(FilterListener listener, Value target,
        Value arg) {
        return new ExtensionExpression((JDBCFilterListener) listener,
            (JDBCValue) target, (JDBCValue) arg, _type);
    }

    public Expression bindVariable(Value var, Value val) {
        // Binding to a constant becomes an IN test on a path built from the variable and carrying
        // its metadata; any other value must be an SQLPath and is bound with the key flag set to
        // false.
        if (val instanceof Constant) {
            SQLPath path = new SQLPath(_type, (Variable) var);
            path.setMetaData(var.getMetaData());
            return new InExpression(path, (Constant) val);
        }
        return new BindVariableExpression((Variable) var, (SQLPath) val, false);
    }

    public Expression bindKeyVariable(Value var, Value val) {
        if (val instanceof Constant) {
            SQLPath path = new SQLPath(_type, (Variable) var);
            path.setMetaData(var.getMetaData());
            return new InKeyExpression(path, (Constant) val);
        }
        // Non-constant key bindings use the same bind expression, with the key flag set to true.
        return new BindVariableExpression((Variable) var, (SQLPath) val, true);
    }

    public Expression bindValueVariable(Value var, Value val) {
        // Value variables get exactly the bindVariable handling.
        return bindVariable(var, val);
    }

    public Path newPath() {
        return new SQLPath(_type);
    }

    public Path newPath(Value val) {
        // A constant gives a ConstantPath; any other value must be a Variable, otherwise the cast
        // throws.
        if (val instanceof Constant)
            return new ConstantPath((Constant) val);
        return new SQLPath(_type, (Variable) val);
    }

    public Value newConstant(Object val) {
        return new Literal(val);
    }

    public Value getThis() {
        return new SQLPath(_type);
    }

    public Value getNull() {
        // Every call returns the same static Null instance.
        return _null;
    }

    public Value newParameter(String name, Class type) {
        // Each parameter stops clear from keeping the generated SQL between evaluations.
        _params++;
        return new Parameter(name, type);
    }

    public Value newExtension(FilterListener listener, Value target,
        Value arg) {
        return new Extension((JDBCFilterListener) listener, (JDBCValue) target,
            (JDBCValue) arg, _type);
    }

    public Value newAggregate(AggregateListener listener, Value arg) {
        return new Aggregate((JDBCAggregateListener) listener,
            (JDBCValue) arg, _type);
    }

    public Value newUnboundVariable(String name, Class type) {
        return new Variable(name);
    }

    public Value newBoundVariable(String name, Class type) {
        // Bound and unbound variables are built the same way, from the name alone; the type is
        // ignored.
        return newUnboundVariable(name, type);
    }

    public Value cast(Value val, Class cls) {
        ((JDBCValue) val).castTo(cls);
        return val;
    }

    public Value add(Value val1, Value val2) {
        return new MathValue((JDBCValue) val1, (JDBCValue) val2, " + ");
    }

    public Value subtract(Value val1, Value val2) {
        return new MathValue((JDBCValue) val1, (JDBCValue) val2, " - ");
    }

    public Value multiply(Value val1, Value val2) {
        return new MathValue((JDBCValue) val1, (JDBCValue) val2, " * ");
    }

    public Value divide(Value val1, Value val2) {
        return new MathValue((JDBCValue) val1, (JDBCValue) val2, " / ");
    }

    public Value mod(Value val1, Value val2) {
        return new MathValue((JDBCValue) val1, (JDBCValue) val2, ", ");
    }
}
