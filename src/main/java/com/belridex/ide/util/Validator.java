package com.belridex.ide.util;

/**
 * A component that can check its input.
 */
public interface Validator
{
    /**
     * Checks the input, throwing {@link ValidationException} if it is not
     * valid.
     */
    public void doValidation();

    /**
     * Input that is not valid.
     */
    public static class ValidationException
        extends RuntimeException
    {
        /**
         * ValidationException is unchecked, so doValidation declares no throws clause.
         */
        public ValidationException(String msg)
        {
            super(msg);
        }
    }
}
