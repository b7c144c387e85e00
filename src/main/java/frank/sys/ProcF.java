package frank.sys;

import frank.boot.RootTableF;
import frank.io.InputStreamF;
import frank.io.OutputStreamF;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import lombok.SneakyThrows;

/**
 * Provides the process related functions of the current thread
 * as static methods.
 *
 */
public class ProcF {

	private static void log (String msg) {
		FSys.log.println(msg);
	}

	/**
	 * Parameter types for getMethod: a public method taking one String[].
	 */
	private static Class[] AACL = { String[].class };

/**
 * The current process is the thread that is actually executing
 * the caller method of this service.
 * @return the current thread as CurrentProcessF
 */
	public static CurrentProcessF getCurrentProcessF () {
		// Throws ClassCastException when called from a thread that is not a CurrentProcessF.
		return (CurrentProcessF)Thread.currentThread();
	}

/**
 * Retrieves the current IN defined.
 * If the current thread is no CurrentProcessF an attempt is made to invoke
 * method "IN" without parameters on this thread.
 * @return current IN or null, if none defined.
 */
	public static InputStreamF IN () {
		Thread t = Thread.currentThread();
		if (t instanceof CurrentProcessF) {
			return ((CurrentProcessF)t).IN();
		} else {
			try {
				// For other thread types, a public no-argument IN method on the thread's class is
				// used. Any failure is logged and null returned, so in() then throws
				// NullPointerException. OUT, ERR and ENV follow the same rule.
				return (InputStreamF)t.getClass()
														 .getMethod("IN",(Class[])null)
														 .invoke(t,(Object[])null);
			} catch (Throwable e) {
				log("" +ProcF.class+" EX="+e);
				return null;
			}
		}
	}

/**
 * Retrieves the current OUT defined.
 * If the current thread is no CurrentProcessF an attempt is made to invoke
 * method "OUT" without parameters on this thread.
 * @return current OUT or null, if none defined.
 */
	public static OutputStreamF OUT () {
		Thread t = Thread.currentThread();
		if (t instanceof CurrentProcessF) {
			return ((CurrentProcessF)t).OUT();
		} else {
			try {
				return (OutputStreamF)t.getClass()
														 .getMethod("OUT",(Class[])null)
														 .invoke(t,(Object[])null);
			} catch (Throwable e) {
				log("" +ProcF.class+" EX="+e);
				return null;
			}
		}
	}

/**
 * Retrieves the current ERR defined.
 * If the current thread is no CurrentProcessF an attempt is made to invoke
 * method "ERR" without parameters on this thread.
 * @return current ERR or null, if none defined.
 */
	public static OutputStreamF ERR () {
		Thread t = Thread.currentThread();
		if (t instanceof CurrentProcessF) {
			return ((CurrentProcessF)t).ERR();
		} else {
			try {
				return (OutputStreamF)t.getClass()
														 .getMethod("ERR",(Class[])null)
														 .invoke(t,(Object[])null);
			} catch (Throwable e) {
				log("" +ProcF.class+" EX="+e);
				return null;
			}
		}
	}

/**
 * Retrieves the current ENV defined.
 * If the current thread is no CurrentProcessF an attempt is made to invoke
 * method "ENV" without parameters on this thread.
 * @return current ENV or null, if none defined.
 */
	public static Hashtable ENV () {
		Thread t = Thread.currentThread();
		if (t instanceof CurrentProcessF) {
			return ((CurrentProcessF)t).ENV();
		} else {
			try {
				return (Hashtable)t.getClass()
														.getMethod("ENV",(Class[])null)
														.invoke(t,(Object[])null);
			} catch (Throwable e) {
				log("" +ProcF.class+" EX="+e);
				return null;
			}
		}
	}

	public static void LASTERROR( Object object ) {
		getCurrentProcessF().LASTERROR(object);
	}
/**
 * Retrieve the value for a given name and this thread.
 * If the ENV does not define it, the RootTableF is asked.
 * @param name  name of the ENV variable to retrieve
 * @return current value of the ENV variable e.g. "34" for ENV("MAX") 
 *				after it was defined by ENV("MAX","34")
 */
	public static String ENV ( String name ) {
		// A thread value shadows the RootTableF value of the same name. A non-String value in
		// either table throws ClassCastException, and a null ENV() throws NullPointerException.
		String value = (String)ENV().get(name);
		if (value == null) {
			value = (String)RootTableF.p.RT().get(name);
		}
		return value;
	}

/**
 * Set an ENV variable of this thread, or remove it if value is null.
 * @param name  name to assign to the ENV variable
 * @param value value to assign to the ENV variable name
 */
	public static void ENV ( String name, String value ) {
		// Hashtable does not accept null values, so a null value means removal.
		if (value == null) {
			ENV().remove(name);
		} else {
			ENV().put(name,value);
		}
	}

/**
 * Read the next chunk of data from the Input Stream IN of the
 * current thread.
 * @throws IOException should a severe error occur
 * @return the object read
 */
	public static Object in () throws IOException {
		return IN().read();
	}

/**
 * Read the next chunk of data from the Input Stream IN of the
 * current thread. On an IOException the message is written to ERR
 * and an end-of-file indicator is returned.
 * @return the object read or InputStreamF.EOF
 */
	public static Object in_NE () {
		try {
			return IN().read();
		} catch (IOException e) {
			err_NE(e.getMessage());
			// The end-of-file sentinel is returned so that loops reading until EOF also end on an
			// error.
			return InputStreamF.EOF;
		}
	}

/**
 * Write an object to the Output Stream OUT of the current thread.
 * @param o object to be written
 * @throws IOException should a severe error occur
 */
	public static void out ( Object o ) throws IOException {
		OUT().write(o);
	}

/**
 * Write an object to the Output Stream OUT of the current thread.
 * Errors are reported to ERR instead of being thrown.
 * @param o object to be written
 */
	public static void out_NE (Object o) {
		try {
			OUT().write(o);
		} catch (Throwable e) {
			err_NE("ProcF.out_NE: o="+FFmt.echo(o)+
							 " thread="+Thread.currentThread().getName()+
							 " e("+e.getClass()+")="+e.getMessage());
		}
	}

/**
 * Write an object to the Error Stream ERR of the current 
 * thread.
 * @param o object to be written
 * @throws IOException should a severe error occur
 */
	public static void err ( Object o ) throws IOException {
		ERR().write(o);
	}

/**
 * Write an object to the Error Stream ERR of the current 
 * thread. Errors are logged instead of being thrown.
 * @param o object to be written
 */
	public static void err_NE (Object o) {
		try {
			ERR().write(o);
			return;
		} catch (Throwable e) {
			// ERR itself failed, so the report goes to the system log instead of back into err_NE.
			log("ProcF.err_NE: o="+FFmt.echo(o)+
							 " thread="+Thread.currentThread().getName()+" e="+e.getMessage());
		}
	}

/**
 * Close the Output stream OUT of the current thread.
 * @throws IOException should a severe error occur
 */
	public static void closeOUT () throws IOException {
		OUT().close();
	}

/**
 * Close the Output stream OUT of the current thread.
 * Errors are logged instead of being thrown.
 */
	public static void closeOUT_NE () {
		try {
			closeOUT();
		} catch ( Throwable t ) {
			log("ProcF.closeOUT_NE(): "+
  						"thread="+Thread.currentThread().getName()+" e="+t.getMessage());
		}
	}

/**
 * Suspend the current process waiting for another process to return.
 * This is the same as process.waitFor() except that any Throwable
 * is returned instead of thrown.
 * @param process the other process to wait for.
 * @return object that process returned or Throwable
 */
	public static Object waitFor_NE ( ThreadProcessF process ) {
		try {
			// Callers must test the result with instanceof Throwable to tell a failure from a
			// returned value.
			return process.waitFor();
		} catch ( Throwable t ) {
			return t;
		}
	}

/**
 * Construct a "ProcessF2" that runs the object method described by AA.
 * @param AA the list of arguments, the 1st is the object method name
 * @param ips the input stream of the process
 * @param ops the output stream of the process
 * @param eps the error stream of the process
 * @param ht the environment of the process to be started
 * @return the new process
 */
	@SneakyThrows
	public static ThreadProcessF newThreadProcessF (String[] AA,
																									InputStreamF   ips,
																									OutputStreamF  ops,
																									OutputStreamF  eps,
																									Hashtable     ht) {
		// Each run builds a new ObjectDescriptorF from AA: AA[0] is parsed as the object method
		// name, and the whole array, AA[0] included, is passed to the target. @SneakyThrows lets
		// checked exceptions from the ProcessF2 constructor propagate without a throws clause.
		return new ProcessF2(AA,ips,ops,eps,ht) {
			@Override
			public Object run ( String[] AA ) throws Throwable {
				return new ObjectDescriptorF(AA).invoke();
			}
		};
	}

/**
 * Construct a "ProcessF2" that runs the given method
 * on the object given.
 * @param owner the owner object or class on which to run
 * @param mn the method name to run
 * @param AA the list of arguments
 * @param ips the input stream of the process
 * @param ops the output stream of the process
 * @param eps the error stream of the process
 * @param ht the environment of the process to be started
 * @return the new process or null
 */
	public static ThreadProcessF newThreadProcessF (Object      owner,
																									String      mn,
																									String[]    AA,
																									InputStreamF   ips,
																									OutputStreamF  ops,
																									OutputStreamF  eps,
																									Hashtable     ht) {
		try {
			Class   oc = null;
			// A Class owner selects that class and passes a null owner on. Any other owner must be
			// non-null.
			if (owner instanceof Class) {
				oc     = (Class)owner;
				owner  = null;
			} else {
				oc = owner.getClass();
			}
			return new ProcessF2(owner,getMethod(oc,mn),AA,ips,ops,eps,ht);
		} catch (Throwable t) {
			// Any failure, including a null owner, is logged and null is returned.
			log(""+ProcF.class+" EX="+t);
			return null;
		}
	}

/**
 * Utility routine for other facilities to get the method to execute.
 * @param D the class from where to retrieve the method
 * @param mn the method of class D to be retrieved
 * @return method found or null
 */
	public static Method getMethod ( Class D, String mn ) {
		try {
			// Any lookup failure, including a missing or non-public method, yields null rather
			// than an exception.
			return D.getMethod(mn,AACL);
		} catch (Throwable t) {
			return null;
		}
	}

}
