// Stand-in VT100 host (outside code) for FMask's terminal gateway: a plain telnet server, not
// a real host application. Start: java stubs/Vt100Host.java <port>
// Per connection it asks the terminal type (IAC DO TERMINAL-TYPE), draws a form of 24 rows with
// ESC[2J and ESC[row;colH, echoes typed characters at the cursor, moves the cursor one row on each
// cursor-up / cursor-down key (ESC[A / ESC[B, wrapping around the 24 rows) and on CR draws a
// second screen showing what was typed. Telnet commands from the terminal are read and ignored.

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Vt100Host {

  public static void main(String[] args) throws Exception {
    ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]));
    System.out.println("Vt100Host on port " + ss.getLocalPort());
    while (true) {
      Socket s = ss.accept();
      new Thread(() -> {
        try (s) {
          serve(s.getInputStream(), s.getOutputStream());
        } catch (Exception e) {
          System.out.println("closed: " + e);
        }
      }).start();
    }
  }

  static void pos(OutputStream o, int row, int col) throws Exception {
    o.write(("\033[" + (row + 1) + ";" + (col + 1) + "H").getBytes());
  }

  static void serve(InputStream in, OutputStream o) throws Exception {
    o.write(new byte[] {(byte) 255, (byte) 253, 24});
    o.write("\033[2J".getBytes());
    String[] form = {"ORDER ENTRY", "", "Article:", "Amount:", "", "CR sends, cursor keys move"};
    for (int i = 0; i < form.length; i++) {
      pos(o, i, 0);
      o.write(form[i].getBytes());
    }
    pos(o, 23, 0);
    o.write("-- ready --".getBytes());
    int row = 2, col = 10;
    pos(o, row, col);
    StringBuilder typed = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0) {
      if (c == 255) {                       // IAC: skip the command and its option
        int cmd = in.read();
        if (cmd == 250) while ((c = in.read()) >= 0 && c != 240);
        else if (cmd >= 251) in.read();
        continue;
      }
      if (c == 27) {
        int b = in.read();
        int k = (b == '[' || b == 'O') ? in.read() : b;
        if (k == 'A') row = (row + 23) % 24;
        if (k == 'B') row = (row + 1) % 24;
        pos(o, row, col);
      } else if (c == 13) {
        o.write("\033[2J".getBytes());
        pos(o, 0, 0);
        o.write("ORDER SENT".getBytes());
        pos(o, 2, 0);
        o.write(("Typed: " + typed.toString().trim()).getBytes());
        typed.setLength(0);
        row = 4;
        col = 0;
        pos(o, row, col);
      } else if (c >= 32 && c < 127) {
        typed.append((char) c);
        o.write(c);
        col = Math.min(col + 1, 79);
      }
    }
  }
}
