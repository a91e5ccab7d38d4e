package kodo.meta;

import javax.jdo.JDOUserException;

/**
 * Thrown when metadata that must exist for a class or object id is not
 * found.
 */
public class JDOMetaDataNotFoundException
    extends JDOUserException
{
    public JDOMetaDataNotFoundException(String msg) {
        super(msg);
    }

    /**
     * @param failed the class or object id whose metadata is missing
     */
    public JDOMetaDataNotFoundException(String msg, Object failed) {
        // The class or id is kept as the exception's failed object.
        super(msg, failed);
    }
}
