package frank.mod.es4;

/**
 All Defines for Es4
*/
public 
class Es4Defines {

//
//Defines for DP-communication between CLI <-> Application
//

//
//LogIn
//

public interface IoCmd
{


/**
 * Key whose value names the connecting client kind, one of the two values below.
 */
public static final String CLIENT_TYPE = "CLTYP";

public static final String CLIENT_TYPE_NAC = "NAC";
public static final String CLIENT_TYPE_APPL = "APPL";

public static final String CMD_HOSTNAME = "HN";

public static final String CMD_MODULNAME = "MN";

public static final String CMD_DADR = "DA";
public static final String CMD_SADR = "SA";

/**
 * Integer command codes pair with the CMD_ strings of the same name. Valid commands run
 * contiguously from 0 to ICMD_MAX_VALUE; the two negative codes have no string.
 */
public static final int ICMD_ERROR = -2;
public static final int ICMD_UNKNOWN = -1;
public static final int ICMD_REGISTER = 0;
public static final String CMD_REGISTER = "REGISTER";
public static final int ICMD_REQERR = 1;
public static final String CMD_REQERR = "REQERR";
public static final int ICMD_PUTDOP = 2;
public static final String CMD_PUTDOP = "PUTDOP";
public static final int ICMD_CMD = 3;
public static final String CMD_CMD = "CMD";
public static final int ICMD_OLDPARAM = 4;
public static final String CMD_OLDPARAM = "OPARM";
public static final int ICMD_EVENT = 5;
public static final String CMD_EVENT = "EVNT";
public static final int ICMD_EVENTTYPE = 6;
public static final String CMD_EVENTTYPE = "EVNTTYP";
public static final int ICMD_GETMIF = 7;
public static final String CMD_GETMIF = "GETMIF";
public static final int ICMD_DATA = 8;
public static final String CMD_DATA = "DTA";
public static final int ICMD_ERRNO = 9;
public static final String CMD_ERRNO = "ERRNO";
public static final int ICMD_TOK = 10;
public static final String CMD_TOK = "TOK";
public static final int ICMD_REQFCT = 11;
public static final String CMD_REQFCT = "REQFCT";
public static final int ICMD_REQMIF = 12;
public static final String CMD_REQMIF = "REQMIF";
public static final int ICMD_ERRMIF = 13;
public static final String CMD_ERRMIF = "ERRMIF";
public static final int ICMD_REQCHN = 14;
public static final String CMD_REQCHN = "REQCHN";
public static final int ICMD_REQDIP = 15;
public static final String CMD_REQDIP = "REQDIP";
public static final int ICMD_REQINF = 16;
public static final String CMD_REQINF = "REQINF";

/**
 * Must equal the highest command code; a table indexed by command code needs ICMD_MAX_VALUE + 1
 * entries, here 17. Raise it when adding a command.
 */
public static final int ICMD_MAX_VALUE = 16;

/**
 * Status codes are sparse, so they cannot index a dense table. All fit in 0 to 255.
 */
public static final int RET_OK = 0; //No Error
public static final int ASYNC_ERROR = 2; //Asynchron Error
public static final int UNIT_NOT_ACTIVE = 3; //Unit not active
public static final int REQ_ALREADY_ACTIVE = 5; //Request already active
public static final int INP_BUF_OVFL = 6; //Input text to long
public static final int INVALID_REL = 7; //Invalid realformat (a.bbE+xx)
public static final int NO_MORE_CLK_TIM = 9; //No more clock timer free
public static final int INSTR_BUF_OVFL = 11; //Instruction buffer full
public static final int POS_UNDEFINED = 13; //Position undefined cause reinit
public static final int BAD_PARAMS = 14; //Bad parameters
public static final int TOO_MANY_CHN = 17; //Channels occupied
public static final int INVALID_MASK_FUNKTION = 20; //Open partprg mask funct out of range
public static final int DOUBLE_INSTRUCTION = 31; //Double instruction not allowed
public static final int NO_CONNECTION = 34; //NC not connected
public static final int CONFIG_ERROR = 36; //Configuration error
public static final int XMEM_RANGE_ERROR = 40; //XMEM Range error
public static final int XMEM_CHKSUM_ERROR = 42; //XMEM CHECKSUM error
public static final int XMEM_WRITE_ERROR = 43; //XMEM Write error
public static final int XMEM_SAVE_ERROR = 44; //Write Data on XMEM error
public static final int WRONG_CCR_BLOCKNUMBER = 45; //Wrong Program number or programm blocknumber
public static final int WRONG_OR_MISSING_PIN = 46; //Choosen PIN wrong or missing tool in magazine
public static final int GENERAL_ERROR_CCR = 47; //General CCR ERROR
public static final int PIN_COUNTER_ZERO = 48; //Used to many times tool or PIN Counter Zero
public static final int ADF_NOT_FOUND = 49; //ADF was not found
public static final int CCR_EMPTY = 50; //CCR-file is empty
public static final int COMMAND_FAILED = 51; //Command failed
public static final int ILLEGAL_CMD_IN_MODE = 52; //Command is not allowed in the actual mode
public static final int FILE_ACCESS_FAILED = 53; //File access error
public static final int DIVISION_BY_ZERO = 68; //div_polynom_0
public static final int ILLEGAL_MAIL = 76; //Falsche Mailbenutzung
public static final int RECEIVE_NO_MAIL = 77; //Keine mail vorhanden
public static final int CHANNEL_NOT_OPEN = 78; //Kanal nicht offen
public static final int CHANNEL_OPEN = 79; //Kanal schon offen
public static final int UNEXPECTED_MAIL = 80; //Falsche mail empfangen
public static final int LAST_CMD_FAILED = 81; //Last command failed
public static final int STACK_OVFL = 193; //Stack overflow
public static final int OS_ERROR = 195; //Falscher Kommunikations-Parameter
public static final int ILLEGAL_ERROR_CODE = 253; //Illegitimer Fehler-Code

/**
 * OK_AFTER_INIT shares 0 with RET_OK, so the context decides which meaning applies.
 */
public static final int OK_AFTER_INIT = 0; //Ok after Input initialisation
public static final int ABNORMAL_TERMINATION = 255; //Abnormal termintion

} //end of Inner Interface IoCmd

} //end of Class
