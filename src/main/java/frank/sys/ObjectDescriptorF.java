package frank.sys;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * This is a descriptor of any object that can be run as a thread.
 *
 */
public class ObjectDescriptorF {

	private static void log (String msg) {
		FSys.log.println(msg);
	}

	private static void log (Throwable t, Object obj) {
		t.printStackTrace();
	}

	private String ONMN            = null;
	private String ON              = null;
	private String MN              = null;
	private String CBASE           = null;
	private String CLN             = null;
	private ClassLoader CLD        = null;
	private Class  CL              = null;
	private Method M               = null;
	private Object O               = null;
	private boolean IS_ABSOLUTE    = false;
	private boolean ISMSTATIC      = false;
	private String[] AA 	         = null;
			
	public ObjectDescriptorF () {
		ONMN("");
	}

/**
 * Construct an ObjectDescriptor with the given attributes
 * @param onmn the object method name to be executed
 */
	public ObjectDescriptorF ( String onmn ) {
		ONMN(onmn);
	}

/**
 * Construct an ObjectDescriptor with the given attributes
 * @param aa   list of arguments, the 1st is the object method name
 */
	public ObjectDescriptorF ( String[] aa ) {
		ONMN(aa[0]);
		AA(aa);
	}

/**
 * Set the object and method of the ObjectDescriptorF.
 * All other attributes are stripped off!
 */
	public void setOandM ( Object o, Method m ) {
		if (o instanceof Class) {
			O  = null;
			CL = (Class)o;
		} else {
			O  = o;
			CL = o.getClass();
		}
		M     = m;
		ISMSTATIC = Modifier.isStatic(m.getModifiers());
		ON    = CL.getName();
		MN    = m.getName();
		CBASE = "";
		CLD   = getClass().getClassLoader();
		ONMN  = ":" + ON + "." + MN;
		CLN   = ON;
		IS_ABSOLUTE = true;
		AA    = null;
		M();
	}

/**
 * Parse the given object method name and reset all other attributes.
 * @param onmn the object method name to be executed
 */
	public void ONMN ( String onmn ) {
		// Every derived attribute is cleared so nothing from a previous name leaks into lazy
		// resolution.
		ON = null;
		MN = null;
		CBASE = null;
		CLN = null;
		CLD = null;
		CL = null;
		M = null;
		O = null;
		IS_ABSOLUTE = false;
		ISMSTATIC = false;
		AA = null;

		// Example: "base/dir/:pkg.Cls.run" gives MN "run", CBASE "base/dir", and ON and CLN
		// "pkg.Cls", absolute. The last dot always splits off the method, so an absolute class
		// needs a trailing dot: ":pkg.Cls." gives MN "execProcess". A null onmn throws
		// NullPointerException.
		onmn = onmn.trim();
		ONMN = onmn;
		int onl = onmn.lastIndexOf('.');
		if (onl < 0) {
			MN = "execProcess";
		} else {
			MN = onmn.substring(onl+1).trim();
			if (MN.equals("")) {
				MN = "execProcess";
			}
			onmn = onmn.substring(0,onl);
		}
		onl = onmn.lastIndexOf('/');
		if (onl >= 0) {
			CBASE = onmn.substring(0,onl).trim();
			onmn = onmn.substring(onl + 1).trim();
		}
		onl = onmn.indexOf(':');

// BEWARE: here switch between absolute and relative
		if (onmn.startsWith(":")) {
			ON = onmn.substring(1).trim();
			CLN = ON;
			IS_ABSOLUTE = true;
		} else {
			ON = onmn.trim();
			IS_ABSOLUTE = false;
		}
	}

/**
 * Attach the reference to the AA list to the Object Descriptor.
 * @param aa the list of arguments
 */
	public void AA ( String[] aa ) {
		AA = aa;
	}

	public String[] AA () {
		return AA;
	}

	public String ON () {
		return ON;
	}

	public String MN () {
		return MN;
	}

	public boolean ISABSOLUTE () {
		return IS_ABSOLUTE;
	}

	public String CLN ( ) {
		// Relative names get their class and codebase from the registered ObjectResolverF. If it
		// returns null, CLN stays null, CL() returns null, and the lookup repeats on the next
		// call.
		if ((! IS_ABSOLUTE) && CLN == null) {
			ObjectResolverF r = 
								(ObjectResolverF)MultiManagerF.lookup(
                         ObjectResolverF.class);
			String[] sa   = r.getClassAndBase4On(ON);
			if (sa != null) {
				CLN   = sa[0];
				CBASE = sa[1];
			}
		}
		return CLN;
	}

	public String CBASE () {
		if ((! IS_ABSOLUTE) && CLN == null) {
			ObjectResolverF r = 
								(ObjectResolverF)MultiManagerF.lookup(
                         ObjectResolverF.class);
			String[] sa   = r.getClassAndBase4On(ON);
			if (sa != null) {
				CLN   = sa[0];
				CBASE = sa[1];
			}
		}
		return CBASE;
	}

	public ClassLoader CLD () {
		if (CLD == null) {
			ClassLoaderManagerF h = 
						(ClassLoaderManagerF)MultiManagerF.lookup(
					 ClassLoaderManagerF.class);
			// CBASE() is resolved first, which may trigger the class lookup of a relative name.
			CLD   = h.getClassLoader4CodeBase(CBASE());
		}
		return CLD;
	}

	public Class CL () {
		if (CL == null) {
			try {
				String c = CLN();
				if (c != null) {
					// The class is loaded and initialized through the codebase loader. Failures
					// are logged and leave CL null.
					CL = Class.forName(c,true,CLD());
				}
			} catch (Throwable t) {
				log(t,this);
			}
		}
		return CL;
	}

	public Method M () {
		if (M == null) {
			try {
				// Only a public method taking a single String[] qualifies. ISMSTATIC is valid only
				// after this lookup succeeds, which is why ISMSTATIC() calls M() first.
				Class[] CA = {
					String[].class
				};
				M = CL().getMethod(MN(), CA);
				int mMod = M.getModifiers();
				if ((mMod & Modifier.STATIC) == Modifier.STATIC) {
					ISMSTATIC = true;
				} else {
					ISMSTATIC = false;
				}
			} catch (Throwable t) {
				log(t,this);
			}
		}
		return M;
	}

	public boolean ISMSTATIC () {
		M();
		return ISMSTATIC;
	}

	public Object O () {
		if (O == null) {
			try {
				O = CL().newInstance();
				// O is assigned before setObjectName, which calls O() again. That order keeps it
				// from recursing.
				setObjectName();
			} catch (Throwable t) {
				log(t,this);
			}
		}
		return O;
	}

	private void setObjectName () {
		try {
			Class[] CA = { String.class };
			Method m = CL().getMethod("setName",CA);
			Object[] OA = { ON };
			m.invoke(O(),OA);
		} catch (Throwable t) {}
	}

	public Object invoke ( String[] AS ) throws Throwable {
		// Wrapping keeps AS as the single String[] argument instead of spreading it as separate
		// arguments.
		Object[] oa = { AS };
		if (ISMSTATIC()) {
			return M().invoke(null,oa);
		} else {
			return M().invoke(O(),oa);
		}
	}
	public Object invoke () throws Throwable {
		Object[] oa = { AA };
		if (ISMSTATIC()) {
			return M().invoke(null,oa);
		} else {
			return M().invoke(O(),oa);
		}
	}
	@Override
	public String toString () {
		return "ObjectDescriptorF: ONMN="+ONMN+" ON="+ON+" MN="+MN+
			" CBASE="+CBASE+" CLN="+CLN+" CLD="+CLD+" CL="+CL+" M="+M+" O="+O;
	}
}
