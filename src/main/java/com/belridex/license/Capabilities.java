package com.belridex.license;

/**
 * Describes the capability bits a {@link License} may grant.
 */
public interface Capabilities
{
	/**
	 * Return a description of each capability set in the given bits.
	 */
	String[] getDescription (int capabilities);
}
