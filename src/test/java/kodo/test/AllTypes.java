package kodo.test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Test persistent class with a field of every simple type; datastore
 * identity.
 */
public class AllTypes
    extends PCBase
    implements PersistenceCapable {

    /**
     * Names are in name order, and each position is the field number used by jdoRead, jdoWrite and
     * both switches. The three arrays are index-aligned. Inserting a field shifts every later
     * number, so all accessors and switch cases after it must be renumbered.
     */
    private static final String[] jdoFieldNames = {
        "bigDecimal", "bigInteger", "boolObj", "byteObj", "charObj", "date", "doubleObj", "floatObj", "intObj", "longObj", "pBoolean", "pByte", "pChar", "pDouble", "pFloat", "pInt", "pLong", "pShort", "shortObj", "string",
    };
    private static final Class[] jdoFieldTypes = {
        BigDecimal.class, BigInteger.class, Boolean.class, Byte.class, Character.class, Date.class, Double.class, Float.class, Integer.class, Long.class, boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class, Short.class, String.class,
    };
    /**
     * One flag byte per field, in the same order. All twenty fields carry the same value.
     */
    private static final byte[] jdoFieldFlags = {
        21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
    };

    static {
        // Runs once, when the class loads. The null persistent superclass means numbering starts
        // at 0 with no inherited fields. The registered instance is the one JDOImplHelper uses to
        // make new instances.
        JDOImplHelper.registerClass(AllTypes.class, jdoFieldNames, jdoFieldTypes,
            jdoFieldFlags, null, new AllTypes());
    }

    private BigDecimal bigDecimal;
    private BigInteger bigInteger;
    private Boolean boolObj;
    private Byte byteObj;
    private Character charObj;
    private Date date;
    private Double doubleObj;
    private Float floatObj;
    private Integer intObj;
    private Long longObj;
    private boolean pBoolean;
    private byte pByte;
    private char pChar;
    private double pDouble;
    private float pFloat;
    private int pInt;
    private long pLong;
    private short pShort;
    private Short shortObj;
    private String string;

    public BigDecimal getBigDecimal() {
        // Each getter passes the field's position in jdoFieldNames to jdoRead before returning the
        // field.
        jdoRead(0);
        return bigDecimal;
    }

    public void setBigDecimal(BigDecimal v) {
        // The field is assigned only when jdoWrite returns false. When it returns true, the write
        // is left to the state manager.
        if (!jdoWrite(0, v))
            bigDecimal = v;
    }

    public BigInteger getBigInteger() {
        jdoRead(1);
        return bigInteger;
    }

    public void setBigInteger(BigInteger v) {
        if (!jdoWrite(1, v))
            bigInteger = v;
    }

    public Boolean getBoolObj() {
        jdoRead(2);
        return boolObj;
    }

    public void setBoolObj(Boolean v) {
        if (!jdoWrite(2, v))
            boolObj = v;
    }

    public Byte getByteObj() {
        jdoRead(3);
        return byteObj;
    }

    public void setByteObj(Byte v) {
        if (!jdoWrite(3, v))
            byteObj = v;
    }

    public Character getCharObj() {
        jdoRead(4);
        return charObj;
    }

    public void setCharObj(Character v) {
        if (!jdoWrite(4, v))
            charObj = v;
    }

    public Date getDate() {
        jdoRead(5);
        return date;
    }

    public void setDate(Date v) {
        if (!jdoWrite(5, v))
            date = v;
    }

    public Double getDoubleObj() {
        jdoRead(6);
        return doubleObj;
    }

    public void setDoubleObj(Double v) {
        if (!jdoWrite(6, v))
            doubleObj = v;
    }

    public Float getFloatObj() {
        jdoRead(7);
        return floatObj;
    }

    public void setFloatObj(Float v) {
        if (!jdoWrite(7, v))
            floatObj = v;
    }

    public Integer getIntObj() {
        jdoRead(8);
        return intObj;
    }

    public void setIntObj(Integer v) {
        if (!jdoWrite(8, v))
            intObj = v;
    }

    public Long getLongObj() {
        jdoRead(9);
        return longObj;
    }

    public void setLongObj(Long v) {
        if (!jdoWrite(9, v))
            longObj = v;
    }

    public boolean getPBoolean() {
        jdoRead(10);
        return pBoolean;
    }

    public void setPBoolean(boolean v) {
        // Primitive values are boxed for jdoWrite, while the field keeps the unboxed value.
        if (!jdoWrite(10, Boolean.valueOf(v)))
            pBoolean = v;
    }

    public byte getPByte() {
        jdoRead(11);
        return pByte;
    }

    public void setPByte(byte v) {
        if (!jdoWrite(11, Byte.valueOf(v)))
            pByte = v;
    }

    public char getPChar() {
        jdoRead(12);
        return pChar;
    }

    public void setPChar(char v) {
        if (!jdoWrite(12, Character.valueOf(v)))
            pChar = v;
    }

    public double getPDouble() {
        jdoRead(13);
        return pDouble;
    }

    public void setPDouble(double v) {
        if (!jdoWrite(13, Double.valueOf(v)))
            pDouble = v;
    }

    public float getPFloat() {
        jdoRead(14);
        return pFloat;
    }

    public void setPFloat(float v) {
        if (!jdoWrite(14, Float.valueOf(v)))
            pFloat = v;
    }

    public int getPInt() {
        jdoRead(15);
        return pInt;
    }

    public void setPInt(int v) {
        if (!jdoWrite(15, Integer.valueOf(v)))
            pInt = v;
    }

    public long getPLong() {
        jdoRead(16);
        return pLong;
    }

    public void setPLong(long v) {
        if (!jdoWrite(16, Long.valueOf(v)))
            pLong = v;
    }

    public short getPShort() {
        jdoRead(17);
        return pShort;
    }

    public void setPShort(short v) {
        if (!jdoWrite(17, Short.valueOf(v)))
            pShort = v;
    }

    public Short getShortObj() {
        jdoRead(18);
        return shortObj;
    }

    public void setShortObj(Short v) {
        if (!jdoWrite(18, v))
            shortObj = v;
    }

    public String getString() {
        jdoRead(19);
        return string;
    }

    public void setString(String v) {
        if (!jdoWrite(19, v))
            string = v;
    }

    public void jdoReplaceField(int field) {
        switch (field) {
            case 0:
                // Wrapper and other object types go through replacingObjectField and a cast, so
                // they can come back null. The primitive fields below use the typed calls.
                bigDecimal = (BigDecimal) jdoStateManager.replacingObjectField(this, field);
                break;
            case 1:
                bigInteger = (BigInteger) jdoStateManager.replacingObjectField(this, field);
                break;
            case 2:
                boolObj = (Boolean) jdoStateManager.replacingObjectField(this, field);
                break;
            case 3:
                byteObj = (Byte) jdoStateManager.replacingObjectField(this, field);
                break;
            case 4:
                charObj = (Character) jdoStateManager.replacingObjectField(this, field);
                break;
            case 5:
                date = (Date) jdoStateManager.replacingObjectField(this, field);
                break;
            case 6:
                doubleObj = (Double) jdoStateManager.replacingObjectField(this, field);
                break;
            case 7:
                floatObj = (Float) jdoStateManager.replacingObjectField(this, field);
                break;
            case 8:
                intObj = (Integer) jdoStateManager.replacingObjectField(this, field);
                break;
            case 9:
                longObj = (Long) jdoStateManager.replacingObjectField(this, field);
                break;
            case 10:
                pBoolean = jdoStateManager.replacingBooleanField(this, field);
                break;
            case 11:
                pByte = jdoStateManager.replacingByteField(this, field);
                break;
            case 12:
                pChar = jdoStateManager.replacingCharField(this, field);
                break;
            case 13:
                pDouble = jdoStateManager.replacingDoubleField(this, field);
                break;
            case 14:
                pFloat = jdoStateManager.replacingFloatField(this, field);
                break;
            case 15:
                pInt = jdoStateManager.replacingIntField(this, field);
                break;
            case 16:
                pLong = jdoStateManager.replacingLongField(this, field);
                break;
            case 17:
                pShort = jdoStateManager.replacingShortField(this, field);
                break;
            case 18:
                shortObj = (Short) jdoStateManager.replacingObjectField(this, field);
                break;
            case 19:
                // String has its own typed call and needs no cast.
                string = jdoStateManager.replacingStringField(this, field);
                break;
            default:
                // An unknown field number throws, with that number as the message.
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public void jdoProvideField(int field) {
        switch (field) {
            case 0:
                // Mirrors jdoReplaceField. Each case must use the same number and the same typed
                // call family as its counterpart there.
                jdoStateManager.providedObjectField(this, field, bigDecimal);
                break;
            case 1:
                jdoStateManager.providedObjectField(this, field, bigInteger);
                break;
            case 2:
                jdoStateManager.providedObjectField(this, field, boolObj);
                break;
            case 3:
                jdoStateManager.providedObjectField(this, field, byteObj);
                break;
            case 4:
                jdoStateManager.providedObjectField(this, field, charObj);
                break;
            case 5:
                jdoStateManager.providedObjectField(this, field, date);
                break;
            case 6:
                jdoStateManager.providedObjectField(this, field, doubleObj);
                break;
            case 7:
                jdoStateManager.providedObjectField(this, field, floatObj);
                break;
            case 8:
                jdoStateManager.providedObjectField(this, field, intObj);
                break;
            case 9:
                jdoStateManager.providedObjectField(this, field, longObj);
                break;
            case 10:
                jdoStateManager.providedBooleanField(this, field, pBoolean);
                break;
            case 11:
                jdoStateManager.providedByteField(this, field, pByte);
                break;
            case 12:
                jdoStateManager.providedCharField(this, field, pChar);
                break;
            case 13:
                jdoStateManager.providedDoubleField(this, field, pDouble);
                break;
            case 14:
                jdoStateManager.providedFloatField(this, field, pFloat);
                break;
            case 15:
                jdoStateManager.providedIntField(this, field, pInt);
                break;
            case 16:
                jdoStateManager.providedLongField(this, field, pLong);
                break;
            case 17:
                jdoStateManager.providedShortField(this, field, pShort);
                break;
            case 18:
                jdoStateManager.providedObjectField(this, field, shortObj);
                break;
            case 19:
                jdoStateManager.providedStringField(this, field, string);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(field));
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        // Built with the no-arg constructor, and the state manager is attached by jdoInit.
        return jdoInit(new AllTypes(), sm);
    }
}
