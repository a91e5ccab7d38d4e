package kodo.jdbc.meta;

import javax.jdo.JDOFatalUserException;

/**
 * Thrown when there is no usable mapping info for a class or field, or the
 * info does not fit the schema.
 */
public class MappingInfoNotFoundException
    extends JDOFatalUserException {

    /**
     * A fatal user error: the mapping info has to be corrected, and retrying will not help.
     */
    public MappingInfoNotFoundException() {
        super();
    }

    public MappingInfoNotFoundException(String msg) {
        super(msg);
    }
}
