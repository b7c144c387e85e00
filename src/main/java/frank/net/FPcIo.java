/*
 * Bridges a text terminal over a byte stream: MaskOutTelnet4 paints a screen mask using ANSI
 * escape sequences, and KbdInTcp turns incoming bytes into key codes. Plain bytes become their
 * unsigned value. Sequences starting with ESC are gathered until getPCKEY matches a row of the
 * shared PCKEYS table, and getPCKEYtaste then packs that row's first two bytes into the code.
 */
package frank.net;

import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FSys;

public class  
FPcIo 
implements FVterm.KbdDefines
{

public static 
class
MaskOutTelnet4 
implements FVterm.MaskOutStream
{

private FIo.OutStream OO = null;


public
MaskOutTelnet4
(
FIo.OutStream OO
)
{ 
   this.OO = OO;
}

public 
boolean
write
(
FVterm.Mask Q
,FSys.Result RR
)
  {
  // Clears the screen, then writes each mask row followed by CRLF, a status word, and the cursor
  // position as x/y.
  write("\033[2J", RR); //CLS
  for(int I=0; I < Q.BB.length; I++)
	 {
	 OO.write(Q.BB[I], 0, Q.BB[I].length, RR);
	 write("\r\n", RR);
    }
  if (Q.STATUS) 
	 write("LTG    ", RR);
  else
	 write("POLL   ", RR);
  write(Q.CURS_X + "" + '/' + Q.CURS_Y, RR);
  // ANSI positions are 1-based, so CURS_X=0 and CURS_Y=4 yield ESC[5;1H; only the result of this
  // last write is returned.
  return
  (
  write("\033[" + (Q.CURS_Y+1) + ";" + (Q.CURS_X+1) + "H", RR)
  );
  }


private
boolean
write
(
String  SS
,FSys.Result RR
)
 { return FIo.write(OO,SS,RR); }

} //end of class

public
static
class KbdInTcp
implements FVterm.KbdInStream
{

private FIo.InStream II = null;
/**
 * Holds the bytes of a pending escape sequence, counted by NBB; 8 bytes exceeds every sequence in
 * the table.
 */
private byte   [] RBB = new byte[8];
private int         NBB = 0;

public
KbdInTcp
(
FIo.InStream  II
)
	 { 
  this.II = II; 
  }

public 
int 
read
(
int [] CAR    //ret array to read in
,FSys.Result  RR
)
  {  
  while(true)
	 {
	 // Reads one byte at a time, and any result other than one byte read makes read return 0; CAR
	 // needs at least three slots.
	 int ZZ = II.read(RBB,NBB,1,RR);
	 if (ZZ != 1) return 0; // false
	 NBB++;
	 
    if(dataReceived(CAR))return 1; //true
	 }
  }

private
boolean
dataReceived
(
int [] CAR
)
 {
 if (RBB[0] != 0x1B)
	{
	NBB = 0;
	CAR[0] = FFmt.ubyte(RBB[0]);
	CAR[1] = 0;
	CAR[2] = 0;
	return true;
	}
 int PZ = FPcIo.getPCKEY(RBB, 0, NBB);
 if (PZ >= 0) 
	{
	int TZ = FPcIo.getPCKEYtaste(PZ);
	NBB = 0;
	CAR[0] = TZ;
	CAR[1] = 0;
	CAR[2] = 0;
	return true;
	}
 	// An unmatched buffer that fills all 8 bytes is discarded so matching can start over.
 	if (NBB == RBB.length)
	  NBB = 0; // reset
	return false;
 } // end of dataReceived

} //end of class

public static 
int 
getPCKEYtaste 
(
int PCKEYZ
)
 {
  // The group byte goes high and the key byte low, so the F1 row gives 0x100 and KD_UP gives
  // 0x206.
  return ( (PCKEYS[PCKEYZ][0]<<8) | PCKEYS[PCKEYZ][1] );
 }

public static 
int 
getPCKEY 
(
byte [] AA
,int O
,int M
)
 //returns -1 on no match
 {
  for(int I = 0; I < PCKEYS.length; I++)
	 {
	 byte []BB = PCKEYS[I];
	 byte  B = BB[2];
	 // Rows longer than the bytes at hand are skipped, only the row's own length is compared, and
	 // the first matching row wins.
	 if (M < (int) B) continue;
	 boolean B1=true;
	 for(int K = 0; K < B; K++)
		{
		if (BB[3+K] != AA[O+K]) 
		  {
		  B1 = false;
		  break;
		  }
		}
	 if (B1) return I;
	 } 
  return -1;
 }

/**
 * Each row holds a group, a key code, a sequence length, then the sequence padded with zeros.
 * Example: ESC '1' '0' CR fails F1 at its third byte, so F10 matches once its fifth byte arrives.
 */
private static final byte[][] PCKEYS = {
//TELNET    KEY     SQNC NAME  01   OO   
/*F1*/ { 0x1, 0x0, ( byte ) 4,'\033', '1', '\r', '\n',   0,   0},
/*F2*/ { 0x1, 0x1, ( byte ) 4,'\033', '2', '\r', '\n',   0,   0},
/*F3*/ { 0x1, 0x2, ( byte ) 4,'\033', '3', '\r', '\n',   0,   0},
/*F4*/ { 0x1, 0x3, ( byte ) 4,'\033', '4', '\r', '\n',   0,   0},
/*F5*/ { 0x1, 0x4, ( byte ) 4,'\033', '5', '\r', '\n',   0,   0},
/*F6*/ { 0x1, 0x5, ( byte ) 4,'\033', '6', '\r', '\n',   0,   0},
/*F7*/ { 0x1, 0x6, ( byte ) 4,'\033', '7', '\r', '\n',   0,   0},
/*F8*/ { 0x1, 0x7, ( byte ) 4,'\033', '8', '\r', '\n',   0,   0},
/*F9*/ { 0x1, 0x8, ( byte ) 4,'\033', '9', '\r', '\n',   0,   0},
/*F10*/{ 0x1, 0x9, ( byte ) 5,'\033','1','0','\r','\n',   0},
/*F11*/{ 0x1, 0xa, ( byte ) 5,'\033','1','1','\r','\n',   0},
/*F12*/{ 0x1, 0xb, ( byte ) 5,'\033','1','2','\r','\n',   0},
/*F13*/{ 0x1, 0xc, ( byte ) 5,'\033','1','3','\r','\n',   0},
/*F14*/{ 0x1, 0xd, ( byte ) 5,'\033','1','4','\r','\n',   0},
/*F15*/{ 0x1, 0xe, ( byte ) 5,'\033','1','5','\r','\n',   0},
/*F16*/{ 0x1, 0xf, ( byte ) 5,'\033','1','6','\r','\n',   0},
/*F17*/{ 0x1, 0x10,( byte ) 5,'\033','1','7','\r','\n',   0},
/*F18*/{ 0x1, 0x11,( byte ) 5,'\033','1','8','\r','\n',   0},
/*F19*/{ 0x1, 0x12,( byte ) 5,'\033','1','9','\r','\n',   0},
/*F20*/{ 0x1, 0x13,( byte ) 5,'\033','2','0','\r','\n',   0},
/*F21*/{ 0x1, 0x14,( byte ) 5,'\033','2','1','\r','\n',   0},
/*F22*/{ 0x1, 0x15,( byte ) 5,'\033','2','2','\r','\n',   0},
/*F23*/{ 0x1, 0x16,( byte ) 5,'\033','2','3','\r','\n',   0},
/*F24*/{ 0x1, 0x17,( byte ) 5,'\033','2','4','\r','\n',   0},

/*KD_RIGHT */{2, 0x08, ( byte ) 3,'\033','O', 'A',   0,   0,   0},
/*KD_LEFT  */{2, 0x09, ( byte ) 3,'\033','O', 'B',   0,   0,   0},
/*KD_UP    */{2, 0x06, ( byte ) 3,'\033','O', 'D',   0,   0,   0},
/*KD_DOWN  */{2, 0x07, ( byte ) 3,'\033','O', 'C',   0,   0,   0},
/*KD_SPACE */{2, 0x0b, ( byte ) 4,'\033','\033','O', 'A',   0,   0},
/*KD_CR    */{2, 0x0c, ( byte ) 4,'\033','\033','O', 'B',   0,   0},
};

} //end of class
