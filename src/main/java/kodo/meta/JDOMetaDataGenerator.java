package kodo.meta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;

/**
 * Builds default metadata for classes that have no metadata definition,
 * and maps Java types to the codes of {@link JDOTypes}.
 */
public class JDOMetaDataGenerator {

    // used by generate to read the default settings
    private final JDOConfiguration _conf;

    public JDOMetaDataGenerator(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * Create metadata for the given class by the default persistence
     * rules of the JDO specification.
     */
    public ClassMetaData generate(Class cls) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The {@link JDOTypes} code of the given type. A persistent type is
     * never recognised here (code 15 is set after a metadata lookup);
     * unknown types and null give {@link JDOTypes#OBJECT}.
     */
    public static int getTypeCode(Class type) {
        if (type == null)
            return JDOTypes.OBJECT;
        if (type.isPrimitive()) {
            if (type == boolean.class)
                return JDOTypes.BOOLEAN;
            if (type == byte.class)
                return JDOTypes.BYTE;
            if (type == char.class)
                return JDOTypes.CHAR;
            if (type == double.class)
                return JDOTypes.DOUBLE;
            if (type == float.class)
                return JDOTypes.FLOAT;
            if (type == int.class)
                return JDOTypes.INT;
            if (type == long.class)
                return JDOTypes.LONG;
            if (type == short.class)
                return JDOTypes.SHORT;
            return JDOTypes.OBJECT;
        }
        if (type.isArray())
            return JDOTypes.ARRAY;
        if (type == String.class)
            return JDOTypes.STRING;
        if (type == Boolean.class)
            return JDOTypes.BOOLEAN_OBJ;
        if (type == Byte.class)
            return JDOTypes.BYTE_OBJ;
        if (type == Character.class)
            return JDOTypes.CHAR_OBJ;
        if (type == Double.class)
            return JDOTypes.DOUBLE_OBJ;
        if (type == Float.class)
            return JDOTypes.FLOAT_OBJ;
        if (type == Integer.class)
            return JDOTypes.INT_OBJ;
        if (type == Long.class)
            return JDOTypes.LONG_OBJ;
        if (type == Short.class)
            return JDOTypes.SHORT_OBJ;
        if (type == BigDecimal.class)
            return JDOTypes.BIGDECIMAL;
        if (type == BigInteger.class)
            return JDOTypes.BIGINTEGER;
        if (type == Number.class)
            return JDOTypes.NUMBER;
        if (type == Locale.class)
            return JDOTypes.LOCALE;
        if (type == PersistenceCapable.class)
            return JDOTypes.PC_UNTYPED;
        if (Date.class.isAssignableFrom(type))
            return JDOTypes.DATE;
        if (Collection.class.isAssignableFrom(type))
            return JDOTypes.COLLECTION;
        if (Map.class.isAssignableFrom(type))
            return JDOTypes.MAP;
        return JDOTypes.OBJECT;
    }

    /**
     * Whether the given type is one of the JDK's own collection or map
     * classes or interfaces, which are never persistent classes.
     */
    public static boolean isKnownType(Class type) {
        return type != null && type.getName().startsWith("java.util.")
            && (Collection.class.isAssignableFrom(type)
            || Map.class.isAssignableFrom(type));
    }
}
