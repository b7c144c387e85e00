/*
 * Holds shared constants (BCRPRE barcode prefixes, BCRCMD codes, OBJTYP and BUSCHL codes, table
 * names) and splits scanned barcodes into prefix/data entries. parseBcr reads a length rule from
 * the first digit and records the pair in an FMisc.Rec. For the BCRPRE_MULTI prefix it hands the
 * same barcode to parseBcrMulti, which cuts out length-tagged parts and feeds each back into
 * parseBcr with the same record. Parsing failures go to FSys.exception instead of being thrown.
 */
package frank.fdata;

import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.util.Date;

public class FData {

	/**
	 * Callback taking a timestamp, a source and a message text; getMessagerOBJ fetches an
	 * implementation through FSys.OBJ(key).
	 */
	public interface Messager {
		public void msg(Date tsp,String src,String msg);
	}

	/**
	 * Extends FIo.Defines, so implementing it brings both constant sets into scope. BCRPRE values
	 * are matched against the prefix parseBcr cuts off; each BCRCMD code is BCRPRE_CMD plus one
	 * digit, so parseBcr reports it as prefix 3999 with that digit as data.
	 */
	public interface Defines extends FIo.Defines {
		String BCRPRE_LID="9";
		String BCRPRE_RMID="9";
		String BCRPRE_LAGLP="8";
		String BCRPRE_FA="7";
		String BCRPRE_TN="6";
		String BCRPRE_FAAG="5";
		String BCRPRE_LMID="4";
		String BCRPRE_CHNR="19";
		String BCRPRE_LSNR="18";
		String BCRPRE_NN="17";
		String BCRPRE_RGNR="16";
		String BCRPRE_LMID0="15";
		String BCRPRE_FANN="14";
		String BCRPRE_AG="299";
		String BCRPRE_AP="298";
		String BCRPRE_LAG="297";
		String BCRPRE_LP="296";
		String BCRPRE_PACK="295";
		String BCRPRE_FRBR="294";
		String BCRPRE_WEVWFA="293";
		String BCRPRE_PALID="292";
		String BCRPRE_PICK="291";
		String BCRPRE_VWB="290";
		String BCRPRE_TRMT="289";
		String BCRPRE_FALM1="288";
		String BCRPRE_LM1="287";
		String BCRPRE_LM2="286";
		String BCRPRE_LM3="285";
		String BCRPRE_LM31="284";
		String BCRPRE_LM32="283";
		String BCRPRE_QSID="282";
		String BCRPRE_BUSCHL="281";
		String BCRPRE_MULTI="280";
		String BCRPRE_TEXT="279";
		String BCRPRE_DLAG="278";
		String BCRPRE_SLAG="277";
		String BCRPRE_BID="276";
		String BCRPRE_KOST="275";
		String BCRPRE_EDLWE="274";
		String BCRPRE_EDLRM="273";
		String BCRPRE_EDLWA="272";
		String BCRPRE_LALI="271";
		String BCRPRE_WEVWLS="193";
		String BCRPRE_CMD="3999";
		String BCRPRE_WEDAT="3998";
		String BCRPRE_WENR="3997";
		String BCRPRE_SPEDNR="3996";
		String BCRPRE_LINTNR="3995";
		String BCRCMD_START="39990";
		String BCRCMD_STOP="39991";
		String BCRCMD_PAUSE="39992";
		String BCRCMD_OK="39993";
		String BCRCMD_FEHLER="39994";
		String BCRCMD_UNAM="39995";
		String BCRCMD_DRUCKE="39996";
		String BCRCMD_LAGZU="39997";
		int OBJTYP_AGNNG=1;
		int OBJTYP_AGNNS=2;
		int OBJTYP_AP=3;
		int OBJTYP_LID=4;
		int OBJTYP_TN=5;
		int OBJTYP_BESTE=6;
		int OBJTYP_KND=7;
		int OBJTYP_LINT=8;
		int OBJTYP_WELI=9;
		int OBJTYP_AGLID=10;
		int OBJTYP_PUS=11;
		String BUSCHL="BUSCHL";
		String OBUSCHL="OBUSCHL";
		int BUSCHL_WE=1;
		int BUSCHL_LIDUMBU=2;
		int BUSCHL_LIDAUSPACK=3;
		int BUSCHL_LIDIDXINFO=4;
		int BUSCHL_LIDAGRM=5;
		int BUSCHL_KAA_NEWLS=101;
		int BUSCHL_KAA_NEWRGNR=102;
		int BUSCHL_KAA_LID_WE2=103;
		int BUSCHL_KAA_LID_LS2=104;
		int BUSCHL_PUS_BUBEIDX=10001;
		int BUSCHL_PUS_MKPAL=10002;
		int BUSCHL_PUS_GETPALREC=10003;
		int BUSCHL_PUS_LINKPALKLT=10004;
		int BUSCHL_PUS_GETPALINFO=10005;
		String FATBN="fa2";
		String AGTBN="ag2";
		String AGMATTBN="agmat2";
		String APTBN="ap2";
		String TNTBN="stmtn";
		String LIDTBN="lid";
		String AGLIDTBN="aglid";
		String LNKTBN="lnk";
		String BITBN="bi2";
		String LINTTBN="stmlint";
		String TNLITBN="tnli";
		String WELITBN="weli2";
		String TRMTTBN="trmtlst";
		String TNTRMTTBN="tntrmtzo";
		String PUSTBN="pusqry";
		String PIPATBN="pipaqry";
		String IMPTBN="imp2";
		String IMPDASITBN="imp2dasi";
		String STRUTBN="strulst";
		String ADRTBN="stmadr";
		String DAMOTBN="datamodel";
		String FNSTBN="fns2";
		String KNDTBN="stmknd";
		String PRJTBN="prj2";
		String KTOTBN="kto2";
		String ANGTBN="stmang";
		String BESTETBN="beste";
		String BESTATBN="besta";
		String QS1TBN="qsqs1";
		String VGOHTBN="vgoh";
		String VGOZTBN="vgoz";
		String VGIHTBN="vgih";
		String VGIZTBN="vgiz";
		String INVSCANTBN="invscan";
		String TABUPDST_RDY="Z02";
		String TABUPDST_INUSE="Z05";
		String ACTION_SET_SHELL="ACTION_SET_SHELL";
	}

	/**
	 * Returns one shell line "export NAME=value" per constant. The values are typed here as
	 * literals, not read from Defines, so changing a constant in Defines needs the matching line
	 * here changed too.
	 */
	public static String echoDefines() {
		String erg="";
		erg+="export BCRPRE_LID=9\n";
		erg+="export BCRPRE_LAGLP=8\n";
		erg+="export BCRPRE_FA=7\n";
		erg+="export BCRPRE_TN=6\n";
		erg+="export BCRPRE_FAAG=5\n";
		erg+="export BCRPRE_LMID=4\n";
		erg+="export BCRPRE_CHNR=19\n";
		erg+="export BCRPRE_LSNR=18\n";
		erg+="export BCRPRE_NN=17\n";
		erg+="export BCRPRE_RGNR=16\n";
		erg+="export BCRPRE_LMID0=15\n";
		erg+="export BCRPRE_FANN=14\n";
		erg+="export BCRPRE_AG=299\n";
		erg+="export BCRPRE_AP=298\n";
		erg+="export BCRPRE_LAG=297\n";
		erg+="export BCRPRE_LP=296\n";
		erg+="export BCRPRE_PACK=295\n";
		erg+="export BCRPRE_FRBR=294\n";
		erg+="export BCRPRE_WEVWFA=293\n";
		erg+="export BCRPRE_PALID=292\n";
		erg+="export BCRPRE_PICK=291\n";
		erg+="export BCRPRE_VWB=290\n";
		erg+="export BCRPRE_TRMT=289\n";
		erg+="export BCRPRE_FALM1=288\n";
		erg+="export BCRPRE_LM1=287\n";
		erg+="export BCRPRE_LM2=286\n";
		erg+="export BCRPRE_LM3=285\n";
		erg+="export BCRPRE_LM31=284\n";
		erg+="export BCRPRE_LM32=283\n";
		erg+="export BCRPRE_QSID=282\n";
		erg+="export BCRPRE_BUSCHL=281\n";
		erg+="export BCRPRE_MULTI=280\n";
		erg+="export BCRPRE_TEXT=279\n";
		erg+="export BCRPRE_DLAG=278\n";
		erg+="export BCRPRE_SLAG=277\n";
		erg+="export BCRPRE_WEVWLS=193\n";
		erg+="export BCRPRE_CMD=3999\n";
		erg+="export BCRPRE_WEDAT=3998\n";
		erg+="export BCRPRE_WENR=3997\n";
		erg+="export BCRPRE_SPEDNR=3996\n";
		erg+="export BCRCMD_START=39990\n";
		erg+="export BCRCMD_STOP=39991\n";
		erg+="export BCRCMD_PAUSE=39992\n";
		erg+="export BCRCMD_OK=39993\n";
		erg+="export TABUPDST_RDY=Z02\n";
		erg+="export TABUPDST_INUSE=Z05\n";
		erg+="export OBJTYP_AGNNG=1\n";
		erg+="export OBJTYP_AGNNS=2\n";
		erg+="export OBJTYP_AP=3\n";
		erg+="export OBJTYP_LID=4\n";
		erg+="export OBJTYP_TN=5\n";
		erg+="export OBJTYP_BESTE=6\n";
		erg+="export OBJTYP_KND=7\n";
		erg+="export OBJTYP_LINT=8\n";
		erg+="export OBJTYP_WELI=9\n";
		erg+="export OBJTYP_AGLID=10\n";
		erg+="export OBJTYP_PUS=11\n";

		erg+="export BUSCHL_WE=1\n";
		erg+="export BUSCHL_LIDUMBU=2\n";
		erg+="export BUSCHL_LIDAUSPACK=3\n";
		erg+="export BUSCHL_LIDIDXINFO=4\n";
		erg+="export BUSCHL_LIDAGRM=5\n";
		erg+="export BUSCHL_KAA_NEWLS=101\n";
		erg+="export BUSCHL_KAA_NEWRGNR=102\n";
		erg+="export BUSCHL_KAA_LID_WE2=103\n";
		erg+="export BUSCHL_KAA_LID_LS2=104\n";

		erg+="export BUSCHL_PUS_BUBEIDX=10001\n";
		erg+="export BUSCHL_PUS_MKPAL=10002\n";
		erg+="export BUSCHL_PUS_GETPALREC=10003\n";
		erg+="export BUSCHL_PUS_LINKPALKLT=10004\n";
		erg+="export BUSCHL_PUS_GETPALINFO=10005\n";

		// #########table names###################
		erg+="export FATBN=fa2\n";
		erg+="export AGTBN=ag2\n";
		erg+="export AGMATTBN=agmat2\n";
		erg+="export APTBN=ap2\n";
		erg+="export TNTBN=stmtn\n";
		erg+="export LIDTBN=lid\n";
		erg+="export AGLIDTBN=aglid\n";
		erg+="export LNKTBN=lnk\n";
		erg+="export BITBN=bi2\n";
		erg+="export LINTTBN=stmlint\n";
		erg+="export TNLITBN=tnli\n";
		erg+="export WELITBN=weli2\n";
		erg+="export LNKTBN=lnk\n";
		erg+="export TRMTTBN=trmtlst\n";
		erg+="export TNTRMTTBN=tntrmtzo\n";
		erg+="export PUSTBN=pusqry\n";
		erg+="export PIPATBN=pipaqry\n";
		erg+="export IMPTBN=imp2\n";
		erg+="export IMPDASITBN=imp2dasi\n";
		erg+="export STRUTBN=strulst\n";
		erg+="export ADRTBN=stmadr\n";
		erg+="export DAMOTBN=datamodel\n";
		erg+="export FNSTBN=fns2\n";
		erg+="export KNDTBN=stmknd\n";
		erg+="export PRJTBN=prj2\n";
		erg+="export KTOTBN=kto2\n";
		erg+="export ANGTBN=stmang\n";
		erg+="export BESTETBN=beste\n";
		erg+="export QS1TBN=qsqs1\n";
		erg+="export VGOHTBN=vgoh\n";
		erg+="export VGOZTBN=vgoz\n";
		erg+="export VGIHTBN=vgih\n";
		erg+="export VGIZTBN=vgiz\n";
		erg+="export BITBN=bi2\n";
		erg+="export INVSCANTBN=invscan\n";
		return(erg);
	}

	/**
	 * Suffix counter for UI ids, only touched inside the synchronized UI method.
	 */
	private static int UI999=0;
	/**
	 * Builds "<MILLIS>:<n>" with n cycling from 0 to 999: the call that uses 999 post-increments
	 * it to 1000, which is reset to 0 for the next call.
	 */
	public static synchronized String UI() {
		String id=""+FMisc.MILLIS()+":"+UI999++;
		if (UI999>999) {
			UI999=0;
		}
		return (id);
	}

	/**
	 * Drops the first pre.length() characters whatever they are, so the caller must know bcr
	 * starts with pre; e.g. exBcr("7 4711 ","7",true) gives "4711". If bcr is shorter than pre or
	 * either is null, the exception goes to FSys.exception and bcr comes back unchanged.
	 */
	public static String exBcr(String bcr,String pre,boolean trim) {
		try {
			bcr=bcr.substring(pre.length());
			if (trim) {
				bcr=bcr.trim();
			}
		} catch(Exception e) {
			FSys.exception(e, null);
		}
		return(bcr);
	}
	/**
	 * Same as exBcr with trimming on.
	 */
	public static String exBcr(String bcr,String pre) {
		return(exBcr(bcr, pre, true));
	}

	public static FMisc.Rec parseBcr(String bcr) {
		return(parseBcr(null,bcr));
	}
	/**
	 * A null info gets a new Rec, so one record can collect several barcodes. Any exception, e.g.
	 * from an empty bcr, goes to FSys.exception and the record is returned as filled so far.
	 */
	public static FMisc.Rec parseBcr(FMisc.Rec info,String bcr) {
		if (info==null) {
			info=new FMisc.Rec();
		}
		try {
			String s="";
			String prefix=null;
			s=bcr.substring(0,1);
			int l=FFmt.parse(s,0);
			prefix=""+l;
			String d=null;
			// Below 4 the first digit l gives a prefix of l+1 characters: "2991234" has l=2,
			// prefix "299", data "1234"; "39991" gives "3999" and "1". Digits 4 to 9 form
			// one-character prefixes: "7ABC" gives "7" and "ABC".
			if (l<4) {
				prefix=bcr.substring(0,l+1);
				d=bcr.substring(l+1);
			} else {
				d=bcr.substring(1);
			}
			info.s(prefix, d);
			// The multi entry is stored first with its raw remainder; parseBcrMulti then adds one
			// entry per embedded part to the same record.
			if (prefix.equals(Defines.BCRPRE_MULTI)) {
				parseBcrMulti(info, bcr);
			}
		} catch (Exception e) {
			FSys.exception(e, null);
		}
		return(info);
	}

	public static FMisc.Rec parseBcrMulti(String bcr) {
		return(parseBcrMulti(null,bcr));
	}
	/**
	 * Leaves info untouched if bcr lacks the BCRPRE_MULTI start. Example:
	 * "280"+"5"+"71234"+"012"+"299ABCDEFGHI" yields part "71234" (prefix 7, data 1234) and part
	 * "299ABCDEFGHI" (prefix 299, data ABCDEFGHI).
	 */
	public static FMisc.Rec parseBcrMulti(FMisc.Rec info,String bcr) {
		if (info==null) {
			info=new FMisc.Rec();
		}
		try {
			String cpre=Defines.BCRPRE_MULTI;
			if (!bcr.startsWith(cpre)) {
				return(info);
			}
			bcr=bcr.substring(cpre.length());
			String pre="";
			String nbcr="";
			String cbcr="";
			int l=0;
			// each part: length (1 digit, or 3 digits if starting with 0) followed by the barcode
			while (bcr.length()>0) {
				pre=bcr.substring(0,1);
				// A leading 0 switches to a three-digit length, allowing parts of ten or more
				// characters.
				if (pre.equals("0")) {
					pre=bcr.substring(0,3);
					nbcr=bcr.substring(3);
				} else {
					nbcr=bcr.substring(1);
				}
				l=FFmt.parse(pre,0);
				// If the length exceeds what remains, substring throws, the loop ends in the
				// catch, and parts parsed earlier stay in info.
				cbcr=nbcr.substring(0,l);
				bcr=nbcr.substring(l);
				// A part that is itself a multi barcode recurses through parseBcr into
				// parseBcrMulti.
				parseBcr(info, cbcr);
			}
		} catch (Exception e) {
			FSys.exception(e, null);
		}
		return(info);
	}
	/**
	 * Returns null and sets E_UNKNOWN (6) when FSys.OBJ(key) gives null. An object of another type
	 * throws ClassCastException here.
	 */
	public static FData.Messager getMessagerOBJ(String key,FSys.Result result) {
		FData.Messager messager=(FData.Messager)FSys.OBJ(key);
		if (messager==null) {
			// For key "log" the text is "FData.Messager.notfound=log"; the caller still gets null
			// and has to check it.
			result.set(FSys.Errno.E_UNKNOWN,"FData.Messager.notfound="+key,null);
		}
		return(messager);
	}

}
