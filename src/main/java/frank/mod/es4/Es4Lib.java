/*
 * Connects the program to remote nodes over TCP and routes tab-separated telegrams between those
 * connections and local module objects. Appl is the entry point: it asks the single DeviceManager,
 * a NacTeleRouter named "lib", for one TcpConnector per host:port, and it creates node (Syla) and
 * module objects that all live in one shared ModPool keyed by name. On each accepted socket the
 * TcpConnector registers an OutputListener under its own name, sends a REQERR request, and runs an
 * InputListener that parses incoming lines and hands them to the router. The router picks a
 * listener by the first path segment of the destination address. Replies routed to "reqerr" give
 * nodes their remote name and online state, replies carrying a UI token wake the caller blocked in
 * putcmd, and all other telegrams become per-module events.
 */
package frank.mod.es4;

import frank.net.FTcp;
import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementing Es4Defines.IoCmd puts its result and command constants in scope, and the nested
 * classes below use them unqualified (RET_OK, COMMAND_FAILED, UNIT_NOT_ACTIVE, BAD_PARAMS,
 * ICMD_*).
 */
public class Es4Lib implements Es4Defines.IoCmd
{
	
	//=======================
	// Fehlerdarstellung
	//=======================
	private static void log(Throwable T,Object O)
	{
		FSys.log.println("EXEPTION from" + O);
		T.printStackTrace();
	}

	private static void log(String msg)
	{
		FSys.log.println(msg);
	}
	//=======================
	// Meldungsausgabe
	//=======================
	private static void mail(String msg)
	{
		// Routing and format problems in the classes below are reported through this single log
		// line and are not thrown, so the reading and routing threads keep running.
		FSys.log.println("Es4Lib: MSG: "+msg);
	}

	//=========================================================
	// StatusEvent
	//=========================================================
	public static class StatusEvent
	{	private Object SRC=null;
		/**
		 * True when the source, a TcpConnector or a Syla node, went online; false when it went
		 * offline.
		 */
		private boolean ST=false;
			
		public StatusEvent(Object Src,boolean St)
		{	SRC=Src;
			ST=St;
		}
		public Object getSource()
		{	return SRC;}

		public boolean isOnline()
		{	return ST;}

		public String toString()
		{	return "StatusEvent."+"SRC="+SRC+" ST="+ST;}
	}
		
	//=====================================
	// NacTele-Rounter
	//=====================================
	public static class NacTeleRouter implements NacTeleListener
	{
		private String NODENAME=null;
		/**
		 * Maps the first address segment to its listener, for example "reqerr", a connector's
		 * host:port or a module's source name. It is touched only by the two synchronized methods
		 * at the end of the class.
		 */
		private Hashtable HT = new Hashtable();
		/**
		 * Receives the telegrams for which no listener is registered; when it is null, such
		 * telegrams are logged and dropped.
		 */
		private NacTeleListener RELAY=null;
		private Fct F = new Fct();
		//=====================================
		// Konstruktor
		//=====================================
		public NacTeleRouter()
		{	
		}

		public void setNodeName(String NodeName)
		{	NODENAME=NodeName;
		}

		public String getNodeName()
		{	return NODENAME;
		}
		//=====================================
		// Einen Relay-Listener registrieren
		//=====================================
		public void setRelayListener(NacTeleListener R)
		{	RELAY =R;
		}

		/**
		 * Last stop when neither a registered listener nor a relay exists: the telegram is logged
		 * with its destination and then discarded.
		 */
		public void nacTeleReceivedB(String Dadr,String Sadr,
			String FullSadr,String Typ,Object O)
		{	
			mail(NODENAME+": LISTENER missing for dadr="+Dadr);
		}

		public void nacTeleReceivedA(String Dadr,String Sadr,
			String FullSadr,String Typ,Object O)
		{	NacTeleListener R = RELAY;
			if (R!=null)
			{	R.nacTeleReceived(Dadr,FullSadr,Typ,O);
			}
			else
			{	nacTeleReceivedB(Dadr,Sadr,FullSadr,Typ,O);
			}
		}
		//-------------------------------------
		// Empgang von Server
		//-------------------------------------
		// Dadr:  Lokale Adresse am Empfang
		// Sadr:  Absender
		// Typ:   leer
		// O:     Telegrammdaten
		//-------------------------------------
		public void nacTeleReceived(String Dadr,String Sadr,String Typ,Object O)
		{	if (Dadr==null)
			{	mail(NODENAME+": nacTeleReceived from "+Sadr+" no data receiver o="+FFmt.echo(O));
				return;
			}
			String FullSadr = Sadr==null?NODENAME:NODENAME+"/"+Sadr;
			// Kommt von uns selbst -> Nodename vom dadr entfernen
			String N=F.getNodeName(Dadr); 
			if (N==null)
			{	nacTeleReceivedA(Dadr,Sadr,FullSadr,Typ,O); 
				return;
			}
			if (N.equals(NODENAME))
			{	Dadr=F.stripNodeName(Dadr);
				N=F.getNodeName(Dadr);
			}
			if (N==null)
			{	nacTeleReceivedA(Dadr,Sadr,FullSadr,Typ,O); 
				return;
			}

			// Listener ermitteln und dafür leiten		
			NacTeleListener L = getNacTeleListener(N);
			// The listener gets the address without this router's prefix, while the sender carries
			// it. OutputListener depends on this: it accepts only destinations whose first segment
			// is its own name.
			if (L!=null) 
			{	L.nacTeleReceived(Dadr,FullSadr,Typ,O);
			}
			// Kein Listener
			else
			{	nacTeleReceivedA(Dadr,Sadr,FullSadr,Typ,O); 
			}
		}

		public synchronized NacTeleListener getNacTeleListener(String Uname) 
		{	return (NacTeleListener)HT.get(Uname);
		}

		/**
		 * Replaces any earlier listener for the name and returns it, or null if there was none. A
		 * null L removes the listener.
		 */
		public synchronized NacTeleListener registerNacTeleListener(String Uname,NacTeleListener L) 
		{	NacTeleListener Lalt=(NacTeleListener)HT.get(Uname); 
			// The earlier listener is read and replaced inside the same synchronized call, so two
			// registrations for one name cannot both see the same old listener.
			if (L==null) HT.remove(Uname); else HT.put(Uname,L);
			return Lalt;
		}
	}
	//=====================================
	// ModPool
	//=====================================
	private static class ModPool
	{	private Hashtable HTMOD=new Hashtable();
		/**
		 * Callers that are blocked in putcmd, keyed by their UI token; a reply looks itself up
		 * here by the token it echoes back.
		 */
		private Hashtable HTWAIT=new Hashtable();
		/**
		 * The seed depends on the start time. It is reduced to 16 bits on first use in getUI.
		 */
		private long UI = FMisc.MILLIS(); //Vorbesetzung UI mit einem Milli-Sekunden-Stamp

		/**
		 * Get-or-insert in a single synchronized step: an existing entry wins, and O is stored
		 * only when the name is free, unless DoForce replaces it first. Concurrent callers
		 * therefore always receive the same object, and a caller can tell whether its own object
		 * was stored by comparing the result with O.
		 */
		private synchronized Object getByUname(String Uname,Object O,boolean DoForce,Hashtable HT)
		{	if (DoForce)
			{	if(O!=null) HT.put(Uname,O);		
			}
			Object ho = HT.get(Uname);
			if (ho!=null) return ho;
			
			// Nicht drin, verwende priv-Objekt
			if(O!=null) HT.put(Uname,O);		
			ho = HT.get(Uname);
			return ho;			
			
		}

		/**
		 * All three overloads use HTMOD, so servers, nodes and modules share one namespace. That
		 * is why getAll callers filter the result with instanceof.
		 */
		public ModSrv getByUname(String Uname,ModSrv O,boolean DoForce)
		{	return (ModSrv)getByUname(Uname,O,DoForce,HTMOD);
		}

		public ModNod getByUname(String Uname,ModNod O,boolean DoForce)
		{	return (ModNod)getByUname(Uname,O,DoForce,HTMOD);
		}

		public ModMod getByUname(String Uname,ModMod O,boolean DoForce)
		{	return (ModMod)getByUname(Uname,O,DoForce,HTMOD);
		}

		/**
		 * Returns a snapshot copy, so callers can iterate over it while other threads register
		 * objects.
		 */
		public synchronized Vector getAll()
		{	Vector V = new Vector();
			Enumeration E = HTMOD.elements();
			while (E.hasMoreElements()) V.addElement(E.nextElement());
			return V;
		}

		/**
		 * Tokens run from 0 to 65535 and wrap around. For example, a counter at 65535 becomes
		 * 65536 & 0xffff = 0, so a token can be reused after 65536 calls.
		 */
		public synchronized String getUI()
		{	UI++;
			UI &= 0xffff;
			return ""+UI;
		}

		/**
		 * Must be called before the request is sent, so that an early reply already finds its
		 * waiter.
		 */
		public synchronized void addWaiter(Result R)
		{	HTWAIT.put(R.TOK(),R);
		}

		public synchronized void removeWaiter(Result R)
		{	HTWAIT.remove(R.TOK());
		}
		//=====================================
		// Wird aufgerufen, wenn ein WaitOn-Eintrag
		//  RC zurück geliefert hat
		//=====================================
		public synchronized Result getWaiter(String Uname)
		{	return (Result)HTWAIT.get(Uname);
		}
		
	}
	
	
	//=====================================
	// InputListener
	//=====================================
	public static class InputListener
	{
		/**
		 * Parses incoming lines and forwards them to L. It must be configured with a stream, a
		 * node name and a listener before perform runs.
		 */
		private Fct F = new Fct();
		private FIo.Io IO=null;
		private NacTeleListener L = null;
		private String NODENAME =null;
		//=====================================
		// Konstruktor und Konfiguration
		//=====================================
		public InputListener()
		{	
		}

		public void setInputStream(InputStream In)
		{	IO = new FIo.Io(null,In);	
		}

		public void setNodeName(String N)
		{	NODENAME = N;			
		}

		public void setNacTeleListener(NacTeleListener L)
		{	this.L = L;			
		}
		//=====================================
		// Liest Telegramme bis zum Streamende
		//=====================================
		public void perform()
		{  
			while(true)
			{	try
				{	while(true)
					{	String S = IO.i("\0");
						// A line equal to "\0" ends the loop and the method; TcpConnector treats
						// this return as the end of the connection.
						if (S.equals("\0")) return;
						// The expected layout is DA, destination, SA, sender, then data fields. A
						// line with fewer than four fields throws, which is handled by the catch
						// below.
						String S1[] = FFmt.split(S);
						if (!S1[0].equals("DA") || !S1[2].equals("SA"))
						{	mail(NODENAME+": format falsch s="+S); 							
							continue;
						}

						// Node-Part von DA entfernen
						String DA=S1[1];
						String SA=S1[3];
						if (!NODENAME.equals(F.getNodeName(DA))) 
						{	mail(NODENAME+": dadr mismatch: s="+S); 							
							continue;
						}	
						DA = F.stripNodeName(DA);
						// Prefixing the sender with the connection name records which connection
						// the telegram came from. reqerr later uses this as the node's remote
						// name.
						SA = NODENAME+"/"+SA;		
						
						// Daten
						String[] Data = new String[S1.length-4];
						System.arraycopy(S1,4,Data,0,Data.length);
						
						// Weiterreichen..
						L.nacTeleReceived(DA,SA,null,Data);
						continue;
				 	}
		
				}
				catch (Exception E)
				{	FSys.exception(E,this);
					FSys.sleep(1000);
				}
			}
		}
	}
	//=====================================
	// Fct
	//=====================================
	public static class Fct
	{
		/**
		 * Accepts a String[] unchanged, a Rec or a String to be split; any other type, including
		 * null, gives null.
		 */
		public String[] getTeleDataA(Object O)
		{	if (O instanceof String[]) return (String[])O;
			if (O instanceof FMisc.Rec) return FFmt.toArray((FMisc.Rec)O);
			if (O instanceof String) return FFmt.split((String)O);
			return null;
		}

		/**
		 * Converts a String to a String[] and then to a Rec; other types give null.
		 */
		public FMisc.Rec getTeleDataR(Object O)
		{	if (O instanceof FMisc.Rec) return (FMisc.Rec)O;
			if (O instanceof String) O=FFmt.split((String)O);
			if (O instanceof String[])
			{	return FFmt.Tele.toRec((String[])O);
			}
			return null;
		}
		//=====================================
		// z.B.: in adr="teletrial/evktyp" 
		// wird <teletrial> extrahiert
		//=====================================
		public String getNodeName(String adr)
		{ if (adr!=null)
			{	int p = adr.indexOf("/");
				// p>0 ignores a leading slash: "/x" is returned whole, and an address without a
				// slash is its own node name.
				if (p>0) {  adr = adr.substring(0,p);}
			}
			return adr;
		}
		//=====================================
		// z.B.: in adr="teletrial/evktyp" 
		// wird <evktyp> extrahiert
		//=====================================
		public String stripNodeName(String adr)
		{	int p = adr.indexOf("/");
			// An address without a slash, or with one only at position 0, has nothing after a node
			// name, so the result is null. For example, "a/b/c" gives "b/c".
			if (p<1) {  return null;}
			return adr.substring(p+1);
		}
		//=====================================
		// Splittet einen Adr "lib/dop-mpbd"
		// in node und modname
		//=====================================
		public String[] splitLast(String adr)
		{	int p = adr.lastIndexOf("/");
			// The address must contain a slash; otherwise lastIndexOf gives -1 and substring
			// throws. For example, "a/b/c-DOP" splits into "a/b" and "c-DOP".
			String[] S0x = new String[2];
			S0x[0]=adr.substring(0,p);
			S0x[1]=adr.substring(p+1);
			return S0x;
		}
	}	
	//=====================================
	// OutputListener
	//=====================================
	public static class OutputListener implements NacTeleListener
	{
		/**
		 * Is null until setOutputStream runs; writing before then fails on the synchronized block.
		 */
		private FIo.Io IO=null;
		private Fct F= new Fct();
		private String NODENAME =null;
		//=====================================
		// Konstruktor und Konfiguration
		//=====================================
		public OutputListener()
		{	
		}

		public void setOutputStream(OutputStream O)
		{	IO = new FIo.Io(O,null);	
		}

		public void setNodeName(String N)
		{	NODENAME = N;			
		}

		/**
		 * The router delivers outgoing telegrams here after stripping "lib". Each telegram is
		 * written as one line: DA, destination, SA, sender, then the data fields if there are any.
		 */
		public void nacTeleReceived(	String Dadr,String Sadr,	String Typ,	Object O)
		{	String S="";
			String S1 =F.getNodeName(Dadr);
			// A telegram addressed to another connection is logged and not written, so it never
			// reaches the wrong socket.
			if (!NODENAME.equals(S1)) 
			{	mail(NODENAME+": unexpected.dadr="+Dadr+" sadr="+Sadr); 
				return;
			}
			// Locking on the stream object keeps lines written by different threads from
			// interleaving.
			synchronized (IO)
			{  	if (O==null) 	
					IO.o("DA").o(9).o(Dadr).o(9).o("SA").o(9).o(Sadr).o(10);
				else
				{	S = FSys.Args.convert(F.getTeleDataA(O),"\t");
					IO.o("DA").o(9).o(Dadr).o(9).o("SA").o(9).o(Sadr).o(9).o(S).o(10);
				}
			}
		}
	}
	//=====================================
	// DeviceManager
	//=====================================
	private static class DeviceManager extends NacTeleRouter
	{	private final static DeviceManager MAN = new DeviceManager();
		/**
		 * The one pool shared by Appl, modules and connectors through
		 * getDeviceManager().getModPool().
		 */
		private ModPool MP=null;
		private Fct F = new Fct();

		/**
		 * The instance is created eagerly when the class loads, so every caller gets the same
		 * router, named "lib", with "reqerr" already registered.
		 */
		static public DeviceManager getDeviceManager() {return MAN;}

		private DeviceManager()
		{	super();
			setNodeName("lib");
			MP = new ModPool();
			// Routes REQERR replies, which name the nodes a connection serves, to the handler that
			// updates node status.
			registerNacTeleListener("reqerr",new reqerr());
		}

		public ModPool getModPool()
		{	return MP;}
		//=====================================
		// Registriere einen Server
		//=====================================
		private ModSrv registerServer(URI url,int TimeOutSec)
		{	String Host = url.getHost();
			// java.net.URI returns -1 when the URI has no port, which gives a name like "host:-1".
			int Port = url.getPort();
			String Uname = Host+":"+Port;
			
			// Bereits da?
			ModSrv S = MP.getByUname(Uname,(ModSrv)null,false);
			// An already registered server is returned unchanged, and its timeout argument is
			// ignored.
			if (S!=null) return S;
						
			// Nicht drin, verwende priv-Objekt
			TcpConnector Sx = new TcpConnector(Uname,this);
			// Only the thread whose Sx was stored in the pool starts connecting, so a concurrent
			// call for the same host:port never opens a second connection.
			S = MP.getByUname(Uname,Sx,false);
			// Wenn Sx verwendet wurde ->Liste vervollständigen
			if (S==Sx) 
			{	Sx.setTimeoutSec(TimeOutSec);
				Sx.startConnect(Host,Port);
			}
			
			return S;
		}
		//=================================================
		// Fehlerstatus der Nodes übernehmen
		//=================================================
  	private class reqerr implements NacTeleListener
  	{ 
  		public reqerr()
  		{ 
  		}

      /**
       * Handles replies to REQERR. The sender ends with the node name as seen by the remote side.
       */
      public void nacTeleReceived(String Dadr,String Sadr,String Typ,Object O)
      {	FMisc.Rec R = F.getTeleDataR(O);
      	// Bit value 2 of ST decides the online state, with 0 used when ST is absent. For example,
      	// ST=3 means online and ST=1 means offline.
      	boolean ST=(R.g("ST",0)&2)!=0;
        Vector V=MP.getAll();
        for(int i=0;i<V.size();i++)
        { Object OX = V.elementAt(i);
          if (OX instanceof ModNod)
          {	ModNod F = (ModNod)OX;
            if (Sadr.endsWith("/"+F.getUname())) 
            {	F.setRemoteName(Sadr);
            	F.setStatus(ST);
            }
          }
        }
	}	}
	}	
	
	
	//=====================================
	// Ergebnis, das analog zu einem Future anwendbar ist
	//=====================================
	public static class Result 
	{
		/**
		 * Set only by the String constructor. It is the UI token used as the waiter key, and stays
		 * null for immediate results.
		 */
		private String TOK = null;
		private Object O=null;
		/**
		 * Holds one of the IoCmd result codes; isOK compares it with RET_OK.
		 */
		private int ERRNO=0;

		public Result()  {}

		public Result(int ErrNo)  {ERRNO=ErrNo;}

		public Result(String Uname)  {TOK=Uname;}
		//=====================================
		// Status sicherthen
		//=====================================
		public void ERRNO(int ErrNo)
		{	ERRNO=ErrNo;
		}
		public boolean isOK() {return ERRNO==RET_OK;} 
		public int ERRNO()  {return ERRNO;}

		public Object O()
		{	return O;
		}
		public void O(Object O)
		{	this.O=O;
		}

		public String TOK()
		{	return TOK;
		}
		//=====================================
		// Warten mit Rückkehr sobald das Resultt-Object
		// gesetzt wurde
		// TimeOutMs: 0 für endloses Warten
		//=====================================
		public synchronized boolean myWait(int TimeOutMs)
		{	// Der Resukltspeicher wurde bereits gesetzt
			// A reply that arrived before the wait starts is not lost, because the call returns at
			// once.
			if (O!=null) return true;
			
			// Warte jetzt
			try { wait(TimeOutMs);} catch (Exception E) { FSys.exception(E,this);}
			// Object.wait(0) waits with no time limit. The result reports whether a reply object
			// was set, not whether the time ran out.
			return O!=null;		
		}			
		//=====================================
		// Weckaufruf, sobald das Resultt-Object
		// gesetzt wurde
		//=====================================
		public synchronized void wakeup(Object O)
		{	this.O=O;
			// Setting O and notifying under the same lock as myWait means the waiter sees the
			// value once it wakes.
			notify();
		}

		public String toString()
		{	return "Result.ERRNO="+ERRNO+" O="+O;
		}
	}
			
	//=========================================================
	// TcpConnector
	//=========================================================
	public static class TcpConnector extends FTcp.Client2 implements ModSrv
	{	
		/**
		 * Holds "host:port" exactly as built by registerServer from the URI.
		 */
		private String MYNAME = null;
		/**
		 * Status listeners keyed by the listener itself, so adding the same listener twice keeps
		 * one entry.
		 */
		private Hashtable HTL = new Hashtable();
		/**
		 * The router that receives incoming telegrams and holds this connection's OutputListener
		 * under MYNAME.
		 */
		private NacTeleRouter RT = null;
		//=========================================================
		// Konstruktor mit den Server-Parametern
		//=========================================================
		public TcpConnector(String Uname,NacTeleRouter R)
		{	MYNAME=Uname;
			RT =R;
		} 

		public String getUname() {return MYNAME;}
		//=========================================================
		// addStatusLinstener
		//=========================================================
		public void addStatusListener(StatusListener L)
		{	HTL.put(L,L);
		}		

		public void performSocket(Socket S,InputStream In,OutputStream O,String Uname)
		{	String IP = S.getInetAddress().getHostAddress();
			String PT = S.getPort()+"";
			String FULLNAME = IP+":"+PT ;
			
			// The socket's numeric address and port must match the registered name exactly. A URI
			// given with a host name instead of the same address text is therefore reported as a
			// bad socket and not served.
			if (MYNAME.equals(FULLNAME) )
			{	try 
				{	String S1[] = new String[] {"CLTYP","APPL","NODENAME",MYNAME};
					// A header line is sent first: CLTYP, APPL, NODENAME and this connector's
					// name, separated by tabs and ended by a newline.
					O.write((FSys.Args.convert(S1,"\t")+"\n").getBytes());
					OutputListener O1 = new OutputListener();
					O1.setNodeName(MYNAME);
					O1.setOutputStream(O);
					InputListener In1 = new InputListener();
					In1.setNodeName(MYNAME);
					In1.setInputStream(In);
					In1.setNacTeleListener(RT);
					// Registered before anything is read, so replies that make modules call
					// writeTele can already be sent on this connection.
					RT.registerNacTeleListener(MYNAME,O1);
					// Asks the remote side for its node status. The answers come back to "reqerr"
					// and set each node's remote name.
					O1.nacTeleReceived(MYNAME+"/reqerr","reqerr","typ",new String[] {"REQERR","*"});
					meldeST(true);
					// Blocks this thread until the input ends; the cleanup below runs only after
					// that.
					In1.perform();
					// The connection is gone: its output listener is dropped and its nodes go
					// offline until a new connection's REQERR replies name them again.
					RT.registerNacTeleListener(MYNAME,null);
					Vector V = DeviceManager.getDeviceManager().getModPool().getAll();
					for (int i=0;i<V.size();i++)
					{	Object OX = V.elementAt(i);
						if (OX instanceof ModNod && (""+((ModNod)OX).getRemoteName()).startsWith(RT.getNodeName()+"/"+MYNAME+"/"))
						{	((ModNod)OX).setRemoteName(null);
							((ModNod)OX).setStatus(false);
						}
					}
					meldeST(false);
				}
				
				catch (Exception E) 
				{	FSys.exception(E,this);
				}
			}
			else
			{	mail(MYNAME+": bad socket ("+FULLNAME+") soc="+S);	
			}
		}

		/**
		 * Listeners are called on a snapshot of the keys taken first, each with its own event
		 * carrying this connector and the new state.
		 */
		private void meldeST(boolean ST)
		{	Enumeration E = HTL.keys();
			Vector V1 = new Vector();
			while (E.hasMoreElements())
			{	V1.addElement(E.nextElement());
			}
			for (int i=0;i<V1.size();i++)
			{	StatusEvent XX = new StatusEvent(this,ST);
				((StatusListener)V1.elementAt(i)).statusChanged(XX) ;
			}
		}

		public String toString()
		{	return "TcpConnector: Uname="+MYNAME;
		}
	}
	//=========================================================
	// Appl
	//=========================================================
	public static class Appl
	{	private DeviceManager MAN=null;
		private ModPool MP=null;

		/**
		 * Every Appl shares the single DeviceManager and its pool, so objects created through one
		 * Appl are visible through any other.
		 */
		public Appl()
		{	MAN = DeviceManager.getDeviceManager();
			MP = MAN.getModPool();
		}

		public ModSrv registerServer(URI url)
		{	return MAN.registerServer(url,0);}

		/**
		 * Same as registerServer, but the connector is not returned.
		 */
		public void registerDevice(URI url)
		{	MAN.registerServer(url,0);}

		public ModSrv registerServer(URI url,int TimeOutSec)
		{	return MAN.registerServer(url,TimeOutSec);}

		public void registerDevice(URI url,int TimeOutSec)
		{	MAN.registerServer(url,TimeOutSec);}

		/**
		 * Returns null for an unknown name; the cast can fail if the name is held by a node or a
		 * module.
		 */
		public ModSrv getSrv(String Uname)
		{	return MP.getByUname(Uname,(ModSrv)null,false);}

		public ModNod getNod(String Uname)
		{	ModNod N = MP.getByUname(Uname,(ModNod)null,false);
			// Unlike getSrv, this creates and stores a Syla when the name is free; a concurrent
			// call gets whichever object was stored first.
			if (N==null) N = MP.getByUname(Uname,new Syla(Uname),false);
			return N;
		}

		public ModDop getDop(String Node_Name)
		{	String Uname = Node_Name+"-DOP";
			// The Node_Name argument must contain a slash, because the module constructor splits
			// at the last one. For example, "a/b" gives the pool key "a/b-DOP", node "a" and name
			// "b-DOP".
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			// Building the module also ensures a Syla exists for its node, even when a concurrent
			// caller's module wins the pool slot.
			if (M==null) M = MP.getByUname(Uname,new ModDop(Uname),false);
			return (ModDop)M;
		}

		public ModDip getDip(String Node_Name)
		{	String Uname = Node_Name+"-DIP";
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			if (M==null) M = MP.getByUname(Uname,new ModDip(Uname),false);
			return (ModDip)M;
		}

		public ModFct getFct(String Node_Name)
		{	String Uname = Node_Name+"-FCT";
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			if (M==null) M = MP.getByUname(Uname,new ModFct(Uname),false);
			return (ModFct)M;
		}

		public ModMif getMif(String Node_Name)
		{	String Uname = Node_Name+"-MIF";
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			if (M==null) M = MP.getByUname(Uname,new ModMif(Uname),false);
			return (ModMif)M;
		}

		public ModMas getMas(String Node_Name)
		{	String Uname = Node_Name+"-MAS";
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			if (M==null) M = MP.getByUname(Uname,new ModMas(Uname),false);
			return (ModMas)M;
		}

		public ModChn getChn(String Node_Name)
		{	String Uname = Node_Name+"-CHN";
			ModMod M = MP.getByUname(Uname,(ModMod)null,false);
			if (M==null) M = MP.getByUname(Uname,new ModChn(Uname),false);
			return (ModChn)M;
		}
	}
	//=========================================================
	// Interface
	//=========================================================
	public interface ModMod {public abstract String getUname(); }
	/**
	 * Implemented here by Syla. The remote name and online status are set from REQERR replies and
	 * are cleared when a connection ends.
	 */
	public interface ModNod 
	{	public abstract String getUname(); 
		public abstract void setRemoteName(String Uname); 
		public abstract String getRemoteName(); 
		public abstract void addStatusListener(StatusListener L);
		public abstract void setStatus(boolean ST);
		
	}
	public interface ModSrv 
	{	public abstract String getUname(); 
		public abstract void addStatusListener(StatusListener L);
	}
	//=========================================================
	// Empfänger von eintreffenden NacTele-Informationen
	//=========================================================
	public interface NacTeleListener  
	{
		//-------------------------------------
		// Empgang von Server
		//-------------------------------------
		// Dadr:  Lokale Adresse am Empfang
		// Sadr:  Absender
		// Typ:   leer
		// O:     Telegrammdaten
		//-------------------------------------
		public void nacTeleReceived(String Dadr,String Sadr,String Typ,Object O);
	}

	// ----------------------------------------------------------------
	// Empfänger von Statusänderungen
	// ----------------------------------------------------------------
	public interface StatusListener  
	{
		/**
		 * Called on the thread that changes the status: the connector's socket thread, or the
		 * thread handling a REQERR reply.
		 */
		public void statusChanged(StatusEvent E);
	}

	// ----------------------------------------------------------------
	// Schnittstelle für Zugriff auf Dip-Erweiterungsmodule
	// ----------------------------------------------------------------
	public interface DipListener  
	{
		public void dipReceived(DipEvent E);
	}

	// ----------------------------------------------------------------
	// Schnittstelle für Zugriff auf Fct-Erweiterungsmodule
	// ----------------------------------------------------------------
	public interface FctListener  
	{
		public void fctPressed(FctEvent E);
	}

	// ----------------------------------------------------------------
	// Schnittstelle für Zugriff auf Mif-Erweiterungsmodule
	// ----------------------------------------------------------------
	public interface MifListener  
	{
		public void mifCardFound(MifEvent E);
	}

	// ----------------------------------------------------------------
	// Schnittstelle für Zugriff auf Chn-Erweiterungsmodule
	// ----------------------------------------------------------------
	
	public interface ChnListener  
	{
		public void chnReceived(ChnEvent E);
	}
	
	//=========================================================
	// Abstrakte Basis
	//=========================================================
	private static abstract class Module implements ModMod,NacTeleListener
	{
		/**
		 * The part of the name before the last slash. It is also the pool key of the Syla that
		 * holds the node's remote name.
		 */
		private String NODENAME =null;
		private String NAME=null;
		/**
		 * Event queue whose first element is always the event currently being handled; evr relies
		 * on this to decide when to start a thread.
		 */
		private Vector EVQ = new Vector();
		
		private Fct F = new Fct();
		/**
		 * Does nothing by default; subclasses override it, and it runs on an event thread, never
		 * on the reading thread.
		 */
		public void eventReceived(FMisc.Rec R) { }

		private Module(String Node_Name)
		{	String[] S0x = F.splitLast(Node_Name);
			NODENAME = S0x[0];
			NAME = S0x[1];
			// Stores a Syla for the node if none exists, so writeTele can always find one.
			ModNod S = DeviceManager.getDeviceManager().getModPool().getByUname(NODENAME,(ModNod)null,false);
			if (S==null)
			{	S = new Syla(NODENAME);
				DeviceManager.getDeviceManager().getModPool().getByUname(NODENAME,S,false);
			}
		}

		/**
		 * Equals the pool key the module is stored under, for example "a/b-DOP".
		 */
		public String getUname()
		{	return NODENAME+"/"+NAME;
		}
 		//=========================================
		// Stellt den Adr-Name für die Tele-Rückleitung zur
		// Verfügung
		//=========================================
		public String getSrcName()
		{	return NODENAME+"-"+NAME;
		}
		
		
		public boolean writeTele(Object O)
		{	ModNod S = DeviceManager.getDeviceManager().getModPool().getByUname(NODENAME,(ModNod)null,false);
			String RName = S.getRemoteName();
			if (RName==null) return false;
			// Routing through the router strips "lib" and picks the connection's OutputListener.
			// The source name is sent as the sender, so replies are routed back to this module
			// once registerSrcName has run.
			DeviceManager.getDeviceManager().nacTeleReceived(RName+"/"+NAME,getSrcName(),"",O);
			return true;
		}

		public String toString()
		{	return "MOD."+"NODENAME="+NODENAME+" NAME="+NAME+" UNAME="+getUname();
		}

		/**
		 * WaitOn false returns RET_OK as soon as the telegram is handed on, without confirmation
		 * from the device. WaitOn true adds a UI token and blocks for up to 5000 ms.
		 */
		public Result putcmd(String S0[],boolean WaitOn)
		{	// Auf Rückgabe warten
			if (WaitOn)
			{	String UI = DeviceManager.getDeviceManager().getModPool().getUI();
				// The token is appended as the last two fields. For example, {CMD,GET} becomes
				// {CMD,GET,UI,4711}.
				String S0a[] = new String[S0.length+2];
				System.arraycopy(S0,0,S0a,0,S0.length);
				S0a[S0.length]="UI";
				S0a[S0.length+1]=UI;
				Result R = new Result(UI);

				// The waiter is added before sending, and it is removed on both paths so the table
				// does not keep stale entries.
				DeviceManager.getDeviceManager().getModPool().addWaiter(R);
				// Auf Rückmeldung warten
				if(writeTele(S0a)) 
				{	R.ERRNO(R.myWait(5000)?RET_OK:COMMAND_FAILED);
					DeviceManager.getDeviceManager().getModPool().removeWaiter(R);
				}
				else
				{	R.ERRNO(UNIT_NOT_ACTIVE);
					DeviceManager.getDeviceManager().getModPool().removeWaiter(R);
				}
				
				return R;
			}
			
			boolean ERig = writeTele(S0);
			// Without waiting, the only failure reported is a node with no remote name.
			Result R = new Result(ERig?RET_OK:UNIT_NOT_ACTIVE);
 			return R;
		}
 		//=========================================
		// Antworten mit UI wecken den Wartenden,
		// alles andere ist ein Event
		//=========================================
		public void nacTeleReceived(String Dadr,String Sadr,String Typ,Object O)
		{	FMisc.Rec R = F.getTeleDataR(O);
			// A reply with a token whose waiter has already timed out finds no waiter and is
			// dropped below.
			String UI = R.gS("UI");
			// Telegrams without UI are events. They run on a thread of their own, so listener
			// code never blocks the reading thread, one after another in arrival order.
			if (UI==null) {new evr(R);return;}
			
			Result RR = DeviceManager.getDeviceManager().getModPool().getWaiter(UI);
			if (RR!=null) { RR.wakeup(R);}
		}

		/**
		 * Each module must be registered under its source name before replies or events can reach
		 * it; until then they go to the relay or the log.
		 */
		public void registerSrcName() 
		{	DeviceManager.getDeviceManager().registerNacTeleListener(getSrcName(),this);
		}
		//=====================================
		// Eventrunner
		//=====================================
		private class evr implements Runnable
		{	private FMisc.Rec R = null;

			// A thread starts only for an event that finds the queue empty; it runs the queued
			// events until the queue is empty again.
			private evr(FMisc.Rec R)	
			{	 this.R=R;
				 // Only the event that finds the queue empty starts a thread. Later events are
				 // taken by that running thread, so each module has at most one event thread at a
				 // time.
				 synchronized (EVQ) { EVQ.addElement(R); if (EVQ.size()>1) return; }
				 new Thread(this).start();
			}

			public void run()
			{	for (FMisc.Rec R0=R; R0!=null; )
				{	try { eventReceived(R0); } catch (Exception E) { FSys.exception(E,this); }
					// The event just handled is removed only after eventReceived returns, so a new
					// event arriving meanwhile sees a non-empty queue and does not start a second
					// thread.
					synchronized (EVQ) { EVQ.removeElementAt(0); R0 = EVQ.isEmpty() ? null : (FMisc.Rec)EVQ.firstElement(); }
				}
			}
		}
	}
	
	//=========================================================
	// ModulEvent
	//=========================================================
	public static class ModulEvent
	{	private Module SRC = null;

		public ModulEvent(Module S)	{	SRC=S;	}

		public Module getSource()	{ return SRC;}
	}
		
	//=========================================================
	// Syla
	//=========================================================
	public static class Syla implements ModNod
	{	private String UNAME=null;
		private String RNAME=null;
  	private Hashtable HTL = new Hashtable();
  	private boolean ST=false;

		/**
		 * Private, so nodes are created only inside Es4Lib, through Appl.getNod or a module
		 * constructor.
		 */
		private Syla(String Uname)
		{	UNAME = Uname;
		}

		public String getUname()
		{	return UNAME;}
 		//=========================================
		// Setzen des RemoteNames
		//=========================================
		public void setRemoteName(String RName)
		{	RNAME =RName;}

		public String getRemoteName()
		{	return RNAME;}

		/**
		 * The state is stored and reported even when it did not change, so listeners may see
		 * repeated events.
		 */
		public void setStatus(boolean ST0)
		{	ST=ST0;
			// As in TcpConnector, listeners are called on a snapshot of the keys.
			Enumeration E = HTL.keys();
			Vector V1 = new Vector();
			while (E.hasMoreElements())
			{	V1.addElement(E.nextElement());
			}
			for (int i=0;i<V1.size();i++)
			{	StatusEvent XX = new StatusEvent(this,ST0);
				((StatusListener)V1.elementAt(i)).statusChanged(XX) ;
			}
		}

		public boolean getStatus()
		{	return ST;}
		//=========================================================
		// addStatusLinstener
		//=========================================================
		public void addStatusListener(StatusListener L)
		{	HTL.put(L,L);
		}		

		public String toString()
		{	return "Syla: Uname="+UNAME+" Rname="+RNAME+" ST="+ST;}
	}
	
	//=========================================================
	// Dop-Modul
	//=========================================================
	public static class ModDop extends Module
	{	private ModDop(String Node_Name)
		{	super(Node_Name);
		}

		/**
		 * Sends the command with both times and does not wait for a reply.
		 */
		public Result xcmd(int Nr,String Cmd,int T0,int T1)
		{	return putcmd(new String[] {"CMD",Cmd,"NR",""+Nr,"T0",""+T0,"T1",""+T1},false);
		}

		public Result hpeak(int Nr,int T0)
		{	return xcmd(Nr,"HPEAK",T0,0);}

		public Result lpeak(int Nr,int T0)
		{	return xcmd(Nr,"LPEAK",T0,0);}

		public Result pulse(int Nr,int T0,int T1)
		{	return xcmd(Nr,"PULSE",T0,T1);}

		/**
		 * ON and OFF send zero times.
		 */
		public Result on(int Nr,boolean ON)
		{	return xcmd(Nr,ON?"ON":"OFF",0,0);}
 	}
	
	//=========================================================
	// Dip-Modul
	//=========================================================
	public static class ModDip extends Module
	{private DipListener L =null;
		private ModDip(String Node_Name)
		{	super(Node_Name);
		}

		/**
		 * The source name is registered whether the request succeeded or not, but the listener is
		 * stored only when the telegram could be sent.
		 */
		public Result reqdip(DipListener L) 
		{	Result R = putcmd(new String[] {"REQ","0"},false);
			if (R.isOK()) this.L = L;
			registerSrcName();
			return R;
		}

		public Result reldip(FctListener L)
		{	Result R = putcmd(new String[] {"REL","0"},false);
			if (R.isOK()) this.L = null;
			return R;
		}
		//=====================================
		// Eintreffende Events
		//=====================================
		public void eventReceived(FMisc.Rec R) 
		{ DipListener L0 = L;
			if (L0==null) return;
			int DIP = R.g("DIP",0);
			boolean ST = R.g("ST","").equals("ON");
			DipEvent E = new DipEvent(this,DIP,ST);
			L0.dipReceived(E);	
		}
 	}

	//=========================================================
	// DipEvent
	//=========================================================
	public static class DipEvent extends ModulEvent
	{	private int DIP=0;
		private boolean ST=false;

		public DipEvent(ModDip SRC,int DIP,boolean ST)	{	super(SRC); this.DIP=DIP;this.ST=ST;}

		public ModDip getModDip()	{ return (ModDip)getSource();}

		public int getDip()	{ return DIP;}

		public boolean isOn()	{ return ST;}

		public String toString()	
		{	return "DipEvent.SRC="+getSource()+" DIP="+DIP+" ST="+ST;
		}
	}

	//=========================================================
	// Fct-Modul
	//=========================================================
	public static class ModFct extends Module
	{private FctListener L =null;
	 /**
	  * Set after one key event has been delivered. Further key events are dropped until reqfct or
	  * unldia clears it, so each request delivers at most one press.
	  */
	 private boolean LOCK=false;
		private ModFct(String Node_Name)
		{	super(Node_Name);
		}

   	/**
   	 * Clearing LOCK before sending re-arms delivery of one key event.
   	 */
   	public Result reqfct(FctListener L)	
		{	LOCK = false;
			Result R = putcmd(new String[] {"REQ","0"},false);
			if (R.isOK()) this.L = L;
			registerSrcName();
			return R;
		}

  	public Result unldia(FctListener L)
  	{	LOCK=false;
  		return null;
  	}

  	public Result relfct(FctListener L)	
		{	Result R = putcmd(new String[] {"REL","0"},false);
			if (R.isOK()) this.L = null;
			return R;
		}
		//=====================================
		// Eintreffende Events
		//=====================================
		public void eventReceived(FMisc.Rec R) 
		{ if (LOCK) return;
		 FctListener L0 = L;
			if (L0==null) return;
			String KTYP = R.g("KTYP","");
			int KEY = R.g("KKEY",0);
			// Nun wird gesperrt
			LOCK = true;
			// The event gets KTYP, with "" as default, and KKEY, with 0 as default.
			FctEvent E = new FctEvent(this,KTYP,KEY);
			L0.fctPressed(E);	
		}
	}

	//=========================================================
	// FctEvent
	//=========================================================
	public static class FctEvent extends ModulEvent
	{	private String KTYP="";
		private int NO=0;

		public FctEvent(ModFct SRC,String KTYP,int KNO)	{	super(SRC); this.KTYP=KTYP;this.NO=KNO;}

		public ModFct getModFct()	{ return (ModFct)getSource();}

		public int getNo()	{ return NO;}

		public String getKTyp()	{ return KTYP;}

		public String toString()	
		{	return "FctEvent.KTYP="+KTYP+" NO="+NO;
		}
	}

	//=========================================================
	// Mif-Modul
	//=========================================================
	public static class ModMif extends Module
	{private MifListener L =null;
		private ModMif(String Node_Name)
		{	super(Node_Name);
		}

		public Result reqmif(MifListener L) 
		{	Result R = putcmd(new String[] {"CMD","REQ"},false);
			if (R.isOK()) this.L = L;
			registerSrcName();
			return R;
		}

		public Result relmif(MifListener L) 
		{	Result R = putcmd(new String[] {"CMD","REL"},false);
			if (R.isOK()) this.L = null;
			return R;
		}
		//=========================================
		// KEY: Immer die Länge 12
		//=========================================
		public String getmif(String MifSn,int Blk,String Key,boolean AuthB)
		{	Result R = null;
			// Block numbers are limited to 0..63, and the serial number must be exactly 8
			// characters; invalid input gives null without sending anything.
			if (Blk<0 || Blk>63) return null;
			
			if (MifSn==null) return null;
			if (MifSn.length()!=8) return null;

			// Without a key, only the authentication choice is sent.
			if(Key==null) 
			{	R = putcmd(new String[] {"CMD","GET","MIFSN",MifSn,"BLK",""+Blk,"AB",AuthB?"B":"A"},true);
			}
			else
			{	if (Key.length()!=12) return null;
				R = putcmd(new String[] {"CMD","GET","MIFSN",MifSn,"BLK",""+Blk,"KEY",Key,"AB",AuthB?"B":"A"},true);
			}

			// After a timeout or an unreachable node, O() is null, so the result is also null;
			// otherwise it is the MIFDATA field of the reply.
			FMisc.Rec RR = (FMisc.Rec)R.O();
			if (RR==null) return null;
			return RR.gS("MIFDATA");
		}

		public Result putmif(String MifSn,int Blk,byte[] B,String Key,boolean AuthB)
		{	String MifData = FFmt.hexString(B);
			return putmif(MifSn,Blk,MifData,Key,AuthB);
		}

		public Result putmif(String MifSn,int Blk,String MifData,String Key,boolean AuthB)
		{	Result R = null;
			// Bad parameters return a Result with BAD_PARAMS at once, and nothing is sent.
			if (Blk<0 || Blk>63) return new Result(BAD_PARAMS);
			
			if (MifSn==null) return new Result(BAD_PARAMS);
			if (MifSn.length()!=8) return new Result(BAD_PARAMS);

			// Daten
			if (MifData==null) return new Result(BAD_PARAMS);
			// The block data must be exactly 32 characters after any conversion from bytes.
			if (MifData.length()!=32) return new Result(BAD_PARAMS);

			// Key
			if(Key==null) 
			{	R = putcmd(new String[] {"CMD","PUT","MIFSN",MifSn,"BLK",""+Blk,"MIFWRDATA",MifData},true);
			}
			else
			{	if (Key.length()!=12) return new Result(BAD_PARAMS);
				// With a key, the authentication choice is sent as well; without a key, AuthB is
				// not sent at all.
				R = putcmd(new String[] {"CMD","PUT","MIFSN",MifSn,"BLK",""+Blk,"MIFWRDATA",MifData,"KEY",Key,"AB",AuthB?"B":"A"},true);
			}

			FMisc.Rec RR = (FMisc.Rec)R.O();
			// Success needs both a reply and an ERG field equal to 0. A missing ERG reads as -1
			// and fails. O is cleared in every case, so the caller gets only the code.
			if (RR==null) {R.ERRNO(COMMAND_FAILED);R.O(null);return R;}
			if (RR.g("ERG",-1)!=0) {R.ERRNO(COMMAND_FAILED);R.O(null);return R;}
			
			R.ERRNO(RET_OK);
			R.O(null);
			return R;
		}

		public Result setkey(String Key,boolean AuthB)
		{	Result R = null;
			
			if (Key==null) return new Result(BAD_PARAMS);
			if (Key.length()!=12) return new Result(BAD_PARAMS);
			// Sends the key without waiting; RET_OK means only that the telegram was handed on.
			R = putcmd(new String[] {"CMD","PAR","KEY",Key,"AB",AuthB?"B":"A"},false);
			
			return R;
		}

		public Result clrkey()
		{	return putcmd(new String[] {"CMD","PAR"},false);}
		//=====================================
		// Eintreffende Events
		//=====================================
		public void eventReceived(FMisc.Rec R) 
		{ MifListener L0 = L;
			if (L0==null) return;
			String UI = R.gS("UI");
			// A telegram carrying a UI is a reply, not a card event, so it is not reported.
			if (UI!=null) return;
			
			String MIFSN = R.gS("MIFSN");
			int BLK = R.g("BLK",0);
			String MIFDATA = R.gS("MIFDATA");
			int NCARDS = R.g("NCARDS",0);
			MifEvent E = new MifEvent(this,MIFSN,BLK,MIFDATA,NCARDS);
			L0.mifCardFound(E);	
		}
	}

	//=========================================================
	// MifEvent
	//=========================================================
	public static class MifEvent  extends ModulEvent
	{	private String SN=null;
		private int BLK=0;
		private String DATA=null;
		private int NCARDS=0;

		public MifEvent(ModMif SRC,String SN,int BLK,String DATA,int NCARDS)	{	super(SRC); this.SN=SN;this.BLK=BLK;this.DATA=DATA;this.NCARDS=NCARDS;}

		public ModMif getModMif()	{ return (ModMif)getSource();}

		public String getSn()	{ return SN;}

		public String getData()	{ return DATA;}

		public int getBlock()	{ return BLK;}

		public int getNcards()	{ return NCARDS;}

		public String toString()	{	return "MifEvent.SN="+SN+" DATA="+DATA+" BLK="+BLK+" NCARDS="+NCARDS;}
	}

	//=========================================================
	// Mas-Modul
	//=========================================================
	public static class ModMas extends Module
	{	private ModMas(String Node_Name)
		{	super(Node_Name);
		}

		/**
		 * Sends the two text fields without waiting for a reply.
		 */
		public Result xcmd(String ZL0,String ZL1)
		{	return putcmd(new String[] {"ZL0",ZL0,"ZL1",ZL1},false);
		}
		//=====================================
		// ZL: Zeichenkette
		//=====================================
		public Result putmas(String ZL0,String ZL1)
		{	return xcmd(ZL0,ZL1);}
 	}

	//=========================================================
	// Chn-Modul
	//=========================================================
	public static class ModChn extends Module
	{	private ChnListener[] L =new ChnListener[2];
		private ModChn(String Node_Name)
		{	super(Node_Name);
		}

		public Result putchn(String Chndata,int Idx)
		{	if (Idx<0 || Idx>1) return new Result(BAD_PARAMS);
			// The text is converted to bytes with the platform default charset and then to hex;
			// eventReceived decodes it the same way.
			String S = FFmt.hexString(Chndata.getBytes());
			return putcmd(new String[] {"CMD","PUT","IDX",Idx+"","CHNDATA",S},false);
		}

		public Result reqchn(ChnListener L,int Idx)
		{	Result R=null;
			if (Idx<0 || Idx>1) return new Result(BAD_PARAMS);
			R = putcmd(new String[] {"CMD","REQ","IDX",Idx+""},false);
			// Each of the two slots, 0 and 1, has its own listener; a request for one slot leaves
			// the other unchanged.
			if (R.isOK()) this.L[Idx] = L;
			registerSrcName();
			return R;
		}

		public Result relChn(ChnListener L,int Idx)
		{	if (Idx<0 || Idx>1) return new Result(BAD_PARAMS);
			Result R = putcmd(new String[] {"CMD","REL","IDX",Idx+""},false);
			if (R.isOK()) this.L[Idx]= null;
			return R;
 		}
		//=====================================
		// Eintreffende Events
		//=====================================
		public void eventReceived(FMisc.Rec R) 
		{ int IDX = R.g("IDX",-1);
			// A missing IDX reads as -1 and, like any value outside 0..1, the event is dropped.
			if (IDX<0 || IDX>1) return;
			
			String S = R.gS("CHNDATA");
			if (S==null) return;
			byte[] B=FFmt.hexString(S);
			
			// The listener is checked only after decoding, so an event for an empty slot is
			// decoded and then dropped.
			String S0=new String(B);
			ChnListener L0 = L[IDX];
			if (L0==null) return;
			ChnEvent E = new ChnEvent(this,S0,IDX);
			L0.chnReceived(E);	
		}
	}
	//=========================================================
	// ChnEvent
	//=========================================================
	public static class ChnEvent  extends ModulEvent
	{	private String DATA="";
		private int IDX=0;

		public ChnEvent(ModChn SRC,String DATA,int IDX)	{	super(SRC); this.DATA=DATA;this.IDX=IDX;}

		public ModChn getModChn()	{ return (ModChn)getSource();}

		public int getIndex()		{ return IDX;}

		public String getData()		{ return DATA;}

		public String toString()
		{	return "ChnEvent.SRC="+getSource()+" IDX="+IDX+" DATA="+DATA;}
	}
	//=========================================================
	// Standard-Umsetzung Token <-> Nummer
	//=========================================================
	public static class CmdDtaConverterStd implements Es4Defines.IoCmd,CmdDtaConverter
	{	private Hashtable HTDEC = new Hashtable();
		/**
		 * Maps each numeric code to its token; HTDEC holds the reverse mapping. Every code passed
		 * to setTOK must be at most ICMD_MAX_VALUE, or the constructor throws.
		 */
		private String[] TOK = new String[ICMD_MAX_VALUE+1];

		public CmdDtaConverterStd()
		{	create();
		}

		private void create()
		{	setTOK(ICMD_REGISTER,CMD_REGISTER);
			setTOK(ICMD_REQERR,CMD_REQERR);
			setTOK(ICMD_PUTDOP,CMD_PUTDOP);
			setTOK(ICMD_CMD,CMD_CMD);
			setTOK(ICMD_OLDPARAM,CMD_OLDPARAM);
			setTOK(ICMD_EVENT,CMD_EVENT);
			setTOK(ICMD_EVENTTYPE,CMD_EVENTTYPE);
			setTOK(ICMD_GETMIF,CMD_GETMIF);

			setTOK(ICMD_REQFCT,CMD_REQFCT);
			setTOK(ICMD_REQMIF,CMD_REQMIF);
			setTOK(ICMD_ERRMIF,CMD_ERRMIF);
			setTOK(ICMD_REQCHN,CMD_REQCHN);
			setTOK(ICMD_REQDIP,CMD_REQDIP);
			setTOK(ICMD_REQINF,CMD_REQINF);
		}
		/**
		 * Fills both directions at once. A token registered twice keeps only the later code in
		 * HTDEC.
		 */
		private void setTOK(int TOK0,String TOK1) { TOK[TOK0]=TOK1;HTDEC.put(TOK1,new Integer(TOK0)); }

		public int decode(String S[],int Idx)
		{	try	
			{	Integer I = (Integer)HTDEC.get(S[Idx]);
				// A token missing from the table gives ICMD_UNKNOWN. For example, with CMD_REQERR
				// mapped to ICMD_REQERR, decode({CMD_REQERR},0) returns ICMD_REQERR.
				if (I==null) return ICMD_UNKNOWN;
				else return I.intValue();
			}
			catch 
			(Exception E)
			{	FSys.exception(E,this);
				// ICMD_UNKNOWN means an unknown token, and ICMD_ERROR means the lookup threw, for example
				// on an index out of range or a null field.
				return ICMD_ERROR;
			}
		}

		public int decode(FMisc.Rec R,String Key)
		{	try	
			{	R.gS(Key);
				// A missing key makes the Hashtable lookup throw on null, and the result is ICMD_ERROR.
				Integer I = (Integer)HTDEC.get(R.gS(Key));
				if (I==null) return ICMD_UNKNOWN;
				else return I.intValue();
			}
			catch (Exception E)
			{	FSys.exception(E,this);
				return ICMD_ERROR;
			}
		}

		public FMisc.Rec toRec(String[] S0)
		{	return FFmt.Tele.toRec(S0);
		}
	}					
	/**
	 * Converts tokens to numeric codes, either from a field of a split line or from a named key of
	 * a record.
	 */
	public interface CmdDtaConverter
	{	 public abstract int decode(String S[],int Idx);
		 public abstract int decode(FMisc.Rec R,String Key);
		 public abstract FMisc.Rec toRec(String[] S);
	} 
}
