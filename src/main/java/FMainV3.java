import frank.boot.RootTableF;
import frank.sys.ClassLoaderManagerF;
import frank.sys.FSys;
import frank.sys.MultiManagerF;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * The root of the program: its table of objects, its params (the root table) and one
 * URLClassLoader per registered URL. main installs them, then hands the arguments to FSys.main.
 */
public class FMainV3 {

	private static Hashtable OBJECTS = new Hashtable();
	private static Hashtable PARAMS = new Hashtable();
	private static Hashtable LOADERS = new Hashtable();

	public static void main(String[] args) {
		RootTableF.p.RT(new RootTable());
		MultiManagerF.register(ClassLoaderManagerF.class, new Loaders());
		FSys.main(args);
	}

	public static Object getObject(String name) {
		return OBJECTS.get(name);
	}

	/**
	 * @return the object registered before under that name, or null
	 */
	public static Object registerObject(String name, Object o) {
		return OBJECTS.put(name, o);
	}

	public static Object deregisterObject(String name) {
		return OBJECTS.remove(name);
	}

	public static Hashtable getObjects() {
		return OBJECTS;
	}

	public static synchronized URLClassLoader registerClassLoader(URL url) {
		URLClassLoader cl = (URLClassLoader) LOADERS.get(url.toString());
		if (cl == null) {
			cl = new URLClassLoader(new URL[] { url }, FMainV3.class.getClassLoader());
			LOADERS.put(url.toString(), cl);
		}
		return cl;
	}

	public static synchronized URLClassLoader deregisterClassLoader(URL url) {
		return (URLClassLoader) LOADERS.remove(url.toString());
	}

	public static Object getParam(Object key) {
		return PARAMS.get(key);
	}

	/**
	 * A null value removes the param.
	 */
	public static void setParam(Object key, Object value) {
		if (value == null)
			PARAMS.remove(key);
		else
			PARAMS.put(key, value);
	}

	// the root table, read through RootTableF.p.RT(): the params
	public static class RootTable implements RootTableF {
		public synchronized Object put(Object key, Object object, boolean onlyIfNull) {
			Object old = PARAMS.get(key);
			if (!onlyIfNull || old == null)
				setParam(key, object);
			return old;
		}

		public Object remove(Object key) {
			return PARAMS.remove(key);
		}

		public Object get(Object key) {
			return PARAMS.get(key);
		}

		public Object get() {
			return PARAMS;
		}
	}

	// codebase null or "" gives the program's own loader, a URL the loader registered for it
	public static class Loaders implements ClassLoaderManagerF {
		public ClassLoader getClassLoader4CodeBase(String codebase) {
			if (codebase == null || codebase.equals(""))
				return FMainV3.class.getClassLoader();
			try {
				return registerClassLoader(new URL(codebase.endsWith(".jar") ? codebase : codebase + "/"));
			} catch(Exception ex) {
				FSys.exception(ex, this);
				return null;
			}
		}
	}
}
