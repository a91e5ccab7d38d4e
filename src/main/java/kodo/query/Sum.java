package kodo.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>sum(arg)</code> aggregate: the sum of the argument values; integral
 * types are summed as long.
 */
public class Sum
    implements AggregateListener
{
    public String getTag() {
        return "sum";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * The sum, or null when there are no values: a Long for integral
     * values, a Double for floating point ones, else a BigDecimal (or a
     * BigInteger for BigInteger values).
     */
    public Object evaluate(Collection args) {
        // An empty collection gives null, not zero.
        if (args.isEmpty())
            return null;
        BigDecimal sum = BigDecimal.valueOf(0);
        boolean integral = true;
        boolean floating = false;
        boolean big = false;
        Object val;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            val = itr.next();
            // Every value is added as a BigDecimal, so no precision is lost along the way. The
            // final longValue silently drops high bits when the total exceeds the long range.
            sum = sum.add(InMemoryExpressionFactory.toBigDecimal(val));
            integral &= !(val instanceof BigDecimal || val instanceof Double
                || val instanceof Float);
            floating |= val instanceof Double || val instanceof Float;
            big |= val instanceof BigInteger;
        }
        // Integer 2 + Long 3 gives Long 5. Integer 1 + Double 0.5 gives Double 1.5. Integer 1 +
        // BigDecimal 0.5 gives BigDecimal 1.5.
        if (big && integral)
            return sum.toBigInteger();
        if (integral)
            return new Long(sum.longValue());
        if (floating)
            return new Double(sum.doubleValue());
        return sum;
    }
}
