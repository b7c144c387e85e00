/*
 * Filters Telnet commands out of a byte stream. write doubles each IAC byte. read returns incoming
 * data one byte at a time while a state machine collects command sequences in IFFB and answers
 * option negotiation itself. IFF, the count of collected bytes, persists across reads, so a split
 * command is still recognized.
 */
package frank.net;

import frank.sys.FIo;
import frank.sys.FSys;

public class FTelnet implements FIo.InStream, FIo.OutStream {
  // Telnet-Steuerzeichen
  private static final byte C_TELNET_IAC = (byte)255;
  private static final byte C_TELNET_DONT = (byte)254;
  private static final byte C_TELNET_DO = (byte)253;
  private static final byte C_TELNET_WONT = (byte)252;
  private static final byte C_TELNET_WILL = (byte)251;
  private static final byte C_TELNET_SB = (byte)250;
  private static final byte C_TELNET_SE = (byte)240;

  private FIo.InStream II = null;
  private FIo.OutStream OO = null;
  private int IFF = 0;
  private byte[] IFFB = new byte[64];  // Eingabe-Auswerte-Puffer
  private byte[] WBB2 = new byte[2];

  public FTelnet(FIo.InStream II, FIo.OutStream OO) {
    this.II = II;
    this.OO = OO;
  }

  public void reset() {
    IFF = 0;
  }

  public boolean write(byte[] mem, int i_from, int n_to_write, FSys.Result error) {
    byte ch;

    while (n_to_write-- > 0) {
      ch = mem[i_from++];
      if (!send(ch, error))
      {
        return false;
      }
    }
    error.reset();
    return true;
  }

  /**
   * Asks the inner stream for one byte per pass and returns at most 1, whatever n_to_read is.
   * Command bytes make receive return 0, and the loop reads on. If the inner read returns anything
   * but 1, 0 is returned with error as that read left it.
   */
  public int read(byte[] mem, int i_to, int n_to_read, FSys.Result error) {
    int n;
    while (true) {
      n = II.read(mem, i_to, 1, error);
      if (n != 1) {
        return 0;
      }
      n = receive(mem, i_to, n_to_read, error, mem[i_to]);
      if (n != 0) {
        error.reset();
        return n;
      }
    }
  }

  // ---------------------------------------------------------------
  // IAC wird beim Senden verdoppelt
  private boolean send(byte ch, FSys.Result error) {
    // Each byte goes out in its own write through the shared two-byte buffer.
    if (ch == C_TELNET_IAC) {
      WBB2[0] = ch;
      WBB2[1] = ch;
      return OO.write(WBB2, 0, 2, error);
    }
    else {
      WBB2[0] = ch;
      return OO.write(WBB2, 0, 1, error);
    }
  }

  private int receive(byte[] mem, int i_to, int space, FSys.Result error, byte ch) {
    if (IFF == 0 && ch != C_TELNET_IAC) {
      mem[i_to] = ch;
      error.reset();
      return 1;
    }
    else
      return setIFF(mem, i_to, space, error, ch);
  }

  // ---------------------------------------------------------------
  // IFF-Speicher loeschen
  private void meldeIFF() {
    IFF = 0;
  }

  // Sendet den IFF-Puffer mit ersetztem Befehlsbyte als Antwort
  private void writeIFF(int ch) {
    // The collected bytes are reused as the reply, with only the verb in byte 1 changed, e.g. IAC
    // WONT x is answered with IAC DONT x. IFF is cleared first, and the write result is ignored.
    FSys.Result error = new FSys.Result();
    IFFB[1] = (byte)ch;
    int n_to_write = IFF;
    IFF = 0;
    OO.write(IFFB, 0, n_to_write, error);
  }

  /**
   * Byte 2 decides the kind of sequence. IAC IAC yields one data byte 255, a negotiation verb or
   * SB keeps collecting, and anything else is discarded. At 3 bytes a verb is answered at once,
   * while SB goes on until IAC SE.
   */
  private int setIFF(byte[] mem, int i_to, int space, FSys.Result error, byte ch) {
    error.reset();
    IFFB[IFF++] = ch;
    switch (IFF) {
      case 1:
        break;
      case 2:
        switch (ch) {
          case C_TELNET_WILL:
          case C_TELNET_WONT:
          case C_TELNET_DO:
          case C_TELNET_DONT:
          case C_TELNET_SB:
            break;
          case C_TELNET_IAC:
            IFF = 0;
            mem[i_to] = ch;
            return 1;
          default:
            meldeIFF();
            break;
        }
        break;
      case 3:
        switch (IFFB[1]) {
          case C_TELNET_WILL:
            writeIFF(C_TELNET_DO);
            break;
          case C_TELNET_DO:
            // Only this option is agreed to (IAC DO x becomes IAC WILL x); any other is refused
            // with WONT.
            switch (IFFB[2]) {
              case 0x18: // Terminal Type
                writeIFF(C_TELNET_WILL);
                break;
              default:
                writeIFF(C_TELNET_WONT);
                break;
            }
            break;
          case C_TELNET_WONT:
            writeIFF(C_TELNET_DONT);
            break;
          case C_TELNET_DONT:
            writeIFF(C_TELNET_WONT);
            break;
          case C_TELNET_SB:  // Subnegotiation: weitere Bytes sammeln
            break;
          default:
            meldeIFF();
            break;
        }
        break;
      default:
        // IFFB holds 64 bytes. Storing the 64th without an IAC SE drops the sequence, so no index
        // past the buffer is used.
        if (IFF > 63) {
          meldeIFF();
        }
        else {
          if (IFFB[IFF - 2] == C_TELNET_IAC && IFFB[IFF - 1] == C_TELNET_SE) {
            if (IFFB[2] == 0x18 && IFFB[3] == 1) {
              // The reply keeps IAC SB and the option byte, then overwrites from index 3 with 0,
              // the name bytes and IAC SE, 11 bytes in all.
              IFF = 3;
              IFFB[IFF++] = 0;
              IFFB[IFF++] = 0x56; // "VT100" TT
              IFFB[IFF++] = 0x54;
              IFFB[IFF++] = 0x31;
              IFFB[IFF++] = 0x30;
              IFFB[IFF++] = 0x30;
              IFFB[IFF++] = C_TELNET_IAC;
              IFFB[IFF++] = C_TELNET_SE;
              writeIFF(C_TELNET_SB);
            }
            else {
              meldeIFF();
            }
          }
        }
        break;
    }
    return 0;
  }
  //------------------------------------------------------------------------------------------------------

}
