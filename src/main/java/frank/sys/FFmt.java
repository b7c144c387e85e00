/*
 * Converts between strings, numbers, hex, dates and structured values, and encodes key/value
 * telegrams with length-prefixed fields. Dates go through a fixed table of SimpleDateFormat
 * objects indexed by the DATEFMT_ constants and through one shared ParsePosition, so the static
 * methods that touch them are synchronized on the class. Tele builds a telegram with open, append
 * and close, and set parses one into a Vector of keys and values. Its static get reads a single
 * field straight from the encoded text, and create and setObject map an object's public fields to
 * and from that format. echo renders any value as text, the FmtParser subclasses each pair a
 * format with a parse for one kind of value, and LangDE handles German number and date notation.
 */
package frank.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements FSys.Errno so that E_FORMAT can be used unqualified in the parse methods.
 */
public class FFmt implements FSys.Errno
{
  /**
   * One ParsePosition reused by parse(String,SimpleDateFormat,Date), which resets it to 0 before
   * each use and is the only place it is touched, inside that class-synchronized method.
   */
  private static ParsePosition PP=new ParsePosition(0);
  /**
   * Slot order must match the DATEFMT_ constants below, which are used as indexes into this array.
   * SimpleDateFormat keeps mutable state, so these shared instances are reached only through the
   * class-synchronized format and parse methods.
   */
  private static SimpleDateFormat SDF[]= new SimpleDateFormat[]
           {
             new SimpleDateFormat("dd.MM.yyyy")
            ,new SimpleDateFormat("yyMMddHHmmss")
            ,new SimpleDateFormat("dd.MM.yy-HH:mm:ss")
            ,new SimpleDateFormat("dd.MM.yy")
            ,new SimpleDateFormat("yyyyMMddHHmmss")
            ,new SimpleDateFormat("yyyyMMdd")
           };

  /**
   * Shared German-notation Lang instance; its number parse methods synchronize on this instance.
   */
  public static Lang DE = new LangDE();

   /**
    * Tab and newline serve as the default column and row separators for echo(StringBuffer,...) and
    * split(String).
    */
   public interface C
   {
     String TAB ="\t";
     String NL  ="\n";
   }

  /**
   * Indexes into SDF; each value is the array position of the pattern its name spells out.
   */
  public static final int DATEFMT_dd_MM_yyyy      =0;
  public static final int DATEFMT_yyMMddHHmmss    =1;
  public static final int DATEFMT_dd_MM_yy_HH_mm_ss= 2;
  public static final int DATEFMT_dd_MM_yy        =3;
  public static final int DATEFMT_yyyyMMddHHmmss  =4;
  public static final int DATEFMT_yyyyMMdd        =5;

public static String escSonderZeichen(String indata,String sonderzeichen)
{
  FSys.log.println("FFmt: Java 1.5 escSonderZeichen");
  return indata;
}

  /**
   * Spreads each character over two: its high nibble is OR'd into '0' and its low nibble added to
   * '0', so the output is twice as long. For example 'A' (0x41) becomes "41", and 0x3F becomes
   * "3?" because nibbles 10 to 15 map to ':' through '?'. binIn reverses this.
   */
  public static String binEx( String BIN )
  {
    int len = BIN.length();
    char[] tmp=new char[2*len];
    int o=0;
    for ( int i=0;i<len;i++ )
    { int c=BIN.charAt( i );
      tmp[o++] = (char) ( (c>>4) | '0');
      tmp[o++] = (char) (( c      & 0x0F)+'0');
    }
    return new String( tmp );
  }

  /**
   * Inverse of binEx: the low nibbles of each pair of characters rebuild one character, so "41"
   * gives 'A'. A trailing odd character is ignored because the output length is IN.length()/2.
   */
  public static String binIn( String IN )
  {
    char[] tmp=new char[IN.length()/2];
    int o=0;
    for ( int i=0;i<tmp.length;i++ )
    { tmp[i]=(char)(((IN.charAt(o++)&0x0F)<<4)|(IN.charAt(o++) & 0x0F));
    }
    return new String( tmp );
  }

  /**
   * Unsigned value of a byte in the range 0..255; for example -1 gives 255.
   */
  public static int ubyte( byte b )
  {
    if ( b<0 ) return b+256;
    return b;
  }

  /**
   * Converts two hex digit characters to 0..255. For a letter, clearing bit 0x20 uppercases it and
   * subtracting 7 moves 'A' (65) to 58, whose low nibble is 10. For example ('f','f') gives 255
   * and ('1','a') gives 26.
   */
  public static int HEX2INT( int c1, int c2 )
  {
    if ( c1 > '9' ) { c1&=~0x20; c1-=7; }
    if ( c2 > '9' ) { c2&=~0x20; c2-=7; }
    return ((c1&0x0F)*16)+(c2&0x0F);
  }

  /**
   * Parses hex text into bytes, two digits per byte, after uppercasing; a single digit is
   * left-padded with '0'. Letters are shifted down by 7 so that 'A'..'F' land on low nibbles
   * 10..15, so "1f" gives {0x1F}. With an odd length above one the last digit is dropped, because
   * the loop needs two remaining characters.
   */
  public static byte[] hexString( String s )
  {
    if ( s.length() == 1 ) s = '0' + s;
    s = s.toUpperCase();
    int l = s.length() ;
    byte[] rc=new byte[ l/2 ];
    int i=0;
    int o=0;
    while( i<l-1 )
    { int c1=s.charAt(i++);
      int c2=s.charAt(i++);
      if ( c1 > '9' ) c1-=7;
      if ( c2 > '9' ) c2-=7;
      rc[o++]=(byte)((c1<<4)&0xF0|(c2&0x0F));
    }
    return rc;
  }

  /**
   * Builds uppercase two-digit hex for maxlen bytes starting at offs, zero-padding each byte.
   * maxlen is clipped to the bytes left after offs, so an oversized maxlen or an exhausted range
   * simply yields fewer digits or "". For example {0x0A,(byte)0xFF} from 0 gives "0AFF".
   */
  public static String hexString(byte[] Data,int offs,int maxlen)
  { String S="";

    int i=offs;
    if ( maxlen > Data.length-offs )
    {
       maxlen = Data.length-offs;
    }
    while ( maxlen-- > 0 )
    { String T=Integer.toHexString(ubyte(Data[i++]));
      T=T.toUpperCase();
      if ( T.length()<2 ) S+="0";
      S+=T;
    }
    return S;
  }

  public static String hexString(byte[] Data,int offs)
  { return hexString( Data,offs,Data.length-offs );
  }

  public static String hexString(byte[] Data)
  {
    return hexString(Data,0,Data.length);
  }

  /**
   * Renders a single byte as two hex digits; for example 5 gives "05".
   */
  public static String hexString(byte b)
  {
    byte[] B=new byte[1];
    B[0]=b;
    return hexString(B,0,1);
  }


  /**
   * Right-aligns the trimmed data in a field of cnt characters, padding on the left; longer data
   * keeps only its last cnt characters. For example fill('0'," 42 ",5) gives "00042" and
   * fill('0',"123456",3) gives "456".
   */
  public static String fill(char padding,String data,int cnt)
  { char[] X=new char[cnt];
    for ( int i=0;i<cnt;i++ ) X[i]=padding;
    String Y=new String(X)+data.trim();
    Y=Y.substring(Y.length()-cnt,Y.length());
    return Y;
  }

  /**
   * Left-aligns the trimmed data, pads on the right and cuts to the first cnt characters; for
   * example fill("ab",'.',4) gives "ab..".
   */
  public static String fill(String data,char padding,int cnt)
  { char[] X=new char[cnt];
    for ( int i=0;i<cnt;i++ ) X[i]=padding;
    String Y=data.trim()+new String(X);
    return Y.substring(0,cnt);
  }



  /**
   * Works like the leading-padding fill but without trimming, so blanks in data count toward the
   * width; for example expand(' ',"7 ",3) gives " 7 ".
   */
  public static String expand(char padding,String data,int cnt)
  { char[] X=new char[cnt];
    for ( int i=0;i<cnt;i++ ) X[i]=padding;
    String Y = new String(X) + data;
    return Y.substring( Y.length()-cnt, Y.length() );
  }

  /**
   * Trailing-padding counterpart of expand: the data is not trimmed and the result is cut to its
   * first cnt characters.
   */
  public static String expand(String data,char padding,int cnt)
  { char[] X=new char[cnt];
    for ( int i=0;i<cnt;i++ ) X[i]=padding;
    String Y=data+new String(X);
    return Y.substring(0,cnt);
  }

  public static String[] toArray( String args )
  { return FSys.Args.convert( args );
  }

  public static String[] toArray( String args, String defc )
  { return FSys.Args.convert( args, defc );
  }

  /**
   * Flattens a record into alternating key and value strings, in the order R.keys() yields them;
   * each value is rendered by echo.
   */
  public static String[] toArray( FMisc.Rec R )
  {
    String[] A;
    A=new String[ 2*R.size() ];
    int i=0;
    Enumeration enu;
    String key;
    for ( enu=R.keys(); enu.hasMoreElements(); )
    {
      key=(String)enu.nextElement();
      A[i++]=key;
      A[i++]=echo(R.get(key));
    }
    return A;
  }

  /**
   * null gives an empty array. Text containing a tab is split on tabs with empty fields kept; any
   * other text goes to FSys.Args.convert.
   */
  public static String[] split( String s )
  {
    if ( s == null ) return new String[0];
    if ( s.indexOf(FFmt.C.TAB) >= 0 )
    return split( s,'\t' );
    return toArray( s );
  }

  /**
   * Splits on every sep and keeps empty fields: "a,,b" gives ["a","","b"], ",a" gives ["","a"] and
   * "" gives [""]. start begins at -1 so that the first field starts at index 0. Any exception,
   * for instance from a null src, is passed to FSys.exception and an empty array is returned.
   */
  public static String[] split( String src, char sep )
  { try
    { int start,end;
      start=-1;
      Vector V=new Vector();
      while ( true )
      { end=src.indexOf(sep,start+1);
        if ( end < 0 )
        { V.addElement( src.substring(start+1) );
          break;
        }
        V.addElement(src.substring(start+1,end));
        start=end;
      }
      String[] PA=new String[V.size()];
      int i=0;
      while ( i<PA.length )
      PA[i]=(String)V.elementAt(i++);
      return PA;
    }
    catch( Exception E )
    { FSys.exception(E,null);
      return new String[0];
    }
  }

  /**
   * Decodes the bytes with the platform default charset, then splits on the separator byte taken
   * as a char.
   */
  public static String[] split( byte[] data,byte sep )
  {
    return split( new String(data),(char) sep );
  }

  /**
   * Multi-character version of split with the same empty-field rules; a leading separator yields a
   * leading "". For example "--a--b" split on "--" gives ["","a","b"]. After each match, the text
   * already consumed is cut off the front of src.
   */
  public static String[] split( String src, String sep )
  { int end;
    int ssiz=sep.length();


    try
    {
      Vector V=new Vector();
      if ( src.startsWith( sep ) )
      {
        V.addElement("");
        src = src.substring(ssiz);
      }
      while ( true )
      {
        end=src.indexOf(sep);
        if ( end < 0 )
        {
          V.addElement( src );
          break;
        }
        V.addElement( src.substring(0,end) );
        src = src.substring(end+ssiz);
      }
      String[] PA=new String[V.size()];
      for( int i=0;i<PA.length; i++ )
      PA[i]=(String)V.elementAt(i);
      return PA;
    }
    catch( Exception E )
    { FSys.exception(E,null);
      return new String[0];
    }
  }

  /**
   * null gives null, and the first character picks the split rule. A leading ',' splits the rest
   * on commas, and a leading blank makes the text up to the next blank the separator, so " ;;
   * a;;b" splits "a;;b" on ";;"; anything else goes to split(String). When offs+addElems is
   * positive, the fields are copied into a larger array starting at index offs, with null slots
   * before and after; for example offs 1, addElems 2 and three fields give length 6 with the
   * fields at 1..3.
   */
  public static String[] xsplit( int offs,String src,int addElems )
  { if ( src==null ) return null;
    String[] V=null;
    if ( src.startsWith( "," ))
    V=split( src.substring(1), src.charAt(0) );
    else if ( src.startsWith( " " ))
    {
      int sep1 = src.indexOf( " ", 1 );
      String sep = src.substring( 1, sep1 );
      V=split( src.substring(sep1+1), sep );
    }
    else
    V=split(src);
    if ( offs+addElems>0 )
    {
      String[] V1=new String[V.length+offs+addElems];
      System.arraycopy(V,0,V1,offs,V.length);
      V=V1;
    }
    return V;
  }

  public static String[] xsplit( String src )
  {
    return xsplit(0,src,0);
  }


  /**
   * null gives "<null>" and a non-array is rendered by echo. Array elements, primitive ones
   * included through java.lang.reflect.Array, are joined by sep with no separator before the
   * first, so {1,2} with "," gives "1,2".
   */
  public static String desplit(Object A,String sep)
  { String rc="";
    String sp="";
    if ( A == null )
    { return "<null>";
    }
    if ( A.getClass().getComponentType() == null )
    { return FFmt.echo(A);
    }
    int l=Array.getLength(A);
    for ( int i=0;i<l;i++ )
    { rc+=sp+Array.get(A,i).toString();
      sp=sep;
    }
    return rc;
  }

  /**
   * Drops the first shift entries; for example {"a","b","c"} shifted by 1 gives {"b","c"}.
   */
  public static String[] shiftArgs( String[] Args,int shift )
  {
    String[] newArgs=new String[Args.length-shift];
    System.arraycopy( Args,shift,newArgs,0,newArgs.length );
    return newArgs;
  }

  public static String[] argsFrom( String[] Fmt, String[] Args )
  {
    return argsFrom( Fmt, Args, 0 );
  }
  /**
   * Produces one output entry per Fmt entry. An entry starting with '$' is replaced by the
   * argument named by the rest of it, looked up with FSys.Args.get from offs with "" as the
   * default; every other entry is copied literally.
   */
  public static String[] argsFrom( String[] Fmt, String[] Args, int offs )
  {
    String[] newArgs=new String[Fmt.length];
    for ( int i=0;i<Fmt.length;i++ )
    {
      if ( Fmt[i].startsWith("$") )
      {
        newArgs[i] = FSys.Args.get( Args, offs, Fmt[i].substring(1), "" );
      }
      else
      {
        newArgs[i] = Fmt[i];
      }
    }
    return newArgs;
  }

  /**
   * Concatenates both arrays, Args1 first.
   */
  public static String[] argsAdd( String[] Args1, String[] Args2 )
  {
    String[] newArgs=new String[Args1.length+Args2.length];
    System.arraycopy(Args1,0,newArgs,             0, Args1.length);
    System.arraycopy(Args2,0,newArgs,Args1.length,   Args2.length);
    return newArgs;
  }


  /**
   * Returns the text before the first '.', or the whole string when there is none; "a.b.c" gives
   * "a".
   */
  public static String getOnFromOnMn( String s )
  {
    int x=s.indexOf('.');
    if ( x<0 ) return s;
    return s.substring(0,x);
  }

  /**
   * Returns the text between the first and second '.', or everything after the first '.' when
   * there is no second one; it returns null when there is no '.' at all. Both "a.b.c" and "a.b"
   * give "b".
   */
  public static String getMnFromOnMn( String s )
  {
    int x1=s.indexOf('.');
    if ( x1<0 ) { return null; }
    int x2=s.indexOf('.',x1+1);
    if ( x2<0 ) return s.substring(x1+1);
    return s.substring(x1+1,x2);
  }

/**
 * Rounds to steps of 1/rounder via Math.round; for example round(1.236,100) computes 123.6, rounds
 * to 124 and returns 1.24.
 */
public static double round( double amount, int rounder )
{
  return (( double ) Math.round(amount*rounder))/rounder;
}


  public static int parse( String data, int retc )
  {
    return FSys.Fmt.parse( data, retc );
  }

  /**
   * On failure, null input included, R gets E_FORMAT and 0 is returned, so callers check R rather
   * than the value.
   */
  public static int parseInt( String s, FSys.Result R )
  {
    int rc=0;
    try
    {
      // Trimming lets surrounding blanks pass, so " 42 " parses as 42. R is not touched on
      // success.
      s=s.trim();
      rc=Integer.parseInt( s );
    }
    catch ( Exception E )
    {
      R.set( E_FORMAT, null, null );
    }
    return rc;
  }

  /**
   * Long counterpart of parseInt: it trims the text, and on failure it returns 0 and sets E_FORMAT
   * in R; R is left alone on success.
   */
  public static long parseLong( String s,FSys.Result R )
  {
    long rc=0L;
    try
    {
      s=s.trim();
      rc=Long.parseLong( s );
    }
    catch ( Exception E )
    {
      R.set( E_FORMAT, null, null );
    }
    return rc;
  }

  /**
   * True only when the trimmed text parses as an int; null, empty or out-of-range text such as
   * "3000000000" gives false.
   */
  public static boolean isInteger( String s )
  {
    boolean rc=false;
    try
    {
      s=s.trim();
      Integer.parseInt( s );
      rc=true;
    }
    catch ( Exception E )
    {}
    return rc;
  }

  /**
   * Double counterpart of parseInt. Double.parseDouble also accepts forms such as "1e3" and "NaN",
   * while a comma decimal like "1,5" fails and sets E_FORMAT.
   */
  public static double parseDouble( String s,FSys.Result R )
  {
    double rc=0d;
    try
    {
      s=s.trim();
      rc=Double.parseDouble( s );
    }
    catch ( Exception E )
    {
      R.set( E_FORMAT, null, null );
    }
    return rc;
  }

  /**
   * Parses the trimmed text with Double.parseDouble and returns retc for null or unparsable data.
   */
  public synchronized static double parse( String data, double retc )
  {
    try
    { data=data.trim();
      return Double.parseDouble( data );
    }
    catch ( Exception E )
    { return retc;
    }
  }

  public static long parse( String data, long retc )
  {
    return FSys.Fmt.parse( data, retc );
  }
  /**
   * Recognizes only the exact, case-sensitive strings "true" and "false", without trimming;
   * anything else returns retc.
   */
  public static boolean parse( String data, boolean retc )
  {
    if((data.equals("true"))) return true;
    if((data.equals("false"))) return false;
    return retc;
  }



  /**
   * Without a NumberFormat the default Java text of the double is used, so 1.5 gives "1.5".
   */
  public static String format( double num, NumberFormat NFMT )
  { if ( NFMT == null ) return num+"";
    return NFMT.format(num);
  }

  public static String format( Date d, SimpleDateFormat SDF )
  { return SDF.format(d);
  }
  /**
   * Builds a new SimpleDateFormat on each call, so this variant shares no state and takes no lock.
   */
  public static String format( Date d, String mask )
  { return format( d, new SimpleDateFormat(mask) );
  }
  /**
   * Synchronized on the class because the SDF entries are shared and SimpleDateFormat is not
   * thread-safe.
   */
  public static synchronized String format( Date d,int sdfIdx )
  { return format( d, SDF[sdfIdx] );
  }
  public static synchronized String format( Date d )
  { return format( d, SDF[DATEFMT_dd_MM_yyyy] );
  }

  public static synchronized String formatT( Date d )
  { return format( d, SDF[DATEFMT_dd_MM_yy_HH_mm_ss] );
  }

  /**
   * Renders epoch milliseconds as dd.MM.yy-HH:mm:ss in the default time zone.
   */
  public static String formatDate(long d)
  { Date S = new Date();
    S.setTime(d);
    return format(S,DATEFMT_dd_MM_yy_HH_mm_ss);
  }

  /**
   * Returns the current time as 14 digits, yyyyMMddHHmmss.
   */
  public static String formatDate14()
  {
    Date S = new Date();
    return format(S,DATEFMT_yyyyMMddHHmmss);
  }


  /**
   * Renders epoch milliseconds as 8 digits, yyyyMMdd.
   */
  public static String formatDate8(long d)
  { Date S = new Date();
    S.setTime(d);
    return format(S,DATEFMT_yyyyMMdd);
  }

  /**
   * Synchronized because it resets and uses the shared ParsePosition. Parsing with a ParsePosition
   * returns null instead of throwing and ignores text after the match, and with the default
   * lenient setting out-of-range fields roll over. null data, a failed match or any exception
   * gives retc.
   */
  public synchronized static Date parse( String data, SimpleDateFormat S, Date retc )
  { try
    { data = data.trim();
      PP.setIndex(0);
      Date D=S.parse(data,PP);
      if ( D == null ) { return retc; }
      return D;
    }
    catch( Exception E )
    { return retc;
    }
  }

  /**
   * sdfIdx must be one of the DATEFMT_ constants; SDF[sdfIdx] is evaluated before the call, so any
   * other index throws ArrayIndexOutOfBoundsException here rather than returning retc.
   */
  public static Date parse( String data,int sdfIdx, Date retc )
  {   return parse( data, SDF[sdfIdx], retc );
  }

  public static void echo( StringBuffer L,Object rC )
  {
    echo(L,rC,C.TAB,C.NL);
  }

  /**
   * Appends a rendering of rC to L, recursing into elements: Vector elements are separated by NL
   * and array elements by TAB, so a Vector of String arrays becomes rows of tab-separated columns.
   * byte[] is decoded with the default charset and null becomes "null". Primitive arrays other
   * than int[] and boolean[] fall back to their default toString. A null TAB or NL falls back to
   * C.TAB or C.NL.
   */
  public static void echo( StringBuffer L,Object rC, String TAB, String NL )
  {
    if ( TAB==null ) TAB=C.TAB;
    if ( NL ==null ) NL =C.NL;
    if ( rC instanceof byte[] )
    { L.append(new String((byte[])rC));
    }
    else if (rC instanceof String)
    {
      L.append((String)rC);
    }
    else if ( rC==null )
    {
      L.append("null");
    }
    else if ( rC instanceof Vector )
    { Vector R=(Vector) rC;
      int i;
      for ( i=0; i<R.size(); i++ )
      { echo(L,R.elementAt(i),TAB,NL);
        if ( i != R.size() -1 )
        { L.append(NL);
        }
      }
    }
    else
    { Class c=rC.getClass();
      if ( ! c.isArray() )
      L.append(rC+"");
      else
      { int i;
        Class ci = c.getComponentType();
        if ( ! ci.isPrimitive() )
        { Object[] M=(Object[]) rC;
          for ( i=0; i<M.length; i++ )
          { echo(L,M[i],TAB,NL);
            if ( i != M.length - 1 )
            { L.append(TAB);
            }
          }
        }
        else if ( ci==int.class )
        { int[] M=(int[]) rC;
          for ( i=0; i<M.length; i++ )
          { L.append(M[i]);
            if ( i!= M.length -1 )
            { L.append(TAB);
            }
          }
        }
        else if ( ci==boolean.class )
        { boolean[] M=(boolean[]) rC;
          for ( i=0; i<M.length; i++ )
          { L.append(M[i]);
            if ( i !=M.length -1 )
            { L.append(TAB);
            }
          }
        }
        else L.append(""+rC);
      }
    }
  }


  /**
   * Renders rC on a single line. A record is first encoded as a telegram by Tele.g and byte[] is
   * decoded. A Date keeps the first 8 characters of formatT, which is the dd.MM.yy part. Object[]
   * elements are joined by ',' and Vector elements by ';', Hashtable entries become "k=v " with a
   * trailing blank, and a Throwable yields its message. An empty Object[], Vector or Hashtable
   * returns null, not "".
   */
  public static String echo( Object rC )
  {
    int i;
    String rc=null;
    if ( rC instanceof FMisc.Rec )
    { rC=Tele.g((FMisc.Rec)rC);
    }
    if ( rC instanceof byte[] )
    { rC=new String((byte[])rC);
    }
    if ( rC instanceof String )
    { rc=(String) rC;
    }
    else if ( rC instanceof Integer )
    { rc=""+((Integer) rC).intValue();
    }
    else if ( rC instanceof Long )
    { rc=""+((Long) rC).longValue();
    }
    else if ( rC instanceof Date )
    { rc=formatT( (Date) rC );
      rc=rc.substring(0,8);
    }
    else if ( rC instanceof Object[] )
    { Object[] x=(Object[]) rC;
      for ( i=0; i<x.length; i++ )
      { if ( rc==null )
        { rc=echo( x[i] );
        }
        else
        { rc+=","+echo(x[i]);
        }
      }
    }
    else if ( rC instanceof Hashtable )
    { Hashtable T=(Hashtable) rC;
      Enumeration e=T.keys();
      while ( e.hasMoreElements() )
      { Object k=e.nextElement();
        Object v=T.get(k);
        if ( rc==null ) rc="";
        rc+= k +"="+echo(v)+" ";
      }
    }
    else if ( rC instanceof Vector )
    { Vector V=(Vector) rC;
      for ( i=0; i<V.size(); i++ )
      { if ( rc==null )
        { rc=echo( V.elementAt(i) );
        }
        else
        { rc+=";"+echo(V.elementAt(i));
        }
      }
    }
    else if ( rC instanceof Throwable )
    { rc=((Throwable)rC).getMessage();
    }
    else if ( rC==null ) rc = "null";
    else rc="" + rC;
    return rc;
  }


  /**
   * With a Format, the text is parsed, the result is formatted and parsed again, and the value is
   * returned only when both parses give equal objects; any exception gives null. Without a Format
   * the target is chosen by the class's simple name. String, or a null class, returns data
   * unchanged. Integer, Long and Double parse the trimmed text and give null on failure. Date
   * reads the text as milliseconds via parse(String,long). Boolean is true only for "true" or "1".
   * Any other class goes to FMisc.Reflect.newInstance.
   */
  public static Object parse( String data, Class c,Format Fmt )
  {
    if ( Fmt != null )
    { try
      { Object rc=Fmt.parseObject(data );
        Object rc2=Fmt.parseObject(Fmt.format(rc));
        if ( ! rc.equals(rc2) )
        { return null;
        }
        return rc2;
      }
      catch( Exception E )
      { return null;
      }
    }

    if ( c == null ) return data;
    String cln = FMisc.getSimpleName(c);
    if ( cln.equals("String"))  return data;
    if ( cln.equals("Integer") )
    {
      try
      { return new Integer(data.trim());
      }
      catch( Exception E )
      { return null;
      }
    }
    if ( cln.equals("Long") )
    {
      try
      { return new Long(data.trim());
      }
      catch( Exception E )
      { return null;
      }
    }

    if ( cln.equals("Double") )
    {
      try
      { return new Double(data.trim());
      }
      catch( Exception E )
      { return null;
      }
    }
    if ( cln.equals("Date") )
    {
      try
      { return new Date( FFmt.parse(data,0L));
      }
      catch( Exception E )
      { return null;
      }
    }
    if ( cln.equals("Boolean") )
    {
      if ( data.equals("true")  ) return new Boolean(true);
      if ( data.equals("1")     ) return new Boolean(true);
      return new Boolean(false);
    }
    else
    {
      return FMisc.Reflect.newInstance( c, data );
    }
  }

  /**
   * Replaces, in place, every field of R whose value is an instance of c with its formatted
   * string. null values are never instances, so they stay as they are; without a Format nothing
   * changes.
   */
  public static void format( FMisc.Rec R, Class c,Format Fmt )
  {
    if ( Fmt == null ) return;
    String[] names=R.getNames();
    for ( int i=0; i<names.length;i++ )
    {
      Object x=R.get(names[i]);
      if ( c.isInstance(x) )
      { R.put(names[i],Fmt.format(x));
      }
    }
  }

  /**
   * Formats only the named field, in place, and only when its value is non-null.
   */
  public static void format( FMisc.Rec R, String name, Format Fmt )
  {
    if ( Fmt == null ) return;
    Object x=R.get(name);
    if ( x!= null )
    { R.put(name,Fmt.format(x));
    }
  }

  /**
   * Builds a time-based id of 15 characters: 12 digits yyMMddHHmmss followed by the last three
   * digits of the epoch milliseconds, so a time with 123 ms ends in "123". FMisc.DATE() is used
   * when S is null.
   */
  public static class Unidx
  { public static String get(Date S)
    {
      if ( S == null ) S = FMisc.DATE();
      String xl = ""+S.getTime();
      // For non-negative times, the last three digits of the millisecond count are the
      // milliseconds within the second.
      xl = xl.substring( xl.length()-3 );
      return format( S, DATEFMT_yyMMddHHmmss ) + xl;
    }

    public static String get()
    { return get(null);
    }
  }

  // Telegram of length-prefixed fields "len:key:value:", headed by "len:FDA:"
  public static class Tele
  {
    /**
     * Holds decoded fields as alternating key and value strings, so the pair count is V.size()/2;
     * set and append fill it.
     */
    public Vector V=null;

    /**
     * Key names written and read in telegrams; ATRIGGER is the key of the header that both set and
     * get require at the start.
     */
    public static interface Cmds
    { public static final String ATRIGGER   = "FDA";

      public static final String DESTHOST   = "DH";
      public static final String DESTAPPL   = "DA";

      public static final String SRCHOST    = "SH";
      public static final String SRCAPPL    = "SA";

      public static final String TYP        = "T";
      public static final String UNIDX      = "UI";
      public static final String UNIDX0     = "UI0";
      public static final String REQ        = "RQ";
    }

    public Tele()
    { V=new Vector();
    }

    /**
     * Parses data with set; malformed text leaves the telegram with no fields.
     */
    public Tele( String data )
    { set( data );
    }

    /**
     * Adds one field per record entry, with the value stringified, so a null value is stored as
     * "null".
     */
    public Tele( FMisc.Rec R )
    { V = new Vector();
      String[] names = R.getNames();
      for ( int i=0;i<names.length;i++ )
      {
        append( names[i], ""+R.g(names[i]) );
      }
    }

    /**
     * Consumes args as key, value pairs; an odd trailing element is ignored, and append skips
     * pairs with a null key or value.
     */
    public Tele( String[] args )
    { V = new Vector();
      int i=0;
      while ( i<args.length-1 )
      { append( args[i++], args[i++] );
      }
    }

    /**
     * Renders each pair as a blank followed by key=value.
     */
    public String toString()
    { String rc = "";
      for ( int i=0;i<V.size();i+=2 )
        { rc+=" "+(String)V.elementAt(i)+"="+(String)V.elementAt(i+1);
      }
      return rc;
    }


    public static FMisc.Rec toRec( String data )
    { return new Tele(data).toRec();
    }

    public static FMisc.Rec toRec( String data, FMisc.RecStru R )
    { return new Tele(data).toRec( R );
    }

    /**
     * Copies every entry of R1 into R under "prefix.name", or under the bare name when prefix is
     * empty, so prefix "p" and name "x" give key "p.x". R is created when null, and R is returned.
     */
    public static FMisc.Rec toRec(FMisc.Rec R,FMisc.Rec R1,String prefix)
    { if ( ! prefix.equals("") ) prefix+='.';

      if ( R == null ) R=new FMisc.Rec();
      String[] names = R1.getNames();
      for ( int i=0;i<names.length;i++ )
      {
        R.s(prefix+names[i],R1.g(names[i]));
      }
      return R;
    }

    /**
     * Builds a record from key, value pairs; null gives an empty record and an odd trailing key is
     * ignored.
     */
    public static FMisc.Rec toRec( String[] args )
    { FMisc.Rec rc=new FMisc.Rec();
      if ( args != null )
      {
        for ( int i=0;i<args.length-1;i+=2 )
        { rc.s(args[i],args[i+1]);
        }
      }
      return rc;
    }

    /**
     * Key prefixes select a type and are stripped. "..A." keeps the string; "..I." goes through
     * parse(String,int) with 0; "..N." parses a double with 0.0 on failure; "..D." reads yyyyMMdd
     * into epoch milliseconds, with FMisc.DFLT_DATE() as the fallback. Other keys are stored
     * verbatim, and "..N.x"="2.5" becomes x=2.5.
     */
    public FMisc.Rec toRec()
    { FMisc.Rec rc=new FMisc.Rec();
      int i=0;
      while ( i<V.size() )
      { String aK=(String)V.elementAt(i++);
        String aV=(String)V.elementAt(i++);

        if ( aK.startsWith("..A.") )
        { rc.s(aK.substring(4),aV);
        }

        else if ( aK.startsWith("..I.") )
        { rc.s(aK.substring(4),parse( aV, 0 ) );
        }

        else if ( aK.startsWith("..N.") )
        { rc.s(aK.substring(4),parse( aV, 0.0 ) );
        }

        else if ( aK.startsWith("..D.") )
        { rc.s(aK.substring(4),parse(aV,DATEFMT_yyyyMMdd,FMisc.DFLT_DATE()).getTime());
        }
        else
        { rc.s(aK,aV);
        }
      }
      return rc;
    }

    /**
     * Converts each value to the class R declares for its key, via parse(String,Class,Format)
     * without a Format. Values that fail to convert are left out of the result, and a key with no
     * declared class keeps its string.
     */
    public FMisc.Rec toRec(FMisc.RecStru R)
    { FMisc.Rec rc=new FMisc.Rec();
      int i=0;
      while ( i<V.size() )
      { Object a1=null;
        String aK=(String)V.elementAt(i++);
        String aV=(String)V.elementAt(i++);

        Class c=R.getFieldClass(aK);
        a1=parse(aV,c,null);
        if ( a1 != null )
        rc.s( aK, a1 );
      }
      return rc;
    }

    /**
     * Expects the header "<len>:FDA:" followed by fields "<len>:<key>:<value>:", where each len
     * counts from its own colon to the end of its unit, so the header's len covers the whole rest.
     * For example "11:FDA:5:T:X:" decodes to T=X. If any check fails the method returns with V
     * still empty, so a partly valid telegram yields no fields.
     */
    public void set( String edata )
    { V=new Vector();
      try
      { Vector v=new Vector();

        int age = 0;
        int lenb= 3;
        int i=0;
        while ( i<edata.length() )
        { int l = edata.indexOf(':',i);
          int L = edata.indexOf(':',l+1);
          // A missing length, or an empty key with no characters between the two colons, aborts.
          if ( l<i+1 ) return;
          if ( L<l+2 ) return;
          lenb = parse(edata.substring(i,l),-1);
          // A field needs at least its key plus three colons, must fit in the text, and must end
          // with ':' at l+lenb-1.
          if ( lenb<L-l+2 ) return;
          if ( lenb+l>edata.length() ) return;
          if ( edata.charAt(lenb+l-1) != ':' ) return;
          // The header's length must reach exactly to the end of the text.
          if ( age == 0 && lenb+l != edata.length() ) return;

          String aK=edata.substring(l+1,L);
          String aV=edata.substring(L+1,lenb+l-1);
          // The header's value is the whole field list, so it is skipped and scanning resumes just
          // after the colon that follows FDA.
          if ( age == 0 )
          {
            if ( ! aK.equals(Cmds.ATRIGGER) ) return;
            i = L+1;
            age=1;
            continue;
          }
          // l+lenb is the first character after this field's closing colon.
          i = l+lenb;
          v.addElement( aK );
          v.addElement( aV );
        }
        V=v;
      }
      catch( Exception e )
      { FSys.exception( e,this );
      }
    }

    /**
     * Drops a pair with a null key or value, so that keys and values stay aligned in V.
     */
    public void append( String key, String val )
    { if ( key == null || val == null ) return;
      V.addElement( key );
      V.addElement( val );
    }
    public void append( String key, int val )
    { append(key,val+"");
    }
    public void append( String key, double val )
    { append(key,val+"");
    }

    public int size()
    { return V.size()/2;
    }


    /**
     * Encodes every record field, with values taken through R.gS; a null record gives only the
     * header "5:FDA:".
     */
    public static String g( FMisc.Rec R )
    { String[] names = ( R == null ) ? new String[0] : R.getNames();
      String L=open();
      for ( int i=0;i<names.length;i++ )
      { L=append(L,names[i],R.gS(names[i]));
      }
      return close(L);
    }

    /**
     * Re-encodes the stored pairs in order; this is the reverse of set.
     */
    public String g()
    {
      String L=open();
      for ( int i=0;i<V.size()-1;i+=2 )
      { L=append(L,(String)V.elementAt(i),(String)V.elementAt(i+1));
      }
      return close(L);
    }

    /**
     * Returns the value of the i-th pair by position, or def when i is out of range.
     */
    public String g( int i, String def )
    { int x = i*2+1;
      if ( x  < V.size() )
      {
        return (String) V.elementAt(x);
      }
      return def;
    }
    public String g( int i ) { return g(i,""); }
    public int    g( int i, int    def ) { return FFmt.parse( g(i), def ); }
    public double g( int i, double def ) { return FFmt.parse( g(i), def ); }

    /**
     * Searches linearly and returns the first pair whose key equals k, so with duplicate keys the
     * earliest wins.
     */
    public String g( String k, String def )
    {
      for ( int i=0;i<V.size()-1;i+=2 )
      { if ( k.equals((String)V.elementAt(i)) )
        return (String)V.elementAt(i+1);
      }
      return def;
    }
    public String g( String k ) { return g(k,""); }
    public int    g( String k, int    def ) { return FFmt.parse( g(k), def ); }
    public double g( String k, double def ) { return FFmt.parse( g(k), def ); }


    /**
     * Each accessor reads one header key straight from the encoded text and returns "" when the
     * key is absent or the text is malformed.
     */
    public static String DH(String tel)     { return get(Cmds.DESTHOST,tel,""); }
    public static String DA(String tel)     { return get(Cmds.DESTAPPL,tel,""); }

    public static String SH(String tel)     { return get(Cmds.SRCHOST,tel,""); }
    public static String SA(String tel)     { return get(Cmds.SRCAPPL,tel,""); }

    public static String TYP(String tel)    { return get(Cmds.TYP,tel,""); }

    public static String UI(String tel)    { return get(Cmds.UNIDX,tel,""); }
    public static String REQ(String tel)   { return get(Cmds.REQ,tel,""); }



    /**
     * Writes the keys DH, DA, SH, SA, T, UI and RQ in that order, each only when its argument is
     * non-null. Up to nine extra pairs follow, each added only when both key and value are
     * non-null; the shorter overloads below pass null for the unused pairs.
     */
    public static String create( String DH
                          ,String DA, String SH, String SA, String T
                          ,String UI, String REQ
                          ,String k1,String v1, String k2,String v2, String k3,String v3
                          ,String k4,String v4, String k5,String v5, String k6,String v6
                          ,String k7,String v7, String k8,String v8, String k9,String v9
                          )
    { String L=open();
      if ( DH  != null ) L=append(L, Cmds.DESTHOST, DH);
      if ( DA  != null ) L=append(L, Cmds.DESTAPPL, DA);
      if ( SH  != null ) L=append(L, Cmds.SRCHOST,  SH);
      if ( SA  != null ) L=append(L, Cmds.SRCAPPL,  SA);

      if ( T   != null ) L=append(L, Cmds.TYP,        T);
      if ( UI  != null ) L=append(L, Cmds.UNIDX,     UI);
      if ( REQ != null ) L=append(L, Cmds.REQ,      REQ);

      if ( k1 !=null && v1!=null ) L=append( L, k1, v1 );
      if ( k2 !=null && v2!=null ) L=append( L, k2, v2 );
      if ( k3 !=null && v3!=null ) L=append( L, k3, v3 );
      if ( k4 !=null && v4!=null ) L=append( L, k4, v4 );
      if ( k5 !=null && v5!=null ) L=append( L, k5, v5 );
      if ( k6 !=null && v6!=null ) L=append( L, k6, v6 );
      if ( k7 !=null && v7!=null ) L=append( L, k7, v7 );
      if ( k8 !=null && v8!=null ) L=append( L, k8, v8 );
      if ( k9 !=null && v9!=null ) L=append( L, k9, v9 );
      return close(L);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                          ,String UI, String REQ
                          ,String k1,String v1, String k2,String v2, String k3,String v3
                          ,String k4,String v4, String k5,String v5, String k6,String v6
                          ,String k7,String v7, String k8,String v8
                          )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,k4,v4,k5,v5,k6,v6,k7,v7,k8,v8,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2, String k3,String v3
                              ,String k4,String v4, String k5,String v5, String k6,String v6
                              ,String k7,String v7
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,k4,v4,k5,v5,k6,v6,k7,v7,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2, String k3,String v3
                              ,String k4,String v4, String k5,String v5, String k6,String v6
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,k4,v4,k5,v5,k6,v6,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2, String k3,String v3
                              ,String k4,String v4, String k5,String v5
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,k4,v4,k5,v5,null,null,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2, String k3,String v3
                              ,String k4,String v4
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,k4,v4,null,null,null,null,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2, String k3,String v3
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,k3,v3,null,null,null,null,null,null,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1, String k2,String v2
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,k2,v2,null,null,null,null,null,null,null,null,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              ,String k1,String v1
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,k1,v1,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null);
    }

    public static String create( String DH,String DA, String SH, String SA, String T
                              ,String UI, String REQ
                              )
    { return create( DH,DA,SH,SA,T
                    ,UI,REQ
                    ,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null);
    }

    /**
     * Starts an empty body; fields are appended to it and close then prepends the header.
     */
    public  static String open()
    { return "";
    }

    /**
     * The length counts the key, the value and three colons, so ("","T","X") gives "5:T:X:".
     */
    public static String append( String L, String k, String v )
    {
      int i=k.length()+v.length()+3;
      return L+i+":"+k+":"+v+":";
    }

    /**
     * Prepends "<len>:FDA:", where len counts ":FDA:" plus the body, i.e. everything after the
     * length digits; body "5:T:X:" gives "11:FDA:5:T:X:".
     */
    public static String close( String L )
    {
      int i=Cmds.ATRIGGER.length()+L.length()+2;
      return ""+i+":"+Cmds.ATRIGGER+":"+L;
    }


    /**
     * Scans the encoded bytes without building a Vector. The header must cover exactly length
     * bytes and carry the FDA key; after that, each field is located with getLen and skipped by
     * its length until its key equals Tag. The first match is returned decoded as ISO-8859-1, and
     * null is returned when the tag is absent or the text is malformed. For "11:FDA:5:T:X:" and
     * Tag "T", the value starts after the colon at index 10 and is 8+5-10-2=1 byte long, giving
     * "X".
     */
    public static String get(byte[] edata,int length,String Tag)
    {
      int[] x=new int[3];
      int o=0;
      if ( ! getLen( edata, length, o, x ) ) return null;
      if ( length != x[0] + x[1] ) return null;
      if ( ! (Cmds.ATRIGGER).equals( new String(edata,x[0]+1,x[2]-x[0]-1)) ) return null;
      // x[2] is the colon after FDA, so scanning starts at the first field's length digits.
      o=x[2]+1;
      while( o<length )
      {
        if ( ! getLen( edata, length, o, x ) ) return null;
        // A field whose key does not match is skipped by jumping to the byte after its closing
        // colon.
        if ( ! Tag.equals( new String(edata,x[0]+1,x[2]-x[0]-1)) ) o = x[0]+x[1];
        else return new String(edata,x[2]+1,x[0]+x[1]-x[2]-2,StandardCharsets.ISO_8859_1);
      }
      return null;
    }

    // Field lengths count characters, so each character goes as one byte.
    public static String get(String Tag, String edata)
    { byte[] b=edata.getBytes(StandardCharsets.ISO_8859_1);
      return get(b,b.length,Tag);
    }

    /**
     * Returns def when the tag is missing or the telegram is malformed.
     */
    public static String get(String key, String x,String def)
    {
      String rc;
      rc = get(key, x );
      if ( rc == null ) rc=def;
      return rc;
    }

    public static int get( String key, String x,int def)
    { return FFmt.parse( get(key, x ),def );
    }

    /**
     * A missing tag passes null to parse(String,double), which catches the resulting exception and
     * returns def.
     */
    public static double get( String key, String x,double def)
    { return FFmt.parse( get(key, x ),def );
    }

    // r[0]: colon after the length, r[1]: field length, r[2]: colon after the key
    private static boolean getLen( byte[] edata,int length, int o0,int[] r )
    { r[0]=o0;
      r[1]=0;
      r[2]=0;
      while( r[0]<length && r[0]<o0+5 )
      { byte b = edata[r[0]];
        if ( b == ':' )
        { if ( r[1]<4 || r[0]+r[1]>length || edata[r[0]+r[1]-1] != ':' )
          { break;
          }
          r[2]=r[0]+1;
          while ( r[2]<length )
          { if ( edata[r[2]]==':' && r[2] < r[0]+r[1]-1 )
            { return true;
            }
            r[2]++;
          }
          break;
        }
        if ( b<'0' || b>'9' ) break;
        r[1]=r[1]*10+(b&0x0F);
        r[0]++;
      }
      return false;
    }

  /**
   * Renders one field value: a String as is, boxed primitives via toString, and a Date as epoch
   * milliseconds. Vector elements become a nested telegram keyed V0, V1, ..., and array elements
   * one keyed A0, A1, ...; null elements are skipped, so the indexes can have gaps. Other objects
   * are encoded by create. Once stack passes maxStack, null is returned and the value is omitted.
   */
  private static String getObjData(  Object o,int stack,int maxStack )
  { if ( o == null ) return null;
    stack++;
    if ( stack > maxStack )
    { FSys.err.println("FFmt.Tele.getObjData.stack="+stack+" > maxstack="+maxStack+" bei o="+o );
      return null;
    }
    if ( o instanceof String )
    { return (String)o;
    }
    else if ( o instanceof Boolean   || o instanceof Byte      || o instanceof Character
         || o instanceof Short       || o instanceof Integer   || o instanceof Long
         || o instanceof Float       || o instanceof Double
         )
    { return ""+o;
    }
    else if ( o instanceof Date    )
    { return ""+((Date)o).getTime();
    }
    else if ( o instanceof Vector  )
    { Vector Data=(Vector)o;
      String rc=open();
      for ( int i=0;i<Data.size();i++ )
      { String data = getObjData(Data.elementAt(i),stack,maxStack);
        if ( data != null )  rc=append( rc,"V"+i,data);
      }
      rc=close(rc);
      return rc;
    }
    else if ( o.getClass().isArray() )
    { int num = Array.getLength(o);
         String rc = open();
      for ( int i=0;i<num;i++ )
      { String data = getObjData(Array.get(o,i),stack,maxStack);
        if ( data != null )  rc=append( rc,"A"+i,data);
      }
      rc=close(rc);
      return rc;
    }
    else
    { return create(o,stack,maxStack);
    }
  }

  /**
   * Encodes the public fields of o, including inherited public ones as returned by getFields, into
   * a telegram whose values may themselves be telegrams. Fields whose value is null are left out.
   * An exception while reading a field is reported and makes the whole result null.
   */
  public static String create( Object o,int stack,int maxStack )
  { if ( o==null ) return null;
    stack++;
    if ( stack > maxStack )
    { FSys.err.println("FFmt.Tele.createObject.stack="+stack+" > maxstack="+maxStack+" bei o="+o );
      return null;
    }
    String rc=open();
    Field[] fields=o.getClass().getFields();
    for ( int i=0;i<fields.length;i++ )
    {
      Field field=fields[i];
      try
      { String var   = field.getName();
        String data = getObjData(field.get(o),stack,maxStack);
        if ( data != null )  rc=append( rc,var,data );
      }
      catch ( Exception E2 )
      { FSys.exception( E2,null );
        return null;
      }
    }
    rc=close(rc);
    return rc;
  }

  /**
   * Both create and getObjData increment stack, so each nested object costs two levels and each
   * Vector or array one; with a limit of 10, plain objects nested up to four levels below o are
   * still encoded.
   */
  public static String create( Object o )
  {
    return create(o,0,10);
  }

  /**
   * Reads edata and writes the matching public fields of o. The field's current value decides the
   * conversion, so a field holding null throws inside the loop, is reported and keeps its value.
   * field.get boxes primitives, so an int field shows up as Integer and is written with setInt.
   * Fields with no matching key, or of a type other than String, Integer, Double or Long, keep
   * their value.
   */
  public static void setObject( Object o, String edata )
  { Tele t= new Tele(edata);
    Field[] fields=o.getClass().getFields();
    for ( int i=0;i<fields.length;i++ )
    {
      Field field=fields[i];
      Object ret  = null;
      try
      { String fname= field.getName();
        ret  = field.get(o);
        Class c = ret.getClass();

        String v = t.g( fname,null );
        if ( v != null )
        {
          if ( c == String.class )  field.set(o,v);
          else if ( c == Integer.class ) field.setInt(o,FFmt.parse(v,0));
          else if ( c == Double.class )  field.setDouble(o,FFmt.parse(v,0.0));
          else if ( c==Long.class )      field.setLong(o,FFmt.parse(v,0L));
        }
      }
      catch ( Exception E2 )
      { FSys.exception( E2,null );
      }
    }
  }
  }



  /**
   * Two-way converter for one kind of value: format renders a stored value as text and parse turns
   * text back into a value. The subclasses that override parse return null for invalid input; the
   * base class passes text through unchanged.
   */
  public static class FmtParser
  {
    public String format( Object obj )
    { if ( obj == null ) return "";
      if ( obj instanceof String ) return (String)obj;
      if ( obj instanceof byte[] ) return new String((byte[])obj);
      return fmtString(obj);
    }

    public Object parse( String data )
    { return data;
    }

    /**
     * Renders null as "", decodes byte[] with the default charset, and uses toString for anything
     * else.
     */
    public static String fmtString( Object obj )
    { if ( obj == null ) return "";
      if ( obj instanceof String ) return (String)obj;
      if ( obj instanceof byte[] ) return new String((byte[])obj);
      return ""+obj;
    }
  }

  /**
   * Integer fields. A Double is shown truncated toward zero, so 2.9 gives "2" and -2.9 gives "-2".
   * parse trims the text and returns an Integer, or null when parseInt flags E_FORMAT in a fresh
   * Result.
   */
  public static class FmtParserINT
  extends FmtParser
  { public static FmtParserINT P = new FmtParserINT();

    public String format( Object obj )
    { try
      { if ( obj instanceof Double ) return ""+((Double)obj).intValue();
      }
      catch ( Exception E )
      { }
      return super.format( obj );
    }

    public Object parse( String data )
    { FSys.Result R=new FSys.Result();
      int rc=FFmt.parseInt(data,R);
      if ( R.OK() ) return new Integer(rc);
      return null;
    }
  }

  /**
   * Date fields held as epoch milliseconds. format accepts a Long or a Date and renders it with
   * the instance's pattern, dd.MM.yyyy by default. An 8-character string is read as yyyyMMdd and
   * rearranged to dd.MM.yyyy, and other strings pass through. parse returns a Long of
   * milliseconds, or null.
   */
  public static class FmtParserDT
  extends FmtParser
  { public static FmtParserDT P = new FmtParserDT();
    private SimpleDateFormat SDF=null;
    public FmtParserDT()                 { SDF = new SimpleDateFormat("dd.MM.yyyy"); }
    public FmtParserDT(String Fmt)  { SDF = new SimpleDateFormat(Fmt); }

    public String format( Object obj )
    {
      try
      {
        if ( obj instanceof Long )
        {
           Date gotDate = new Date();
           gotDate.setTime(((Long)obj).longValue());
           return SDF.format(gotDate);
        }
        else if ( obj instanceof Date )
        {
          return SDF.format((Date)obj);
        }
        if ( obj instanceof byte[] ) obj=new String((byte[])obj);
        if ( obj instanceof String ) {
          if ( obj.toString().length() == 8 )
            obj = (obj.toString()).substring(6,8) + "." + (obj.toString()).substring(4,6) + "." + (obj.toString()).substring(0,4);
          return (String) obj;
        }
      }
      catch ( Exception E )
      { }
      return super.format( obj );
    }

    public Object parse( String data )
    { try
      {
        Date gotDate = SDF.parse( data );
        return new Long(gotDate.getTime());
      }
      catch ( Exception E )
      { }
      return null;
    }
  }

  /**
   * Amounts held as Integer hundredths, shown in German notation with exactly two decimals, so
   * 123456 gives "1.234,56"; a Double is shown as it is. parse reads German text, adds 0.005 away
   * from zero, scales by 100 and truncates, so "12,34" gives 1234. Text after the number is
   * ignored. Values beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE when cast.
   */
  public static class FmtParserPreisINT
  extends FmtParser
  { public static FmtParserPreisINT P = new FmtParserPreisINT();
    private NumberFormat NFMT=null;
    public FmtParserPreisINT()
    { NFMT=NumberFormat.getInstance(Locale.GERMAN);
      NFMT.setMinimumFractionDigits(2);
      NFMT.setMaximumFractionDigits(2);
    }

    public String format( Object obj )
    { try
      { if ( obj instanceof Double ) return FFmt.format( ((Double)obj).doubleValue(), NFMT );
        if ( obj instanceof Integer ) return FFmt.format( ((Integer)obj).doubleValue() / 100d, NFMT );
      }
      catch ( Exception E )
      { }
      return super.format( obj );
    }

    public Object parse( String data )
    { try
      { double d = NFMT.parse( data ).doubleValue();
        int rc = (int) ( ( d + ( d<0 ? -0.005 : 0.005 ) ) * 100d );
        return new Integer(rc);
      }
      catch ( Exception E )
      { }
      return null;
    }
  }

  /**
   * Text fields that must not be empty: parse returns null for "", but a blank-only string is
   * accepted because nothing is trimmed.
   */
  public static class FmtParserNOTEMPTY
  extends FmtParser
  { public static FmtParserNOTEMPTY P = new FmtParserNOTEMPTY();

    public String format( Object obj )
    { return super.format( obj );
    }

    public Object parse( String data )
    { if ( data.length() == 0  ) return null;
      return data;
    }
  }

  /**
   * Maps an Integer code to its text in T; a non-Integer value or an index outside T gives
   * "*undef*". parse is inherited, so it returns the text itself, not the index.
   */
  public static class FmtParserIdxText
  extends FmtParser
  { private String[] TT=null;

    public FmtParserIdxText( String[] T )
    { TT=T;
    }

    public String format( Object obj )
    { int i=-1;
      if ( obj instanceof Integer ) i=((Integer)obj).intValue();
      if ( i>=0 && i<TT.length ) return TT[i];
      return "*undef*";
    }
  }

  /**
   * Encodes text as a sequence of signed run widths.
   */
  public static interface Bcr
  {
    abstract int[] encode( String data );
  }

  public static class BcrCode39
  implements Bcr
  {
    /**
     * Wraps the text in '*' at each end when not already there, then concatenates the 13-symbol
     * pattern of each character in bs into runs. An equal symbol extends the current run, and a
     * change starts a new run with the opposite sign. The sign starts positive to match '1', so
     * runs of '1' are positive and runs of '0' negative; symbols "1101" would give {2,-1,1}. Runs
     * continue across character boundaries, and characters with no pattern, such as lowercase
     * letters, are skipped.
     */
    public int[] encode( String EAN )
    {
      if ( ! EAN.startsWith( "*" ))
            EAN = "*" + EAN;
      if ( ! EAN.endsWith( "*" ))
            EAN = EAN + "*";

      // Gets the bytes in the platform default charset; zi has 13 slots per byte, the most runs
      // one character can add.
      byte[] ean = EAN.getBytes();
      int[] zi = new int[ean.length*13];


      String[] bs = new String[127];
      bs['0']="1010011011010";
      bs['1']="1101001010110";
      bs['2']="1011001010110";
      bs['3']="1101100101010";
      bs['4']="1010011010110";
      bs['5']="1101001101010";
      bs['6']="1011001101010";
      bs['7']="1010010110110";
      bs['8']="1101001011010";
      bs['9']="1011001011010";
      bs['A']="1101010010110";
      bs['B']="1011010010110";
      bs['C']="1101101001010";
      bs['D']="1010110010110";
      bs['E']="1101011001010";
      bs['F']="1011011001010";
      bs['G']="1010100110110";
      bs['H']="1101010011010";
      bs['I']="1011010011010";
      bs['J']="1010110011010";
      bs['K']="1101010100110";
      bs['L']="1011010100110";
      bs['M']="1101101010010";
      bs['N']="1010110100110";
      bs['O']="1101011010010";
      bs['P']="1011011010010";
      bs['Q']="1010101100110";
      bs['R']="1101010110010";
      bs['S']="1011010110010";
      bs['T']="1010110110010";
      bs['U']="1100101010110";
      bs['V']="1001101010110";
      bs['W']="1100110101010";
      bs['X']="1001011010110";
      bs['Y']="1100101101010";
      bs['Z']="1001101101010";
      bs['-']="1001010110110";
      bs['.']="1100101011010";
      bs[' ']="1001101011010";
      bs['*']="1001011011010";
      bs['$']="1001001001010";
      bs['/']="1001001010010";
      bs['+']="1001010010010";
      bs['%']="1010010010010";

      int n = 0;
      int y = 0;
      int x = 0;
      int wert = 1 ;
      String kontrolle = "1";
      zi[0]=0;
      // ean[x] is a signed byte, so the >=0 check keeps non-ASCII bytes from being used as an
      // index.
      while ( x < ean.length )
      { if ( ean[x]>=0 && ean[x]<=127 && bs[ean[x]]!=null)
        { String bar = bs[ean[x]];
          for ( y=0; y<13; y++ )
          { String temp=bar.substring(y,y+1);
            if ( temp.equals(kontrolle))
            { zi[n]=zi[n]+wert;
            }
            else
            { n++;
              wert = - wert ;
              zi[n]=wert;
              kontrolle = temp;
            }
          }
        }
        x++;
      }
      // Only the n+1 runs actually filled are copied out and returned.
      x=0;
      int[] ziList=new int[n+1];
      while ( x<ziList.length )
      {
        ziList[x]=zi[x];
        x++;
      }
     return ziList;
    }
  }

  /**
   * Renders one name="value" line per listed field, with "_page" added to the name when pageNr is
   * not negative; name X, value 5 and page 2 give X_2="5". A null UseOffsets means every field of
   * R, and a null value shows as "null".
   */
  public static String echoFormData(  String[] UseOffsets,FMisc.Rec R,int pageNr)
  { String rc="";
    String a1;
    String a2=pageNr<0? "=\"" : "_"+pageNr+"=\"";
    if ( UseOffsets==null ) UseOffsets=R.getNames();
    for ( int i=0;i<UseOffsets.length;i++ )
    { a1=UseOffsets[i];
      rc=rc+UseOffsets[i]+a2+R.get(a1)+"\"\n";
    }
    return rc;
  }

  /**
   * Builds the same lines as the String version, without the trailing newline, and appends them to
   * rc, which is created when null and then returned.
   */
  public static Vector echoFormData( String[] UseOffsets,FMisc.Rec R,int pageNr,Vector rc)
  { if ( rc == null ) rc = new Vector();
    String a1;
    String a2=pageNr<0? "=\"" : "_"+pageNr+"=\"";
    if ( UseOffsets==null ) UseOffsets=R.getNames();
    for ( int i=0;i<UseOffsets.length;i++ )
    {  a1=UseOffsets[i];
       rc.addElement(UseOffsets[i]+a2+R.get(a1)+"\"");
    }
    return rc;
  }

  /**
   * Locale-specific parsing and formatting of numbers and dates; LangDE is the one implementation
   * here.
   */
  public interface Lang
  { public abstract double parse( String S,double r,FSys.Result R );
    public abstract double parse( String S,double r );
    public abstract String format( double num,int minDig,int maxDig);
    public abstract Date parse(String date,Date r);
    public abstract Date parseDate(String date);
  }

  /**
   * Uses German notation: ',' as the decimal and '.' as the grouping separator, with dates as
   * dd.MM.yyyy.
   */
  public static class LangDE
  implements Lang
  {
    private ParsePosition PP=new ParsePosition(0);
    private NumberFormat NFMT=NumberFormat.getInstance(Locale.GERMAN);

    /**
     * German format, so "1.234,5" is 1234.5; NumberFormat.parse ignores text after the number.
     * Synchronized since NFMT is shared. A failure sets E_FORMAT in R and returns retc.
     */
    public synchronized double parse( String Data, double retc, FSys.Result R )
    { try
      { Data=Data.trim();
        return NFMT.parse(Data).doubleValue();
      }
      catch( Exception E )
      { R.set( E_FORMAT,null,null);
        return retc;
      }
    }

    /**
     * Same as the three-argument parse, but it returns retc silently on failure, null input
     * included.
     */
    public synchronized double parse( String Data, double retc )
    { try
      { Data=Data.trim();
        return NFMT.parse(Data).doubleValue();
      }
      catch( Exception E )
      { return retc;
      }
    }


    /**
     * Builds a fresh NumberFormat per call with minDig to maxDig fraction digits; for example
     * (1234.5,2,2) gives "1.234,50".
     */
    public synchronized String format( double num,int minDig,int maxDig)
    { NumberFormat NFMT=NumberFormat.getInstance(Locale.GERMAN);
      NFMT.setMinimumFractionDigits(minDig);
      NFMT.setMaximumFractionDigits(maxDig);
      return FFmt.format(num,NFMT);
    }


    /**
     * Reads dd.MM.yyyy through the shared SDF slot and returns r on failure.
     */
    public Date parse(String date,Date r )
    { return FFmt.parse(date,DATEFMT_dd_MM_yyyy,r);
    }

    /**
     * Falls back to FMisc.DATE() when date does not parse.
     */
    public Date parseDate(String date )
    { return parse(date,FMisc.DATE());
    }
  }

}
