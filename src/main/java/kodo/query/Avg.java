package kodo.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>avg(arg)</code> aggregate: the average of the argument values,
 * in the type of the values.
 */
public class Avg
    implements AggregateListener
{
    public String getTag() {
        return "avg";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * The average of the values in the type of the first one, or null when
     * there are none.
     */
    public Object evaluate(Collection args) {
        if (args.isEmpty())
            return null;
        // The sum is kept in BigDecimal, so int or long values cannot overflow while adding.
        BigDecimal sum = BigDecimal.valueOf(0);
        for (Iterator itr = args.iterator(); itr.hasNext();)
            sum = sum.add(InMemoryExpressionFactory.toBigDecimal(itr.next()));
        // DECIMAL64 rounds to 16 digits. An exact divide would throw ArithmeticException for 1/3.
        BigDecimal avg = sum.divide(BigDecimal.valueOf(args.size()),
            MathContext.DECIMAL64);
        // The result takes the type of the first value. For example, Integers 1 and 2 average 1.5
        // but return Integer 1, since intValue truncates.
        Object first = args.iterator().next();
        if (first instanceof Integer)
            return new Integer(avg.intValue());
        if (first instanceof Long)
            return new Long(avg.longValue());
        if (first instanceof Short)
            return new Short(avg.shortValue());
        if (first instanceof Byte)
            return new Byte(avg.byteValue());
        if (first instanceof Double)
            return new Double(avg.doubleValue());
        if (first instanceof Float)
            return new Float(avg.floatValue());
        if (first instanceof BigInteger)
            return avg.toBigInteger();
        return avg;
    }
}
