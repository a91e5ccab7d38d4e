package kodo.jdbc.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Average aggregate: AVG(arg).
 */
public class JDBCAverage
    implements JDBCAggregateListener
{
    public String getTag() {
        return "avg";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * Writes the average and returns the declared type code of the argument's field, or -1 when
     * the argument is not a field.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
        KodoPersistenceManager pm) {
        buf.append("AVG(");
        arg.appendTo(buf, 0, pm);
        buf.append(")");
        if (arg instanceof SQLPath) {
            FieldMapping field = ((SQLPath) arg).getFieldMapping();
            if (field != null)
                return field.getDeclaredTypeCode();
        }
        return -1;
    }

    /**
     * The average of the values in the type of the first one, or null when
     * there are none.
     */
    public Object evaluate(Collection args) {
        if (args.isEmpty())
            return null;
        BigDecimal sum = BigDecimal.valueOf(0);
        Object first = null;
        Object val;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            val = itr.next();
            if (first == null)
                first = val;
            sum = sum.add(new BigDecimal(val.toString()));
        }
        BigDecimal avg = sum.divide(BigDecimal.valueOf(args.size()),
            MathContext.DECIMAL64);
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
