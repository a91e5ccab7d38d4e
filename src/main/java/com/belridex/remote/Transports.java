/*
 * Builds the decorator array from a semicolon-separated list. The name "gzip" selects the built-in
 * GZIP decorator. Any other entry is split by Configurations into a class name and properties,
 * then created with StreamDecorator's class loader.
 */
package com.belridex.remote;

import com.belridex.conf.Configurations;

import java.util.StringTokenizer;

/**
 * <p>Helper methods for transports.</p>
 */
public class Transports
{
	/**
	 * Returns null for a null or blank list. Empty tokens are skipped, so "gzip;;foo" yields an
	 * array of two.
	 */
	public static StreamDecorator[] createStreamDecorators (String decorators) {
		if (decorators != null) {
			decorators = decorators.trim ();
		}
		
		if (decorators == null || decorators.length () == 0) {
			return null;
		} else {
			StringTokenizer toke = new StringTokenizer (decorators, ";");
			StreamDecorator[] ret = new StreamDecorator[toke.countTokens ()];
			String clsName = null, props = null;
			for (int i = 0; i < ret.length; i++) {
				String plugin = toke.nextToken ().trim ();
				if ("gzip".equals (plugin)) {
					ret[i] = new GZIPStreamDecorator ();
				} else {
					clsName = Configurations.getClassName (plugin);
					props = Configurations.getProperties (plugin);
					// StreamDecorator's class is looked up on first use and cached in the static
					// field for later calls.
					ret[i] = (StreamDecorator) Configurations.createInstance
						(clsName, null, props, (streamDecoratorClass == null
						? (streamDecoratorClass = classForName
						("com.belridex.remote.StreamDecorator"))
						: streamDecoratorClass).getClassLoader ());
				}
			}
			
			return ret;
		}
	}
	
	static Class streamDecoratorClass;
	
	static Class classForName (String className) {
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error, so the inline lookup above needs no try
			// block.
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}
}
