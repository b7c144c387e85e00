/*
 * Starts a program from its command-line arguments by splitting them into dash-led groups and
 * acting on each group in turn. A group can pull in more arguments from a file, store named data,
 * load a class, create an object by reflection, configure it, stop or restart the process, or
 * start objects through StartableByArgs. Named objects and data sit in a synchronized table inside
 * one default RunEnv, which the static OBJ and DATA helpers read. Exiting always runs the
 * ExitManager listeners first. It also holds helpers for key-value argument lookup, number
 * parsing, file reading, line reading and logging to stderr.
 */
package frank.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FSys {

	//=====================================================================
	// main system - termination control
	//=====================================================================

	private static boolean START_TRACE = false;

	/**
	 * Registered exit listeners run before the code is logged and the JVM stops. This file uses 0
	 * for stop, 7 for restart and 1 after a failed main.
	 */
	public static void exit(int i) {
		ExitManager.melde();
		log.println("will exit i=" + i);
		System.exit(i);
	}

	/**
	 * Prints the throwable and its stack trace, then pauses one second and returns, so the caller
	 * carries on.
	 */
	public static void exception(Throwable ex, Object o) {
		err.println("EXCEPTION=" + ex);
		ex.printStackTrace();
		sleep( 1000 );
	}
	

	/**
	 * Numeric error codes kept in Result; E_NONE (0) means no error.
	 */
	public interface Errno {
		public final static int E_NONE      = 0;
		public final static int E_WRITE     = 1;
		public final static int E_CLOSED    = 2;
		public final static int E_TIMEOUT   = 3;
		public final static int E_BIND      = 4;
		public final static int E_ACCEPT    = 5;
		public final static int E_UNKNOWN   = 6;
		public final static int E_STATUS    = 7;
		public final static int E_LENGTH    = 8;
		public final static int E_SEND      = 9;
		public final static int E_READ      = 10;
		public final static int E_EXCEPTION = 11;
		public final static int E_NOTFOUND  = 12;
		public final static int E_FORMAT    = 13;
		public final static int E_FATAL     = 14;
	};
	
	/**
	 * Mutable holder for one error code, message and object; it starts as E_NONE, "" and null.
	 */
	public static class Result {
		public Result() {}
		public Result(int errno, String errstr, Object errObj) {
			this.set(errno, errstr, errObj);
		}		
		
		public void set(int errno, String errstr, Object errObj) {
			ERRNO = errno;
			ERRSTR = errstr;
			ERROBJ = errObj;
		}
		/**
		 * Keeps the first error only: after setEvtl(E_READ, ...) a later setEvtl(E_WRITE, ...)
		 * leaves ERRNO at 10.
		 */
		public void setEvtl(int errno, String errstr, Object errObj) {
			if (ERRNO == FSys.Errno.E_NONE) {
				ERRNO = errno;
				ERRSTR = errstr;
				ERROBJ = errObj;
			}
		}
		public void reset() {
			set(FSys.Errno.E_NONE, "", null);
		}
		public String toString() { return "FSys.Result.errno=" + ERRNO + "=" + ERRSTR + " OBJ=" + ERROBJ; }
		
		private int ERRNO = FSys.Errno.E_NONE;
		private String ERRSTR = "";
		private Object ERROBJ = null;

		public int ERRNO() { return ERRNO; }
		public String ERRSTR() { return ERRSTR; }
		public Object ERROBJ() { return ERROBJ; }
		public boolean OK() { return ERRNO == FSys.Errno.E_NONE; }
	}

	//=====================================================================
	// main
	//=====================================================================

	public static void main(String[] args) {
		// Any throwable from argument processing is printed, then the process waits 60 seconds and
		// exits with 1. A normal return does not call exit, so the process stays up while other
		// non-daemon threads run.
		try {
			performArgs(args, new Result());
			return;
		} catch(Error err) { err.printStackTrace();
		} catch(Exception ex) { exception( ex, null );
		} catch(Throwable th) { th.printStackTrace(); }
		sleep( 60000 );
		exit(1);
	}
	public static void mainApplet(String[] args) {
		
		// Same processing as main, but exceptions reach the caller and nothing exits.
		performArgs(args, new Result());
	}
	
	//=====================================================================
	// args
	//=====================================================================

	public static void performArgs(String[] args, Result ior_res) {
		// Null arguments are ignored; otherwise the default RunEnv does the work.
		if (args == null)
			return;
		RunEnv.performArgs(null, args, ior_res);
	}

	//=====================================================================
	// args utils
	//=====================================================================

	public static class Args {
		/**
		 * Throws if offset plus len runs past the array; len 0 gives an empty array.
		 */
		public static String[] copy(String[] args, int offset, int len) {
			String[] ret = new String[len];
			System.arraycopy(args, offset, ret, 0, len);
			return ret;
		}

		public static String[] copy(String[] args, int offset) {
			return copy(args, offset, args.length - offset);
		}

		public static int getIndex(String[] args, String p) {
			return getIndex(0, args, p);
		}

		/**
		 * Treats args as key-value pairs, testing only every second element from offset, and stops
		 * before the last element so a match always has a value. For {"-a","1","-b"}, "-b" gives
		 * -1 because index 2 is last.
		 */
		public static int getIndex(int offset, String[] args, String p) {
			if (args == null)
				return -1;
			for (int i = offset; i < args.length - 1; i = i + 2)
				if (args[i].equals(p))
					return i;
			return -1;
		}

		public static String get(String[] args, String p, String def) {
			int i = getIndex(args, p);
			if (i < 0)
				return def;
			// i + 1 is in range because getIndex never returns the last index.
			return args[i + 1];
		}
		
		public static String get(String[] args, int offs, String p, String def) {
			int i = getIndex(offs, args, p);
			if (i < 0)
				return def;
			return args[i + 1];
		}		

		public static int get(String[] args, String p, int def) {
			int i = getIndex(args, p);
			if (i < 0)
				return def;
			// A missing or non-numeric value falls back to def through Fmt.parse.
			return Fmt.parse(args[i + 1], def);
		}

		public static int get(String[] args, int offset, String p, int def) {
			int i = getIndex(offset, args, p);
			if (i < 0)
				return def;
			return Fmt.parse(args[i + 1], def);
		}

		public static long get(String[] args, String p, long def) {
			int i = getIndex(args, p);
			if (i < 0)
				return def;
			return Fmt.parse(args[i + 1], def);
		}

		public static boolean get(String[] args, String p, boolean def) {
			int i = getIndex(args, p);
			if (i < 0)
				return def;
			// Only exact lowercase "true" or "false" count; "TRUE" or "1" gives def.
			if (args[i + 1].equals("true"))
				return true;
			if (args[i + 1].equals("false"))
				return false;
			return def;
		}

		public static boolean get(String[] args, int offset, String p, boolean def) 
		{
			int i = getIndex(offset, args, p);
			if (i < 0)
				return def;
			if (args[i + 1].equals("true"))
				return true;
			if (args[i + 1].equals("false"))
				return false;
			return def;
		}

		/**
		 * Starts a new group at each element that begins with sep0 but not sep1, and the last
		 * element closes the final group; elements before the first separator are dropped. With
		 * "-" and "--", {"-a","x","--k","v","-b","y"} gives {"-a","x","--k","v"} and {"-b","y"}.
		 */
		public static String[][] split(
			String[] args,
			int offset, int len,
			String sep0, String sep1) {
			Vector V = new Vector();
			if (args != null) {
				int j = -1;
				for (int i = offset; i < offset + len; i++) {
					String s = args[i];
					boolean sind = s.startsWith(sep0) && !s.startsWith(sep1);
					boolean last = i == offset + len - 1;
					if (sind || last) {
						if (j >= 0) {
							// On the last element the group includes it (i - j + 1); otherwise it
							// ends just before the new separator.
							int l = last ? i - j + 1 : i - j;
							String[] Sub = new String[l];
							System.arraycopy(args, j, Sub, 0, l);
							V.addElement(Sub);
						}
						j = i;
					}
				}
			}

			String[][] ret = new String[V.size()][];
			for (int i = 0; i < V.size(); i++) {
				ret[i] = (String[]) V.elementAt(i);
			}
			return ret;
		}

		public static String[][] split(
			String[] args,
			int offset,
			String sep0, String sep1) 
		{
			return split(args, offset, args.length - offset, sep0, sep1);
		}

		public static String[][] split(
			String[] args, String sep0, String sep1) 
		{
			return split(args, 0, args.length, sep0, sep1);
		}

		/**
		 * Null input gives null; with rets true the delimiters come back as tokens of their own.
		 */
		public static String[] convert(String str, String sep, boolean rets) 
		{
			if (str == null)
				return null;
			StringTokenizer sto = new StringTokenizer(str, sep, rets);
			int l = sto.countTokens();
			String[] ret = new String[l];
			for (int i = 0; i < l; i++)
				ret[i] = sto.nextToken();
			return ret;
		}

		public static String[] convert(String str, String sep) {
			return convert(str, sep, false);
		}

		public static String[] convert(String str) {
			return convert(str, " \r\n");
		}

		/**
		 * Appends sep after every element, the last included, so {"a","b"} with "," gives "a,b,";
		 * an empty array gives "".
		 */
		public static String convert(String[] args, String sep) {
			String ret = "";
			for (int i = 0; i < args.length; i++)
				ret += args[i] + sep;
			return ret;
		}
		
		public static String convert(String[] args) {
			String ret = "";
			for (int i = 0; i < args.length; i++)
				ret += args[i] + " ";
			return ret;
		}

		public static String toString(String[] args) {
			String ret = "";
			for (int i = 0; i < args.length; i++)
				ret += ">" + args[i] + "<\r\n";
			return ret;
		}
		
	}

	//=====================================================================
	// format
	//===================================================================== 

	public static class Fmt {
		/**
		 * Trims, then parses; null, empty or non-numeric text returns def because the exception
		 * from trim or parseInt is caught.
		 */
		public static int parse(String str, int def) {
			try {
				return Integer.parseInt(str.trim());
			} catch(Exception ex) { } catch(Error err) { } catch(Throwable th) {}
			return def;
		}

		public static long parse(String str, long def) {
			try {
				return Long.parseLong(str.trim());
			} catch(Exception ex) { }
			return def;
		}
	}

	//=====================================================================
	// methods calling runEnv
	//===================================================================== 

	public static Object OBJ(String oname) {
		// Looks the name up in the default RunEnv; an unknown name is logged there and gives null.
		return RunEnv
			.getDefaultRunEnv()
			.getSysObjObject(oname);
	}
	
	/**
	 * Returns the i-th data string of the named entry; an unknown name (null array) or an index
	 * out of range throws inside the try and gives def.
	 */
	public static String DATA(String oname, int i, String def) {
		try {
			String[] oargs = RunEnv.getDefaultRunEnv().getSysObjArgs(oname);
			return oargs[i];
		} catch(Exception ex) {
			return def;
		}
	}

	/**
	 * Replaces any earlier entry with the same name.
	 */
	public static void OBJ(String oname, Object obj, String[] data) {
		RunEnv.getDefaultRunEnv().setSysObj(oname, obj, data);
	}

	public static String OBJLOG() {
		return ""+RunEnv.getDefaultRunEnv();
	}

	public static class Reflect {

		/**
		 * An Exception such as ClassNotFoundException gives null silently; an Error such as a
		 * linkage failure is reported first.
		 */
		public static Class getClassByName(String cname) {
			try {
				return Class.forName(cname);
			} catch(Exception ex) {
			} catch(Error err) { 
				FSys.exception(new Exception(""+err), null);
			}
			return null;
		}

		public static Object newInstance(Object obj) {
			try {
				// Needs an accessible no-argument constructor on the object's class; any failure
				// is reported and null returned.
				return obj.getClass().newInstance();
			} catch(Exception ex) { 
				err.println("FSys.Reflect.newInstance.o" + obj + " " + ex);
				exception(ex, null);
			}
			return null;
		}

		public static Object newInstance(String cname) {
			try {
				// An unknown class name makes getClassByName return null, so the
				// NullPointerException is caught, reported, and null returned.
				return getClassByName(cname).newInstance();
			} catch(Exception ex) { 
				err.println("FSys.Reflect.newInstance.name" + cname + " " + ex);
				exception(ex, null);
			}
			return null;
		}
	}

	/**
	 * Contract for created objects: configure receives the extra arguments, and startByArgs runs
	 * only in the start pass of performArgs.
	 */
	public interface StartableByArgs {
		public void configure(String[] args, FSys.Result res);
		public void startByArgs(FSys.Result res);
	}

	public static class RunEnv {
		/**
		 * Single shared instance used by the static helpers and whenever performArgs gets a null
		 * RunEnv.
		 */
		private static RunEnv RTDFLT = new RunEnv();

		public static RunEnv getDefaultRunEnv() {
			return RTDFLT;
		}

		public static void performArgs(RunEnv rt, String[] args, Result ior_res) {
			if (rt == null)
				rt = RTDFLT;
			rt.performArgs(args, ior_res);
		}

		/**
		 * Maps names to SysObj entries; a null name makes Hashtable.put throw.
		 */
		private Hashtable VI = new Hashtable();
		
		public synchronized SysObj getSysObj(String oname) {
			return (SysObj) VI.get(oname);
		}

		public synchronized void setSysObj(SysObj sysObj) {
			VI.put(sysObj.NAME, sysObj);
		}

		public synchronized void setSysObj(
			String oname,
			Object obj,
			String[] data) 
		{
			setSysObj(new SysObj(oname, obj, data));
		}

		public synchronized Object getSysObjObject(String oname) {
			SysObj sysObj = getSysObj(oname);
			if (sysObj != null)
				return sysObj.OBJ;
			err.println("FSys.RunEnv.getSysObjObject.name=" + oname + "==null");
			return null;
		}

		public synchronized String[] getSysObjArgs(String oname) {
			SysObj sysObj = getSysObj(oname);
			if (sysObj != null)
				return sysObj.ARGS;
			return null;
		}

		/**
		 * Runs in three phases: read -args-file groups and append their tokens, process create,
		 * configure and exit commands in order, then start objects.
		 */
		public void performArgs(String[] argv, Result res) {

			// "-waitFor" as first argument: exit once stdin is closed
			if ((argv.length > 0) && argv[0].equals("-waitFor") ) {
				String[] nargs = new String[argv.length - 1];
				System.arraycopy(argv, 1, nargs, 0, nargs.length);
				argv = nargs;
				new Thread( ) {
					public void run() {
						try {_run();} catch(Throwable th) {exception(th, this);};
	log.println( "IIIIIIIIIIIIIIIIIIstartIIIIIIIIIIIIIIIIIIi.exit: CIAU" );
	FSys.exit( 0 );				
					}
					private void _run() throws IOException {
						while (System.in.read() >= 0);
					}
				}.start();
			}
			
			// This first split only finds -args-file groups, which must have exactly two elements:
			// command and file name.
			String[][] outer = Args.split(argv, "-", "--");
			Vector V = new Vector();
			for (int i = 0; i < outer.length; i++) {
				String[] sub = outer[i];
				if (sub.length == 2) {
					String cmd = sub[0];
					String p0 = sub[1];
					if (cmd.equals("-args-file"))
						args_file(V, p0, res);
				}
			}
			if (V.size() > 0) {
				// File tokens are appended after the original arguments and the whole list is
				// split again. An -args-file found inside a file is not read, because only the
				// first split is scanned.
				String[] nargs = new String[argv.length + V.size()];
				for (int i = 0; i < argv.length; i++)
					nargs[i] = argv[i];
				for (int i = 0; i < V.size(); i++)
					nargs[i + argv.length] = (String) V.elementAt(i);
				outer = Args.split(nargs, "-", "--");
			}
			
			for (int i = 0; i < outer.length; i++) {
				String[] sub = outer[i];
				// Groups holding only a command are skipped; data is everything after the name.
				if (sub.length > 1) {
					String cmd = sub[0];
					String p0 = sub[1];
					String[] data = Args.copy(sub, 2);

					if (cmd.equals("-define-data"))
						define_data(p0, data, res);
					if (cmd.equals("-load-class"))
						load_class(p0, data, res);
					if (cmd.equals("-create-object"))
						create_object(p0, data, res);
					// Created here and started in the later pass.
					if (cmd.equals("-create-start-object"))
						create_object(p0, data, res);
					if (cmd.equals("-configure-object"))
						configure_object(getSysObjObject(p0), data, res);
					// -stop exits with 0 and -restart with 7 at once, so later groups and the
					// start pass never run.
					if (cmd.equals("-stop"))
						stop_object(null, res);
					if (cmd.equals("-restart"))
						restart_object(null, res);
					if (cmd.equals("-jstat"))
						jstat();
				}
			}

			// objects are started only after all have been created and configured
			for (int i = 0; i < outer.length; i++) {
				String[] sub = outer[i];
				if (sub.length > 1) {
					String cmd = sub[0];
					String p0 = sub[1];
					String[] data = Args.copy(sub, 2);

					// Because starting waits for this pass, an object is configured before it
					// starts even if -start-object comes earlier in the arguments.
					if (cmd.equals("-create-start-object"))
						start_object(getSysObjObject(p0), res);
					if (cmd.equals("-start-object"))
						start_object(getSysObjObject(p0), res);
				}
			}
		}

		/**
		 * The file is decoded with the platform charset and split on spaces, CR and LF; an
		 * unreadable file adds nothing.
		 */
		public synchronized void args_file(Vector V, String fname, Result res) {
			if (fname != null) {
				byte[] bytes = Io.readFile(fname);
				if (bytes != null) {
					String[] args = Args.convert(new String(bytes), " \r\n");
					for (int i = 0; i < args.length; i++)
						V.addElement(args[i]);
				}
			}
		}
		
		/**
		 * Stores data without an object, so DATA can read it while OBJ returns null.
		 */
		public synchronized void define_data(String oname, String[] args, Result res) {
			setSysObj(oname, null, args);
		}

		/**
		 * Loads the class named by --class-name; the class is not stored anywhere.
		 */
		public synchronized void load_class(String oname, String[] args, Result res) {
			if (args.length < 2)
				return;

			String clname = Args.get(args, "--class-name", null);
			if (clname != null)
				Reflect.getClassByName(clname);
		}

		/**
		 * For "-create-object srv --class-name a.B --port 80" the data is
		 * {"--class-name","a.B","--port","80"}: a.B is stored as "srv" and configured with
		 * {"--port","80"}. configure always gets everything after the first two elements, wherever
		 * --class-name sits.
		 */
		public synchronized void create_object(String oname, String[] args, Result res) {
			if (args.length < 2)
				return;

			String clname = Args.get(args, "--class-name", null);
			if (clname != null) {
				Object obj = Reflect.newInstance(clname);
				if (obj != null) {
					setSysObj(oname, obj, null);
					if (args.length > 2)
						configure_object(obj, Args.copy(args, 2), res);
				}
			}
		}

		private void configure_object(Object obj, String[] args, Result res) {
			if (obj == null)
				return;
			// An object that does not implement StartableByArgs throws ClassCastException here,
			// and it is not caught.
			StartableByArgs sba = (StartableByArgs) obj;
			sba.configure(args, res);
		}

		private void start_object(Object obj, Result res) {
			if (obj == null)
				return;
			StartableByArgs sba = (StartableByArgs) obj;
			sba.startByArgs(res);
		}

		private void stop_object(Object obj, Result res) {
			out.println("stop-system");
			FSys.exit(0);
		}

		private void restart_object(Object obj, Result res) {
			out.println("try-to-restart-system");
			FSys.exit(7);
		}

		private void jstat() {
		}

		/**
		 * One entry per line, in the Hashtable's unspecified order.
		 */
		public String toString() {
			String ret = "";
			Enumeration E = VI.elements();
			while (E.hasMoreElements())
				ret += E.nextElement() + "\n";
			return ret;
		}
	}

	/**
	 * Named entry holding an object (null for data-only entries) and its data strings; the private
	 * constructor lets only FSys create one.
	 */
	public static class SysObj {
		private String NAME = null;
		private Object OBJ = null;
		private String[] ARGS = null;

		private SysObj(String oname, Object obj, String[] args) {
			if (START_TRACE)
				log.println( "" + this );
			NAME = oname;
			OBJ = obj;
			ARGS = args;
		}

		/**
		 * Data strings are joined with " , ".
		 */
		public String toString() {
			String ret = "SysObj.NAME=" + NAME;
			ret += " OBJ=" + OBJ;
			if (ARGS == null)
				ret += " ARGS=null";
			else {
				ret += " ARGS=";
				for (int i = 0; i < ARGS.length; i++) {
					if (i == 0)
						ret += ARGS[i];
					else
						ret += " , " + ARGS[i];
				}
			}
			return ret;
		}

	}

	public static class ExitManager {

		public interface Listener {
			public void willExit();
		}
		
		/**
		 * Created on the first register; listeners are called in registration order.
		 */
		private static Vector V = null;

		public static synchronized void register(Listener li) {
			if (V == null)
				V = new Vector();
			V.addElement(li);
		}
		
		/**
		 * An Exception from one listener is reported and the rest still run; an Error stops the
		 * loop and reaches exit.
		 */
		private static synchronized void melde() {
			if (V == null)
				return;
			for (int i = 0; i < V.size(); i++) {
				try {
					Listener li = (Listener) V.elementAt(i);
					li.willExit();
				} catch(Exception ex) {
					exception( ex, null );
				}
			}
		}	  
	}
	
	//=====================================================================
	// simple io
	//===================================================================== 

	public static class Io {
		
		/**
		 * Returns the whole file or null. Files longer than an int can hold are refused; a missing
		 * file has length 0 but then fails to open and is reported.
		 */
		public static byte[] readFile(String fname) {
			try {
				File f = new File(fname);
				long nn = f.length();
				int n = (int)nn;
				if (nn != n) {
					log.println( "FSys: Io: readFile: file " + fname + " to big " + "nn=" + nn );
					return null;
				}
				try (FileInputStream fis = new FileInputStream(f)) {
					byte[] ret = new byte[n];
					int i = 0;
					// read may return fewer bytes than asked, so the loop continues until n bytes
					// are in.
					while (i < n)
						i = i + fis.read(ret, i, n - i);
					return ret;
				}
			} catch(Exception ex ) {
				FSys.exception( ex, null );
			}
			return null;
		}
	}

	//=====================================================================
	// loggin
	//===================================================================== 

	private static Log DFLTLOG = new Log();
	/**
	 * All three share one Log by default; reassigning one redirects only that stream until
	 * Log.restore.
	 */
	public static Log out = FSys.DFLTLOG;
	public static Log err = FSys.DFLTLOG;
	public static Log log = FSys.DFLTLOG;

	public static class Log {
		/**
		 * Every output method ends here, so subclasses need only override print.
		 */
		public void print(String s) { System.err.print(s); }
		public void println() { print("\r\n"); }
		public void println(String s) { print(s); println(); }
		/**
		 * Bytes are decoded with the platform charset.
		 */
		public void print(byte[] bytes, int offset, int len) { print(new String(bytes, offset, len)); }
		public void print(String s, byte[] b, int o, int l) { print(s); print(b, o, l); }
		public void print(String s, byte[] b) { print(s, b, 0, b.length); }
		public void print(String s, byte b) { byte[] ba = new byte[1]; ba[0] = b; print(s, ba); }
		public static synchronized void restore() {
			out = DFLTLOG;
			err = DFLTLOG;
			log = DFLTLOG;
		}
	}

	//=====================================================================
	// for main application classes
	//===================================================================== 

	public static void sleep(int millis) {
		try { Thread.sleep( millis ); } catch(Exception ex) { }
	}

	/**
	 * The caller must hold o's monitor; otherwise, or on interrupt, the exception is reported and
	 * the method returns.
	 */
	public static void wait( Object o ) {
		try { o.wait(); } catch(Exception ex) { exception( ex, o ); }
	}

	/**
	 * Keeps the real stdout apart for println and OUT, while ordinary System.out output goes to
	 * stderr.
	 */
	public static class Mod {
		private static PrintStream old_out = null;

		/**
		 * Redirects before FSys.main so anything the started objects print on System.out lands on
		 * stderr.
		 */
		public static void main(String[] args) {
			enable();
			FSys.main(args);
		}
		
		// redirects System.out to System.err, keeping the original stream
		public static void enable() {
			// Only the first call swaps streams, so old_out keeps the real stdout.
			if (old_out == null) {
				old_out = System.out;
				System.setOut(System.err);
			}
		}

		public static PrintStream OUT() {
			return old_out;
		}
		
		public static InputStream IN() {
			return System.in;
		}

		public static void println(String line) {
			// Before enable, this writes to the current System.out.
			PrintStream out = old_out == null ? System.out : old_out;
			out.println( line );
		}
		
		public static String readln() {
			return readln(System.in);
		}

		public static int read() {
			return read(System.in);
		}

		public static int read(InputStream is) {
			try {
				return is.read();
			} catch(Exception ex) { exception(ex, null); }
			return -1;
		}

		/**
		 * Reads bytes until CR, LF, FF or end of stream and drops the terminator; the buffer
		 * doubles from 2000 bytes. Input "ab\r\n" gives "ab", then "" for the LF on the next call.
		 */
		public static String readln(InputStream is) {
			byte[] bytes = new byte[2000];
			int nc = -1;
			int n;
			try {
				for (;;) {
					n = is.read();
					if (n < 0)
						break;
					// nc moving from -1 to 0 records that a byte arrived, so an empty line gives
					// "" and a closed stream gives null.
					if (nc < 0)
						nc = 0;
					if (n == '\n' || n == '\r' || n == '\f')
						break;
					if (nc == bytes.length) {
						byte[] nb = new byte[bytes.length * 2];
						System.arraycopy(bytes, 0, nb, 0, nc);
						bytes = nb;
					}
					bytes[nc++] = (byte) n;
				}
				if (nc < 0)
					return null;
				byte[] nb = new byte[nc];
				System.arraycopy(bytes, 0, nb, 0, nc);
				return new String(nb);
			} catch(Exception ex) {
				exception(ex, null);
			}
			return null;
		}
	}
}
