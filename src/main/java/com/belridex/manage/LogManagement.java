package com.belridex.manage;

/**
 * Holds only the shared logging channel name for management code.
 */
public class LogManagement
{
	/**
	 * The log channel to use for general management information.
	 **/
	public static final String LOG_MANAGEMENT = "com.belridex.Manage";
}
