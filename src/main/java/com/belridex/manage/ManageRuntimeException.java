/*
 * Unchecked exception that can carry a message, a nested cause, both, or neither, so callers need
 * not declare it.
 */
package com.belridex.manage;

import org.apache.commons.lang.exception.NestableRuntimeException;

public class ManageRuntimeException extends NestableRuntimeException
{
	/**
	 * Leaves both message and cause unset.
	 */
	public ManageRuntimeException ()
	{}

	public ManageRuntimeException (String msg)
	{ super (msg); }

	public ManageRuntimeException (Throwable t)
	{ super (t); }

	public ManageRuntimeException (String msg, Throwable t)
	{ super (msg, t); }
}
