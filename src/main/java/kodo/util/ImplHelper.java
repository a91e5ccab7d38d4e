package kodo.util;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.RegisterClassEvent;

import serp.util.Localizer;
import serp.util.ReferenceCollection;

/**
 * Utility methods for obtaining an implementation helper.
 *
 */
public class ImplHelper
    implements javax.jdo.spi.RegisterClassListener
{
	/**
	 * Created at class load, so registering with the JDO helper happens once.
	 */
	private static final ImplHelper _singleton = new ImplHelper();

	/**
	 * The JDO implementation helper.
	 */
	private JDOImplHelper _helper;

	/**
	 * References to the listeners on this helper. Access to the listeners
	 * is synchronized on this collection. See
	 * {@link #addRegisterClassListener}.
	 */
	private final ReferenceCollection _listeners =
	    new ReferenceCollection(2);


	/**
	 * Register for an implementation helper.
	 */
	private ImplHelper() {
		try {
			_helper = JDOImplHelper.getInstance();
		} catch (SecurityException se) {
			// Lacking permission to obtain the JDO helper is a fatal user error.
			throw new FatalUserException((Localizer.forPackage
					(ImplHelper.class).get("jdo-perm", se.getMessage())));
		}
		_helper.addRegisterClassListener(this);
	}

	/**
	 * Return the JDO implementation helper.
	 */
	public static JDOImplHelper getJDOHelper() {
		return _singleton._helper;
	}

	/**
	 * Add a new register class listener. The listener will be notified
	 * for all classes that have already been registered and classes
	 * that are registered in the future.
	 */
	public static void addRegisterClassListener(RegisterClassListener rcl) {
		if (rcl == null)
			return;
		synchronized (_singleton._listeners) {
			// The listener is added before replaying registered classes so classes registered
			// meanwhile are not missed, though one class may be reported twice.
			_singleton._listeners.add(rcl);
		}

		JDOImplHelper helper = _singleton._helper;

		Collection pcs = helper.getRegisteredClasses();
		for (Iterator itr = pcs.iterator(); itr.hasNext();)
			rcl.registerClass((Class) itr.next());
	}

	public void registerClass(RegisterClassEvent ev) {
		// Runs under the listeners lock so listeners added concurrently don't disturb iteration.
		synchronized(_listeners) {
			for (Iterator itr = _listeners.iterator(); itr.hasNext();)
				((RegisterClassListener) itr.next()).registerClass
					(ev.getRegisteredClass());
		}
	}

    /**
     * Our own RegisterClassListener interface, used by
     * {@link #addRegisterClassListener}.
     *
     */
    public static interface RegisterClassListener {
    	/**
    	 * Called on every registered class.
    	 */
        public void registerClass(Class type);
    }
}
