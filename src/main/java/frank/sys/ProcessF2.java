package frank.sys;

import frank.io.InputStreamF;
import frank.io.NullDeviceF;
import frank.io.OutputStreamF;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *  A process running in its own thread. The thread is started on
 *  construction; it invokes the given method with the arguments,
 *  records the returned value or the thrown exception as last error,
 *  closes its streams and wakes up threads in {@link #waitFor()}.
 *  <p>Missing streams are replaced by the NullDeviceF on access.
 */

public class ProcessF2  extends Thread  implements CurrentProcessF, ThreadProcessF{

	private static final void log(String msg){
		System.err.println(msg);
	}

	private static final void log(Throwable t,Object o){
		log("THROWABLE="+t);
		t.printStackTrace();
	}


	/** Input stream. */
	private InputStreamF	IN   =null;
	/** Output stream. */
	private OutputStreamF	OUT  =null;
	/** Error stream. */
	private OutputStreamF	ERR  =null;
	/** Process environment. */
	private Hashtable		ENV  =null;
	/** Last error or returned value. */
	private Object LASTERROR   =null;
	/** Process arguments. */
	private String[] args   =null;

	private boolean IS_FINI = false;
	
	private Object  target = null;
	private Method  targetMethod =null;
	

	/** Creates and starts the process thread. */
	public ProcessF2(){
		create(null,null,null,null,null,null,null);
	}
	
	/** Creates and starts the process thread. */
	public ProcessF2(Object target,Method method,String[]args,InputStreamF IN,OutputStreamF OUT,OutputStreamF ERR,Hashtable ENV){
		create(target,method,args,IN,OUT,ERR,ENV);
	}
	
	/** Creates and starts the process thread. */
	public ProcessF2(String[]args,InputStreamF IN,OutputStreamF OUT,OutputStreamF ERR,Hashtable ENV){
		create(null,null,args,IN,OUT,ERR,ENV);
	}
	

	/** Stores the settings, names the thread and starts it. */
	private void create(Object o,Method m,String[]args,InputStreamF IN,OutputStreamF OUT,OutputStreamF ERR,Hashtable ENV){
	
		target = o;
		targetMethod = m;
		this.args = args;
		this.IN   =IN;
		this.OUT  =OUT;		
		this.ERR  =ERR;
		if(ENV==null){
			this.ENV = new Hashtable();
		}else{
			// Shallow copy: later puts or removes by the caller are not seen, but values are
			// shared.
			this.ENV = (Hashtable) (ENV.clone());  
		}
	// super.start() is required because start() is overridden to do nothing.
	if(args==null || args.length<=0){
		
		setName(getClass().getName());
		super.start();


	}else{
		setName(FSys.Args.convert(args));
		super.start();

	}
	
	}
	
	/**
	 * Once replaced, the null device is what closeAllStreams closes.
	 */
	public InputStreamF   IN  (){if(IN  ==null) IN   = NullDeviceF.getNullDeviceF(); return IN;   }
	public OutputStreamF  OUT (){if(OUT ==null) OUT  = NullDeviceF.getNullDeviceF(); return OUT;  }
	public OutputStreamF  ERR (){if(ERR ==null) ERR  = NullDeviceF.getNullDeviceF(); return ERR;  }
	/** Only available from within this thread; null otherwise. */
	public Hashtable      ENV (){if(Thread.currentThread()==this) return ENV; else return null;  }
	public void    LASTERROR (Object o){LASTERROR=o;}

	/**
	 * Null until a value or error is recorded; it never throws.
	 */
	public Object exitValue () throws IllegalThreadStateException {  return LASTERROR; }
	
	/** Not provided; returns null. */
	public InputStreamF	 getInputStreamF	()throws IOException{return null;}
	
	
	/** Not provided; returns null. */
	public OutputStreamF getOutputStreamF	()throws IOException{return null;}


	/** Not provided; returns null. */
	public InputStreamF  getErrorStreamF   ()throws IOException{return null;}


	/** Waits until the process has finished.
	 * @return The last error or the value returned by the process.
	 */ 
	public Object waitFor () throws InterruptedException {
		synchronized(this) { 
			while(!IS_FINI) wait(); 
			return LASTERROR;
		}
	}
	
	/** The thread is started on construction; further calls do nothing.
	 */
	public void start(){
	}
		
	/** Runs the process, records its result, closes the streams and
	 * wakes up waiting threads.
	 */
	public final void run(){
		try{
			Object x = run(args);
			// A null return keeps any value set earlier through LASTERROR(Object).
			if(x!=null)LASTERROR=x;
		}catch(Throwable t){
			log(t,this);
			// Exceptions from the target arrive wrapped by Method.invoke.
			LASTERROR=t;
		}
		// Streams are closed before waking, and this also runs after a failure.
		closeAllStreams();
		wakeup();
	}
	
	/** Closes all streams that are set, logging failures.
	 */
	private void closeAllStreams(){
		try{if(IN !=null){IN .close();}}catch(Throwable t){log(t,this);}
		try{if(OUT!=null){OUT.close();}}catch(Throwable t){log(t,this);}
		try{if(ERR!=null){ERR.close();}}catch(Throwable t){log(t,this);}
	}
	
	/** Invokes the target method with the arguments; without a method
	 * a message string is returned.
	 */
	public Object run(String[]aa)throws Throwable{
	   if(targetMethod!=null){
		   // Wrapped in an array so the String[] is passed as the single argument, not spread; the
		   // method must take one String[].
		   Object[]p = {aa};
		   return targetMethod.invoke(target,p);
	   }else{
		  return "ProcessF2: run: aa="+FFmt.echo(aa) +" O="+target+" M="+targetMethod+" missing - exit";
	   }
	   
	}//end run

	
	/** Marks the process as finished and wakes every waiter.
	 */
	private synchronized void wakeup() {
		IS_FINI = true;
		notifyAll();
	}

	
}
