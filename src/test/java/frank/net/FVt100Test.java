/*
 * Drives FVt100.IO over FTelnet over a local FTcp client and server. Key codes written by the
 * client must reach the host socket as VT100 byte sequences. Bytes from the host must come back as
 * codes that FVterm.Term draws, including a terminal-size change, a bell and the wrap-mode change.
 */
package frank.net;

import static org.junit.Assert.*;

import frank.sys.FSys;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class FVt100Test implements FVterm.KbdDefines {

  @Test
  public void keysGoOutAsVt100SequencesAndHostBytesDrawTheTerm() throws Exception {
    FTcp.Server srv = new FTcp.Server(0);
    assertTrue(srv.isOK());
    FTcp.Client tcp = new FTcp.Client();
    assertTrue(tcp.open("127.0.0.1", srv.getPort()));
    Socket host = srv.accept(new FSys.Result());
    OutputStream ho = host.getOutputStream();
    InputStream hi = host.getInputStream();
    FTelnet telnet = new FTelnet(tcp, tcp);
    FVt100.IO vt = new FVt100.IO(telnet, telnet);
    FSys.Result r = new FSys.Result();

    // Each key is sent as {code,0,0}. 255 arrives doubled, as telnet escapes it, and FVK_POS has
    // no sequence, so its write fails.
    for (int k : new int[] {'x', FVK_UP, FVK_F1, FVK_F5, FVK_CTRA, FVK_CR, FVK_PDOWN, 255}) {
      assertTrue(vt.write(new int[] {k, 0, 0}, r));
    }
    assertFalse(vt.write(new int[] {FVK_POS, 0, 0}, r));
    String want = "x\033[A\033OP\033[15~\001\r\033[6~";
    byte[] got = new byte[want.length() + 2];
    int n = 0;
    while (n < got.length) n += hi.read(got, n, got.length - n);
    assertEquals(want, new String(got, 0, want.length()));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 255}, new byte[] {got[n - 2], got[n - 1]});

    // IAC DO TERMINAL-TYPE; the client's IAC WILL answer is read at the end.
    ho.write(new byte[] {(byte) 255, (byte) 253, 24});
    // ESC[?3h switches to 132 columns and is the first code seen; BEL counts once, and ESC[?7h is
    // the last code.
    ho.write("\033[?3h\033[2J\033[3;5HAB\007\r\nxy\010z\033[2A\033[3Cq\033(B\033[5n\033[?7h".getBytes());
    host.shutdownOutput();
    FVterm.Term term = new FVterm.Term();
    int[] c = new int[3];
    int[] first = null;
    int bel = 0;
    while (vt.read(c, r) == 1) {
      if (first == null) first = c.clone();
      if (term.setData(c[0], c[1], c[2])) bel++;
    }
    assertArrayEquals(new int[] {FVK_SIZE, 132, 24}, first);
    assertArrayEquals(new int[] {FVK_WRPA, 1, 0}, c);
    assertEquals(1, bel);
    FVterm.Mask m = term.getCopy();
    assertEquals(132, m.BB[2].length);
    // Trace: AB at row 2, column 4; CR LF moves to row 3, where backspace and z turn xy into xz.
    // ESC[2A then goes to row 1, ESC[3C moves from column 2 to 5, q is drawn there, and the cursor
    // ends at (6,1).
    assertEquals("    AB", new String(m.BB[2], 0, 6));
    assertEquals("xz  ", new String(m.BB[3], 0, 4));
    assertEquals("     q", new String(m.BB[1], 0, 6));
    assertEquals(6, m.CURS_X);
    assertEquals(1, m.CURS_Y);
    byte[] nego = new byte[3];
    assertEquals(3, hi.read(nego));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 251, 24}, nego);
    srv.clear();
  }
}
