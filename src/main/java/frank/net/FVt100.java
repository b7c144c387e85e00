/*
 * Translates between a VT100 host byte stream and FVterm's screen commands and key codes. IO.read
 * pulls host bytes one at a time and feeds them to a small state machine (set), which turns plain
 * text, BEL, backspace, LF and CR into commands and hands complete CSI sequences to csi. Each
 * command goes out in c as {code, p0, p1}. ST and PAR keep a half-read escape sequence between
 * read calls, and reset drops it. write goes the other way: it turns an FVterm key code into the
 * raw byte or escape string a VT100 host expects.
 */
package frank.net;

import frank.sys.FIo;
import frank.sys.FSys;

public class FVt100 implements FVterm.KbdDefines {

  /**
   * The VT100 side of the terminal gateway: turns the host's output into FVterm screen commands
   * and keys into the bytes the host expects.
   */
  public static class IO implements FVterm.KbdInStream, FVterm.KbdOutStream {
    private FIo.InStream II = null;
    private FIo.OutStream OO = null;
    /**
     * One-byte buffer that every read call reuses.
     */
    private byte[] RB = new byte[1];
    private int ST = 0;          // 0: text, 1: after ESC, 2: in ESC[, 3: skip one byte
    /**
     * Parameter bytes of the current CSI sequence, such as "12;5" or "?7"; cleared after each ESC.
     */
    private String PAR = "";

    // tilde codes of F5 and up
    private static final int[] FKEYS = {15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 28, 29, 31, 32, 33, 34, 36, 37, 38, 39};

    public IO(FIo.InStream in, FIo.OutStream out) {
      II = in;
      OO = out;
    }

    public void reset() {
      ST = 0;
      PAR = "";
    }

    /**
     * @return 1 with c = {code, p0, p1} for the next screen command, 0 when in stops delivering
     */
    public int read(int[] c, FSys.Result err) {
      while (true) {
        // Anything but exactly one byte ends the read with 0, but ST and PAR stay as they are, so
        // a later read carries on with the same sequence.
        if (II.read(RB, 0, 1, err) != 1) return 0;
        if (set(c, RB[0] & 0xff)) return 1;
      }
    }

    private boolean set(int[] c, int b) {
      switch (ST) {
        case 1:
          // After ESC, '[' opens a CSI sequence, and '(' ')' '#' each take one more byte, which is
          // skipped. Any other byte ends the sequence without a command.
          ST = (b == '[') ? 2 : (b == '(' || b == ')' || b == '#') ? 3 : 0;
          PAR = "";
          return false;
        case 2:
          // Bytes below 0x40 (digits, ';', '?') are parameters, and the first byte at or above
          // 0x40 is the final one. For example, ESC [ 1 2 ; 5 H leaves PAR "12;5" with final 'H'.
          if (b < 0x40) {
            PAR += (char) b;
            return false;
          }
          ST = 0;
          return csi(c, b);
        case 3:
          ST = 0;
          return false;
      }
      // Zeroed so that commands setting only c[0], like BEL, carry no stale parameters.
      c[1] = 0;
      c[2] = 0;
      switch (b) {
        case 27:
          ST = 1;
          return false;
        case 7:
          c[0] = FVK_BEL;
          return true;
        case 8:
          return cmd(c, FVK_LEFT, 1, 0);
        case 10:
          return cmd(c, FVK_DOWN, 1, 0);
        case 13:
          // CR becomes a left move of 9999 columns, so the cursor goes as far left as the screen
          // lets it.
          return cmd(c, FVK_LEFT, 9999, 0);
      }
      // Other control bytes are dropped. Printable bytes, including 128 to 255, come out as code 0
      // with the character in p0.
      if (b < 32) return false;
      return cmd(c, 0, b, 0);
    }

    private boolean cmd(int[] c, int code, int p0, int p1) {
      c[0] = code;
      c[1] = p0;
      c[2] = p1;
      return true;
    }

    private int par(String[] pp, int i, int dflt) {
      // An empty PAR still splits into one empty field, and fields past the end give dflt.
      return (i < pp.length) ? FSys.Fmt.parse(pp[i], dflt) : dflt;
    }

    private boolean csi(int[] c, int fin) {
      boolean priv = PAR.startsWith("?");
      String[] pp = (priv ? PAR.substring(1) : PAR).split(";");
      // n is the first parameter, raised to at least 1, so ESC[A and ESC[0A both move one row.
      int n = Math.max(1, par(pp, 0, 1));
      if (priv) {
        if (fin != 'h' && fin != 'l') return false;
        if (par(pp, 0, 0) == 7) return cmd(c, FVK_WRPA, (fin == 'h') ? 1 : 0, 0);
        if (par(pp, 0, 0) == 3) return cmd(c, FVK_SIZE, (fin == 'h') ? 132 : 80, 24);
        return false;
      }
      switch (fin) {
        case 'H':
        case 'f':
          // VT100 positions are row;column counting from 1; here they become column then row
          // counting from 0, so ESC[5;10H gives {FVK_POS, 9, 4}.
          return cmd(c, FVK_POS, Math.max(1, par(pp, 1, 1)) - 1, n - 1);
        case 'A':
          return cmd(c, FVK_UP, n, 0);
        case 'B':
          return cmd(c, FVK_DOWN, n, 0);
        case 'C':
          return cmd(c, FVK_RIGHT, n, 0);
        case 'D':
          return cmd(c, FVK_LEFT, n, 0);
        case 'J':
          return cmd(c, FVK_CLS, par(pp, 0, 0), 0);
      }
      // Other final bytes, for example 'm', are consumed without giving a command.
      return false;
    }

    /**
     * Sends key c[0] to the host.
     */
    public boolean write(int[] c, FSys.Result err) {
      int k = c[0];
      String s = null;
      if (k < 256) return OO.write(new byte[] {(byte) k}, 0, 1, err);
      // Ctrl-A to Ctrl-Z go out as the control bytes 1 to 26.
      if (k >= FVK_CTRA && k <= FVK_CTRZ) return OO.write(new byte[] {(byte) (k - FVK_CTRA + 1)}, 0, 1, err);
      // F1 to F4 send ESC O P to ESC O S. Keys above F4 index FKEYS from F5, so F5 sends ESC[15~.
      if (k >= FVK_F1 && k <= FVK_F4) s = "\033O" + (char) ('P' + k - FVK_F1);
      else if (k > FVK_F4 && k <= FVK_F24) s = "\033[" + FKEYS[k - FVK_F5] + "~";
      else switch (k) {
        case FVK_UP:    s = "\033[A"; break;
        case FVK_DOWN:  s = "\033[B"; break;
        case FVK_RIGHT: s = "\033[C"; break;
        case FVK_LEFT:  s = "\033[D"; break;
        case FVK_TAB:   s = "\t"; break;
        case FVK_BTAB:  s = "\033[Z"; break;
        case FVK_ESC:   s = "\033"; break;
        case FVK_HOME:  s = "\033[1~"; break;
        case FVK_INS:   s = "\033[2~"; break;
        case FVK_DEL:   s = "\033[3~"; break;
        case FVK_END:   s = "\033[4~"; break;
        case FVK_PUP:   s = "\033[5~"; break;
        case FVK_PDOWN: s = "\033[6~"; break;
      }
      // An unmapped key sends nothing and reports E_FORMAT with the key code.
      if (s == null) {
        err.set(FSys.Errno.E_FORMAT, "FVt100.unknownKey=" + k, null);
        return false;
      }
      return FIo.write(OO, s, err);
    }
  }
}
