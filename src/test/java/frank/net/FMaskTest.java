/*
 * Tests the FMask screen gateway against Host, an in-process VT100 host. FMainV3 starts a
 * VT100Reader that connects to Host, two MaskTelnetServer ports (one with echo), a PcEmu viewer
 * port and a MaskDefiner loading masks from a temporary directory. A MaskTelnetClient then reads
 * host screens, types into the form, checks masks, extracts values and walks blocks. Raw sockets
 * check the server's line protocol. Further tests check that VT100Reader connects at start without
 * autoconnect, and that FTcp Server2 and Client2 repeat their sessions.
 */
package frank.net;

import static org.junit.Assert.*;

import frank.sys.FSys;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class FMaskTest {

  // a VT100 host for the test: a form with a name field, echo, cursor up/down, CR shows what was typed, Q closes
  static class Host implements Runnable {
    ServerSocket SS;
    int CONNS = 0;

    Host() throws Exception { SS = new ServerSocket(0); new Thread(this).start(); }

    public void run() {
      // Any exception, including from SS being closed, ends the accept loop.
      while (true) try (Socket s = SS.accept()) { CONNS++; serve(s.getInputStream(), s.getOutputStream()); } catch (Exception e) { return; }
    }

    void serve(InputStream in, OutputStream o) throws Exception {
      // Telnet IAC DO TERMINAL-TYPE.
      o.write(new byte[] {(byte) 255, (byte) 253, 24});
      // Clears the screen and draws MENU and the Name prompt, leaving the cursor at 1-based row 3,
      // column 7, which is why row is 2 and col is 6 below.
      o.write("\033[2J\033[1;1HMENU 12,5\033[3;1HName: \033[3;7H".getBytes());
      int row = 2, col = 6, c;
      String typed = "";
      while ((c = in.read()) >= 0) {
        // Skips the two bytes that follow IAC in a telnet command.
        if (c == 255) { in.read(); in.read(); continue; }
        if (c == 'Q') return;
        if (c == 27) {
          in.read();
          // The byte after ESC is skipped; A moves up, since +23 mod 24 is -1 (row 2 becomes 1),
          // and any other letter moves down.
          row = (row + (in.read() == 'A' ? 23 : 1)) % 24;
          o.write(("\033[" + (row + 1) + ";" + (col + 1) + "H").getBytes());
        } else if (c == 13) {
          // CR redraws the screen with the typed text and 12,5, with the cursor at row 2, column
          // 1.
          o.write(("\033[2J\033[1;1HRESULT " + typed + " 12,5\033[2;1H").getBytes());
          row = 1; col = 0;
        } else {
          typed += (char) c; col++;
          o.write(c);
        }
      }
    }
  }

  /**
   * Returns a port that was free when probed; the socket is closed first so a service can bind it.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /**
   * Polls up to 20 × 200 ms and returns null if the text never appears.
   */
  static FMask.HostMaske waitFor(FMask.MaskTelnetClient cl, String s) {
    for (int i = 0; i < 20; i++) {
      FMask.HostMaske m = cl.waitHostMaske();
      if (m.contains(s)) return m;
      FSys.sleep(200);
    }
    return null;
  }

  static String line(BufferedReader r) throws Exception { return r.readLine(); }

  @Test
  public void gatewayServesTheHostScreenToMaskClientsAndViewers() throws Exception {
    Host host = new Host();
    int mts = freePort(), echo = freePort(), pc = freePort();
    File base = Files.createTempDirectory("mask").toFile();
    new File(base, "masks").mkdir();
    // Mask result needs the text RESULT 12,5 and a row with RESULT abcde; mask row needs only the
    // row.
    Files.write(new File(base, "masks/result.def").toPath(), "contains\nRESULT 12,5\ncontains-row\nRESULT abcde\n".getBytes());
    Files.write(new File(base, "masks/row.def").toPath(), "contains-row\nRESULT abcde\n".getBytes());
    Class.forName("FMainV3").getMethod("main", String[].class).invoke(null, (Object) new String[] {
        "-define-data", "BASEDIR", base.getPath(),
        "-create-start-object", "MASKREADER", "--class-name", "frank.net.FMask$VT100Reader",
        "--ip", "127.0.0.1", "--port", "" + host.SS.getLocalPort(), "--autoconnect", "true",
        "-create-start-object", "MTS", "--class-name", "frank.net.FMask$MaskTelnetServer", "--port", "" + mts, "--timeout", "5",
        "-create-start-object", "MTSE", "--class-name", "frank.net.FMask$MaskTelnetServer", "--port", "" + echo, "--with-echo", "true",
        "-create-start-object", "PCEMU", "--class-name", "frank.net.FMask$PcEmu", "--port", "" + pc,
        "-create-start-object", "MASKDEF", "--class-name", "frank.net.FMask$MaskDefiner", "--dir", "masks"});

    FMask.MaskTelnetClient cl = new FMask.MaskTelnetClient("127.0.0.1", mts);
    for (int i = 0; i < 50 && !":S:1".equals(cl.getState()); i++) FSys.sleep(100);
    assertEquals(":S:1", cl.getState());
    FMask.HostMaske m = cl.waitHostMaske();
    assertTrue(m.contains("Name:"));
    assertTrue(m.isXafter("Name:"));
    // The cursor matches Host's starting position (6,2).
    assertTrue(m.isXY(6, 2));

    Socket view = new Socket("127.0.0.1", pc);
    // ESC O A moves up and ESC O B moves down, so after typing ab the cursor is back on the Name
    // row.
    view.getOutputStream().write("ab\033OA\033OB".getBytes());
    InputStream vi = view.getInputStream();
    String screen = "";
    byte[] b = new byte[4096];
    while (!screen.contains("Name: ab")) screen += new String(b, 0, vi.read(b));
    m = cl.waitHostMaske();
    assertTrue(m.contains("Name: ab", 2));

    assertTrue(cl.write("c"));
    assertTrue(cl.write("de", 3));
    assertTrue(cl.write(13));
    m = cl.waitHostMaske();
    FMask.MaskDefiner md = FMask.MaskDefiner.getOBJ("MASKDEF");
    assertTrue(m.isMASK(md.getMD("result")));
    // This screen contains RESULT 12,5 but no row RESULT abcde, so the mask fails, and a screen
    // without a Mask never matches.
    assertFalse(new FMask.HostMaske(new String[] {"RESULT 12,5 x"}).isMASK(md.getMD("result")));
    assertFalse(new FMask.HostMaske((FVterm.Mask) null).isMASK(md.getMD("row")));
    assertEquals("abcde", m.extract("RESULT", 0, "?"));
    // 12,5 uses a decimal comma and parses to 12.5.
    assertEquals(12.5, m.extractDE("RESULT", 1, 0.0), 0.001);
    assertEquals("abcde", m.extract(0, 9, "?"));
    assertEquals(12.5, m.extractDE(0, 14, 4, 0.0), 0.001);
    assertTrue(m.containsRow("RESULT abcde 12,5"));
    // containsRow needs a whole row, while containsAll finds words anywhere.
    assertFalse(m.containsRow("RESULT 12,5"));
    assertTrue(m.containsAll("12,5 abcde"));
    FMask.Point p = new FMask.Point();
    assertTrue(m.pointOf(p, "abcde", null, null));
    // abcde starts at x 7 on row 0, and argOf gives the word after it.
    assertTrue(p.eq(new FMask.Point(7, 0)));
    assertEquals("12,5", m.argOf(p, "abcde", 0, "?"));
    assertTrue(m.isYunder("abc", 0) == false && m.isY(1));
    m.blkCreate();
    m.blkFind("abcde");
    m.blkMoveX(1);
    assertEquals("12,5", m.blkGet("?"));
    m.blkMoveX(5);
    // Moving five further words passes the end of the row, so the block's result is not OK.
    assertFalse(m.blkERG().OK());

    cl.clearHost();
    // The screen comes back as MENU with the cursor at (6,2). After Q, the assertion expects three
    // host connections in total.
    assertTrue(waitFor(cl, "MENU").isXY(6, 2));
    cl.write("Q");
    for (int i = 0; i < 50 && host.CONNS < 3; i++) FSys.sleep(100);
    assertEquals(3, host.CONNS);
    assertNotNull(waitFor(cl, "MENU"));

    Socket raw = new Socket("127.0.0.1", mts);
    BufferedReader rr = new BufferedReader(new InputStreamReader(raw.getInputStream()));
    assertEquals(":S:1", line(rr));
    raw.getOutputStream().write(":D\r\n:S\r\n".getBytes());
    // :D while the other client holds the host is refused as busy.
    assertEquals(":E:B:busy", line(rr));
    assertEquals(":S:1", line(rr));
    Socket re = new Socket("127.0.0.1", echo);
    BufferedReader er = new BufferedReader(new InputStreamReader(re.getInputStream()));
    assertEquals(":S:1", line(er));
    re.getOutputStream().write("zz\r\n".getBytes());
    // The echo server repeats the line and then reports the command as unknown.
    assertEquals("zz", line(er));
    assertEquals(":E:U:command unknown", line(er));
    raw.close();
    re.close();
    view.close();
  }

  @Test
  public void readerWithoutAutoconnectOpensTheHostConnectionAtStart() throws Exception {
    ServerSocket ss = new ServerSocket(0);
    ss.setSoTimeout(5000);
    FMask.VT100Reader rd = new FMask.VT100Reader();
    rd.configure(new String[] {"--ip", "127.0.0.1", "--port", "" + ss.getLocalPort()}, new FSys.Result());
    rd.startByArgs(new FSys.Result());
    Socket s = ss.accept();
    // getLTG turns true once the reader's connection is up.
    for (int i = 0; i < 50 && !rd.getLTG(); i++) FSys.sleep(100);
    assertTrue(rd.getLTG());
    s.close();
    ss.close();
  }

  /**
   * Shared by EchoServer and the Client2 in the last test, on different threads.
   */
  static Vector GOT = new Vector();

  /**
   * Reads one line and answers hello plus that line; on failure, for example a read timeout, it
   * records the exception's class name.
   */
  public static class EchoServer extends FTcp.Server2 {
    public void performSocket(Socket s, InputStream ii, OutputStream oo, String ip) {
      try {
        oo.write(("hello " + new BufferedReader(new InputStreamReader(ii)).readLine() + "\n").getBytes());
      } catch (Exception e) { GOT.addElement(e.getClass().getSimpleName()); }
    }
  }

  @Test
  public void server2AcceptsEachConnectionAndClient2ConnectsAgain() throws Exception {
    int port = freePort();
    // --timeout-sec 1 makes the idle connection below end with SocketTimeoutException.
    FSys.performArgs(new String[] {"-create-start-object", "ECHO", "--class-name", "frank.net.FMaskTest$EchoServer",
        "--port", "" + port, "--timeout-sec", "1"}, new FSys.Result());
    FTcp.Client2 c2 = new FTcp.Client2() {
      public void performSocket(Socket s, InputStream ii, OutputStream oo, String ip) {
        try {
          oo.write("c2\n".getBytes());
          GOT.addElement(new BufferedReader(new InputStreamReader(ii)).readLine());
        } catch (Exception e) { }
      }
    };
    // Client2 starts another session after each one ends, waiting 100 ms, so two greetings arrive.
    c2.setWaitMs(100);
    c2.startConnect("127.0.0.1", port);
    for (int i = 0; i < 50 && GOT.size() < 2; i++) FSys.sleep(100);
    assertEquals("hello c2", GOT.elementAt(0));
    assertEquals("hello c2", GOT.elementAt(1));
    Socket idle = new Socket("127.0.0.1", port);
    for (int i = 0; i < 50 && !GOT.contains("SocketTimeoutException"); i++) FSys.sleep(100);
    assertTrue(GOT.contains("SocketTimeoutException"));
    idle.close();
  }
}
