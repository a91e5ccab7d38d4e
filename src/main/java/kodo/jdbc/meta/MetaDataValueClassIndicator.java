package kodo.jdbc.meta;

import kodo.meta.JDOTypes;

import serp.util.Localizer;

/**
 * A class indicator storing for each class the value of its
 * {@link ClassMapping#CLASS_INDICATOR_VALUE} metadata extension, or its
 * class name when it has none.
 */
public class MetaDataValueClassIndicator
    extends InValueClassIndicator {

    /**
     * Mapping identifier.
     */
    public static final String TYPE = "metadata-value";

    /**
     * Looked up per package, so the message key "no-class-value" has to exist in this package's
     * localized strings.
     */
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataValueClassIndicator.class);

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return JDOTypes.STRING;
    }

    /**
     * A value from the extension takes precedence. Without one, the fully qualified class name is
     * the indicator, so renaming or moving such a class changes the value its rows need.
     */
    protected Object getClassIndicator(ClassMapping cls) {
        String val = cls.getStringExtension(ClassMapping.CLASS_INDICATOR_VALUE);
        return (val == null) ? cls.getDescribedType().getName() : val;
    }

    /**
     * The class of the owner's hierarchy whose indicator value is the given
     * value.
     */
    protected Class getClass(Object val, ClassLoader loader)
        throws ClassNotFoundException {
        // A null value matches no class and ends in ClassNotFoundException, the same as an unknown
        // value.
        ClassMapping cls = (val == null) ? null
            : find(getOwnerMapping(), val.toString());
        if (cls == null)
            throw new ClassNotFoundException(_loc.get("no-class-value",
                getOwnerMapping(), val));
        return cls.getDescribedType();
    }

    /**
     * The given mapping or one of its subclass mappings whose indicator
     * value is the given one, or null.
     */
    private ClassMapping find(ClassMapping cls, String val) {
        // The search is depth first, with the mapping checked before its subclasses. If two
        // classes share a value, the first one reached wins: a superclass before its subclasses,
        // and an earlier subclass before a later one.
        if (val.equals(String.valueOf(getClassIndicator(cls))))
            return cls;
        ClassMapping[] subs = cls.getPCSubclassMappings();
        ClassMapping found = null;
        for (int i = 0; found == null && i < subs.length; i++)
            found = find(subs[i], val);
        return found;
    }
}
