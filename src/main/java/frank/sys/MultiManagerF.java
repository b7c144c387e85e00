package frank.sys;

import frank.boot.RootTableF;

import java.util.Hashtable;

/**
 * Registry of managers and other objects of this Base.
 *
 */
public abstract class MultiManagerF {

	private static void log ( String msg ) {
		FSys.log.println(msg);
	}

	private static void log ( Throwable t, Object obj ) {
		t.printStackTrace();
	}

/*?*** MANAGERS ***/
	private static RootTableF _RT = null;

	/**
	 * Hashtable rejects null keys and values, so register throws NullPointerException for either.
	 */
	private static Hashtable HT = new Hashtable();


/**
 * Register a manager.
 * @param key   manager class name
 * @param value manager to register
 */
	public static void register ( String key, Object value ) {
		HT.put(key,value);
	}

/**
 * Register a manager.
 * @param key   manager class
 * @param man   manager to register
 */
	public static void register ( Class key, Object man ) {
		register(key.getName(),man);
	}

/**
 * Lookup a registered object by class.
 * @param key   manager class
 * @return registered manager or null
 */
	public static Object lookup ( Class key ) {
		return lookup(key.getName());
	}

	private static RootTableF RT () {
		if (_RT==null) {
			// The table is cached only once it is non-null. While RootTableF.p.RT() returns null,
			// it is asked again on every call.
			_RT = RootTableF.p.RT();
		}
		return _RT;
	}

	private static Resolver getResolver () {
		String rn = Resolver.class.getName();
		Resolver resolver = (Resolver)HT.get(rn);
		if (resolver != null) {
			return resolver;
		}
		// RootTableF entries are keyed by this class name, a slash and the wanted key, e.g.
		// frank.sys.MultiManagerF/frank.sys.MultiManagerF$Resolver. A String value names a class
		// whose initialization is expected to register the object.
		Object object = RT().get(MultiManagerF.class.getName()+"/"+rn);
		if (! (object instanceof String)) {
			return null;
		}
		try {
			// This loads and initializes the class. Any Throwable, including an initializer error,
			// is only logged, and the registry is read again.
			Class.forName((String)object);
		} catch (Throwable t) {
			log("MultiManagerF.lookup for "+rn+" failed - " +
								object + " not found");
		}
		return (Resolver)HT.get(rn);
	}

/**
 * Lookup an object and return it. If it is not registered yet the
 * resolver and the class named in the RootTableF are given the chance
 * to register it.
 * @param key   string identifier of the object being sought
 * @return registered object or null
 */
	public static Object lookup ( String key ) {
		Object man;

		man = HT.get(key);
		if (man != null) {
			return man;
		}
		if (RT() == null) {
			log("MultiManagerF.lookup for "+key+" failed - " 
											+ "abort (RootTableF unavailable");
			return null;
		}
		// Fetching the resolver may load classes that register key as a side effect, hence the
		// second check.
		Resolver resolver = getResolver();
		log(" 2 MultiManagerF.resolver="+resolver);
		man = HT.get(key);
		if (man != null) {
			return man;
		}
		if (resolver != null) {
			resolver.lookup(key);
		}

		// still not there ? => lookup in RT
		man = HT.get(key);
		if (man != null) {
			return man;
		}
		Object object = RT().get(MultiManagerF.class.getName()+"/"+key);
		if (object instanceof String) {
			try {
				Class.forName((String)object);
			} catch (Throwable t) {
				log("MultiManagerF.lookup for "+key+" failed - " +
									object + " not found");
			}
		}
		return HT.get(key);
	}

/**
 * The resolver interface is to be implemented by any object that is
 * capable of resolving object names.
 */
	public interface Resolver {

/**
 * Called for a key that is not registered yet; the resolver may
 * register an object for it.
 * @param key  the key being looked up
 */
		public void lookup ( String key );

	}

}
