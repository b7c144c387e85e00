package frank.sys;

import frank.io.DefaultObjectReceiverF;
import frank.io.ObjectReceiverF;
import frank.io.ObjectTransmitterF;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *	ProcessF - REV=V1.00
 *
 *  <p>A process environment. It is kept in an <code>Object[]</code>
 *  vector holding the input, output and error receivers (object,
 *  method and method name), the process arguments and parameters,
 *  the invoked object, the process result and an optional
 *  wait-for entity.
 *
 *  <h2>Receiver protocol</h2>
 *  <p>A receiver is an object plus the name of a public method taking
 *  a single <code>Object</code> argument. The method is looked up by
 *  reflection when the receiver is set.
 *  <pre>
 *  setInputReceiver      (inReceiver,   "receiveObject")
 *  setOutputReceiver     (myObject,     "receiveObject")
 *  setErrorReceiver      (myObject,     "receiveObject")
 *  setInputReceiver      (outObjectSpec)  // see ProcessF.getOutputReceiver()
 *  </pre>
 *  <p><code>execProcess()</code> resolves the first process argument
 *  to an object and method and invokes it with the process arguments
 *  and the process environment.
 */
public class ProcessF {
    private static final Boolean _FALSE = new Boolean(false);
    private static void log(String x) { FSys.log.println(x);}
    private static void log(Exception x,Object y) {log(""+x);}

    /**
     *  Doc revision string for objects.
     */
    public static final String REV = "V1.00";
    
    //////////////////////////////////////////////////
    // INTERNAL
    
    /**
     *  Ordinal for select revision in Int procVect.
     */
    private static final int REVi  = 0;        

    /**
     *  Ordinal for select input receiver object in Int procVect.
     */
    private static final int IOi  = 1;        

    /**
     *  Ordinal for select input receiver Method in Int procVect.
     */
    private static final int IMi  = 2;        

    /**
     *  Ordinal for select input receiver method name in Int procVect.
     */
    private static final int IMNi = 3;        

    /**
     *  Ordinal for select output receiver object in Int procVect.
     */
    private static final int OOi  = 4;        // {Object of receiver,

    /**
     *  Ordinal for select output receiver Method in Int procVect.
     */
    private static final int OMi  = 5;        // {Method of receiver,

    /**
     *  Ordinal for select output receiver method name in Int procVect.
     */
    private static final int OMNi = 6;        // {Method name of receiver,

    /**
     *  Ordinal for select error receiver object in Int procVect.
     */
    private static final int EOi  = 7;        // {Object of receiver,

    /**
     *  Ordinal for select error receiver Method in Int procVect.
     */
    private static final int EMi  = 8;        // {Method of receiver,

    /**
     *  Ordinal for select error receiver method name in Int procVect.
     */
    private static final int EMNi = 9;        // {Method name of receiver,

    /**
     *  Ordinal for select arguments array in Int procVect.
     */
    private static final int AAi  = 10;       // {Process args object,

    /**
     *  Ordinal for select parameters hash in Int procVect.
     */
    private static final int PARi = 11;       // {Process params object,

    /**
     *  Ordinal for select the invoked object in Int procVect.
     */
    private static final int Oi   = 12;       // {invoked object,

    /**
     *  Ordinal for select object result in Int procVect.
     */
    private static final int ERGi = 13;       // {exec results object,

    /**
     *  Ordinal for select waitfor object in Int procVect.
     */
    private static final int WTOi = 14;       // {waitfor object,

    /**
     *  Ordinal for select waitfor method in Int procVect.
     */
    private static final int WTMi = 15;       // {waitfor object's method,

    /**
     *  Length of the process environment vector.
     */
    private static final int PEl  = 16;

    
    //////////////////////////////////////////////////
    // PRIVATE
    
    private Object[] processEnv = null;
    private Class[]  argTypes   = null;
    /**
     * One slot shared by every in, out and err call on this instance; it is overwritten right
     * before each reflective invoke.
     */
    private Object[] invokeArgs = new Object[1];
    private String name         = null;
    private boolean resultReady = false;
    
    //////////////////////////////////////////////////
    // CONSTRUCTORS
    
    /**
     *  Constructor. Meant for fill later the internal methods.
     */
    public ProcessF() {
        super();
        processEnv = new Object[PEl];
        processEnv[REVi] = REV;
    }
    
    /**
     *  Constructor. Uses the given vector as process environment, or
     *  the result of <code>getProcessEnv</code> called on the object.
     */
    public ProcessF(Object po) throws Exception {
        super();
        if ( po instanceof Object[] ) {
            // The array is used as given, not copied, with no length check; slot indices up to
            // PEl-1 must exist.
            processEnv = (Object[]) po;
        } else {
            // The reflective result must be an Object[], or the cast throws ClassCastException.
            processEnv = (Object[])MultiBaseManagerF.getInvoker().invoke(po,"getProcessEnv");
        }
    }

    /**
     *  Constructor. Uses the given vector as process environment.
     */
    public ProcessF(Object[]po){
        super();
        processEnv = po;
    }    

    /**
     *  @param aa Argument array.
     *  @param po Process environment vector.
     *  @param inObj Object for input stream.
     *  @param inMtd Method name for input stream.
     */
    public ProcessF(String[]aa,Object[]po,Object inObj,String inMtd) throws Exception{
        super();
        // po is used as-is; a null po makes setProcessArgs throw NullPointerException.
        processEnv = po;
        setProcessArgs(aa);
        setInputReceiver(inObj,inMtd);
    }


    /**
     *  @param aa Argument array.
     *  @param outObj Object for output and error stream.
     *  @param outMtd Method name for output stream.
     *  @param errMtd Method name for error stream.
     */
    public ProcessF(String[]aa,Object outObj,String outMtd,String errMtd)throws Exception{
        super();
        processEnv = new Object[PEl];
        processEnv[REVi] = REV;
        // Args are set first; if the output method lookup fails, the error receiver is never set.
        setProcessArgs(aa);
        setOutputReceiver(outObj,outMtd);
        setErrorReceiver(outObj,errMtd);
    }

    /**
     *  @param aa Argument array.
     *  @param outReceiver Output receiver. 
     *  @param errReceiver Error receiver. 
     */
    public ProcessF(String[]aa, ObjectReceiverF outReceiver,ObjectReceiverF errReceiver)throws Exception{
        super();
        processEnv = new Object[PEl];
        processEnv[REVi] = REV;
        setProcessArgs(aa);
        setOutputReceiver(outReceiver);
        setErrorReceiver(errReceiver);
    }
    
    //////////////////////////////////////////////////
    // CONSTRUCTORS AND CONTEXTUALIZATION
    
    /**
     *  Gives a new <code>ProcessF</code> whose output receiver is the
     *  input receiver of this one; the error receiver and the process
     *  parameters are taken over.
     *  <p>The wait-for setting is not taken over.
     *  @return the new ProcessF.
     */
    public ProcessF pipe() {
        ProcessF p = new ProcessF();
        // The new output receiver is this process's input triple. The references are copied, and
        // args, result, invoked object and wait-for slots stay null.
        p.processEnv[OOi ] = processEnv[IOi ];
        p.processEnv[OMNi] = processEnv[IMNi];
        p.processEnv[OMi ] = processEnv[IMi ];
        p.processEnv[EOi ] = processEnv[EOi ];
        p.processEnv[EMNi] = processEnv[EMNi];
        p.processEnv[EMi ] = processEnv[EMi ];
        // The same Hashtable is shared, so setProcessParam on either process is seen by both. When
        // this slot is still null, each process later creates its own table.
        p.processEnv[PARi] = processEnv[PARi];
        return p;
    }
    
    /**
     *  @param po Vector to copy.
     */
    public static ProcessF copyProcess(Object[]po){
        ProcessF p = new ProcessF();
        // Exactly PEl slots are copied: a shorter po throws IndexOutOfBoundsException, a longer
        // one is cut off. po[0] overwrites the revision, and the parameter table is shared.
        System.arraycopy(po,0,p.processEnv,0,p.processEnv.length);
        return p;
    }
    
    /**
     *  @param name Name for the process.
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     *  @return Name for the process.
     */
    public String getName(){
        return name;
    }
    /**
     *  @return Self process vector.
     */
    public Object[]getProcessEnv(){
        // The live vector, not a copy.
        return processEnv;
    }
    
    /**
     *  Sets the process vector and the process result.
     *  @param en Process vector ordered as the getProcessEnv result.
     */
    public void enterProcess(Object[]en,Object result){
        // The vector is replaced first so the result lands in the new one; the waiter is woken
        // only if the new vector names this object as wait-for entity.
        setProcessEnv(en);
        setProcessResult(result);
    }
    
    /**
     *  @param en Process vector ordered as the getProcessEnv result.
     */
    public void setProcessEnv(Object[]en){
        processEnv = en;
    }

    
    /**
     *  @return Parameter types for the reflection lookup of receiver methods.
     */
    private Class[]argTypes(){
        if(argTypes==null){
            argTypes = new Class[1];
            argTypes[0]=Object.class;
        }
        return argTypes;
    }
    
    //////////////////////////////////////////////////
    // RECEIVER DEFINITION
    
    /**
     *  <code>inReceiver</code> can be null.
     */
    public void setInputReceiver(Object inReceiver,String inMtn)throws Exception{
        processEnv[IOi ] = inReceiver;
        processEnv[IMNi] = inMtn;
        // The object and name are stored before the lookup, so if getMethod throws, the vector
        // pairs the new object and name with the previous Method. Only public methods taking
        // exactly one Object parameter are found; receiveObject(String), for instance, raises
        // NoSuchMethodException.
        processEnv[IMi ] = inReceiver==null ? null : inReceiver.getClass().getMethod(inMtn, argTypes() );
    }

    /**
     *  <code>outReceiver</code> can be null.
     *  @see #setInputReceiver(Object,String)
     */
    public void setOutputReceiver(Object outReceiver,String outMtn)throws Exception{
        processEnv[OOi ] = outReceiver;
        processEnv[OMNi] = outMtn;
        processEnv[OMi ] = outReceiver==null ? null : outReceiver.getClass().getMethod(outMtn, argTypes() );
    }

    /**
     *  <code>errReceiver</code> can be null.
     *  @see #setInputReceiver(Object,String)
     */
    public void setErrorReceiver(Object errReceiver,String errMtn)throws Exception{
        processEnv[EOi ] = errReceiver;
        processEnv[EMNi] = errMtn;
        processEnv[EMi ] = errReceiver==null ? null : errReceiver.getClass().getMethod(errMtn, argTypes() );
    }

    /**
     *  Sets a WaitFor entity, used by {@link #waitFor()}.
     *  If methodName is null it defaults to "waitFor".
     *  To wait on this object use {@link #setWaitFor(boolean)}.
     *  @param waitFor Entity waiting on.
     *  @param methodName Waiting method.
     */
    public void setWaitFor(Object waitFor,String methodName)throws Exception{
        if(methodName==null) methodName = "waitFor";
        processEnv[WTOi]  = waitFor;
        // The waiting method must be public and take no parameters; a null Class[] looks up a
        // no-argument method.
        processEnv[WTMi]  = waitFor==null ? null : waitFor.getClass().getMethod(methodName,(Class[])null);
    }    

    /**
     *  @param w If set, {@link #waitFor()} blocks until
     *  {@link #setProcessResult(Object)} is called; otherwise the
     *  WaitFor entity is cleared.
     */
    public void setWaitFor(boolean w)throws Exception{
        if(w){
            // Reset before registering, so a result set earlier does not let the next waitFor
            // return at once; it blocks until the next setProcessResult.
            resultReady = false;
            // _myWaitFor must stay public and parameterless, or getMethod throws here.
            setWaitFor(this,"_myWaitFor");
        } else {
            // resultReady is left as it is.
            processEnv[WTOi] = null;
            processEnv[WTMi] = null;
        }
    }        
        
    /**
     *  @see #setInputReceiver(Object,String)
     */
    public void setInputReceiver(ObjectReceiverF inReceiver)throws Exception{
        setInputReceiver(inReceiver,"receiveObject");
    }
    
    /**
     *  @see #setOutputReceiver(Object,String)
     */
    public void setOutputReceiver(ObjectReceiverF outReceiver)throws Exception{
        setOutputReceiver(outReceiver,"receiveObject");
    }
    
    /**
     *  @see #setErrorReceiver(Object,String)
     */
    public void setErrorReceiver(ObjectReceiverF errReceiver)throws Exception{
        setErrorReceiver(errReceiver,"receiveObject");
    }
    
    /**
     *  Setting of an input entity as object, method name and Method.
     */
    public void setInputReceiver(Object[]inReceiver){
        // Expects at least three elements in the order object, method name, Method, as produced by
        // getOutputReceiver.
        processEnv[IOi ]= inReceiver[0];
        processEnv[IMNi]= inReceiver[1];
        processEnv[IMi ]= inReceiver[2];
    }

    /**
     *  @return Existing output entity as object, method name and Method.
     */
    public Object[] getOutputReceiver(){
        // A new array is built on each call, but its elements are the stored references.
        Object[] outReceiver = new Object[3];
        outReceiver[0]=processEnv[OOi ];
        outReceiver[1]=processEnv[OMNi];
        outReceiver[2]=processEnv[OMi ];
        return outReceiver;
    }

    /** @return Existing output entity cloned as ObjectReceiverF. 
     */
    public ObjectReceiverF cloneOutputReceiver(){
        return new DefaultObjectReceiverF(processEnv[OOi ], (Method) processEnv[OMi ]);
    }
    
    ///////////////////////////////////////////////
    // PARAMETERS HANDLING
    
    /**
     *  @return Existing ProcessF argument vector array.
     */
    public String[]getProcessArgs(){
        return (String[]) processEnv[AAi ];
    }

    /**
     *  @param aa ProcessF argument vector array.
     */
    public void setProcessArgs(String[]aa){
        processEnv[AAi ] = aa;
    }
 
    /**
     *  Sets the arguments to the fields of the object.
     *  @param drain Object for setting.
     *  @param setArgs Arguments for drain.
     *  @return The result of <code>FMisc.Reflect.setArgsToFields</code>.
     */
    public static int importProcessArgs(Object drain,String[]setArgs) {
        // Example: {"proc","x","5"} has length 3, so psi is 1 and the leading entry is passed
        // over; {"x","5"} and an empty array give 0. A null array throws NullPointerException.
        int psi=setArgs.length%2==0?0:1; // start index: 1 when the argument count is odd
        return
            FMisc.Reflect.setArgsToFields(drain,setArgs,psi);
    }



    /**
     *  Parameter by its name.
     */
    public Object getProcessParam(String name){
        // Null both when no table exists and when the name is absent.
        if(processEnv[PARi]==null){
            return null;
        } else {
            return ((Hashtable)processEnv[PARi]).get(name);
        }
    }

    /**
     *  @see #getProcessParam(String)
     */
    public Hashtable getProcessParams(){
        // May return null; otherwise the live table.
        return ((Hashtable)processEnv[PARi]);
    }

    /**
     *  Sets a parameter by its name; a null value removes it.
     */
    public void setProcessParam(String name,Object value){
        if(processEnv[PARi]==null){
            // Created on first use; Hashtable rejects null values, hence removal for a null value
            // below.
            processEnv[PARi]=new Hashtable();
        }
        if(value==null){
            ((Hashtable)processEnv[PARi]).remove(name);
        } else {
            ((Hashtable)processEnv[PARi]).put(name,value);
        }
    }

    /**
     *  Sets the parameters, returning the old ones.
     */
    public Hashtable setProcessParams(Hashtable parameters){
        // Passing null clears all parameters; pipe() copies keep the old table.
        Hashtable theOld = (Hashtable)processEnv[PARi];
        processEnv[PARi]=parameters;
        return theOld;

    }
    
    
    ///////////////////////////////////////////////
    // RESULTS
    
    /**
     *  Sets the result and wakes a waiter if this object is the WaitFor entity.
     */
    public void setProcessResult(Object result){
        // The result is stored before waking, so the woken waiter reads the new value. Only a self
        // wait-for is notified; an external wait-for entity gets no signal from here.
        processEnv[ERGi ] = result;
        if( processEnv[WTOi] == this ) wakeNotify();
    }
    
    /**
     *  Marks the result as ready and wakes a waiter.
     */
    private synchronized void wakeNotify() {
        // resultReady stays true afterwards, so later _myWaitFor calls return at once until
        // setWaitFor(true) resets it. Every waiting thread wakes.
        resultReady = true;
        notifyAll();
    }

    /**
     *  @return The process result.
     */
    public Object getProcessResult(){
        return processEnv[ERGi ];
    }

    
    //////////////////////////////////////////////////
    // RUNTIME METHODS FOR PROCESS

    /**
     *  Invokes the receiver method, if any, with the content.
     */
    private void _io(Object obj,Object mtd,Object ctx)throws Exception{
        // Without a Method the content is dropped, as after setting a null receiver.
        if(mtd==null) return;
        invokeArgs[0] = ctx;
        ((Method)mtd).invoke(obj,invokeArgs);
    }

    /**
     *  The input is direct to the input entity.
     *  @param ctx Content to set.
     */
    public void in(Object ctx)throws Exception{
        _io(processEnv[IOi],processEnv[IMi],ctx);
    }
    
    /**
     *  The output is direct to the output entity.
     *  @param ctx Content to set.
     */
    public void out(Object ctx)throws Exception{
        _io(processEnv[OOi],processEnv[OMi],ctx);
    }
    
    /**
     *  The error is direct to the error entity.
     *  @param ctx Content to set.
     */
    public void err(Object ctx)throws Exception{
        _io(processEnv[EOi],processEnv[EMi],ctx);
    }
    
    /**
     *  Hands the input entity to the transmitter, if an input method is set.
     *  @param tm That shall receive the input object and method.
     */
    public void in(ObjectTransmitterF tm)throws Exception{
        // With no input Method the transmitter is never called.
        if(processEnv[IMi ]!=null){
            tm.transmitObject(processEnv[IOi], (Method) processEnv[IMi]);
        }
    }
    
    /**
     *  If a WaitFor entity is set, invokes its method and returns its
     *  result. Otherwise returns immediately the content of
     *  {@link #getProcessResult()}.
     *  @return The process results.
     */
    public Object waitFor()throws Exception{
        // Without a wait-for method this returns the current result, possibly null, without
        // blocking. Exceptions from the waiting method arrive wrapped by Method.invoke.
        return (processEnv[WTMi ]==null)
                ? getProcessResult()
                : ((Method)processEnv[WTMi]).invoke(processEnv[WTOi], (Object[]) null);
    }
        
    /**
     *  The WaitFor method for self call.
     */
    public synchronized Object _myWaitFor()throws Exception{
        while(!resultReady) wait();
        // The loop re-checks the flag after every wake-up; wakeNotify needs this monitor, which
        // wait releases.
        return getProcessResult();
    }

    //////////////////////////////////////////////////
    // PROCESS INVOCATION TYPES
    
    /**
     *  Calls {@link #execProcess(String[])} with the process args.
     *  @return The result of the invoked process.
     */
    public Object execProcess()throws Exception{
        // Null process args make execProcess(String[]) throw NullPointerException at args[0].
        return execProcess(getProcessArgs());
    }
        
    /**
     *  Sets the process args and resolves the first one to an object
     *  and method name, which are then invoked.
     *  @param args Process args; the first names the process.
     *  @see #execProcess(Object,String)
     *  @return The result of the invoked process, or false if the
     *  name could not be resolved.
     */
	public Object execProcess(String []args)throws Exception{
        // Args are stored before resolution, so they stay set even when resolving fails or args is
        // empty, which throws ArrayIndexOutOfBoundsException below.
        setProcessArgs(args);
        
        String execName = args[0];
        
        Object result[] = new Object[1];
        String execMtn[] = new String[1];
                        
        boolean result_found = MultiBaseManagerF.getResolver().resolveONMN(execName,result,null,
                                                           execMtn,null,null,false);
        
        // An unresolved name yields Boolean false rather than an exception, and the invoked-object
        // slot is left unchanged.
        if(!result_found) return _FALSE;

       return
            execProcess(result[0],execMtn[0]);
    }//end execProcess(String...)

 
    /**
     *  Invokes the method with the process args and the process vector.
     *  @param invoker Object to call.
     *  @param execMtn Method to invoke; defaults to "execProcess".
     *  @see #execProcess
     *  @return The result of the invoked method.
     */
    public Object execProcess(Object invoker,String execMtn) throws Exception{
        if(execMtn==null) execMtn = "execProcess";
        // Stored before the call, so the invoked method can find itself in the vector it receives.
        processEnv[Oi  ] = invoker;
        Object[]params= new Object[2];
        // The invoked method must accept (String[], Object[]).
        params[0]=getProcessArgs();
        // The live vector is passed, not a copy; anything the invoked method writes into it is
        // seen by this ProcessF.
        params[1]=this.processEnv;
        return MultiBaseManagerF.getInvoker().invoke(invoker,execMtn,params,(Class[])null);
    }
}
