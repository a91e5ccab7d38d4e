package kodo.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * Builds default metadata for classes that have no metadata definition,
 * and maps Java types to the codes of {@link JDOTypes}.
 */
public class JDOMetaDataGenerator {

    // the configuration this generator serves
    private final JDOConfiguration _conf;

    public JDOMetaDataGenerator(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * Create metadata for the given class by the default persistence
     * rules of the JDO specification.
     */
    public ClassMetaData generate(Class cls) {
        ClassMetaDataImpl meta = new ClassMetaDataImpl();
        meta.setDescribedType(cls);
        Class sup = cls.getSuperclass();
        // Only a persistence-capable superclass is recorded; a plain superclass is ignored.
        if (sup != null && PersistenceCapable.class.isAssignableFrom(sup))
            meta.setPCSuperclass(sup);
        addDefaultFields(meta);
        return meta;
    }

    /**
     * Add to the given metadata each field of its class that it does not
     * declare yet. For a class registered with the JDO helper those are
     * the fields the enhancer manages, all persistent; otherwise every
     * field that is not static, final or transient, persistent when its
     * type is persistent by default and unmanaged otherwise.
     */
    static void addDefaultFields(ClassMetaData meta) {
        Class cls = meta.getDescribedType();
        String[] names = getEnhancedFieldNames(cls);
        // types is parallel to names: types[i] is the type of names[i].
        if (names != null) {
            Class[] types = ImplHelper.getJDOHelper().getFieldTypes(cls);
            // Fields already declared, e.g. from a metadata file, keep their declared settings.
            for (int i = 0; i < names.length; i++)
                if (meta.getDeclaredField(names[i]) == null)
                    meta.addDeclaredField(new FieldMetaDataImpl(names[i],
                        types[i]));
            // Enhanced classes skip the reflective scan; the enhancer's list is authoritative for
            // them.
            return;
        }

        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            int mods = fields[i].getModifiers();
            if (Modifier.isStatic(mods) || Modifier.isFinal(mods)
                || Modifier.isTransient(mods) || fields[i].isSynthetic()
                || meta.getDeclaredField(fields[i].getName()) != null)
                continue;
            FieldMetaDataImpl fmd = new FieldMetaDataImpl
                (fields[i].getName(), fields[i].getType());
            // Fields of other types are still added, marked unmanaged, so they are known but not
            // stored.
            if (!isDefaultPersistent(fields[i].getType()))
                fmd.setManagement(FieldMetaData.MANAGE_NONE);
            meta.addDeclaredField(fmd);
        }
    }

    /**
     * The managed field names of the given class in the enhancer's order,
     * or null if the class is not registered with the JDO helper. A
     * persistence-capable class is initialized first so that it registers.
     */
    static String[] getEnhancedFieldNames(Class cls) {
        if (cls == null || !PersistenceCapable.class.isAssignableFrom(cls))
            return null;
        try {
            // Initializing the class runs its static initializer, which registers it with the JDO
            // helper. Without it, getFieldNames can fail for a class not yet used.
            Class.forName(cls.getName(), true, cls.getClassLoader());
            return ImplHelper.getJDOHelper().getFieldNames(cls);
        } catch (JDOException je) {
            return null;
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }

    /**
     * Whether fields of the given type are persistent by default: simple
     * values, the JDK's collections and maps, persistent classes, and
     * arrays of these.
     */
    static boolean isDefaultPersistent(Class type) {
        // Arrays are judged by their component type, recursively: int[][] is persistent by
        // default, Object[] is not.
        if (type.isArray())
            return isDefaultPersistent(type.getComponentType());
        switch (getTypeCode(type)) {
            case JDOTypes.OBJECT:
                // Interfaces are excluded even when they extend PersistenceCapable.
                return !type.isInterface()
                    && PersistenceCapable.class.isAssignableFrom(type);
            case JDOTypes.PC_UNTYPED:
                return false;
            case JDOTypes.COLLECTION:
            case JDOTypes.MAP:
                // Only the JDK's own types qualify; a user subclass of ArrayList is not persistent
                // by default.
                return isKnownType(type);
            default:
                return true;
        }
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
            // void.class is primitive and falls through to OBJECT.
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
        // Exact match only; other Number subclasses fall to OBJECT.
        if (type == Number.class)
            return JDOTypes.NUMBER;
        if (type == Locale.class)
            return JDOTypes.LOCALE;
        // Only the bare interface; persistent classes themselves fall through to OBJECT.
        if (type == PersistenceCapable.class)
            return JDOTypes.PC_UNTYPED;
        // The exact-type checks come first. Subclasses of Date, such as java.sql.Timestamp, map to
        // DATE.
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
