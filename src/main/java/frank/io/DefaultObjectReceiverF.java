/*
 * Routes objects pushed through receiveObject or write according to how the receiver was built: to
 * an OutputStream, to a reflected one-argument method, or into an in-memory store. The store is
 * read back with getObject, getVector, size or getBytes. The FINI marker ends a stream and
 * notifies the optional FINI listener, as does close, and after close every further object is
 * refused with an IOException.
 */
package frank.io;

import frank.sys.FFmt;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

public 

class DefaultObjectReceiverF implements ObjectReceiverF, OutputStreamF
{

/**
 * OR records that a first object has arrived; O holds that object, and V is created only when a
 * second one comes.
 */
private boolean OR = false; 
private Object O  = null;
private Vector V  = null;

private Object RES = null;

private boolean AS_UNIX = false;

private Object RXO = null;
private Method RXM = null;
private Object []OO = null;

private OutputStream OOO = null;

private Object FL = null;
private String FMN = null; // Method name for FINI listener

private boolean CLOSED = false;

/****************************************************************
*
****************************************************************/

public
DefaultObjectReceiverF
(
)
 { }

/****************************************************************
*
****************************************************************/

public
DefaultObjectReceiverF
(
OutputStream OOO
)
 { this.OOO = OOO; }

/****************************************************************
*
****************************************************************/

public
DefaultObjectReceiverF
(
OutputStream OOO
,Object  FL
,String  FMN
)
 {
 this.OOO  = OOO;
 this.FL  = FL;
 this.FMN  = FMN;
 }

/***********************************************************
*
***********************************************************/

public
DefaultObjectReceiverF
(
Object RXO
,Method RXM
)
 {
 this.RXO = RXO;
 this.RXM = RXM;
 this.OO = new Object[1];
 }

/***********************************************************
*
***********************************************************/

public
DefaultObjectReceiverF
(
Object RXO
,String RXMN
)
 {
 // getMethod finds only a public method taking exactly one Object; if the lookup fails, the error
 // goes to FSys.exception and RXM stays null, so the receiver falls back to collecting.
 try
  {
  Class PR[] = new Class[1];
  PR[0] = Object.class;
  this.RXO = RXO;
  this.OO = new Object[1];
  this.RXM = RXO.getClass().getMethod(RXMN, PR);
  }
 catch(Exception e){FSys.exception(e, this);}
 }

/****************************************************************
*
****************************************************************/

public
void
setFINIListener
(
Object FL
,String FMN 
)
 { this.FL = FL; this.FMN = FMN; }

/****************************************************************
*
****************************************************************/

public
OutputStream
OOO()
 { return OOO; }

/****************************************************************
*
****************************************************************/

private void sayFINI(){
  if ((FL!=null)&&(FMN!=null))
    FMisc.Reflect.invoke(FL, FMN, this, false);
  }


public
void
receiveObject
(
Object OBJ
) throws Exception
{

// CLOSED is set only by close; receiving FINI closes the stream but does not set it.
if ((CLOSED)) throw new IOException("" + this + " closed"); 

if (OOO != null)
 {
 if (OBJ == FINI)
   {
   OOO.close();
   sayFINI();
   return;
   }

 // Strings go out as platform-default bytes plus a newline; any other non-FINI object must be a
 // byte[] or the cast throws ClassCastException.
 if (OBJ instanceof String)
   {
   OOO.write(((String) OBJ).getBytes());
   OOO.write('\n');
   return;
   }
 OOO.write( (byte []) OBJ);
 return;
 }


// Every object, FINI included, is passed to the method, and the FINI listener is not notified on
// this path.
if (RXM!=null)
 {
 OO[0] = OBJ;
 RXM.invoke(RXO, OO);
 return;
 }

if (OBJ==FINI)
 { 
 sayFINI();
 return;
 }

if (AS_UNIX)
  {
  if (O==null)
      O = new StringBuffer(new String( (byte []) OBJ));
  else
    ((StringBuffer) O).append(new String( (byte []) OBJ));
  return;
  }

if (V!=null){V.addElement(OBJ); return;}

// Example: receiving a, b, c leaves O=a and V=[a, b, c], so getObject still returns a while size
// reports 3.
if (!OR){O=OBJ; OR=true; return;}

V = new Vector();
V.addElement(O);
V.addElement(OBJ);

}

public
int
size
(
)
 {
  if (V!=null) return V.size();
  return (OR ? 1 : 0);
 }

public
Object
getObject
(
)
 {
  if (AS_UNIX) return O.toString();
  return O;
 }

public
Vector
getVector
(
)
 {
 if (AS_UNIX)
  {
  String SS[] = FFmt.split(O.toString(),"\n");
  Vector V = new Vector();
  for (int I=0; I<SS.length; I++)
   V.addElement(SS[I]);
  return V;
  }
 if (V != null) return V;
 // Without a Vector, a fresh one is built holding the single object, or nothing if none has
 // arrived.
 Vector TMP = new Vector();
 if (OR)
   TMP.addElement(O); 
 return TMP;
 }

public
void
setResult
(
Object RES
)
  { this.RES = RES; }

public
Object
getResult
(
)
  { return RES; }

public
byte []
getBytes
(
)
 {
 // Stream contents win when the target is a ByteArrayOutputStream; otherwise every collected
 // element must be a byte[].
 if (OOO instanceof ByteArrayOutputStream)
		return ((ByteArrayOutputStream) OOO).toByteArray();

 Vector V = getVector();
 int L=0;
 for (int I=0; I<V.size(); I++)
   L += ((byte []) V.elementAt(I)).length;
 // The first pass sums the lengths and the second copies the chunks; chunks of 3 and 2 bytes give
 // a 5-byte array with the second chunk at offset 3.
 byte [] TMP = new byte[L];
 int P=0;
 for (int I=0; I<V.size(); I++)
  {
  byte []C = (byte []) V.elementAt(I);
  System.arraycopy(C, 0, TMP, P, C.length);
  P += C.length;
  }
 return TMP;
 }

/*
 *
 */

public 
void write
(
Object O
) throws IOException
{
  // IOExceptions, including the closed case, reach the caller; any other exception is reported to
  // FSys.exception and swallowed.
  try
	{
	receiveObject(O);
	return;
	}
  catch(IOException e1){throw e1; }
  catch(Exception e2){FSys.exception(e2, this);}
  return;
}

public 
boolean close
(
)
 {
  // Repeat calls return at once, so through this method the stream closes and the listener fires
  // at most once.
  if (CLOSED) return true;
  CLOSED = true;
  if (OOO != null) try { OOO.close(); } catch(IOException e){FSys.exception(e, this);}
  sayFINI();
  return true; }

public
OutputStreamF
duplicateOut
()
 { return this; }

public
String
toString
()
 {
  return
  "DefaultObjectReceiverF:"
  + " RES=" + RES
  + " OR=" + OR
  + " O=" + FFmt.echo(O)
  + " V=" + FFmt.echo(V)
  ;
 }

} //end of class
