package kodo.jdbc.query;

import kodo.meta.FieldMetaData;
import kodo.query.Path;

/**
 * A path through the fields of a constant's value, such as <code>param.field</code>.
 */
class ConstantPath
    extends Constant
    implements Path
{
    private final Constant _constant;

    public ConstantPath(Constant constant) {
        _constant = constant;
    }

    public void get(FieldMetaData field) {
        throw new UnsupportedOperationException("#6");
    }

    public Object getValue() {
        throw new UnsupportedOperationException("#6");
    }
}
