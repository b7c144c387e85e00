package frank.net;

import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FIpc;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.net.Socket;
import java.util.Vector;

public class FMask
/**
* FVterm : Keyboard Definitionen
*/
implements FVterm.KbdDefines , FSys.Errno
 {

public static class PcEmu
/**
* Running this class to start FMask.PcEmu
* <p/><b>configure(String[] args)</b>
* <ul><p>--port die Portnummer: Default 1255</ul>
* <p/>In run() wird mit FTcp.Server accept auf den connect gewartet.
* Danach wird run() in einem neuen Thread wieder gestartet, der connected SOCKET wird gemappt
* und VT100 dargestellt.
*/
implements FSys.StartableByArgs , Runnable , FVterm.MaskOutStream {

private String[] ARGS =null;

FTcp.Server SS =null;

private VT100Reader MR =null;

private Vector VC =new Vector();

public void configure(String[] args , FSys.Result erg) {
 erg.reset();

 ARGS =args;
}

public void startByArgs(FSys.Result erg) {
 erg.reset();

 int port =FSys.Args.get(ARGS , "--port" , 1255);

 String mrname =FSys.Args.get(ARGS , "--mask-reader" , "MASKREADER");
 MR =(VT100Reader) FSys.RunEnv.getDefaultRunEnv().getSysObjObject(mrname);

 MR.setMaskOutStream(this);
 SS =new FTcp.Server(port);
 new Thread(this).start();
}

//*****************************************************************************
// MaskOutStream
//*****************************************************************************

public boolean write(FVterm.Mask m , FSys.Result erg) {
 writeMask(m , erg);
 erg.reset();
 return true;
}

//*****************************************************************************
// local methods, also synchronized
//*****************************************************************************

private synchronized void addOM(FPcIo.MaskOutTelnet4 tcp)
{
 VC.addElement(tcp);
 FSys.log.println("VC.size=" + VC.size());
}

private synchronized void removeOM(FPcIo.MaskOutTelnet4 tcp)
{
 VC.removeElement(tcp);
 FSys.log.println("VC.size=" + VC.size());
}

private synchronized void writeMask(FVterm.Mask m , FSys.Result erg)
{
 for (int i =0; i < VC.size(); i++) ((FPcIo.MaskOutTelnet4) VC.elementAt(i)).write(m , erg);
}

//*****************************************************************************
// run() per own client socket
//*****************************************************************************

public void run() {
 FSys.Result erg =new FSys.Result();
 int[] iBB =new int[3];

 // this thread is parent and wait to next connect
 Socket sh =SS.accept(erg);
 if (sh == null) {
  FSys.err.println("" + this + " accept failed - stop");
  return;
 }
 new Thread(this).start();

 // only the next loop is running per own socket
 FTcp.Client tcp =new FTcp.Client(sh);
 FPcIo.KbdInTcp ki =new FPcIo.KbdInTcp(tcp);
 FPcIo.MaskOutTelnet4 mo =new FPcIo.MaskOutTelnet4(tcp);
 addOM(mo);

 for (;;) {
  if (ki.read(iBB , erg) != 1) break;
  MR.write(iBB[0]);
 }

 removeOM(mo);
}
}

public static class MaskTelnetServer
/**
* Running this class to start FMask.MaskTelnetServer
* <p/><b>configure(String[] args)</b>
* <ul><p>--port die Portnummer: Default 1155
* <p/>Andere kann mit dem parameter --mask-reader gesetzt werden und läuft standardmäßig unter port 1155
* <p/>
* <p/>Mit dem Parameter --with-echo wird die LineInputStream als CLIENT() deklariert, d.h. es wird geechot
* <p/>
* <p/>mit --timeout <sekunden> wird der timeout gesetzt, wenn auf die Maske gewartet wird
* <p/>
* differnet then a telnet server action only with CR LF and not using CR NULL.
*/
implements FSys.StartableByArgs , Runnable {

private String[] ARGS =null;

FTcp.Server SS =null;

private VT100Reader MR =null;

private Thread CTH =null;

private boolean WITH_ECHO =false;

private int TIMEOUT =(60) * 1000;  // timeout 60 sec

public void configure(String[] args , FSys.Result erg) {
 erg.reset();

 ARGS =args;
}

public void startByArgs(FSys.Result erg) {
 erg.reset();

 int port =FSys.Args.get(ARGS , "--port" , 1155);

 String mrname =FSys.Args.get(ARGS , "--mask-reader" , "MASKREADER");
 WITH_ECHO =FSys.Args.get(ARGS , "--with-echo" , false);
 TIMEOUT =FSys.Args.get(ARGS , "--timeout" , 60) * 1000;
 MR =(VT100Reader) FSys.RunEnv.getDefaultRunEnv().getSysObjObject(mrname);

 SS =new FTcp.Server(port);
 new Thread(this).start();
}

//*****************************************************************************
// local CTH methods, also synchronized
//*****************************************************************************

private synchronized boolean setCTH()
{
 Thread th =Thread.currentThread();
 if ((CTH != null) && (CTH != th)) return false;
 CTH =th;
 return true;
}

private synchronized void clrCTH()
{
 Thread th =Thread.currentThread();
 if ((CTH == null) || (CTH == th)) CTH =null;
}

//*****************************************************************************
// run() per own client socket
//*****************************************************************************

public void run() {
 FSys.Result erg =new FSys.Result();

 // this thread is parent and wait to next connect
 Socket sh =SS.accept(erg);
 if (sh == null) {
  FSys.err.println("" + this + " accept failed - stop");
  return;
 }
 new Thread(this).start();

 // only the next loop is running per own socket
 FTcp.Client tcp =new FTcp.Client(sh);
 FTcp.Client os =(WITH_ECHO)? tcp : null;
 FIo.LineInputStream isLtg =new FIo.LineInputStream(tcp , os);

 String line;
 writeLTG(tcp , erg);

 for (;;) {
  if ((line =isLtg.readString(erg)) == null) break;

  if (line.equals(":S")) {
   writeLTG(tcp , erg);
   continue;
  }

  if (!setCTH()) {
   writeln(tcp , ":E:B:busy" , erg);
   continue;
  }

  if (line.equals(":D")) {
   MR.clear();
   continue;
  }

  if (line.equals(":W")) {
   FVterm.Mask m =waitMask(TIMEOUT , erg);
   if (m != null) {
    writeMASK(tcp , m , erg.ERRSTR() , erg);
   } else {
    switch (erg.ERRNO()) {
     case E_TIMEOUT:
      writeln(tcp , ":E:T:timeout" , erg);
      break;
     default:
      writeLTG(tcp , erg);
    }
   }

   continue;
  }

  if (line.startsWith("+T:")) {
   MR.write(line.substring(3));
   continue;
  }

  if (line.startsWith("+#:")) {
   int i =FSys.Fmt.parse(line.substring(3) , -1);
   if (i != -1) MR.write(i);
   continue;
  }

  writeln(tcp , ":E:U:command unknown" , erg);
 }

 clrCTH();
}

private boolean write(FIo.OutStream os , String s , FSys.Result erg) {
 return FIo.write(os , s , erg);
}

private boolean writeln(FIo.OutStream os , String s , FSys.Result erg) {
 write(os , s , erg);
 return write(os , "\r\n" , erg);
}

private boolean writeLTG(FIo.OutStream os , FSys.Result erg) {
 if (MR.getLTG()) writeln(os , ":S:1" , erg);
 else writeln(os , ":S:0" , erg);

 return true;
}

private boolean writeMASK(FIo.OutStream os , FVterm.Mask m , String s , FSys.Result erg) {
 writeln(os , "+X:" + m.CURS_X , erg);
 writeln(os , "+Y:" + m.CURS_Y , erg);
 writeln(os , "+B:" + s , erg);
 for (int i =0; i < m.BB.length; i++) {
  write(os , "+T:" , erg);
  os.write(m.BB[i] , 0 , m.BB[i].length , erg);
  writeln(os , "" , erg);
 }
 writeln(os , ":F:" , erg);

 return true;
}

private FVterm.Mask waitMask(int timeout , FSys.Result erg)
{
 MR.read(1 , true , erg);
 if (!MR.writeToken()) return null;

 return MR.read(timeout , false , erg);
}
}

public static class VT100Reader
/**
* ***************************************************************
* This class implement the Main Thread with the MaskReader Methode
* (conecting the Bit Reader with FVterm.Term)
* ***************************************************************
* <p/>This class define only 1 public Thread, all input to FVterm.Term.getMask() runs in this Thread
* <p/>If, called Synchronized, this ProgramPart can be not asynchron running
*/
implements FSys.StartableByArgs , Runnable
 {

private String[] ARGS =null;

private FTcp.Client TCP =null;

private FTelnet TELNET =null;

private FVt100.IO VT100 =null;

private FVterm.Term TERM =null;

private FIpc.Semaphore SEM =null;

private FVterm.MaskOutStream OM =null;

private Token TOKEN =null;

private boolean LTG =false;

private boolean CONNECT =true;  // connect once at start, later again only with --autoconnect

public VT100Reader() {
}

public void configure(String[] args , FSys.Result erg) {
 erg.reset();

 ARGS =args;
}

public void startByArgs(FSys.Result erg) {
 erg.reset();

 TCP =new FTcp.Client();
 TELNET =new FTelnet(TCP , TCP);
 VT100 =new FVt100.IO(TELNET , TELNET);
 TERM =new FVterm.Term();
 SEM =new FIpc.Semaphore(3);
 TOKEN =new Token();

 new Thread(this).start();
}

public void setMaskOutStream(FVterm.MaskOutStream om) {
 OM =om;
}

public boolean write(int i) {
 int[] iBB =new int[3];
 FSys.Result erg =new FSys.Result();

 iBB[0] =i;

 return VT100.write(iBB , erg);
}

public boolean write(String s) {
 byte[] bBB =s.getBytes();

 for (int i =0; i < bBB.length; i++) {
  if (!write(FFmt.ubyte(bBB[i]))) return false;
 }

 return true;
}

public void clear() {
 TCP.clear();
}

public FVterm.Mask read(int timeout , boolean sTimeout , FSys.Result erg) {
 erg.reset();
 if (!LTG) {
  erg.set(E_STATUS , "FVterm.Mask read" , this);
  return null;
 }

 FVterm.Mask m =null;

 switch (SEM.sleep(timeout , sTimeout)) {
  case 0:
   m =TERM.getCopy();
   break;
  case 1:
   m =TERM.getCopy();
   erg.set(E_NONE , "BEL" , this);
   break;
  case 2:
   erg.set(E_STATUS , "STATUS changed MaskReader" , this);
   break;
  default:
   erg.set(E_TIMEOUT , "TIMEOUT MaskReader" , this);
 }

 return m;
}

public boolean writeToken() {
 TOKEN.reset();
 SEM.clearEvent(0);
 SEM.clearEvent(1);
 if (!LTG) return false;

 // token: 3 keys up, 3 keys down
 write(FVK_UP);
 write(FVK_UP);
 write(FVK_UP);
 write(FVK_DOWN);
 write(FVK_DOWN);
 return write(FVK_DOWN);
}

public boolean getLTG() {
 return LTG;
}

public void run() {
 FSys.log.println("start VT100Reader()");

 while (true) {
  runCONNECT();
  runDATA();
 }
}

private void runCONNECT() {
 FSys.log.println("willCONNECT VT100Reader()");

 setLTG(false);
 String IP =FSys.Args.get(ARGS , "--ip" , "127.0.0.1");
 int PORT =FSys.Args.get(ARGS , "--port" , 23);
 boolean AUTOCONNECT =FSys.Args.get(ARGS , "--autoconnect" , false);

 while (!AUTOCONNECT && !CONNECT || !TCP.open(IP , PORT)) {
  FSys.sleep(5000);
 }
 CONNECT =false;
}

private void runDATA() {
 FSys.log.println("runDATA VT100Reader()");

 FSys.Result erg =new FSys.Result();
 int[] iBB =new int[3];

 setLTG(true);
 while (VT100.read(iBB , erg) == 1) {
  boolean BEL =TERM.setData(iBB[0] , iBB[1] , iBB[2]);
  TERM.getBB(iBB);

  if (TOKEN.set(iBB[0] , iBB[1] , BEL)) {
   TOKEN.reset();
   SEM.wakeup((BEL)? 1 : 0);
  }

  if ((TCP.available() == 0) && (OM != null)) {
   FVterm.Mask m =TERM.getCopy();
   OM.write(m , erg);
  }
 }
}

private void setLTG(boolean ltg) {
 FSys.log.println("MaskReader.status=" + ltg);
 if (!ltg) LTG =ltg;
 TELNET.reset();
 VT100.reset();
 TERM.setStatus(ltg);
 LTG =ltg;
 SEM.wakeup(2);
}
}  // VT100Reader

public static class Token {

private int TOKEN_STATUS =0;  // 0 = STOP
// 1 = START
// 2 = 1.up1
// 3 = 2.up1
// 4 = 3.up1
// 5 = TOKEN POS
// 6 = wake up TOKEN
// 7 =idle

private boolean LASTBEL =false;

private int CURS_X =0;

private int CURS_Y =0;

public void reset() {
 TOKEN_STATUS =0;
 LASTBEL =false;
}

public boolean set(int x , int y , boolean bel) {
 if (bel) {  // Token setzen
  if (LASTBEL) TOKEN_STATUS++;
  else TOKEN_STATUS =1;
  LASTBEL =true;
 } else {
  if (LASTBEL) TOKEN_STATUS =0;
  LASTBEL =false;
  setTokenStatus(CURS_X , CURS_Y , x , y);
 }

 CURS_X =x;
 CURS_Y =y;

 return (TOKEN_STATUS == 6);
}

private int setTokenStatus(int oldx , int oldy , int x , int y) {
 if ((x - oldx) != 0) {
  TOKEN_STATUS =0;
  return TOKEN_STATUS;
 }

 switch (TOKEN_STATUS) {
  case 0:
  case 1:
  case 2:
   if (--oldy < 0) oldy =23;
   if (oldy == y) TOKEN_STATUS++;
   break;
  case 3:
  case 4:
  case 5:
   if (++oldy > 23) oldy =0;
   if (oldy == y) TOKEN_STATUS++;
   break;
  case 7:
   break;
  default:
   TOKEN_STATUS =0;
 }

 return TOKEN_STATUS;
}
}  // Token

public static class HostMaske extends Object {

public String MM[] =null;

public int X =0;

public int Y =0;

public boolean BEL =false;

public HostMaske() {
}

public HostMaske(String[] MM) {
 this.MM =MM;
}
 
public HostMaske(Vector v) {
 MM =new String[v.size()];
 for (int x =0; x < MM.length; x++) MM[x] =(String) v.elementAt(x);
}

public HostMaske(Vector v , boolean binary) {
 MM =new String[v.size()];
 if (binary) {
  for (int x =0; x < MM.length; x++) MM[x] =new String((byte[]) v.elementAt(x));
 } else {
  for (int x =0; x < MM.length; x++) MM[x] =(String) v.elementAt(x);
 }
}

public HostMaske(FVterm.Mask m) {
 if (m != null) {
  MM =new String[m.BB.length];
  for (int i =0; i < MM.length; i++) MM[i] =new String(m.BB[i]);
  X =m.CURS_X;
  Y =m.CURS_Y;
  BEL =m.STATUS;
 }
}

/** reset all values
 *
 */
public void reset() {
 MM =null;
 Y =0;
 X =0;
 BEL =false;
}

/**
* expand all lines at right side with spaces to maxWidth,
* the count maxY of the lines parameter maxY
*/
public void expand(int maxWidth , int maxY) {
 if (MM == null) {
  if (maxY < 0) maxY =1;
  if (maxWidth < 0) maxWidth =0;
  MM =new String[maxY];
  for (int y =0; y < maxY; y++) MM[y] =FFmt.fill("" , ' ' , maxWidth);
  return;
 }

 if (maxY > MM.length) {
  String oldHM[] =MM;
  MM =new String[maxY];
  for (int y =0; y < maxY; y++) {
   if (y < oldHM.length) MM[y] =oldHM[y];
   else MM[y] ="";
  }
 }

 if (maxWidth < 0) return;
 for (int y =0; y < MM.length; y++) {
  if (MM[y].length() < maxWidth) {
   MM[y] =FFmt.expand(MM[y] , ' ' , maxWidth);
  }
 }
}

/**
* see function expand(int maxWidht, int maxY), expanded to
* the maximal witdh and count of lines
*/
public void expand() {
 try {
  int maxy =MM.length;
  int maxWidth =0;
  for (int y =0; y < maxy; y++) {
   if (MM[y].length() > maxWidth) maxWidth =MM[y].length();
  }
  expand(maxWidth , maxy);
 } catch (Exception e) {
 }
}

/**
* show the HostMaske with X, Y and a column ruler
*/
public String toString() {
 if (MM == null) return "HostMaske undefined\r\n";

 String s ="HostMaske.X=" + X + " Y=" + Y + "\r\n";
 s +="  >0....5....1....5....2....5....3....5....4....5....5....5....6....5....7....5....\r\n";
 for (int n =0; n < MM.length; n++) {
  s +=FFmt.fill(' ' , "" + n , 2) + ">" + MM[n] + "<\r\n";
 }
 return s;
}

/**
* make a HostMaske and show this (with toString())
*/
public static void show(String mm[]) {
 HostMaske m =new HostMaske(mm);
 FSys.log.println(m.toString());
}

/**
* return true, is MM is not null
*/
public boolean OK() {
 return (MM != null);
}

/**
* replace a part of maintext with a inserting text like a MACRO.
* if the maintext is shorter to proceeded, will expand with blanks
* and if the length of the inserting text is short to inserting length,
* at the right side will expand with blanks
*
* @param maintext  string to replace in
* @param pos start pos to inserting
* @param text text to inserting
* @param len length to be discreaded
*/
public static String replace(String maintext , int pos , String text , int len) {
 String expand =FFmt.fill("" , ' ' , pos + len);

 if (maintext.length() < pos + len) maintext =(maintext + expand).substring(0 , pos + len);
 text =(text + expand).substring(0 , len);

 return maintext.substring(0 , pos) + text + maintext.substring(pos + len);
}

/**
* use the replace method without a input text length parameter
*/
public static String replace(String maintext , int pos , String text) {
 return replace(maintext , pos , text , text.length());
}

/**
* compare this HostMaske with a MaskDefiner, if the structure to MM[][]
* is equal, return true. wildcards not imlemented
*/
public boolean isMASK(MaskDefiner mmDef) {
 if (mmDef == null) return false;

 String mask =mmDef.get("contains" , null);  // Prüfe, ob Token auf der HostMaske vorhanden sind
 if (mask != null) {
  String words[] =FSys.Args.convert(mask);
  if (words.length < 1) return false;
  for (int r =0; r < words.length; r++) {
   if (!contains(words[r])) return false;
  }
 }

 mask =mmDef.get("contains-row" , null);  // Prüfe, ob Zeile mm XY vorhanden
 if (mask != null) {
  String words[] =FSys.Args.convert(mask);
  if (words.length < 1) return false;

  Point p =new Point();
  if (!pointOf(p , words[0] , null , null)) return false;

  String mm[] =FSys.Args.convert(MM[p.Y].substring(p.X));
  if (mm.length < words.length) return false;
  for (int r =0; r < words.length; r++) {
   if (!words[r].equals(mm[r])) return false;
  }
 }

 return true;
}

/**
* compare the text on the current cursor position with a string.
* a subString, the length as the string parameter left from the current cursor
* to compared with the param string, without blanks, and return with result
*/
public boolean isXafter(String name) {
 if (MM == null) return false;
 if (!MM[Y].substring(0 , X).trim().endsWith(name.trim())) return false;
 return true;
}

/**
* compare the text on ony y-1 position with a string.
* a subString, the length as the string parameter left from the current cursor
* to compared with the param string and more over to param 3 witch the length
* if param is set, so it is used as length
*/
public boolean isYunder(String name , int len) {
 if (len < 1) len =name.length();
 if (MM == null) return false;
 if (Y < 1) return false;
 String mm =MM[Y - 1];
 if ((X + len) > mm.length()) return false;
 if (mm.substring(X , X + len).indexOf(name) < 0) return false;

 return true;
}

/**
* compare the current x-cursor position with a x parameter and return result
*/
public boolean isX(int x) {
 if (MM != null) return (X == x);
 return false;
}

/**
* compare the current y-cursor position with a y parameter and return result
*/
public boolean isY(int y) {
 if (MM != null) return (Y == y);
 return false;
}

/**
* compare the current xy-cursor position with xy parameter and return result
*/
public boolean isXY(int x , int y) {
 if (MM != null) return (X == x) && (Y == y);
 return false;
}

/**
* return true, if talker have send a BEL to host
*/
public boolean isBEL() {
 return BEL;
}

/**
* a string searched only with indexOf(String) on 1 row, witch row is the param
*/
public boolean contains(String name , int y) {
 if (MM == null) return false;
 if ((y < 0) || (y >= MM.length)) return false;
 int r =MM[y].indexOf(name);
 if (r < 0) return false;
 return true;
}

/**
* a string searched on all rows of the MM[]-Array, only indexOf(String)
*/
public boolean contains(String name) {
 if (MM != null) {
  for (int y =0; y < MM.length; y++) {
   if (contains(name , y)) return true;
  }
 }
 return false;
}

/**
* the words of name must follow in the row where the first word is found
*/
public boolean containsRow(String name) {
 String mm[];
 try {
  mm =FSys.Args.convert(name);
  Point p =new Point();
  if (!pointOf(p , mm[0] , null , null)) return false;

  String row[] =FSys.Args.convert(MM[p.Y].substring(p.X));
  for (int r =0; r < mm.length; r++) {
   if (!mm[r].equals(row[r])) return false;
  }
  return true;
 } catch (Exception e) {
  return false;
 }
}

/**
* every word of name must be found with contains()
*/
public boolean containsAll(String name) {
 String mm[];
 try {
  mm =FSys.Args.convert(name);
  for (int r =0; r < mm.length; r++) {
   if (!contains(mm[r])) return false;
  }
  return true;
 } catch (Exception e) {
  return false;
 }
}

/**
* a string searched on the MM[]-Array, pointOf(point result,string name,point startXY,point stopXY)
*/
public boolean pointOf(Point p , String name , Point start , Point stop) {
 if (MM == null) return false;
 int startx =0;
 int starty =0;
 int stopx;
 int stopy =MM.length;
 int namelen =name.length();

 stopx =MM[stopy - 1].length();

 if (start != null) {
  startx =start.X;
  starty =start.Y;
 }

 if (stop != null) {
  stopx =stop.X;
  stopy =stop.Y;
 }

 for (int y =starty; y < stopy; y++) {
  int n =MM[y].indexOf(name , startx);
  if ((n >= 0) && ((n + namelen) <= stopx)) {
   p.set(n , y);
   return true;
  }
 }

 return false;
}

/**
* a string searched on the row of the start point only with indexOf(String), the found position is set in p
*/
public boolean pointOf(Point p , String name , Point stop) {
 return pointOf(p , name , stop , new Point(MM[stop.Y].length() , stop.Y + 1));
}

/**
* from the current cursor position search with constant x the string mp parameter in MM[] and
* return the string parameter idx from param1 + param2.len as index toward array, default in param3
*/
public String argOf(Point p , String mp , int idx , String def) {
 String mm[] =FSys.Args.convert(MM[p.Y].substring(p.X + mp.length()));
 if ((mm != null) && (idx < mm.length)) def =mm[idx];

 return def;
}

/**
* from the current cursor position search with variable x the string mp parameter in MM[] and
* return the string parameter idx from param1+param2.len as index toward array, default in param3
*/
public int argOf(Point p , String mp , int idx , int def) {
 String mm =argOf(p , mp , idx , null);

 return FFmt.parse(mm , def);
}

public int getNoBlankPos(String line , int x , int step) {
 try {
  if (line.charAt(x) == ' ') return -1;
  int len =line.length();

  int y =x;
  while ((x >= 0) && (x < len)) {
   if (line.charAt(x) == ' ') return y;
   y =x;
   x +=step;
  }

  return y;
 } catch (Exception e) {
 }

 return -1;
}

/**
* function extract
*/
public String extract(int line , int cursor , int len , String def) {
 try {
  return MM[line].substring(cursor , cursor + len).trim();
 } catch (Exception e) {
 }

 return def;
}

/**
* function extract
*/
public String extract(int line , int cursor , String def) {
 try {
  int x =getNoBlankPos(MM[line] , cursor , -1);
  if (x < 0) return def;
  int y =getNoBlankPos(MM[line] , cursor , 1);
  if (y < 0) return def;
  return MM[line].substring(x , y + 1);
 } catch (Exception e) {
 }

 return def;
}

/**
* function extract
*/
public int extract(int line , int cursor , int len , int def) {
 String mm =extract(line , cursor , len , null);

 return FSys.Fmt.parse(mm , def);
}

/**
* function extract
*/
public int extract(int line , int cursor , int def) {
 String mm =extract(line , cursor , null);

 return FSys.Fmt.parse(mm , def);
}

/**
* function extract
*/
public double extractDE(int line , int cursor , int len , double def) {
 String mm =extract(line , cursor , len , null);

 return FFmt.DE.parse(mm , def);
}

/**
* function extract
*/
public double extractDE(int line , int cursor , double def) {
 String mm =extract(line , cursor , null);

 return FFmt.DE.parse(mm , def);
}

/**
* function extract
*/
public String extract(String prefix , int idx , String def) {
 Point p =new Point();
 if (!pointOf(p , prefix , null , null)) return def;

 FSys.log.println("FMask.2.contains testen");
 return argOf(p , prefix , idx , def);
}

/**
* function extract
*/
public int extract(String prefix , int idx , int def) {
 String mm =extract(prefix , idx , "");

 return FFmt.parse(mm , def);
}

/**
* function extract
*/
public double extractDE(String prefix , int idx , double def) {
 String mm =extract(prefix , idx , "");

 return FFmt.DE.parse(mm , def);
}

private String TOKEN =" \r\n";

private String BLK[][] =null;

private int BLKX =0;

private int BLKY =0;

private FSys.Result BLKERG =null;

public void blkSetToken(String s) {
 TOKEN =s;
}

public void blkCreate() {
 BLK =new String[MM.length][];

 for (int y =0; y < MM.length; y++) {
  BLK[y] =FSys.Args.convert(MM[y] , TOKEN);
 }

 BLKY =0;
 BLKX =0;
 BLKERG =new FSys.Result();
}

public void blkReset() {
 BLKY =0;
 BLKX =0;
 BLKERG.reset();
}

public FSys.Result blkERG() {
 return BLKERG;
}

public int blkY() {
 return BLKY;
}

public void blkFind(String def) {
 if (!BLKERG.OK()) return;
 int searchx =BLKX;

 int y;
 int x;

 for (y =BLKY; y < BLK.length; y++) {
  for (x =searchx; x < BLK[y].length; x++) {
   if (def.equals(BLK[y][x])) {
    BLKX =x;
    BLKY =y;
    return;
   }
  }
  searchx =0;
 }

 BLKERG.set(E_NOTFOUND , null , null);
}

public void blkMoveX(int dx) {
 if (!BLKERG.OK()) return;
 if ((dx > 0) && ((BLKX + dx) < BLK[BLKY].length)) {
  BLKX +=dx;
  return;
 }
 if ((dx < 0) && (-dx <= BLKX)) {
  BLKX +=dx;
  return;
 }

 BLKERG.set(E_NOTFOUND , null , null);
}

public String blkGet(String def) {
 if (!BLKERG.OK()) return def;
 return BLK[BLKY][BLKX];
}

public int blkGet(int def) {
 String s =blkGet((String) null);
 return FFmt.parse(s , def);
}

}  // HostMaske

public static class MaskDefiner extends java.util.Hashtable
/**
* schreibe mir ein text mit zeilenumbruch hinein, z.B. Menue.def.txt,
* jeder zweite Wert ist der Schlüssel, auf den dann zugegriffen wird.
*/
implements FSys.StartableByArgs
 {

private String[] ARGS =null;

public static MaskDefiner newMD(String maskFile) {
 MaskDefiner m =new MaskDefiner();
 m.setFromFile(maskFile);
 return m;
}

public static MaskDefiner getOBJ(String name) {
 return (MaskDefiner) FSys.OBJ(name);
}

public void configure(String[] args , FSys.Result erg) {
 erg.reset();

 ARGS =args;
}

public void startByArgs(FSys.Result erg) {
 erg.reset();

 String maskDir =FSys.Args.get(ARGS , "--dir" , "maskdef");
 maskDir =FMisc.getAbsolutePath(maskDir , true);

 setFromDir(maskDir);
}

public void setFromDir(String dir) {
 String[] files =FIo.list(dir);
 if (files == null) {
  FSys.err.println("MaskDefiner.setFromDir.dir " + dir + " not found");
  return;
 }

 for (int i =0; i < files.length; i++) {
  String fname =files[i];
  if (fname.endsWith(".def")) {
   MaskDefiner m =new MaskDefiner();
   m.setFromFile(dir + "/" + fname);
   set(fname.substring(0 , fname.length() - 4) , m);
  }
 }
}

public void setFromFile(String maskFile) {
 Vector v =FIo.readFile(maskFile , null);
 if (v == null) {
  FSys.err.println("MaskDefiner.setFromFile.file " + maskFile + " not found");
  return;
 }

 String key =null;
 int i =0;
 while (i < (v.size() - 1)) {
  key =(String) v.elementAt(i++);
  set(key , (String) v.elementAt(i++));
 } 
}

public void set(String k , String v) {
 put(k , v);
}

public void set(String k , MaskDefiner v) {
 put(k , v);
}

public String get(String k , String def) {
 String s =(String) get(k);
 if (s == null) return def;
 return s;
}

public int get(String k , int def) {
 String s =get(k , "");

 return FFmt.parse(s , def);
}

public String TEXT(String k) {
 return get(k , k);
}

public MaskDefiner getMD(String k) {
 return (MaskDefiner) get(k);
}
}  // MaskDefiner

public static class Point {

public int X =0;

public int Y =0;

public Point() {
}

public Point(int x , int y) {
 X =x;
 Y =y;
}

public boolean eq(Point p) {
 return (p.X == X) && (p.Y == Y);
}

public void set(int x , int y) {
 X =x;
 Y =y;
}

public String toString() {
 return "p.X=" + X + " Y=" + Y;
}
}  // Point

public static class MaskTelnetClient {

private String IP =null;

private int PORT =0;

private FTcp.Client TCP =null;

private FIo.LineInputStream II =null;

private FSys.Result ERG =new FSys.Result();

public MaskTelnetClient(String ip , int port) {
 IP =ip;
 PORT =port;
 TCP =new FTcp.Client();
 II =new FIo.LineInputStream(TCP , null);
}

public boolean write(int i) {
 return _writeln("+#:" + i);
}

public boolean write(String s) {
 return _writeln("+T:" + s);
}

public boolean write(String s , int len) {
 s =FFmt.fill(s , ' ' , len).substring(0 , len);

 return write(s);
}

public boolean clearHost() {
 return _writeln(":D");
}

public FVterm.Mask waitMask() {
 Vector v =new Vector();
 byte[] bbb;

 if (!_writeln(":W")) return null;

 while (true) {
  if ((bbb =_read()) == null) {
   return null;
  }

  if (bbb[0] == (byte) ':') break;

  v.addElement(bbb);
 }

 int size =v.size();
 if (size < 4) return null;

 String lines[] =new String[3];
 for (int i =0; i < lines.length; i++) {
  lines[i] =new String((byte[]) v.elementAt(i));
 }

 if (!lines[0].startsWith("+X:")) return null;
 if (!lines[1].startsWith("+Y:")) return null;
 if (!lines[2].startsWith("+B:")) return null;

 int x =FSys.Fmt.parse(lines[0].substring(3) , -1);
 int y =FSys.Fmt.parse(lines[1].substring(3) , -1);
 boolean bel =lines[2].equals("+B:BEL");

 if ((x < 0) || (y < 0)) return null;

 int len =-1;
 int i;

 for (i =3; i < size; i++) {
  bbb =(byte[]) v.elementAt(i);
  if (len < 0) {
   len =bbb.length;
   if (len < 4) return null;
  } else {
   if (bbb.length != len) return null;
  }
  lines[0] =new String(bbb , 0 , 3);
  if (!lines[0].equals("+T:")) return null;
 }

 FVterm.Mask ms =new FVterm.Mask(len - 3 , size - 3 , x , y , bel);
 for (i =0; i < (size - 3); i++) {
  System.arraycopy((byte[]) v.elementAt(i + 3) , 3 , ms.BB[i] , 0 , len - 3);
 }
 return ms;
}

public HostMaske waitHostMaske() {
 return new HostMaske(waitMask());
}

public String getState() {
 byte[] bb;

 if (TCP.getState()) {
  if (!_writeln(":S")) return null;
 } else {
  if (!TCP.call(IP , PORT)) return null;
 }

 if ((bb =_read()) == null) {
  return null;
 }

 return new String(bb);
}

public void clear() {
 TCP.clear();
}

private boolean _write(String s) {
 return FIo.write(TCP , s , ERG);
}

private boolean _writeln(String s) {
 if (_write(s)) {
  return _write("\r\n");
 }

 return false;
}

private byte[] _read() {
 return II.read(ERG);
}

private int reterr(int errno , String errstr) {
 ERG.set(errno , errstr , null);
 return errno;
}
}  // MaskTelnetClient

}  // FMask
