package com.belridex.manage.jmx;

import com.belridex.conf.Configurable;

import javax.management.MBeanServer;

/**
 * Interface for adaptors that represent the connection to a remote JMX
 * implementation.
 */
public interface RemoteJMXAdaptor extends Configurable {
	/**
	 * Set the {@link MBeanServer} for this <code>RemoteJMXAdaptor</code>.
	 */
	public void setMBeanServer (MBeanServer server);

	/**
	 * Initialize this adaptor.
	 */
	public void init ();

	/**
	 * Close this adaptor.
	 */
	public void close ();
}
