/*
 * Evaluates a parsed query against objects held in memory instead of translating it. The factory
 * methods build trees of Exp conditions and Val values while the query is parsed, and along the
 * way record every variable and which ones a contains binds. evaluate then strips the orderings,
 * keeps the candidates of the right class, and for each one enumerates the unbound variables over
 * their extents before running the filter. A filter runs through continuations, so a failed later
 * condition backtracks into an earlier binding. The matches are then sorted and turned into rows
 * or one aggregate row. All factory calls must come before evaluate, because matches reads the
 * variable sets.
 */
package kodo.query;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

/**
 * Builds a parsed query that is evaluated against objects in memory. The
 * factory keeps only what parsing gives (the variables and which of them are
 * bound), so one factory serves every query of a compilation.
 * <br />
 * Filters are evaluated with continuations: a variable bound by
 * <code>contains</code> tries each element in turn, and the filter is true
 * for a candidate when some choice of variable values makes it true.
 * Variables that nothing binds range over the extent of their class.
 */
class InMemoryExpressionFactory
    implements ExpressionFactory
{
    /**
     * Ends a chain of continuations. It is used at the top level and by not, so that a negated
     * condition only has to hold on its own and never runs the conditions after it.
     */
    private static final Cont TRUE = new Cont() {
        public boolean proceed() {
            return true;
        }
    };

    /**
     * _vars holds every variable created, and _bound holds those passed to bind; the ones left
     * over are enumerated over their extents. VarVal keeps Object's equals, so membership in these
     * sets is by instance.
     */
    private final Set _vars = new HashSet();
    private final Set _bound = new HashSet();

    /**
     * Evaluate the parsed query over the given candidates.
     *
     * @param type the candidate class
     * @param subs whether instances of subclasses are candidates
     * @param results the parsed result values; empty for the candidates
     */
    public ResultObjectProvider evaluate(KodoPersistenceManager pm,
        Collection cands, Class type, boolean subs, Expression exp,
        Value[] results, String[] aliases, Class resultClass, Map params) {
        // take the orderings off the filter; the outermost is the last
        LinkedList orders = new LinkedList();
        // orderBy(orderBy(f, a), b) nests as Order(b, Order(a, f)). The loop meets b first and
        // then a, and addFirst leaves the list as [a, b], so the first ordering added becomes the
        // primary sort key.
        while (exp instanceof OrderExp) {
            orders.addFirst(exp);
            exp = ((OrderExp) exp).exp;
        }

        Context ctx = new Context(pm, params);
        final List matches = new ArrayList();
        Object cand;
        for (Iterator itr = cands.iterator(); itr.hasNext();) {
            cand = itr.next();
            // Null candidates are dropped. With subs, any instance of type passes; without it,
            // only an exact class match does, so a subclass instance is skipped.
            if (cand == null || (subs && !type.isInstance(cand))
                || (!subs && cand.getClass() != type))
                continue;
            // One Context is reused for every candidate; only the candidate field is replaced
            // here.
            ctx.candidate = cand;
            // Index 0 starts the enumeration at the first unbound variable.
            if (matches((Exp) exp, ctx, 0))
                matches.add(cand);
        }

        // Sorting happens before projection, so the rows keep the sorted order. It also reassigns
        // ctx.candidate, which the projection code below sets again.
        if (!orders.isEmpty())
            sort(matches, (OrderExp[]) orders.toArray
                (new OrderExp[orders.size()]), ctx);
        // Without result values the query returns the matching candidates themselves.
        if (results.length == 0)
            return new ListResultObjectProvider(matches);

        // One aggregate among the results turns the whole query into a single row. For example,
        // count(x) together with name gives one row whose name comes from the first match.
        boolean aggregate = false;
        for (int i = 0; i < results.length; i++)
            aggregate = aggregate || results[i] instanceof AggregateVal;
        // Only AggregateVal reads group; it has to be set before any projection.
        ctx.group = matches;
        List rows = new ArrayList();
        if (aggregate) {
            // With no matches the candidate is null, so a candidate path in the single aggregate
            // row evaluates to null.
            ctx.candidate = (matches.isEmpty()) ? null : matches.get(0);
            rows.add(project(results, aliases, resultClass, ctx));
        } else {
            for (int i = 0; i < matches.size(); i++) {
                ctx.candidate = matches.get(i);
                rows.add(project(results, aliases, resultClass, ctx));
            }
        }
        return new ListResultObjectProvider(rows);
    }

    /**
     * Whether the filter holds for the context's candidate, giving each
     * unbound variable from the given one on every value of its extent.
     */
    private boolean matches(Exp exp, Context ctx, int var) {
        // The free list is rebuilt on each call from the same unchanged sets, so a given index
        // names the same variable at every depth of the recursion.
        List free = new ArrayList(_vars);
        free.removeAll(_bound);
        // Once every unbound variable has a value, the filter is run with the final continuation.
        if (var == free.size())
            return exp.eval(ctx, TRUE);

        VarVal v = (VarVal) free.get(var);
        // Each unbound variable ranges over its class's extent, subclasses included. The first
        // value that makes the filter true ends the search, so the test is existential, and the
        // work can grow with the product of the extent sizes.
        Collection values = ((KodoExtent) ((PersistenceManager) ctx.pm)
            .getExtent(v.type, true)).list();
        for (Iterator itr = values.iterator(); itr.hasNext();) {
            ctx.vars.put(v.name, itr.next());
            if (matches(exp, ctx, var + 1))
                return true;
        }
        // After every value fails, the name is removed so that a variable from a failed search
        // stays unset.
        ctx.vars.remove(v.name);
        return false;
    }

    /**
     * Sort the matches by the given orderings; nulls sort last when
     * ascending.
     */
    private static void sort(List matches, final OrderExp[] orders,
        final Context ctx) {
        // Each match's sort key is evaluated once up front, so the comparator neither re-reads
        // fields nor calls equals or hashCode on persistent objects; the Identity keys avoid those
        // calls.
        final Map keys = new HashMap();
        for (int i = 0; i < matches.size(); i++) {
            Object[] key = new Object[orders.length];
            ctx.candidate = matches.get(i);
            for (int j = 0; j < orders.length; j++)
                key[j] = orders[j].val.eval(ctx);
            keys.put(new Identity(ctx.candidate), key);
        }

        Collections.sort(matches, new Comparator() {
            public int compare(Object o1, Object o2) {
                Object[] k1 = (Object[]) keys.get(new Identity(o1));
                Object[] k2 = (Object[]) keys.get(new Identity(o2));
                int comp = 0;
                // Keys are compared lexicographically; a later ordering is consulted only while
                // every earlier key ties.
                for (int i = 0; comp == 0 && i < orders.length; i++) {
                    // A null key compares greater than any value. Ascending, that puts nulls last;
                    // the negation below then puts them first in a descending ordering.
                    if (k1[i] == null && k2[i] == null)
                        comp = 0;
                    else if (k1[i] == null)
                        comp = 1;
                    else if (k2[i] == null)
                        comp = -1;
                    else
                        comp = InMemoryExpressionFactory.compare(k1[i], k2[i]);
                    if (!orders[i].asc)
                        comp = -comp;
                }
                return comp;
            }
        });
    }

    /**
     * One result row for the context's candidate: the single value, an
     * Object[], or an instance of the result class.
     */
    private static Object project(Value[] results, String[] aliases,
        Class resultClass, Context ctx) {
        // Every result value is evaluated against the same context, so all columns of a row share
        // one candidate.
        final Object[] row = new Object[results.length];
        for (int i = 0; i < results.length; i++)
            row[i] = ((Val) results[i]).eval(ctx);
        // Any result class other than Object[] is built by ResultPacker from the aliases; it reads
        // the evaluated values by position.
        if (resultClass != null && resultClass != Object[].class)
            return new ResultPacker(aliases, resultClass).pack
                (new ResultPacker.Result() {
                    public Object get(int index) {
                        return row[index];
                    }
                });
        // The bare value is returned only for one result with no result class. An explicit
        // Object[].class still yields a one-element array.
        return (row.length == 1 && resultClass == null) ? row[0] : row;
    }

    ////////////////////////
    // Comparison and math
    ////////////////////////

    static boolean equal(Object o1, Object o2) {
        // A null equals only another null.
        if (o1 == null || o2 == null)
            return o1 == o2;
        // Numbers compare by value across types: Integer 2 equals Long 2, and Double 2.0 equals
        // BigDecimal 2, because BigDecimal.compareTo ignores scale.
        if (o1 instanceof Number && o2 instanceof Number)
            return toBigDecimal(o1).compareTo(toBigDecimal(o2)) == 0;
        // A Character compares as text, so 'a' equals the String "a".
        if (o1 instanceof Character || o2 instanceof Character)
            return o1.toString().equals(o2.toString());
        return o1.equals(o2);
    }

    /**
     * Callers must rule out null first; non-numeric, non-character values that are not Comparable
     * fail on the cast at the end.
     */
    static int compare(Object o1, Object o2) {
        if (o1 instanceof Number && o2 instanceof Number)
            return toBigDecimal(o1).compareTo(toBigDecimal(o2));
        if (o1 instanceof Character || o2 instanceof Character)
            return o1.toString().compareTo(o2.toString());
        if (o1 instanceof Date && o2 instanceof Date)
            return ((Date) o1).compareTo((Date) o2);
        return ((Comparable) o1).compareTo(o2);
    }

    /**
     * Float and Double go through toString, so 0.1 becomes exactly 0.1 rather than its binary
     * expansion. Every other Number goes through longValue, which drops any fraction.
     */
    static BigDecimal toBigDecimal(Object num) {
        if (num instanceof BigDecimal)
            return (BigDecimal) num;
        if (num instanceof BigInteger)
            return new BigDecimal((BigInteger) num);
        if (num instanceof Double || num instanceof Float)
            return new BigDecimal(num.toString());
        return BigDecimal.valueOf(((Number) num).longValue());
    }

    /**
     * BigDecimal counts as fractional, which is why newConstant turns whole-number literals into
     * BigInteger.
     */
    private static boolean isIntegral(Object num) {
        return !(num instanceof Double || num instanceof Float
            || num instanceof BigDecimal);
    }

    /**
     * Java arithmetic: integral operands give a Long (division truncates),
     * or a BigInteger past the range of a long; others a BigDecimal.
     */
    static Object math(Object o1, Object o2, char op) {
        // A null operand makes the whole result null.
        if (o1 == null || o2 == null)
            return null;
        // A + with either side a String concatenates: "a" + 1 gives "a1".
        if (op == '+' && (o1 instanceof String || o2 instanceof String))
            return o1.toString() + o2;
        BigDecimal x = toBigDecimal(o1);
        BigDecimal y = toBigDecimal(o2);
        boolean integral = isIntegral(o1) && isIntegral(o2);
        BigDecimal res;
        switch (op) {
            case '+':
                res = x.add(y);
                break;
            case '-':
                res = x.subtract(y);
                break;
            case '*':
                res = x.multiply(y);
                break;
            case '/':
                // Integral division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3.
                // Otherwise the quotient is rounded to 16 digits, so 1.0/3 gives
                // 0.3333333333333333. BigDecimal throws ArithmeticException when dividing by zero.
                res = (integral) ? x.divide(y, 0, RoundingMode.DOWN)
                    : x.divide(y, MathContext.DECIMAL64);
                break;
            default:
                // The default branch handles '%'. The remainder takes the sign of the dividend, so
                // -7 % 3 gives -1.
                res = x.remainder(y);
        }
        // A bit length over 63 means the value no longer fits in a long. For example,
        // Long.MAX_VALUE + 1 is returned as a BigInteger.
        if (integral && res.toBigInteger().bitLength() > 63)
            return res.toBigInteger();
        // Integral results are always widened to Long, so Integer 2 + Integer 3 gives Long 5.
        if (integral)
            return new Long(res.longValue());
        return res;
    }

    /**
     * The value of the given field of the object: through its state manager
     * when the manager manages it, else read from the field itself.
     */
    static Object getField(KodoPersistenceManager pm, Object obj,
        FieldMetaData fmd) {
        // The manager may be null; in that case, or when it has no state manager for the object,
        // the field is read by reflection instead.
        KodoStateManager sm = (pm == null) ? null : pm.getStateManager(obj);
        if (sm != null)
            return sm.fetchField(fmd.getIndex(), true);
        // The search walks up from the runtime class, so the first class that declares a field
        // with this name wins. setAccessible allows private fields to be read.
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fmd.getName());
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException nsfe) {
                // try the superclass
            } catch (IllegalAccessException iae) {
                throw new UserException(iae.toString(), iae);
            }
        }
        // No class in the hierarchy declares the field.
        throw new UserException(fmd.getFullName());
    }

    //////////////////////
    // Factory methods
    //////////////////////

    public Expression emptyExpression() {
        // Holds without testing anything and just runs the rest.
        return new Exp() {
            boolean eval(Context ctx, Cont k) {
                return k.proceed();
            }
        };
    }

    public Expression equal(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.EQ);
    }

    public Expression notEqual(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.NE);
    }

    public Expression lessThan(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.LT);
    }

    public Expression greaterThan(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.GT);
    }

    public Expression lessThanEqual(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.LE);
    }

    public Expression greaterThanEqual(Value v1, Value v2) {
        return new CompareExp((Val) v1, (Val) v2, CompareExp.GE);
    }

    /**
     * A null collection counts as empty.
     */
    public Expression isEmpty(final Value val) {
        return new TestExp() {
            boolean test(Context ctx) {
                Object o = ((Val) val).eval(ctx);
                if (o instanceof Map)
                    return ((Map) o).isEmpty();
                return o == null || ((Collection) o).isEmpty();
            }
        };
    }

    public Expression contains(final Value coll, final Value elem) {
        return new TestExp() {
            boolean test(Context ctx) {
                // Membership uses equal, so a numeric element matches across number types, and a
                // null element matches a null entry.
                return contains(elements(((Val) coll).eval(ctx), BindExp.ELEM),
                    ((Val) elem).eval(ctx));
            }
        };
    }

    public Expression containsKey(final Value map, final Value key) {
        return new TestExp() {
            boolean test(Context ctx) {
                return contains(elements(((Val) map).eval(ctx), BindExp.KEY),
                    ((Val) key).eval(ctx));
            }
        };
    }

    public Expression containsValue(final Value map, final Value val) {
        return new TestExp() {
            boolean test(Context ctx) {
                return contains(elements(((Val) map).eval(ctx),
                    BindExp.VALUE), ((Val) val).eval(ctx));
            }
        };
    }

    private static boolean contains(Collection coll, Object val) {
        for (Iterator itr = coll.iterator(); itr.hasNext();)
            if (equal(itr.next(), val))
                return true;
        return false;
    }

    /**
     * The elements of a collection or array, or the keys or values of a map;
     * empty for null.
     */
    static Collection elements(Object o, int mode) {
        // Null gives an empty list, so contains is false and a binding tries nothing.
        if (o == null)
            return Collections.EMPTY_LIST;
        // Only KEY mode selects the keys; both ELEM and VALUE select the values, so a plain
        // contains on a map tests its values.
        if (o instanceof Map)
            return (mode == BindExp.KEY) ? ((Map) o).keySet()
                : ((Map) o).values();
        if (o instanceof Object[])
            return Arrays.asList((Object[]) o);
        return (Collection) o;
    }

    public Expression and(Expression exp1, Expression exp2) {
        return new AndExp((Exp) exp1, (Exp) exp2);
    }

    /**
     * If the rest of the filter fails under exp1's bindings, exp2 is tried with the same
     * continuation, so backtracking covers both branches.
     */
    public Expression or(final Expression exp1, final Expression exp2) {
        return new Exp() {
            boolean eval(Context ctx, Cont k) {
                return ((Exp) exp1).eval(ctx, k) || ((Exp) exp2).eval(ctx, k);
            }
        };
    }

    public Expression not(final Expression exp) {
        return new Exp() {
            boolean eval(Context ctx, Cont k) {
                // The inner condition runs with TRUE, so it only needs some binding to hold. Its
                // variables are released before the rest runs, which makes this negation as
                // failure.
                return !((Exp) exp).eval(ctx, TRUE) && k.proceed();
            }
        };
    }

    public Expression orderBy(Expression exp, Value val, boolean ascending) {
        return new OrderExp((Exp) exp, (Val) val, ascending);
    }

    public Expression extensionExpression(final FilterListener listener,
        final Value target, final Value arg) {
        return new TestExp() {
            boolean test(Context ctx) {
                // Only Boolean.TRUE counts as a match; null or any other object means false.
                return Boolean.TRUE.equals(listener.evaluate
                    (InMemoryExpressionFactory.eval(target, ctx),
                    InMemoryExpressionFactory.eval(arg, ctx)));
            }
        };
    }

    public Expression bindVariable(Value var, Value coll) {
        return bind(var, coll, BindExp.ELEM);
    }

    public Expression bindKeyVariable(Value var, Value map) {
        return bind(var, map, BindExp.KEY);
    }

    public Expression bindValueVariable(Value var, Value map) {
        return bind(var, map, BindExp.VALUE);
    }

    /**
     * Recording the variable as bound keeps matches from enumerating its extent, so this has to
     * happen before evaluate.
     */
    private Expression bind(Value var, Value coll, int mode) {
        _bound.add(var);
        return new BindExp((VarVal) var, (Val) coll, mode);
    }

    public Path newPath() {
        // A null root makes the path start at the candidate.
        return new PathVal(null);
    }

    public Path newPath(Value root) {
        return new PathVal((Val) root);
    }

    public Value newConstant(Object val) {
        // whole number literals are integral, as in Java
        if (val instanceof BigDecimal && ((BigDecimal) val).scale() <= 0)
            val = ((BigDecimal) val).toBigInteger();
        final Object lit = val;
        return new Val() {
            Object eval(Context ctx) {
                return lit;
            }
        };
    }

    public Value getThis() {
        return new Val() {
            Object eval(Context ctx) {
                return ctx.candidate;
            }
        };
    }

    public Value getNull() {
        return newConstant(null);
    }

    public Value newParameter(final String name, Class type) {
        return new Val() {
            Object eval(Context ctx) {
                // Parameters are looked up by name in the map given to evaluate; the declared type
                // is not used.
                return ctx.params.get(name);
            }
        };
    }

    public Value newExtension(final FilterListener listener,
        final Value target, final Value arg) {
        return new Val() {
            Object eval(Context ctx) {
                return listener.evaluate(InMemoryExpressionFactory.eval(target,
                    ctx), InMemoryExpressionFactory.eval(arg, ctx));
            }
        };
    }

    public Value newAggregate(AggregateListener listener, Value arg) {
        return new AggregateVal(listener, (Val) arg);
    }

    public Value newUnboundVariable(String name, Class type) {
        // Every variable goes into _vars; only bind adds it to _bound.
        VarVal var = new VarVal(name, type);
        _vars.add(var);
        return var;
    }

    public Value newBoundVariable(String name, Class type) {
        // Bound and unbound variables are built the same way; the distinction comes only from a
        // later bind call.
        return newUnboundVariable(name, type);
    }

    public Value cast(final Value val, final Class cls) {
        return new Val() {
            Object eval(Context ctx) {
                Object o = ((Val) val).eval(ctx);
                // A number passes through unchanged to a numeric or primitive type, with no
                // conversion.
                if (o instanceof Number && (cls.isPrimitive()
                    || Number.class.isAssignableFrom(cls)))
                    return o;
                // A failed cast gives null rather than an exception.
                return (cls.isInstance(o)) ? o : null;
            }
        };
    }

    public Value add(Value v1, Value v2) {
        return new MathVal((Val) v1, (Val) v2, '+');
    }

    public Value subtract(Value v1, Value v2) {
        return new MathVal((Val) v1, (Val) v2, '-');
    }

    public Value multiply(Value v1, Value v2) {
        return new MathVal((Val) v1, (Val) v2, '*');
    }

    public Value divide(Value v1, Value v2) {
        return new MathVal((Val) v1, (Val) v2, '/');
    }

    public Value mod(Value v1, Value v2) {
        return new MathVal((Val) v1, (Val) v2, '%');
    }

    private static Object eval(Value val, Context ctx) {
        // A missing target or argument evaluates to null, which matches the listener contract for
        // methods that expect none.
        return (val == null) ? null : ((Val) val).eval(ctx);
    }

    /////////////////////
    // Evaluation types
    /////////////////////

    /**
     * What one evaluation works on: the manager, the parameter values, the
     * candidate, the variable values and, for aggregates, all matches.
     */
    static class Context {

        /**
         * May be null; getField then reads fields by reflection.
         */
        final KodoPersistenceManager pm;
        final Map params;
        /**
         * Maps each variable name to the value it currently holds; entries are added and removed
         * as bindings are tried.
         */
        final Map vars = new HashMap();
        /**
         * Reassigned by evaluate, sort and AggregateVal as they step through objects.
         */
        Object candidate = null;
        List group = null;

        Context(KodoPersistenceManager pm, Map params) {
            this.pm = pm;
            this.params = params;
        }
    }

    /**
     * The rest of an evaluation, run once a condition holds.
     */
    interface Cont {

        /**
         * Returns whether the rest of the evaluation succeeded. A false result lets the caller go
         * on to its next choice.
         */
        boolean proceed();
    }

    abstract static class Exp
        implements Expression {

        /**
         * Whether this condition holds and then the continuation does.
         */
        abstract boolean eval(Context ctx, Cont k);
    }

    /**
     * A condition with no variables of its own to bind.
     */
    abstract static class TestExp
        extends Exp {

        boolean eval(Context ctx, Cont k) {
            // The continuation runs only after the test passes.
            return test(ctx) && k.proceed();
        }

        abstract boolean test(Context ctx);
    }

    static class CompareExp
        extends TestExp {

        static final int EQ = 0;
        static final int NE = 1;
        static final int LT = 2;
        static final int GT = 3;
        static final int LE = 4;
        static final int GE = 5;

        private final Val _v1;
        private final Val _v2;
        private final int _op;

        CompareExp(Val v1, Val v2, int op) {
            _v1 = v1;
            _v2 = v2;
            _op = op;
        }

        boolean test(Context ctx) {
            Object o1 = _v1.eval(ctx);
            Object o2 = _v2.eval(ctx);
            // Equality checks are null-safe.
            if (_op == EQ)
                return equal(o1, o2);
            if (_op == NE)
                return !equal(o1, o2);
            // Ordering comparisons are false when either side is null, so both null < 5 and null
            // >= 5 are false.
            if (o1 == null || o2 == null)
                return false;
            int comp = compare(o1, o2);
            switch (_op) {
                case LT:
                    return comp < 0;
                case GT:
                    return comp > 0;
                case LE:
                    return comp <= 0;
                default:
                    return comp >= 0;
            }
        }
    }

    /**
     * A conjunction; variable bindings are tried before the other
     * conditions, so a condition may use a variable bound to its right.
     */
    static class AndExp
        extends Exp {

        /**
         * The flattened conjuncts, with every binding first.
         */
        private final Exp[] _exps;

        /**
         * Binding conjuncts move to the front, each group keeping its own order. For example,
         * and(x.name == "a", items.contains(x)) is evaluated as the binding first and then the
         * comparison.
         */
        AndExp(Exp exp1, Exp exp2) {
            List binds = new ArrayList();
            List others = new ArrayList();
            add(exp1, binds, others);
            add(exp2, binds, others);
            binds.addAll(others);
            _exps = (Exp[]) binds.toArray(new Exp[binds.size()]);
        }

        /**
         * Nested conjunctions are flattened, so their bindings are also hoisted. Bindings inside
         * or, not or an ordering are not reached.
         */
        private static void add(Exp exp, List binds, List others) {
            if (exp instanceof AndExp) {
                Exp[] exps = ((AndExp) exp)._exps;
                for (int i = 0; i < exps.length; i++)
                    add(exps[i], binds, others);
            } else if (exp instanceof BindExp)
                binds.add(exp);
            else
                others.add(exp);
        }

        boolean eval(Context ctx, Cont k) {
            return eval(ctx, k, 0);
        }

        /**
         * Each conjunct's continuation evaluates the next one, and the last runs k. When a later
         * conjunct fails, an earlier BindExp moves on to its next element.
         */
        private boolean eval(final Context ctx, final Cont k, final int idx) {
            if (idx == _exps.length)
                return k.proceed();
            return _exps[idx].eval(ctx, new Cont() {
                public boolean proceed() {
                    return eval(ctx, k, idx + 1);
                }
            });
        }
    }

    /**
     * Binds a variable to each element (or key or value) of a collection or
     * map in turn.
     */
    static class BindExp
        extends Exp {

        static final int ELEM = 0;
        static final int KEY = 1;
        static final int VALUE = 2;

        private final VarVal _var;
        private final Val _coll;
        private final int _mode;

        BindExp(VarVal var, Val coll, int mode) {
            _var = var;
            _coll = coll;
            _mode = mode;
        }

        boolean eval(Context ctx, Cont k) {
            Collection elems = elements(_coll.eval(ctx), _mode);
            // A variable that already has a value, from an outer binding or the extent
            // enumeration, is tested for membership instead of being rebound.
            if (ctx.vars.containsKey(_var.name))
                return contains(elems, ctx.vars.get(_var.name)) && k.proceed();
            try {
                for (Iterator itr = elems.iterator(); itr.hasNext();) {
                    ctx.vars.put(_var.name, itr.next());
                    // The first element for which the rest succeeds ends the loop.
                    if (k.proceed())
                        return true;
                }
                return false;
            } finally {
                // The binding is removed on success and on failure alike, so sibling branches
                // never see a stale value.
                ctx.vars.remove(_var.name);
            }
        }
    }

    /**
     * An ordering added to a filter; it filters as the wrapped filter does.
     */
    static class OrderExp
        extends Exp {

        final Exp exp;
        final Val val;
        final boolean asc;

        OrderExp(Exp exp, Val val, boolean asc) {
            this.exp = exp;
            this.val = val;
            this.asc = asc;
        }

        boolean eval(Context ctx, Cont k) {
            // Filters like the wrapped condition; only the orderings that evaluate strips off are
            // sorted on.
            return exp.eval(ctx, k);
        }
    }

    abstract static class Val
        implements Value {

        /**
         * Stored for the parser; evaluation here never reads it.
         */
        private ClassMetaData _meta = null;

        public ClassMetaData getMetaData() {
            return _meta;
        }

        public void setMetaData(ClassMetaData meta) {
            _meta = meta;
        }

        public boolean isVariable() {
            return false;
        }

        abstract Object eval(Context ctx);
    }

    static class VarVal
        extends Val {

        final String name;
        final Class type;

        VarVal(String name, Class type) {
            this.name = name;
            this.type = type;
        }

        public boolean isVariable() {
            return true;
        }

        Object eval(Context ctx) {
            // An unset variable evaluates to null.
            return ctx.vars.get(name);
        }
    }

    /**
     * Field accesses from the candidate or from a root value.
     */
    static class PathVal
        extends Val
        implements Path {

        private final Val _root;
        private final List _fields = new ArrayList();

        PathVal(Val root) {
            _root = root;
        }

        public void get(FieldMetaData field) {
            // Fields are read in the order they are added.
            _fields.add(field);
        }

        Object eval(Context ctx) {
            Object o = (_root == null) ? ctx.candidate : _root.eval(ctx);
            // Navigation stops at the first null, so a path through a null reference gives null
            // instead of failing.
            for (int i = 0; o != null && i < _fields.size(); i++)
                o = getField(ctx.pm, o, (FieldMetaData) _fields.get(i));
            return o;
        }
    }

    static class MathVal
        extends Val {

        private final Val _v1;
        private final Val _v2;
        private final char _op;

        MathVal(Val v1, Val v2, char op) {
            _v1 = v1;
            _v2 = v2;
            _op = op;
        }

        Object eval(Context ctx) {
            return math(_v1.eval(ctx), _v2.eval(ctx), _op);
        }
    }

    /**
     * An aggregate over all matches: the listener gets the non-null argument
     * values, or the matches themselves without an argument.
     */
    static class AggregateVal
        extends Val {

        private final AggregateListener _listener;
        private final Val _arg;

        AggregateVal(AggregateListener listener, Val arg) {
            _listener = listener;
            _arg = arg;
        }

        Object eval(Context ctx) {
            // With no argument, the listener gets the full match list.
            if (_arg == null)
                return _listener.evaluate(ctx.group);
            Object cand = ctx.candidate;
            List vals = new ArrayList(ctx.group.size());
            Object val;
            try {
                for (int i = 0; i < ctx.group.size(); i++) {
                    ctx.candidate = ctx.group.get(i);
                    val = _arg.eval(ctx);
                    // Null values are dropped. For three matches with ages 20, null and 30, count
                    // gets [20, 30] and returns 2.
                    if (val != null)
                        vals.add(val);
                }
            } finally {
                // The projecting candidate is restored even when evaluating an argument throws.
                ctx.candidate = cand;
            }
            return _listener.evaluate(vals);
        }
    }

    /**
     * Compares objects by identity, for keying persistent objects whose
     * equals may load state.
     */
    private static class Identity {

        private final Object _o;

        Identity(Object o) {
            _o = o;
        }

        public int hashCode() {
            // Uses the identity hash so that keying never calls the object's own hashCode.
            return System.identityHashCode(_o);
        }

        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other)._o == _o;
        }
    }
}
