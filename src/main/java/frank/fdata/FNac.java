package frank.fdata;

import frank.net.FMask;
import frank.net.FTcp;
import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.net.Socket;
import java.util.Hashtable;

public class FNac implements FData.Defines {
//  ========================================================================
  public static interface Appl extends FData.Defines {
	  public void startup (Device d);
  }
//  ========================================================================
  public static interface DeviceManager {
	  public Device registerDevice (String HN);
	  public Device getDevice (String HN);
  }
//  ========================================================================
  public static interface Device {
	  public MAS newMas (int vtn);
	  public DOP newDop (int vtn);
	  public FCT newFct (int vtn, FMisc.Event.Listener l, int offs);
	  public BCR newBcr (int vtn, FMisc.Event.Listener l, int offs);
	  public MIF newMif (int vtn, FMisc.Event.Listener l, int offs);
	  public KBD newKbd (int vtn, FMisc.Event.Listener l, int offs);
	  public DTA newDta (int vtn, FMisc.Event.Listener l, int offs);
	  public DIP newDip (int vtn, FMisc.Event.Listener l, int offs);
	  public CHN newChn (int vtn, int chn, FMisc.Event.Listener l, int offs);
	  public INF newInf (FMisc.Event.Listener l, int offs);
	  public ERR newErr (FMisc.Event.Listener l, int offs);
	  public void setTrace (boolean TRACE);
//		--------------------
	  public static interface ERR extends Eventer {
		  public boolean ERR ();
	  }
	  public static interface INF extends Eventer {
	  }
	  public static interface CHN extends Eventer {
		  public String S ();
		  public void resetS ();
	  }
	  public static interface DIP extends Eventer {
		  public int NO ();
		  public int DIR ();
	  }
	  public static interface DTA extends Eventer {
		  public DTA putdta (String dta);
		  public String DTA ();
	  }
	  public static interface KBD extends Eventer {
		  public char K ();
	  }
	  public static interface MIF extends Eventer {
		  public String EV ();
		  public String MIF ();
		  public void getmif (String T, String TS, String MSG);
	  }
	  public static interface BCR extends Eventer {
		  public String BCR ();
	  }
	  public static interface FCT extends Eventer {
		  public int NO ();
	  }
	  public static interface DOP extends Eventer {
		  public DOP putdop (String s);
	  }
	  public static interface MAS extends Eventer {
		  public MAS putmas (String s1, String s2);
	  }
	  public static interface Eventer {
		  public Device DEV ();
		  public int VTN ();
		  public int CHN ();
	  }
  }
//  ========================================================================
  public abstract static class Simu implements Runnable {
  	private int PORT = 9999;
//		--------------------
    public Simu () {};
    public Simu (int port) {PORT=port;};
//		--------------------
    public abstract void simuEvent (String ev);
//		--------------------
		public void run () {
			FTcp.Server ss = new FTcp.Server (PORT);
			while (true) {
				Socket soc = ss.accept (new FSys.Result());
				try {
					FIo.Io util = new FIo.Io (soc.getOutputStream(),soc.getInputStream());
					while (true) {
						byte[] res = util.i(10);
						if (res == null) break;
						if (res.length == 0) continue;
						String sres = new String (res);
						FSys.log.println(">"+sres+"<");
						simuEvent (sres);
					};
				} catch (Exception ex) {FSys.exception (ex,this);};
				FTcp.disconnect (soc);
			}
		};
	};
//	========================================================================
  public static class TcpServer implements FSys.StartableByArgs,Runnable,DeviceManager {
  	public String[] ARGS = null;
  	private FTcp.Server SS = null;
  	private String SERVERDIR = "nac2000",DEFFILE = "nac2000.def";
  	private Hashtable HNHT=new Hashtable();
//		--------------------
  	public void configure (String[] args, FSys.Result result) {result.reset(); ARGS=args;};
//		--------------------
  	public void startByArgs (FSys.Result result) {result.reset ();
  		SERVERDIR=FSys.Args.get(ARGS,"--dir",SERVERDIR);
  		SERVERDIR=FMisc.getAbsolutePath(SERVERDIR,true);
  		DEFFILE=FSys.Args.get(ARGS,"--def-file",DEFFILE);
      FIo.evtlCreateFile(SERVERDIR+"/"+DEFFILE);
  		int PORT=FSys.Args.get(ARGS,"--port",1052);
  		SS = new FTcp.Server (PORT); 
  		FNac.registerDeviceManager (this);
  		new Thread(this).start();
  	};
//		--------------------
  	public void run () {
  		FSys.Result result = new FSys.Result();
  		Socket soc = SS.accept (result);
  		if (soc==null) {FSys.err.println(""+this+" accept failed - stop");return;};
  		FSys.log.println(""+getClass()+".new.client="+soc);
  		FTcp.setSoTimeout (soc,FSys.Args.get(ARGS,"--soc-timeout",30000));
  		FIo.Io util = new FIo.Io (FTcp.getOutputStream(soc),FTcp.getInputStream(soc));
  		String s = util.i ("\0");
  		new Thread(this).start();
  		try {
  		if (!s.equals("\0")) {
  			FFmt.Tele t = new FFmt.Tele(s);
  			if (t.g("SA").equals("SYS")&&t.g("EV").equals("INF")) {
  				String HN = t.g("HN");
  				if (!HN.equals("")) {
  					Dev d = (Dev)registerDevice (HN);
  					if (d.set(util)==null) {
  						Appl appl = newAppl (HN);
  						if (appl!=null) {
  							FSys.log.println("startup.appl="+appl);
  							appl.startup(d);
  						};
  					};
  					FTcp.setSoTimeout (soc,120000);
  					d.manage (util);
  				};
  			};
  		};
  		} catch (Exception ex) {FSys.exception (ex,this);};
  		FSys.err.println("close connection.client="+soc);
  		FTcp.disconnect (soc);
  	};
//		--------------------
  	private Appl newAppl (String HN) {
	    String line = FMask.MaskDefiner.newMD (SERVERDIR+"/"+DEFFILE).get("HN "+HN+" CONNECT-STARTUP-CLASS",null);
	    if (line == null) {
	  		FSys.err.println("HN="+HN+" in DEFFILE="+SERVERDIR+"/"+DEFFILE+" not found, assume local");
	    	return null;
	    };
	    String[] args = FSys.Args.convert(line);
	    if (args.length<1) {
	  		FSys.err.println("HN="+HN+" in DEFFILE="+SERVERDIR+"/"+DEFFILE+" format falsch");
	    	return null;
	    };
	    Class cl = FSys.Reflect.getClassByName(args[0]);
	    if (cl==null) {
	  		FSys.err.println("class="+args[0]+" for HN="+HN+" in DEFFILE="+SERVERDIR+"/"+DEFFILE+" not found");
	    	return null;
	    };
	    Appl o = (Appl)FMisc.Reflect.newInstance (cl,FSys.Args.convert(line.substring(args[0].length())));
	    if (o==null) FSys.err.println("constructor=String[] for cl="+cl+" HN="+HN+" in DEFFILE="+SERVERDIR+"/"+DEFFILE+" not found");
  		return o;
  	};
//		--------------------
		public synchronized Device registerDevice (String HN) {
			Dev d = (Dev)HNHT.get(HN);		
			if (d==null) {
				d = new Dev (HN);
				HNHT.put(HN,d);
			} else d.finish(); // cleanup reconnect
			return d;
		};
//		--------------------
		public Device getDevice (String HN) {			
			return (Dev)HNHT.get(HN);
		};
	};
//	========================================================================
		public static class Dev implements Device {
			private String HN = null;
			private FIo.Io IO = null;
  		private Hashtable EVHT = new Hashtable ();
  		private boolean TRACE = false;
//			--------------------
			public Dev (String HN) {this.HN=HN;};
//			--------------------
			public FIo.Io set (FIo.Io io) { 
				FIo.Io old = this.IO; this.IO=io; 
				return old;
			};
//			--------------------
			public synchronized void write (byte[] t) {
				FIo.Io io = IO;
				if (io==null) return;
				io.o(t).o(10);
			};
//			--------------------
			public void write (String t) {write(t.getBytes());};
//			--------------------
			public void finish () { // cleanup reconnect
				if (TRACE) FSys.log.println("DISC.HN="+HN);
	  		eventer E = getEventer ("ERR",0,0);
	  		FMisc.Rec r = new FMisc.Rec(); r.s("ST",false);
	  		if (E!=null) E.evTele(r); // ERR=0
			};
//			--------------------
			public String HN () {return HN;};
			public Device.INF newInf (FMisc.Event.Listener l, int offs) {return new Inf (l,offs);}; 
			public Device.ERR newErr (FMisc.Event.Listener l, int offs) {return new Err (l,offs);}; 
			public Device.MAS newMas (int vtn) {return new Mas (vtn);};
			public Device.DOP newDop (int vtn) {return new Dop (vtn);};
			public Device.FCT newFct (int vtn, FMisc.Event.Listener l, int offs) {return new Fct (vtn,l,offs);};
			public Device.BCR newBcr (int vtn, FMisc.Event.Listener l, int offs) {return new Bcr (vtn,l,offs);};
			public Device.MIF newMif (int vtn, FMisc.Event.Listener l, int offs) {return new Mif (vtn,l,offs);};
			public Device.KBD newKbd (int vtn, FMisc.Event.Listener l, int offs) {return new Kbd (vtn,l,offs);};
			public Device.DTA newDta (int vtn, FMisc.Event.Listener l, int offs) {return new Dta (vtn,l,offs);};
			public Device.DIP newDip (int vtn, FMisc.Event.Listener l, int offs) {return new Dip (vtn,l,offs);};
			public Device.CHN newChn (int vtn, int chn, FMisc.Event.Listener l, int offs) {return new Chn (vtn,chn,l,offs);};
//			--------------------
			private void setEventer (String EVTYP,eventer E) {
	  		EVHT.put(EVTYP+":"+E.VTN()+":"+E.CHN(),E);
			};
//			--------------------
			private eventer getEventer (String EVTYP,int VTN,int CHN) {
	  		return (eventer)EVHT.get(EVTYP+":"+VTN+":"+CHN);
			};
//			--------------------
			private void evTele (String tl) {
  			FFmt.Tele rp = new FFmt.Tele (tl);
	  		String EVT = rp.g("EV","");
	  		int VTN = rp.g("VTN",0);
	  		int CHN = rp.g("CHN",0);
	  		FMisc.Rec r = rp.toRec();
	  		if (r.gS("P0")!=null) r.s("P0",FFmt.binIn(r.gS("P0")));
	  		if (r.gS("P1")!=null) r.s("P1",FFmt.binIn(r.gS("P1")));
	  		if (r.gS("P2")!=null) r.s("P2",FFmt.binIn(r.gS("P2")));
	  		if (r.gS("P3")!=null) r.s("P3",FFmt.binIn(r.gS("P3")));
	  		if (TRACE) FSys.log.println("DATA="+r);
  			eventer E = getEventer (EVT,VTN,CHN);
	  		if (E!=null) E.evTele(r);
			};
//			--------------------
			public void manage (FIo.Io util) {
				if (TRACE) FSys.log.println("CONN.HN="+HN);
	  		eventer E = getEventer ("ERR",0,0);
	  		FMisc.Rec r = new FMisc.Rec(); r.s("ST",true);
	  		if (E!=null) E.evTele(r);
	  		while (true) try {
	  			if (util!=IO) break;
  				String tl = util.i("\0");
  				if (tl.equals("\0")) break;
  				evTele (tl);
	  		} catch (Exception ex) {FSys.exception (ex,this); FSys.sleep (3000);};
			};
//			--------------------
			private Device getDevice () {return this;};
//			--------------------
			public void setTrace (boolean TRACE) {this.TRACE=TRACE;};
//			--------------------
			public class eventer implements Device.Eventer {
				private int VTN=0,CHN=0,OFFS=0; private FMisc.Event.Listener L=null;
				private eventer(int VTN,int CHN,FMisc.Event.Listener L, int OFFS) {
					this.VTN=VTN; this.CHN=CHN; this.L=L; this.OFFS=OFFS;
				};
				public Device DEV () {return getDevice();};
				public int VTN () {return VTN;};
				public int CHN () {return CHN;};
				public FMisc.Event.Listener L () {return L;};
				public int OFFS () {return OFFS;};
				public void evTele (FMisc.Rec r) {};
				public void melde (int ST) {FMisc.Event.sysEvent(L,ST,OFFS,this);};
			};
//			--------------------
			public class Inf extends eventer implements Device.INF {
				private Inf(FMisc.Event.Listener L,int OFFS) {
					super(0,0,L,OFFS); setEventer ("INF",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			melde (73);
	  		};
			};
//			--------------------
			public class Err extends eventer implements Device.ERR {
				private boolean ST=false;
				private Err(FMisc.Event.Listener L,int OFFS) {
					super(0,0,L,OFFS); setEventer ("ERR",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			boolean NST = r.g("ST",false);
	  			if (NST==ST) return;
	  			ST=NST;
	  			melde (73);
	  		};
	  		public boolean ERR () {return ST;};
			};
//			--------------------
			private class Mas extends eventer implements Device.MAS {
				private Mas(int VTN) {
					super (VTN,0,null,0);
				};
				public Mas putmas (String s1, String s2) {
					s1=FFmt.expand(s1,' ',40);
					s2=FFmt.expand(s2,' ',40);
					FFmt.Tele rc = new FFmt.Tele();
					rc.append("CMD","PUTMAS");
					rc.append("VTN",""+VTN());
					rc.append("P0",FFmt.binEx(s1));
					rc.append("P1",FFmt.binEx(s2));
					write (rc.g());
					return this;
				};
			};
//			--------------------
			private class Dop extends eventer implements Device.DOP {
				private Dop (int vtn) {
					super (vtn,0,null,0);
				};
				public Dop putdop (String s) {
					FFmt.Tele rc = new FFmt.Tele();
					rc.append("CMD","PUTDOP");
					rc.append("VTN",""+VTN());
					rc.append("P0",FFmt.binEx(s));
					write (rc.g());
					return this;
				};
			};
//			--------------------
			private class Fct extends eventer implements Device.FCT {
				private int LAST_NO=0;
				private Fct(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); setEventer ("REQFCT",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			LAST_NO=FFmt.parse(r.gS("P0"),0);
	  			melde (79);
	  		};
	  		public int NO () {return LAST_NO;};
			};
//			--------------------
			private class Bcr extends eventer implements Device.BCR {
				private String BCR="";
				private Bcr(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); setEventer ("REQBCR",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			BCR=r.g("P0","");
	  			melde (66);
	  		};
	  		public String BCR () {return BCR;};
			};
//			--------------------
			private class Mif extends eventer implements Device.MIF {
				private FMisc.Rec LAST_EV_R = new FMisc.Rec();
				private Mif(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); 
					setEventer ("REQMIF",this); 
					setEventer ("ERRMIF",this); 
					setEventer ("GETMIF",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			LAST_EV_R=r;
	  			melde (77);
	  		};
	  		public String EV () {return LAST_EV_R.g("EV","");};
	  		public String MIF () {return LAST_EV_R.g("P0","");};
	  		public void getmif (String T,String TS, String MSG) {
					FFmt.Tele rc = new FFmt.Tele();
					rc.append("CMD","GETMIF");
					rc.append("VTN",""+VTN());
					rc.append("P0",FFmt.binEx(T));
					rc.append("P1",FFmt.binEx(TS));
					rc.append("P2",FFmt.binEx(MSG));
					write (rc.g());
	  		};
			};
//			--------------------
			private class Kbd extends eventer implements Device.KBD {
				private String LAST_CODE="";
				private int LAST_NO=0;
				private Kbd(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); setEventer ("REQKBD",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			String P = r.gS("P0");
	  			if (P.startsWith("A")) {
	  				LAST_CODE="A";
	  				LAST_NO=FFmt.parse(P.substring(1),'0');
	  				melde (79);
	  			};
	  		};
	  		public char K () {return (char)LAST_NO;};
			};
//			--------------------
			private class Dta extends eventer implements Device.DTA {
				String DTA = "";
				private Dta(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); setEventer ("DTA",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			DTA = r.g("DTA","");
	  			melde (153);
	  		};
	  		public String DTA () {return DTA;};
	  		public Dta putdta (String dta) {
					FFmt.Tele rc = new FFmt.Tele();
					rc.append("CMD","DTA");
					rc.append("VTN",""+VTN());
					rc.append("DTA",dta);
					write (rc.g());
	  			return this;
	  		};
			};
//			--------------------
			private class Dip extends eventer implements Device.DIP {
				private int LAST_NO=0;
				private int LAST_DIR=0;
				private Dip(int VTN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,0,L,OFFS); setEventer ("REQDIP",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			String[] ss = FSys.Args.convert(r.gS("P0"),":");
	  			LAST_NO=FFmt.parse(ss[0],-1);
	  			LAST_DIR=FFmt.parse(ss[1],-1);
	  			melde (68);
	  		};
	  		public int NO () {return LAST_NO;};
	  		public int DIR () {return LAST_DIR;};
			};
//			--------------------
			private class Chn extends eventer implements Device.CHN {
				// next record: up to ETX (leading STX dropped), else up to the first CR or LF
				private String get () {
					String S = null;
					int i = this.S.indexOf((char)0x03);
					if (i>=0) {
						S=this.S.substring(0,i);
						this.S=this.S.substring(i+1);
						if (S.startsWith("\u0002")) S=S.substring(1);
					} else {
						int j = this.S.indexOf((char)0x0a);
						int k = this.S.indexOf((char)0x0d);
						if (j<0) j=k;
						if (k<0) k=j;
						if (j>k) j=k;
						if (j<0) return null;
						S=this.S.substring(0,j);
						this.S=this.S.substring(j+1);
					};
					return S;
				};
				private String LAST_S = "";
				private String S = "";
				private Chn(int VTN,int CHN,FMisc.Event.Listener L, int OFFS) {
					super(VTN,CHN,L,OFFS); setEventer ("REQCHN",this);
				};
	  		public void evTele (FMisc.Rec r) {
	  			this.S=this.S+r.gS("P0");
	  			while (true) {
	  				String S = get();
	  				if (S==null) break;					
	  				if (S.equals("")) continue;
	  				LAST_S=S; melde (67);
	  			};
	  		};
//				--------------------
	  		public String S () {return LAST_S;};
	  		public void resetS () {this.S="";};
			};
//			--------------------
		};
//	========================================================================
	public static synchronized DeviceManager getDeviceManager () {
		DeviceManager DM = (DeviceManager)FSys.OBJ("ENV_DEVICE_MANAGER");
		if (DM==null) {
	  	FSys.Result result=new FSys.Result();
			String[] args = new String[0];
	  	TcpServer nac = new TcpServer();
	  	nac.configure (args,result); // NAC
	  	nac.startByArgs(result);
			DM = (DeviceManager)FSys.OBJ("ENV_DEVICE_MANAGER");
		};
		return DM;
	};
//	========================================================================
	public static void registerDeviceManager (DeviceManager dm) {
		FSys.OBJ("ENV_DEVICE_MANAGER",dm,null);		
	};
//	========================================================================
}
