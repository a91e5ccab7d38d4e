/*
 * Unchecked exception that License throws for empty, malformed, expired or capability-lacking
 * keys, optionally wrapping an underlying cause.
 */
package com.belridex.license;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Exception relating to licensing.
 * 
 */
public class LicenseException extends NestableRuntimeException
{
	public LicenseException (String msg)
	{ super (msg); }

	public LicenseException (Throwable t)
	{ super (t); }

	public LicenseException (String msg, Throwable t)
	{ super (msg, t); }
}
