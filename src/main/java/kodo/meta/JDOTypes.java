package kodo.meta;

/**
 * Type codes of field, element and key types, as returned by
 * {@link JDOMetaDataGenerator#getTypeCode} and the type-code getters of
 * {@link FieldMetaData}.
 */
public interface JDOTypes {

    /**
     * The codes run from 0 to 27 without gaps or repeats, so a new type takes the next free
     * number, 28.
     */
    public static final int BOOLEAN = 0;
    public static final int BYTE = 1;
    public static final int CHAR = 2;
    public static final int DOUBLE = 3;
    public static final int FLOAT = 4;
    public static final int INT = 5;
    public static final int LONG = 6;
    /**
     * java.lang.Number.
     */
    public static final int NUMBER = 7;
    public static final int SHORT = 8;
    public static final int STRING = 9;
    /**
     * Any other type; the default.
     */
    public static final int OBJECT = 10;
    public static final int ARRAY = 11;
    public static final int COLLECTION = 12;
    public static final int MAP = 13;
    /**
     * java.util.Date and its subclasses.
     */
    public static final int DATE = 14;
    /**
     * A persistent class; set only once its metadata is found.
     */
    public static final int PC = 15;
    /**
     * The wrapper types, in the same order as the primitives above. NUMBER sits between LONG and
     * SHORT, so SHORT_OBJ is SHORT plus 15, while the other wrappers are their primitive plus 16.
     */
    public static final int BOOLEAN_OBJ = 16;
    public static final int BYTE_OBJ = 17;
    public static final int CHAR_OBJ = 18;
    public static final int DOUBLE_OBJ = 19;
    public static final int FLOAT_OBJ = 20;
    public static final int INT_OBJ = 21;
    public static final int LONG_OBJ = 22;
    public static final int SHORT_OBJ = 23;
    public static final int BIGDECIMAL = 24;
    public static final int BIGINTEGER = 25;
    public static final int LOCALE = 26;
    /**
     * A relation declared as javax.jdo.spi.PersistenceCapable.
     */
    public static final int PC_UNTYPED = 27;
}
