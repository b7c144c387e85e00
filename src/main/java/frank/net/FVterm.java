/*
 * Models a character terminal screen. Term keeps a grid of bytes and a cursor, and setData changes
 * them using a KbdDefines code and two parameters. Code 0 writes a character, while other codes
 * move the cursor, resize, clear, set auto-wrap or count a bell. getCopy returns a Mask snapshot
 * taken under the same lock as updates, whereas getBB hands out the live grid.
 */
package frank.net;

import frank.sys.FSys;

public class FVterm {
  /**
   * Codes below 256 are characters; function keys start at 256, editing keys and terminal commands
   * at 512, and control combinations at 768.
   */
  public static interface KbdDefines {
    public static final int FKEY_TYP_NONE = 0x00;
    public static final int FKEY_TYP_ALPHA = 0x00;
    public static final int FKEY_TYP_FTAST = 0x01;
    public static final int FKEY_TYP_MISC = 0x02;
    public static final int FKEY_TYP_CNTRL = 0x03;

    public static final int FVK_NONE = 0; //0x0000

    public static final int FVK_F1 = 256; //0x0100
    public static final int FVK_F2 = 257; //0x0101
    public static final int FVK_F3 = 258; //0x0102
    public static final int FVK_F4 = 259; //0x0103
    public static final int FVK_F5 = 260; //0x0104
    public static final int FVK_F6 = 261; //0x0105
    public static final int FVK_F7 = 262; //0x0106
    public static final int FVK_F8 = 263; //0x0107
    public static final int FVK_F9 = 264; //0x0108
    public static final int FVK_F10 = 265; //0x0109
    public static final int FVK_F11 = 266; //0x010A
    public static final int FVK_F12 = 267; //0x010B
    public static final int FVK_F13 = 268; //0x010C
    public static final int FVK_F14 = 269; //0x010D
    public static final int FVK_F15 = 270; //0x010E
    public static final int FVK_F16 = 271; //0x010F
    public static final int FVK_F17 = 272; //0x0110
    public static final int FVK_F18 = 273; //0x0111
    public static final int FVK_F19 = 274; //0x0112
    public static final int FVK_F20 = 275; //0x0113
    public static final int FVK_F21 = 276; //0x0114
    public static final int FVK_F22 = 277; //0x0115
    public static final int FVK_F23 = 278; //0x0116
    public static final int FVK_F24 = 279; //0x0117

    public static final int FVK_BTAB = 512; //---------- Backtab = Shift-Tab
    public static final int FVK_ESC = 513;
    public static final int FVK_free = 514;
    public static final int FVK_INS = 515;
    public static final int FVK_DEL = 516;
    public static final int FVK_TAB = 517;
    public static final int FVK_LEFT = 518;
    public static final int FVK_RIGHT = 519;
    public static final int FVK_UP = 520;
    public static final int FVK_DOWN = 521;
    public static final int FVK_HOME = 522;
    public static final int FVK_PUP = 523;
    public static final int FVK_PDOWN = 524;
    public static final int FVK_POS1 = 525;
    public static final int FVK_END = 526;

    public static final int FVK_CLS = 527; //---------- Terminal-Befehle
    public static final int FVK_POS = 528;
    public static final int FVK_SIZE = 529;
    public static final int FVK_WRPA = 530;

    public static final int FVK_BEL = 531;

    /**
     * For example, Ctrl-C: 'C' is 67, 67 - 64 = 3, so the code is 0x0300 + 3 = 771.
     */
    public static final int FVK_CTRA = 769; //---------- CNTRL-Kombinationen 0x0300 + (Ascii - 64)
    public static final int FVK_CTRB = 770;
    public static final int FVK_CTRC = 771;
    public static final int FVK_CTRD = 772;
    public static final int FVK_CTRE = 773;
    public static final int FVK_CTRF = 774;
    public static final int FVK_CTRG = 775;
    public static final int FVK_CTRH = 776;
    public static final int FVK_CTRI = 777; //--- Tab = Ctrl-I
    public static final int FVK_CTRJ = 778; //--- LF = Ctrl J
    public static final int FVK_CTRK = 779;
    public static final int FVK_CTRL = 780;
    public static final int FVK_CTRM = 781; //--- CR = Ctrl-M
    public static final int FVK_CTRN = 782;
    public static final int FVK_CTRO = 783;
    public static final int FVK_CTRP = 784;
    public static final int FVK_CTRQ = 785;
    public static final int FVK_CTRR = 786;
    public static final int FVK_CTRS = 787;
    public static final int FVK_CTRT = 788;
    public static final int FVK_CTRU = 789;
    public static final int FVK_CTRV = 790;
    public static final int FVK_CTRW = 791;
    public static final int FVK_CTRX = 792;
    public static final int FVK_CTRY = 793;
    public static final int FVK_CTRZ = 794;

    /**
     * These alias control codes, so one switch can't use both FVK_CR and FVK_CTRM as case labels.
     */
    public static final int FVK_CR = 781; //--- Strg M
    public static final int FVK_LF = 778; //--- Strg J
    public static final int FVK_BS = 776; //--- Strg H

    public static final int FVK_ENTF = 127; //-- ASCII DEL
  }

  public static interface KbdOutStream {
    public boolean write(int[] data, FSys.Result error);
  }
  public static interface KbdInStream {
    public int read(int[] data, FSys.Result error);
  }
  public static interface MaskOutStream {
    public boolean write(Mask mask, FSys.Result error);
  }

  /**
   * BB is indexed [row][column], giving y0 rows of x0 bytes, though the constructor takes x first.
   */
  public static class Mask {
    public byte[][] BB = null;
    public int CURS_X = 0;
    public int CURS_Y = 0;
    public boolean STATUS = false;
    public String NAME = null;

    public Mask(int x0, int y0, int curs_x, int curs_y, boolean status) {
      CURS_X = curs_x;
      CURS_Y = curs_y;
      STATUS = status;
      BB = new byte[y0][x0];
    }
  }

  /**
   * X0 and Y0 are the column and row counts, and setCurs keeps the cursor inside them. BEL counts
   * received bells.
   */
  public static class Term implements KbdDefines {
    private int X0 = 0;
    private int Y0 = 0;
    private byte[][] BB = null;
    private int CURS_X = 0;
    private int CURS_Y = 0;
    private boolean WRPA = false; // AUTO_WRAP
    private int BEL = 0;
    private boolean STATUS = false;

    /**
     * A new grid holds zero bytes, not spaces, until something clears it.
     */
    public Term() {
      newBB(80, 25);
    }

    public synchronized Mask getCopy() {
      Mask m = new Mask(X0, Y0, CURS_X, CURS_Y, STATUS);
      for (int y = 0; y < Y0; y++) {
        System.arraycopy(BB[y], 0, m.BB[y], 0, X0);
      }
      return m;
    }

    public synchronized void setStatus(boolean stat) {
      STATUS = stat;
      statusFromLine(stat);
    }

    // liefert true, wenn ein BEL empfangen wurde
    public synchronized boolean setData(int vk_code, int p0, int p1) {
      // Only FVK_BEL raises the counter, so only that command returns true.
      int vorBel = BEL;
      fkeyFromLine(vk_code, p0, p1);
      return vorBel != BEL;
    }

    /**
     * Returns the live grid, not a copy, so later changes show through it. The cursor goes into
     * xy0[0] and xy0[1], so xy0 needs two elements.
     */
    public synchronized byte[][] getBB(int[] xy0) {
      xy0[0] = CURS_X;
      xy0[1] = CURS_Y;
      return BB;
    }

    private void statusFromLine(boolean stat) {
      FSys.log.println("FVterm.statusFromLine.s=" + stat);
      if (stat) {
        clearScreen(2);
      }
    }

    /**
     * Reallocates only when the size changes, so a same-size request keeps the content; the cursor
     * still returns to 0,0.
     */
    private void newBB(int nx0, int ny0) {
      if (nx0 != X0 || ny0 != Y0) {
        X0 = nx0;
        Y0 = ny0;
        BB = new byte[Y0][X0];
      }
      setCurs(0, 0);
    }

    private void setCurs(int cx, int cy) {
      // Clamps into the grid, e.g. on 80 columns x=100 becomes 79 and x=-3 becomes 0.
      CURS_X = Math.max(0, Math.min(cx, X0 - 1));
      CURS_Y = Math.max(0, Math.min(cy, Y0 - 1));
    }
    // mode 0: ab Cursor, 1: bis Cursor, 2: ganzer Bildschirm
    private void clearScreen(int mode) {
      // Mode 0 starts at the cursor, and modes 1 and 2 start at 0,0; n cells are then filled with
      // spaces row by row. On 80x25 with the cursor at 10,2, mode 0 fills 2000-160-10 = 1830
      // cells, mode 1 fills 170 and spares the cursor cell, and mode 2 fills 2000 and homes the
      // cursor.
      int x = 0;
      int y = 0;
      int n = 0;
      switch (mode) {
        case 0:
          x = CURS_X;
          y = CURS_Y;
          n = X0 * Y0 - y * X0 - x;
          break;
        case 1:
          n = CURS_Y * X0 + CURS_X;
          break;
        case 2:
          n = X0 * Y0;
          break;
        default:
          return;
      }
      while (n-- > 0) {
        BB[y][x++] = 0x20;
        if (x == X0) {
          x = 0;
          y++;
        }
      }
      if (mode == 2) setCurs(0, 0);
    }

    /**
     * p0 and p1 carry column and row for FVK_POS and FVK_SIZE. For FVK_CLS p0 is the mode, for
     * moves the step count, and for code 0 the character. FVK_WRPA turns wrap on only for p0 1.
     */
    private void fkeyFromLine(int vk_code, int p0, int p1) {
      int xx = 0;
      switch (vk_code) {
        case FVK_POS:
          setCurs(p0, p1);
          break;
        case FVK_SIZE:
          if (p0 > 0 && p1 > 0) {
            newBB(p0, p1);
          }
          else {
            FSys.err.println("FVterm.invalidSize p0=" + p0 + " p1=" + p1);
          }
          break;
        case FVK_CLS:
          clearScreen(p0);
          break;
        case FVK_WRPA:
          WRPA = p0 == 1;
          break;
        case FVK_BEL:
          BEL++;
          break;
        case 0:
          xx = CURS_X;
          int yy = CURS_Y;
          BB[yy][xx++] = (byte)p0;
          // Past the last column, wrap moves to the start of the next row, but on the last row it
          // stays there and overwrites that row. Without wrap the cursor stays on the last column.
          // For example, with 80 columns, the cursor at 79,3 and wrap on, the character goes to 79
          // and the cursor moves to 0,4.
          if (xx == X0) {
            if (WRPA) {
              xx = 0;
              yy++;
              if (yy == Y0) yy = Y0 - 1;
            }
            else {
              xx = X0 - 1;
            }
          }
          setCurs(xx, yy);
          break;
        case FVK_LEFT:
          // Moves by p0 cells and stops at the edge; a negative p0 moves the other way, still
          // bounded by setCurs.
          xx = CURS_X - p0;
          if (xx < 0) xx = 0;
          setCurs(xx, CURS_Y);
          break;
        case FVK_RIGHT:
          xx = CURS_X + p0;
          if (xx >= X0) xx = X0 - 1;
          setCurs(xx, CURS_Y);
          break;
        case FVK_UP:
          xx = CURS_Y - p0;
          if (xx < 0) xx = 0;
          setCurs(CURS_X, xx);
          break;
        case FVK_DOWN:
          xx = CURS_Y + p0;
          if (xx >= Y0) xx = Y0 - 1;
          setCurs(CURS_X, xx);
          break;
        default:
          FSys.err.println("FVterm.unexpectedCommand=" + vk_code + " p0=" + p0 + " p1=" + p1);
      }
    }
  }

}
