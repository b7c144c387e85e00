package frank.sys;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Holds the resolver, invoker and root proxy of this Base.
 *
 */
public class MultiBaseManagerF {

	private static void log (String s) {
		FSys.log.println(s);
	}

	private static void log (Exception e) {
		FSys.exception(e,null);
	}

	private MultiBaseManagerF() {}

/*?*** MANAGERS ***/
	private static Resolver RESOLVER = null;
	/**
	 * INVOKER and RP are built eagerly during class initialization, so RootProxy looks for FMainV3
	 * as soon as this class is loaded. RESOLVER stays null until setResolver is called.
	 */
	private static Invoker INVOKER = new Invoker();
	private static RootProxy RP    = new RootProxy();

/**
* Set the resolver to be used by other managers in this class.
* @param resolver the MultiBaseManagerF.Resolver to use
*/
	public synchronized static void setResolver ( Resolver resolver) {
		// Until this is called, getResolver returns null, and every Invoker method that takes an
		// onmn string fails with NullPointerException.
		RESOLVER = resolver;
	}
/**
* Get the resolver of this machine as set via
* MultiBaseManagerF.setResolver(Resolver).
* @return MultiBaseManagerF.Resolver object or null
*/
	public synchronized static Resolver getResolver () {
		return RESOLVER;
	}
/**
* Replace the default MultiBaseManagerF.Invoker for this machine.
* @param invoker the MultiBaseManagerF.Invoker to use.
*/
	public synchronized static void setInvoker ( Invoker invoker ) {
		INVOKER = invoker;
	}
/**
* Get the invoker for this machine
* @return MultiBaseManagerF.Invoker object
*/
	public synchronized static Invoker getInvoker () {
		return INVOKER;
	}
/**
* Replace the default MultiBaseManagerF.RootProxy for this machine.
* @param rp the MultiBaseManagerF.RootProxy to use.
*/
	public synchronized static void setRootProxy( RootProxy rp ) {
		RP = rp;
	}
/**
* Get the root proxy for this machine
* @return MultiBaseManagerF.RootProxy object
*/
	public synchronized static RootProxy getRootProxy() {
		return RP;
	}

/**
 * The invoker provides a service for executing 
 * objects and methods given their name.
 *
 */
	public static class Invoker {

		public Object invoke ( Object o, Method m, Object[] AA)
														 throws Exception {
			// Reflection ignores the target of a static method, so o may be null here.
			if ((m.getModifiers()&Modifier.STATIC) == Modifier.STATIC) {
				return m.invoke(o,AA);
			}
			// An instance method with no receiver gets a fresh object from the declaring class's
			// public no-argument constructor. This happens on every call.
			if (o == null) {
				o = m.getDeclaringClass().newInstance();
			}
			return m.invoke(o,AA);
		}

		public Object invoke ( Object o, String mName, Object[] AA, Class[] AAC )
														 throws Exception {
			Class oc = null;
			// A Class as o selects that class and leaves no receiver. Any other o must be
			// non-null, or getClass throws NullPointerException.
			if (o instanceof Class) {
				oc = (Class)o;
				o = null;
			} else {
				oc = o.getClass();
			}

			if (AA == null) {
				return invoke(o,oc.getMethod(mName,(Class[])null),null);
			} else {
				// getMethod matches parameter types exactly. Types taken from the arguments'
				// runtime classes therefore miss methods declared with a supertype, interface or
				// primitive parameter, so pass AAC for those. A null argument here throws
				// NullPointerException.
				if (AAC == null) {
					AAC = new Class[AA.length];
					for (int i=0;i<AA.length;i++) {
						AAC[i] = AA[i].getClass();
					}
				}
				return invoke(o,oc.getMethod(mName,AAC),AA);
			}
		}
		public Object invoke ( Object o, String mName ) throws Exception {
			return invoke(o,mName,null,null);
		}
		/**
		 * a is always wrapped as one argument, so a null a fails in the type derivation above.
		 */
		public Object invoke ( Object o, String mName, Object a)
														 throws Exception {
			return invoke(o,mName,new Object[] {a},null);
		}

		public Object invoke ( String onmn, Object a) throws Exception {
			Object[] AO = new Object[1];
			String[] AM = new String[1];
			// The resolver fills AO[0] with the target, an object or a Class, and AM[0] with the
			// method name. The other outputs are not requested.
			MultiBaseManagerF.getResolver()
										.resolveONMN(onmn,AO,null,AM,null,null,false);
			return invoke(AO[0],AM[0],a);
		}

		public Object invoke ( String onmn ) throws Exception {
			Object[] AO = new Object[1];
			String[] AM = new String[1];
			MultiBaseManagerF.getResolver()
										.resolveONMN(onmn,AO,null,AM,null,null,false);
			return invoke(AO[0],AM[0],null,null);
		}

		public Object invoke ( String onmn, Object[] AA, Class[] AAC )
														 throws Exception {
			Object[] AO = new Object[1];
			String[] AM = new String[1];
			MultiBaseManagerF.getResolver()
										.resolveONMN(onmn,AO,null,AM,null,null,false);
			return invoke(AO[0],AM[0],AA,AAC);
		}

	}

/**
 * This class is responsible to provide the root object manager service
 * to any code running in this Base.
 */

	public static class RootProxy {

		private Method M_getObject   = null;
		private Method M_registerObject    = null;
		private Method M_deregisterObject  = null;
		private Method M_getObjects   = null;
		private Method M_registerClassLoader    = null;
		private Method M_deregisterClassLoader  = null;
		private Method M_getParam    = null;
		private Method M_setParam    = null;
		private String URL0          = null;
		/**
		 * Field initializers run in textual order. The M_ fields and URL0 above are first set to
		 * null, then _setMainV3 fills them. Declaring any of them after ROOTCLASS would reset them
		 * to null after the lookup.
		 */
		private Class ROOTCLASS      = _setMainV3();

		private RootProxy() {
		}

		private Class _setMainV3() {
			if (M_getObject != null) {
				return ROOTCLASS;
			}
			Class result = null;
			try {
				// FMainV3 is looked up by name, with no compile-time dependency. On failure the
				// exception is logged and the methods not yet found stay null, so the matching
				// proxy calls throw NullPointerException.
				result = Class.forName("FMainV3");
				M_getObject = result.getMethod("getObject",
								String.class);
				M_registerObject = result.getMethod("registerObject",
								String.class,
								Object.class);
				M_deregisterObject = result.getMethod("deregisterObject",
								String.class);
				M_getObjects = result.getMethod("getObjects",
								(Class[])null);
				M_registerClassLoader = result.getMethod("registerClassLoader",
								URL.class);
				M_deregisterClassLoader = result.getMethod(
								"deregisterClassLoader",
								URL.class);
				M_getParam  = result.getMethod("getParam",
								Object.class);
				M_setParam  = result.getMethod("setParam",
								Object.class,
								Object.class);
				// This must follow the M_getParam lookup, because getParam goes through it.
				URL0 = (String)getParam("URL0");
			} catch (Exception e) {
				log(e);
			}
			return result;
		}

		public Class getRootClass() {
			return ROOTCLASS;
		}

		public Object getObject ( String name ) throws Exception {
			Object[] AA = { name };
			// These methods are invoked with a null receiver, so the FMainV3 methods must be
			// static.
			return M_getObject.invoke(null,AA);
		}

		public Object registerObject (String name, Object o) throws Exception {
			Object[] AA = { name, o };
			return M_registerObject.invoke(null,AA);
		}

		public Object deregisterObject ( String name ) throws Exception {
			Object[] AA = { name };
			return M_deregisterObject.invoke(null,AA);
		}

		public Hashtable getObjects () throws Exception {
			return (Hashtable)M_getObjects.invoke(null,(Object[])null);
		}

		public void showObjects () {
			try {
				log("RootBase: showObjects: r=" + getObjects());
			} catch (Exception e) {
				log(e);
			}
		}

		public URLClassLoader registerClassLoader (String url)
														 throws Exception {
			// A malformed URL string throws MalformedURLException before FMainV3 is reached.
			URL u = new URL(url);
			Object[] AA = { u };
			return (URLClassLoader)M_registerClassLoader.invoke(null,AA);
		}

		public URLClassLoader deregisterClassLoader (String url)
														 throws Exception {
			URL u = new URL(url);
			Object[] AA = {u};
			return (URLClassLoader)M_deregisterClassLoader.invoke(null,AA);
		}

		public Object getParam(String key) throws Exception {
			Object[] AA = {key};
			return M_getParam.invoke(null,AA);
		}

		public void setParam (String key, Object value) throws Exception {
			Object[] AA = {key,value};
			M_setParam.invoke(null,AA);
		}

		public String URL0 () throws Exception {
			return URL0;
		}

	}

/**
 * The role of the resolver is to provide an explicit execution path of an
 * object method name.
 */

	public interface Resolver {

/**
 * Resolve a object method name into the resources.
 * @param onmn  the object method name to resolve
 * @param AO    1st element is object or null if not yet instantiated
 * @param AC    1st element is class name if not yet instantiated
 * @param AM    1st element is method name
 * @param AMC   list of parameter classes or null
 * @param ACL   1st element is class loader or null
 * @param isMissingMethodIgnored true: no error is thrown if
 *									method not yet defined
 */
		public boolean resolveONMN (String onmn,Object[] AO,String[] AC,
															String[] AM,String[] AMC,
															ClassLoader[] ACL,
															boolean isMissingMethodIgnored);

/**
 * Resolve an object expression into a name
 * @param exp   the expression to resolve
 * @param cn    prefix of class name
 * @param mn    prefix of method name
 * @return the name of the object including method name or null
 */
		public String resolveVar (String exp, String cn, String mn);

/**
 * Resolve an object name into an object instance
 * @param onmn the name of the object to look for
 * @return either the object or null
 */
		public Object resolveObject (String onmn);
	}

}
