package frank.fdata;

import frank.sql.My;
import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FSql implements FData.Defines {
  public static Xql getXql(FIo.Env env, String N) {
    if(N == null) N = "ENV_XQL_NATIV";
    return (Xql) env.getObject(N);
  }

  // default == ENV_XQL
  public static Xql getXql(FIo.Env env) {
    return getXql(env, "ENV_XQL");
  }

  // default XQL aus FSys.OBJ("MYXQL")
  public static Xql getXql() {
    return (Xql) FSys.OBJ("MYXQL");
  }

  // default XQL auf die OBJ setzen
  public static void setXql(Xql X) {
    FSys.OBJ("MYXQL", X, null);
  }

  public static Chn getChn(String url, String user, String pwd) {
    return getXql().open(url, user, pwd);
  }

  // Wert fuer die Verwendung innerhalb von '...' maskieren
  private static String escapeSql(String v) {
    if(v == null) return null;
    return v.replace("\\", "\\\\").replace("\'", "\\\'");
  }

  // insert ueber #=Bezeichner und ?=Werte, liefert den neu eingefuegten Satz
  // ohne DT-Spalte wird die Schluesselspalte mit '0' belegt
  private static FMisc.Rec _insert(Chn chn, String T, FMisc.Rec REC, String N, String DT) {
    String S = "insert into # set #=now()";
    String[] names = REC.getNames();
    Object[] A = new Object[names.length * 2 + 4];
    A[0] = T;
    A[1] = DT;
    if(DT == null) {
      S = "insert into # set #='0'";
      A[1] = N;
    }
    A[A.length - 2] = A[0];
    A[A.length - 1] = N;
    for(int i = 0; i < names.length; i++) {
      A[2 + i * 2] = names[i];
      A[2 + i * 2 + 1] = REC.get(names[i]);
      S += ",#=?";
    }
    XqlDefaultReceiver receiver = new XqlDefaultReceiver();
    chn.qry(S + ";select * from # where #=last_insert_id()", A, receiver);
    return receiver.getRec(0);
  }

  // update ueber #=Bezeichner und ?=Werte, liefert den geaenderten Satz
  private static FMisc.Rec _update(Chn chn, String T, FMisc.Rec REC, String N, Object NID) {
    String S = "update # set ";
    String sep = "";
    String[] names = REC.getNames();
    Object[] A = new Object[names.length * 2 + 6];
    A[0] = T;
    A[A.length - 5] = N;
    A[A.length - 4] = NID;
    A[A.length - 3] = A[0];
    A[A.length - 2] = A[A.length - 5];
    A[A.length - 1] = A[A.length - 4];
    for(int i = 0; i < names.length; i++) {
      A[1 + i * 2] = names[i];
      A[1 + i * 2 + 1] = REC.get(names[i]);
      S += sep + "#=?";
      sep = ",";
    }
    S += " where #=?";
    XqlDefaultReceiver receiver = new XqlDefaultReceiver();
    chn.qry(S + ";select * from # where #=?", A, receiver);
    return receiver.getRec(0);
  }

  public static class Stmt {
    private String S = "";
    private Vector V = new Vector();
    private Chn CHN = null;

    private Stmt(String stmt, Chn chn) {
      CHN = chn;
      create(stmt);
    }

    public Stmt create(String stmt) {
      S = stmt;
      V = new Vector();
      return this;
    }

    public Stmt V(Vector vec) {
      V = vec;
      return this;
    }

    public Stmt p(Object p) {
      V.addElement(p);
      return this;
    }

    public Stmt p(int p) {
      V.addElement(new Integer(p));
      return this;
    }

    public String S() {
      return S;
    }

    public Vector V() {
      return V;
    }

    public Stmt set(boolean quote) {
      if(V.size() < 1) return this;
      Vector vv = new Vector();
      Vector vp = new Vector();
      int offset = 0;
      for(int i = 0; i < V.size(); i++) {
        int i1 = S.indexOf("#", offset);
        int i2 = S.indexOf("?", offset);
        if(i1 < 0 && i2 < 0) {
          FSys.err.println("" + this.getClass() + " S="+ S +" parameter count falsch");
          return this;
        }
        if(i1 < 0) i1 = i2 + 1;
        if(i2 < 0) i2 = i1 + 1;
        int iu = i1 < i2 ? i1 : i2;
        vv.addElement(S.substring(offset, iu));
        offset = iu + 1;
        if(i1 < i2) {
          vv.addElement(format(V.elementAt(i)));
        } else {
          if(quote) {
            vv.addElement("\'" + escapeSql(format(V.elementAt(i))) + "\'");
          } else {
            vv.addElement("?");
            vp.addElement(V.elementAt(i));
          }
        }
      }
      vv.addElement(S.substring(offset));
      V = vp;
      S = "";
      for(int i = 0; i < vv.size(); i++) {
        S += "" + vv.elementAt(i);
      }
      return this;
    }

    public Stmt getLike2(String T, Object F, String C, String val, Object O) {
      create("select # from # where cast(# as char) like ? order by #").p(F).p(T).p(C).p(val + "%").p(O);
      return this;
    }

    public Stmt insUpd2(String T, FMisc.Rec R, String N, boolean UPD) {
      long now = FMisc.MILLIS();
      String qset = getSetString(R, N);
      String qset1 = qset + ",UPDDT=\'" + now + "\'";
      if(!UPD) {
        qset1 += ",INSDT=\'" + now + "\'";
      }
      String S = null;
      if(UPD) {
        String key = format(R.g(N));
        if(key == null) return null;
        S = "update " + T + qset1 + " where " + N + "=\'" + escapeSql(key) + "\'";
        S += "; select * from " + T + " where " + N + "=\'" + escapeSql(key) + "\'";
      } else {
        S = "insert into " + T + qset1;
        S += "; select * from " + T + " where " + N + "=(select last_insert_id())";
      }
      create(S);
      return this;
    }

    public String getSetString(FMisc.Rec R, String N0) {
      String N[] = R.getNames();
      String q = null;
      for(int i = 0; i < N.length; i++) {
        String Ni = N[i];
        if(Ni.equals(N0)) continue;
        String v = escapeSql(format(R.g(Ni)));
        if(q == null) q = " set " + Ni + "=\'" + v + "\'";
        else q += "," + Ni + "=\'" + v + "\'";
      }
      return q;
    }

    public String format(Object v) {
      return FFmt.echo(v);
    }

    public Object insert(FIo.Env ENV, String T, String N, FMisc.Rec REC) {
      create("insert into # set ");
      V.addElement(T);
      Enumeration e = REC.keys();
      String sep = "";
      while(e.hasMoreElements()) {
       String k = (String)(e.nextElement());
       if(k.equals(N)) continue;
       V.addElement(k);
       if(k.equals("INSDT") || k.equals("UPDDT")) {
          S += sep + "#=unix_timestamp()*1000";
       } else {
         V.addElement(REC.get(k));
         S += sep + "#=?";
       }
       sep = ",";
      }
      S += " ; select last_insert_id() as #";
      V.addElement(N);
      XqlReader RD = CHN.qry(ENV, this);
      FMisc.Rec R = RD.read();
      RD.readV();
      if(R == null) return null;
      Object NID = R.g(N);
      REC.s(N, NID);
      return NID;
    }

    public FMisc.Rec update(FIo.Env ENV, String T, String N, Object NID, FMisc.Rec REC) {
      create("update # set ");
      V.addElement(T);
      Enumeration e = REC.keys();
      String sep = "";
      while(e.hasMoreElements()) {
       String k = (String)(e.nextElement());
       if(k.equals(N)) continue;
       if(k.equals("INSDT")) continue;
       V.addElement(k);
       if(k.equals("UPDDT")) {
         S += sep + "#=unix_timestamp()*1000";
       } else {
         V.addElement(REC.get(k));
         S += sep + "#=?";
       }
       sep = ",";
      }
      S += " where #=?";
      V.addElement(N);
      V.addElement(NID);
      S += " ; select * from # where #=?";
      V.addElement(T);
      V.addElement(N);
      V.addElement(NID);
      XqlReader RD = CHN.qry(ENV, this);
      FMisc.Rec R = RD.read();
      RD.readV();
      return R;
    }

    public void delete(FIo.Env ENV, String T, String C, Object V) {
      create("delete from # where #=?");
      this.V.addElement(T);
      this.V.addElement(C);
      this.V.addElement(V);
      CHN.qry(ENV, this);
    }

    public void lockTable(FIo.Env ENV, String T) {
      create("lock tables # write").p(T);
      CHN.qry(ENV, this);
    }

    public void unlockTables(FIo.Env ENV) {
      create("unlock tables");
      CHN.qry(ENV, this);
    }

    public XqlReader qry(FIo.Env ENV) {
      return CHN.qry(ENV, this);
    }

  }

  // Datentyp, FORMAT? und Defaultwert zum jeweiligen Typbezeichner erhaelten
  public static class ParseIdentifier extends Hashtable {
    private SimpleDateFormat DF = null;

    public ParseIdentifier() {
      String S =  "";
      Integer I = new Integer(0);
      Long L =    new Long(0);
      Date D =    new Date();
      DF =        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      DecimalFormatSymbols DFS = new DecimalFormatSymbols();
      DFS.setDecimalSeparator('.');
      DFS.setGroupingSeparator(',');
      DecimalFormat NF = new DecimalFormat();
      NF.setDecimalFormatSymbols(DFS);

      put("CHAR",    S);
      put("VARCHAR", S);
      put("BLOB",    S);
      put("STRING",  S);

      put("INT",     I);
      put("INTEGER", I);

      put("LONG",     L);
      put("LONGLONG", L);
      put("BIGINT",   L);

      put("DATE",      D);
      put("TIMESTAMP", D);

      put("DECIMAL", L);

      put(I.getClass(), NF);
      put(L.getClass(), NF);
      put(D.getClass(), DF);
    }

    // default-wert fuer den uebergebenen Datentyp, unbekannte Typen liefern ""
    public Object getDefault(String type) {
      type = type.trim().toUpperCase();
      Object o = get(type);
      if(o == null) {
        int idx = type.indexOf("(");
        if(idx >= 0) type = type.substring(0, idx).trim();
        o = get(type);
        if(o == null) o = "";
      }
      return o;
    }

    // format fuer den uebergebenen Datentyp, null bei String-Typen
    public Format getFmt(String type) {
      Object o = getDefault(type);
      if(o instanceof String) return null;
      return (Format) get(o.getClass());
    }

    // Format zur ObjektInstanz
    public Format getObjectFmt(Object o) {
      if(o != null) return (Format) get(o.getClass());
      return null;
    }

    public SimpleDateFormat FMT_DT() {
      return DF;
    }
  }

  // executeable-XqlReceiver
  public static class XqlExecReceiver extends XqlDefaultReceiver implements FIo.Executeable {
    private FMisc.RecStru RS = null;

    public XqlExecReceiver(){this(null);}
    public XqlExecReceiver(FMisc.RecStru RS){
      this.RS = RS;
    }

    public void setRecStru(FMisc.RecStru RS) {
      this.RS = RS;
    }

    // liest den xio-Kopf (falls nicht uebergeben) und danach
    // die Rows bis "\0" (fertig) oder "\u0001" (fehler)
    public void perform(FIo.Env Env, String opName, Object p1, Object p2) {
      try {
        setColumnInfo(null, null, null);
        FIo.Io IO = Env.getIo();
        FMisc.Rec Rs = (FMisc.Rec) p1;
        if(Rs == null) {
          Rs = new FIo.XioHeaderReader(IO).read();
        }
        if(Rs == null) return;
        XqlStreamDecoder D = new XqlStreamDecoder();
        D.setRecStru(RS);
        D.setup(Rs);
        setColumnInfo(D.CN(), D.TY(), D.TT());
        for(;;) {
          String vs = IO.i("\u0001");
          if(vs.equals("\u0001")) {
            setError();
            return;
          }
          if(vs.equals("\0")) {
            setFinished();
            return;
          }

          setRow(D.decode(vs));
        }
      }
      catch(Exception X) {
        FSys.exception(X, this);
        setError();
      }
    }
  }

  public static class XqlStreamDecoder {
    private ParseIdentifier PID = new ParseIdentifier();
    private FMisc.RecStru RS = null;
    private String[] CN = null;
    private int[] TY = null;
    private String[] TT = null;
    private Format[] FF= null;

    public void setRecStru(FMisc.RecStru RS) {
      this.RS = RS;
    }
    public String[] CN(){return CN;}
    public int[] TY(){return TY;}
    public String[] TT(){return TT;}

    // es wird Fmt nach dem Feld-Definitions-Default gesucht
    // diese Fmt werden spaeter fuer die Rows verwendet
    // wird kein Default gefunden, erfolgt der Aufbau
    // nach dem xio-format aus "column-types"
    public void setup(FMisc.Rec Rs) {
      CN = null;
      TY = null;
      TT = null;
      FF = null;
      try {
        String[] cn = FFmt.split(Rs.gS("column-names"));
        int[] ty = null;
        String ts = Rs.gS("column-types");
        String[] tt = (ts == null) ? null : FFmt.split(ts);
        Format[] ff = new Format[cn.length];
        for(int i = 0; i < cn.length; i++) {
          Format f = null;
          FMisc.FieldStru F = null;
          if(RS != null) {
            F = RS.getFieldStru(cn[i]);
          }
          if(F != null) {
            f = PID.getObjectFmt(F.getFieldDefault());
          } else {
            if(tt != null) {
              f = PID.getFmt(tt[i]);
            }
          }
          ff[i] = f;
        }
        CN = cn;
        TY = ty;
        TT = tt;
        FF = ff;
      }
      catch(Exception X) {
        FSys.exception(X, this);
        return;
      }
    }

    // bildet mittels der hier hinterlegten format ein aequivalentes object-array
    public Object[] decode(String vs) {
      try {
        String ss[] = FFmt.split(vs);
        Object[] Os = new Object[ss.length];
        for(int i = 0; i < ss.length; i++) {
          if(ss[i] == null || FF[i] == null) {
            Os[i] = ss[i];
          } else {
            Os[i] = FF[i].parseObject(ss[i]);
          }
        }
        return Os;
      }
      catch(Exception X) {
        FSys.exception(X, this);
      }
      return null;
    }
  }

  // debug-XqlReceiver, protokolliert alle Events
  public static class XqlDebugReceiver implements XqlReceiver {
    private boolean ERR = false;
    private boolean FIN = false;

    public XqlDebugReceiver() {
    }

    public void setColumnInfo(String[] names, int[] sqlTypes, String[] sqlTypeNames) {
      FIN = false;
      ERR = false;
      if(names == null) {
        FSys.log.println("setColumnNames.names=null: start");
        return;
      }
      String S = FSys.Args.convert(names);
      FSys.log.println("setColumnInfo.names="+ S);
      if(sqlTypeNames != null) {
        S = FSys.Args.convert(sqlTypeNames);
        FSys.log.println("setColumnInfo.Typenames="+ S );
      }
      if(sqlTypes != null) {
        S = "";
        for(int i = 0; i < sqlTypes.length; i++) {
          S += "" + sqlTypes[i] + " ";
        }
        FSys.log.println("setColumnInfo.Types="+ S);
      }
    }

    public void setRow(Object[] row) {
      String S = "";
      for(int i = 0; i < row.length; i++) {
        S += FFmt.echo(row[i]);
      }
      FSys.log.println("setRow="+ S +"<");
    }

    public void setError() {
      FSys.log.println("setError");
      ERR = true;
    }

    public void setFinished() {
      FSys.log.println("setFinished");
      FIN = true;
    }

    public boolean getError() {return ERR;}

    public boolean getFinished() {return FIN;}

    public void receiveObject(Object o) {
      FSys.log.println("My-DebugReceiver: o=" + FFmt.echo(o));
    }
  }

  // default XqlReceiver-Object
  public static class XqlDefaultReceiver extends My.DefaultReceiver {
    public My.DefaultReceiver setRecListener(FMisc.RecListener L) {
      super.setRecListener(L);
      return this; 
    }
  }

  // My ueber das Xql aus MYXQL, eine Chn je Aufruf
  public static class MyXql extends My {
    public Object sql(String sql, Object[] Ox, My.Receiver rc) {
      Chn chn = getXql().open();
      Object ret = chn.qry(sql, Ox, rc);
      chn.close();
      return ret;
    }
  }

  // NuX-Adapter (Unix-Prozesssdatenstrom)
  public static class ShUnix implements Xql, FIo.Executeable, FIo.Executeable2 {
    private String NAME = "no-name";
    private ParseIdentifier PID = new ParseIdentifier();
    private String CMD = "xql-shell-xxx-yyy-zzz";
    private boolean TRACE = false;
    public  FIo.Env ENV4QRY = null;


    // FIo.Executeable2
    public String getName() {
      return NAME;
    }

    // FIo.Executeable2
    public void setEnv(FIo.Env Env, String Name, String ArgStr, Object OBJ) {
      ENV4QRY = Env;
      NAME = Name;
      String[] Args = FFmt.split(ArgStr);
      this.CMD = FSys.Args.get(Args, "--cmd", CMD);
      TRACE = FSys.Args.get(Args, "--with-trace", false);
    }

    private String format2Sql(Object obj) {
      String v = null;
      if(obj instanceof Date) {
        v = PID.FMT_DT().format(obj);
      } else {
        v = "" + obj;
      }
      return escapeSql(v);
    }

    public Chn open(FMisc.RecStru RS) {
      Channel my = new Channel(RS);
      my.setTrace(TRACE);
      return my;
    }

    public Chn open() {
      return open(null);
    }

    // nicht unterstuetzt
    public Chn open(String url, String user, String pwd) {
      return null;
    }

    // FIo.Executeable
    public void perform(FIo.Env Env, String opName, Object v1, Object v2) {
      My.Receiver receiver = null;
      FMisc.RecStru rs = null;
      if(v2 instanceof My.Receiver) receiver = (My.Receiver) v2;
      if(v1 instanceof FMisc.RecStru) rs = (FMisc.RecStru) v1;
      Channel my = new Channel(rs);
      my.qry(CMD +"\t--stmt\t"+ opName, Env, receiver);
    }

    private class Channel implements Chn {
      private FMisc.RecStru RS = null;
      private boolean TRACE = false;

      private Channel(FMisc.RecStru RS) {
        if(RS == null) RS = new FMisc.RecStru();
        this.RS = RS;
      }

      // keine eigene Kommunikationsverbindung zu schliessen
      public void close() {
      }

      public void setTrace(boolean trueFalse) {
        TRACE = trueFalse;
      }

      public Object qry(String S, Vector V, My.Receiver receiver) {
        return qry(S, V.toArray(), receiver);
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      public Object qry(String S, Object[] A, My.Receiver receiver) {
        if(receiver != null) receiver.setColumnInfo(null, null, null);
        try {
          if(A != null) {
            String S2 = S;
            S = "";
            for(int i = 0; i < A.length; i++) {
              int i1 = S2.indexOf("#");
              int i2 = S2.indexOf("?");
              i1 = i1 < 0 ? i2 : i1;
              if(i2 > 0 && i2 < i1) i1 = i2;
              if(i1 == i2) {
                String S3 = format2Sql(A[i]);
                S = S + S2.substring(0, i1) + "\'" + S3 + "\'";
                S2 = S2.substring(i1 + 1);
              } else {
                S = S + S2.substring(0, i1) + A[i];
                S2 = S2.substring(i1 + 1);
              }
            }
            S += S2;
          }
          qry(CMD +"\t--stmt\t"+ S, ENV4QRY, receiver);
        }
        catch(Exception X) {
          FSys.exception(X, this);
        }
        return null;
      }

      private void qry(String S, FIo.Env Env, My.Receiver receiver) {
        if(TRACE) {
          FSys.log.println("STMT="+ S);
        }
        FIo.Io IO = FIo.getUnixIo(Env).open(S);
        FMisc.Rec rec = new FIo.XioHeaderReader(IO).read();
        if(receiver == null) return;
        try {
          String[] names = FFmt.split(rec.gS("column-names"));
          int[] sqlTypes = null;
          String s = rec.gS("column-types");
          String[] sqlTypeNames = (s == null) ? null : FFmt.split(s);
          Format[] fmts = null;
          if(names != null) {
            fmts =  new Format[names.length];
            for(int i = 0; i < names.length; i++) {
              Format f = null;
              FMisc.FieldStru FS = RS.getFieldStru(names[i]);
              if(FS != null) {
                f = PID.getObjectFmt(FS.getFieldDefault());
              } else {
                if(sqlTypeNames != null) {
                  f = PID.getFmt(sqlTypeNames[i]);
                }
              }
              fmts[i] = f;
            }
          }
          receiver.setColumnInfo(names, sqlTypes, sqlTypeNames);
          for(;;) {
            String vs = IO.i("\u0001");
            if(vs.equals("\u0001")) {
              break;
            }
            if(vs.equals("\0")) {
              receiver.setFinished();
              return;
            }
            String[] ss = FFmt.split(vs);
            Object[] Os = new Object[ss.length];
            for(int i = 0; i < ss.length; i++) {
              if(ss[i] == null || fmts[i] == null) {
                Os[i] = ss[i];
              } else {
                Os[i] = fmts[i].parseObject(ss[i]);
              }
            }
            receiver.setRow(Os);
          }
        }
        catch(Exception X) {
            FSys.exception(X, this);
        }
        receiver.setError();
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      public FMisc.Rec insert(String T, FMisc.Rec REC, String N, String I) {
        return _insert(this, T, REC, N, I);
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      public FMisc.Rec update(String T, FMisc.Rec REC, String N, Object I) {
        return _update(this, T, REC, N, I);
      }

      // main.erhaelt ein objekt vom typ Stmt
      public Stmt newStmt(String S) {
        return new Stmt(S, this);
      }

      // main.setzt die verwendung der RecStru
      public void setRecStru(FMisc.RecStru RS) {
        this.RS = RS;
      }

      // main.besorgt die verwendete RecStru
      public FMisc.RecStru getRecStru() {
        return RS;
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      // main.gibt ein objekt vom typ XqlReader zurueck
      public XqlReader qry(FIo.Env ENV, Stmt S) {
        S.set(true);
        FIo.openUnixIo(ENV, CMD +"\t--stmt\t"+ S.S());
        return new XioReader(ENV.getIo(), RS, PID);
      }
    }
  }

  public static class XioReader implements XqlReader, FIo.Executeable {
    private FIo.Io IO = null;
    private String[] CN = null;
    private Class[] CL = null;
    private FMisc.RecStru RS = null;
    private ParseIdentifier PID = null;
    private Vector ADAPTERVEC = null;

    public XioReader(FIo.Io Io, FMisc.RecStru RS, ParseIdentifier PID) {
      if(RS == null) RS = new FMisc.RecStru();
      if(PID == null) PID = new ParseIdentifier();
      this.IO = Io;
      this.RS = RS;
      this.PID = PID;
      if(Io != null) exHeader(null);
    }

    public boolean hasMore() {
      return CN != null;
    }

    public String[] getColumnNames() {
      return CN;
    }

    public String[] getColumnTypes() {
      String[] S = new String[CN.length];
      for(int i = 0; i < S.length; i++) {
        S[i] = FMisc.getSimpleName(CL[i]);
      }
      return S;
    }

    public FMisc.Rec read() {
      if(CN == null) return null;
      String vs = IO.i("\0");
      if(vs.equals("\0")) {
        CN = null;
        exHeader(null);
        return null;
      }
      return exRec(vs);
    }

    public Vector readV() {
      if(!hasMore()) return null;
      Vector v = new Vector();
      for(;;) {
        FMisc.Rec rc = read();
        if(rc == null) return v;
        v.addElement(rc);
      }
    }

    private FMisc.Rec exRec(String vs) {
      String[] ss = FFmt.split(vs, '\t');
      FMisc.Rec rc = new FMisc.Rec();
      for(int i = 0; i < CN.length; i++) {
        Object O = FFmt.parse(ss[i], CL[i], null);
        if(O == null) {
          FSys.log.println("" + this + ".CN=" + CN[i] + " VAL=" + ss[i] + " nicht zu parsen");
        } else {
          rc.s(CN[i], O);
        }
      }
      return rc;
    }

    private void exHeader(FMisc.Rec rc) {
      CN = null;
      if(rc == null) {
        rc = new FIo.XioHeaderReader(IO).read();
      }
      if(rc == null) return;
      CN = FFmt.split(rc.gS("column-names"));
      String[] CT = null;
      String s = rc.gS("column-types");
      if(s != null) {
        CT = FFmt.split(s);
      } else {
        CT = new String[CN.length];
        for(int i = 0; i < CT.length; i++) CT[i] = "string";
      }
      CL = new Class[CN.length];
      for(int i = 0; i < CN.length; i++) {
        String n = CN[i];
        String t = CT[i];
        if(RS.getFieldStru(n) == null) {
          RS.add(new FMisc.FieldStru(n, PID.getDefault(t), n, 0));
        }
        CL[i]= RS.getFieldClass(n);
      }
    }


    //----------------- betrieb des Adapters geht von hier aus
    //----------------- Metadatenkopf kommt aus o1 oder wird aus dem Io gelesen
    public void perform(FIo.Env ENV, String s1, Object o1, Object o2) {
      this.IO = ENV.getIo();
      CN = null;
      CL = null;
      exHeader((FMisc.Rec) o1);
      ADAPTERVEC = readV();
    }

    public Vector V() {
      return ADAPTERVEC;
    }

    public FMisc.Rec R(int R) {
      try {
        return (FMisc.Rec) ADAPTERVEC.elementAt(R);
      }
      catch(Exception X) {return null;}
    }
  }

  public static class Mysql implements Xql, FIo.Executeable, FIo.Executeable2, FSys.StartableByArgs {
    private String[] ARGS = null;
    private String URL = "jdbc:mysql://127.0.0.1:3306/fdata";
    private String USER = "root";
    private String PWD = "";
    private String NAME = "no-name";
    private boolean TRACE = false;
    private ParseIdentifier PID = new ParseIdentifier();

    public void configure(String[] ARGS, FSys.Result Rc) {
      Rc.reset();
      this.ARGS = ARGS;
    }

    public void startByArgs(FSys.Result Rc) {
      Rc.reset();
      this.URL =   FSys.Args.get(ARGS, "--url", URL);
      this.USER =  FSys.Args.get(ARGS, "--user", USER);
      this.PWD =   FSys.Args.get(ARGS, "--pwd", PWD);
      this.TRACE = FSys.Args.get(ARGS, "--trace", TRACE);
    }

    // FIo.Executeable2
    public String getName() {
      return NAME;
    }

    // FIo.Executeable2
    public void setEnv(FIo.Env Env, String Name, String ArgStr, Object OBJ) {
      NAME = Name;
      //the Mysql ARGS
      String[] Args = FFmt.split(ArgStr);
      this.TRACE = FSys.Args.get(Args, "--with-trace", false);
      this.URL =   FSys.Args.get(Args, "--url",  URL);
      this.USER =  FSys.Args.get(Args, "--user", USER);
      this.PWD =   FSys.Args.get(Args, "--pwd",  PWD);
      String xqlName = FSys.Args.get(Args, "--exec-name", "sql");
      Env.registerObject(xqlName, this);
      FSys.log.println("url="+URL);
    }

    // FIo.Executeable
    public void perform(FIo.Env Env, String opName, Object v1, Object v2) {
      XqlReceiver receiver = null;
      if(v2 instanceof XqlReceiver) receiver = (XqlReceiver) v2;
      Chn my = open();
      if(v1 instanceof Vector) {
        my.qry(opName, (Vector) v1, receiver);
      } else {
        my.qry(opName, (Object[]) v1, receiver);
      }
      my.close();
    }

    // oeffnet eine neue Kommunikationsverbindung mit der uebergebenen RecStru
    public Chn open(FMisc.RecStru RS) {
      Channel my = new Channel(RS);
      my.setTrace(TRACE);
      return my;
    }

    public Chn open() {
      return open(null);
    }

    public Chn open(String url, String user, String pwd) {
      Channel my = new Channel(url, user, pwd);
      my.setTrace(TRACE);
      return my;
    }

    private class Channel implements Chn {
      private String URL, USER, PWD;
      private Connection C = null;
      private FMisc.RecStru RS = null;
      private boolean TRACE = false;

      private Channel(FMisc.RecStru RS) {
        if(RS == null) RS = new FMisc.RecStru();
        this.RS = RS;
        this.URL = Mysql.this.URL;
        this.USER = Mysql.this.USER;
        this.PWD = Mysql.this.PWD;
        setCONN();
      }

      private Channel(String URL, String USER, String PWD) {
        if(URL == null) URL = Mysql.this.URL;
        if(USER == null) USER = Mysql.this.USER;
        if(PWD == null) PWD = Mysql.this.PWD;
        this.URL = URL;
        this.USER = USER;
        this.PWD = PWD;
        this.RS = new FMisc.RecStru();
        setCONN();
      }

      private void setCONN() {
        try {
          Properties props = new Properties();
          props.setProperty("user", USER);
          props.setProperty("password", PWD);
          props.setProperty("allowMultiQueries", "true");
          C = DriverManager.getConnection(URL, props);
        } catch(Exception X) {FSys.exception(X, this);}
      }

      public void close() {
        try {
          C.close();
        } catch(Exception X) {FSys.exception(X, this);}
      }

      public void setTrace(boolean trueFalse) {
        TRACE = trueFalse;
      }

      public Object qry(String S, Vector V, My.Receiver receiver) {
        return qry(S, V.toArray(), receiver);
      }

      public Object qry(String S, Object[] A, My.Receiver receiver) {
        if(receiver != null) receiver.setColumnInfo(null, null, null);
        PreparedStatement st = null;
        try {
          Vector v1 = new Vector();
          if(A != null) {
            String S2 = S;
            S = "";
            for(int i = 0; i < A.length; i++) {
              int i1 = S2.indexOf("#");
              int i2 = S2.indexOf("?");
              i1 = i1 < 0 ? i2 : i1;
              if(i2 > 0 && i2 < i1) i1 = i2;
              if(i1 == i2) {
                S += S2.substring(0, i1 + 1);
                S2 = S2.substring(i1 + 1);
                v1.addElement(A[i]);
              } else {
                S += S2.substring(0, i1) + A[i];
                S2 = S2.substring(i1 + 1);
              }
            }
            S += S2;
          }
          if(TRACE) {
            FSys.log.println("STMT="+ S + " " + FFmt.echo(v1));
          }
          if(C.isClosed()) setCONN();
          st = C.prepareStatement(S);
          for(int i = 0; i < v1.size(); i++) {
            st.setObject(i + 1, v1.elementAt(i));
          }
          st.execute();
          if(receiver == null) {
            st.close();
            return null;
          }
          ResultSet RS = st.getResultSet();
          for(;;) {
            if(RS != null) {
              ResultSetMetaData meta  = RS.getMetaData ();
              int nCols = meta.getColumnCount();
              String names[] = new String[nCols];
              int     sqlTypes[] = new int[nCols];
              String  sqlTypeNames[] = new String[nCols];
              for(int i = 0; i < nCols; i++) {
                names[i] = meta.getColumnName(i + 1);
                sqlTypes[i] = meta.getColumnType(i + 1);
                sqlTypeNames[i] = meta.getColumnTypeName(i + 1);
              }
              receiver.setColumnInfo(names, sqlTypes, sqlTypeNames);
              while(RS.next()) {  //fehlt: konvertieren nach sqltypes
                Object row[] = new Object[names.length];
                for(int i = 0; i < names.length; i++) {
                  row[i] = RS.getObject(i + 1);
                }
                receiver.setRow(row);
              }
              RS = (st.getMoreResults()) ? st.getResultSet() : null;
              continue;
            }
            if(st.getUpdateCount() < 0) {
              st.close();
              receiver.setFinished();
              return null;
            } else {
              if(st.getMoreResults()) RS = st.getResultSet();
            }
          }
        } catch(Exception e) {
          FSys.exception(e, this);
          try { if(st != null) st.close(); } catch(Exception X) {FSys.exception(X, this);}
          if(receiver != null) receiver.setError();
          return "" + e;
        }
      }

      public Stmt newStmt(String S) {
        return new Stmt(S, this);
      }

      public void setRecStru(FMisc.RecStru RS) {
        this.RS = RS;
      }

      public FMisc.RecStru getRecStru() {
        return RS;
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      // main.gibt ein objekt vom typ XqlReader zurueck
      // main.ein Fehler gibt einen Reader ohne Daten
      public XqlReader qry(FIo.Env ENV, Stmt S) {
        PreparedStatement st = null;
        try {
          S.set(false);
          st = C.prepareStatement(S.S());
          Vector v = S.V();
          for(int i = 0; i < v.size(); i++) st.setObject(i + 1, v.elementAt(i));
          st.execute();
          return new ResultReader(st);
        }
        catch(Exception X) {
          FSys.exception(X, this);
          try { if(st != null) st.close(); } catch(Exception X2) {FSys.exception(X2, this);}
        }
        return new XioReader(null, RS, PID);
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      public FMisc.Rec insert(String T, FMisc.Rec REC, String N, String I) {
        return _insert(this, T, REC, N, I);
      }

      // main.kommuniziert ueber die vorhandenen Kommunikationsverbindungen
      public FMisc.Rec update(String T, FMisc.Rec REC, String N, Object I) {
        return _update(this, T, REC, N, I);
      }

      private class ResultReader implements XqlReader {
        private Statement ST = null;
        private ResultSet RSET = null;
        private String[] CN = null;
        private String[] TT = null;

        private ResultReader(Statement st) {
          ST = st;
          try {
            nextRSET();
            exMeta();
          }
          catch(Exception X) {
            RSET = null;
          }
        }

        // main.erhaelt info zur existenz des response-XQL_DATA
        public boolean hasMore() {
          return RSET != null;
        }

        // main.besorgt die CN des aktuellen Resultsets
        public String[] getColumnNames() {
          return CN;
        }

        // main.besorgt die Typnamen des aktuellen Resultsets
        public String[] getColumnTypes() {
          return TT;
        }

        // main.erhaelt nun nacheinander die FMisc.Rec-Events
        // main.bei R==null wurde EOF erreicht
        public FMisc.Rec read() {
          if(RSET == null) return null;
          try {
            if(!RSET.next()) {
              ST.getMoreResults();
              RSET = null;
              nextRSET();
              exMeta();
              return null;
            } else {
              return exRec();
            }
          }
          catch(Exception X) {
            FSys.exception(X, this);
          }
          return null;
        }

        // wie read, aber als Object-Array in Spaltenreihenfolge
        public Object[] readRow() {
          if(RSET == null) return null;
          try {
            if(!RSET.next()) {
              ST.getMoreResults();
              RSET = null;
              nextRSET();
              exMeta();
              return null;
            } else {
              return exRow();
            }
          }
          catch(Exception X) {
            FSys.exception(X, this);
          }
          return null;
        }

        // main.erhaelt alle restlichen Rows des aktuellen Resultsets
        // main.null wenn kein Resultset mehr vorhanden ist
        public Vector readV() {
          if(!hasMore()) return null;
          Vector V = new Vector();
          for(;;) {
            FMisc.Rec R = read();
            if(R == null) break;
            V.addElement(R);
          }
          return V;
        }

        private FMisc.Rec exRec() throws Exception {
          FMisc.Rec rec = new FMisc.Rec();
          for(int i=0; i < CN.length; i++) {
            Object O = convert(RSET.getObject(i+1));
            if(O != null) rec.s(CN[i], O);
          }
          return rec;
        }

        private Object[] exRow() throws Exception {
          Object[] row = new Object[CN.length];
          for(int i = 0; i < CN.length; i++) {
            row[i] = RSET.getObject(i + 1);
          }
          return row;
        }

        // byte-arrays werden zu Strings
        private Object convert(Object O) {
          if(O instanceof byte[]) O = new String((byte[])O);
          return O;
        }

        private void exMeta() throws Exception {
          if(RSET == null) return;
          ResultSetMetaData rsmd = RSET.getMetaData();
          int nCols = rsmd.getColumnCount();
          CN = new String[nCols];
          TT = new String[nCols];
          for(int i = 0; i < nCols; i++) {
            CN[i] = rsmd.getColumnName(i + 1);
            TT[i] = rsmd.getColumnTypeName(i + 1);
            if(RS.getFieldStru(CN[i]) == null) {
              String typeName = rsmd.getColumnTypeName(i + 1);
              Object O = PID.getDefault(typeName);
              RS.add(new FMisc.FieldStru(CN[i], O, CN[i], 0));
            }
          }
        }

        // main.nach dem letzten Resultset wird das Statement geschlossen
        private void nextRSET() throws Exception {
          while(ST.getUpdateCount() >= 0) ST.getMoreResults();
          RSET = ST.getResultSet();
          if(RSET == null) ST.close();
        }
      }
    }

  }

  public interface XqlReceiver extends My.Receiver {}

  public interface XqlReader {
    boolean hasMore();

    FMisc.Rec read();

    Vector readV();

    String[] getColumnNames();
  }

  public interface Chn {
    Stmt newStmt(String S);

    void close();

    XqlReader qry(FIo.Env ENV, Stmt S);

    void setRecStru(FMisc.RecStru RS);

    FMisc.RecStru getRecStru();

    Object qry(String S, Object[] A, My.Receiver receiver);

    Object qry(String S, Vector V, My.Receiver receiver);

    void setTrace(boolean trueFalse);

    FMisc.Rec insert(String T, FMisc.Rec REC, String N, String I);

    FMisc.Rec update(String T, FMisc.Rec REC, String N, Object I);
  }

  public interface Xql {
    Chn open(FMisc.RecStru RS);

    Chn open();

    Chn open(String url, String user, String pwd);
  }

}
