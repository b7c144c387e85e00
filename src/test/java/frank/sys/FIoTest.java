package frank.sys;

import static org.junit.Assert.*;

import frank.net.FTcp;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Each test runs against real loopback sockets, temporary files or threads, so the timing
 * assertions set lower bounds only.
 */
public class FIoTest {

  @Test
  public void ioChainsWritesAndReadsLinesAndRecordsOverASocket() throws Exception {
    // Port 0 lets the system pick a free port, and the accepted socket gives the far end of the
    // client connection.
    ServerSocket ss = new ServerSocket(0);
    Socket c = new Socket("127.0.0.1", ss.getLocalPort());
    Socket s = ss.accept();
    FIo.Io a = new FIo.Io(c.getOutputStream(), c.getInputStream());
    FIo.Io b = new FIo.Io(s.getOutputStream(), s.getInputStream());
    // The read back as "DA\tn1" shows that o(9) writes a tab and that the "\r\n" ends the string
    // read by i("\0").
    a.o("DA").o(9).o("n1").o("\r\n").o(new byte[] {'x'}).o(10).o(10);
    assertEquals("DA\tn1", b.i("\0"));
    assertArrayEquals("x".getBytes(), b.i(10));
    // The second newline follows the first at once, so this read yields an empty array, not null.
    assertEquals(0, b.i(10).length);
    c.close();
    // Once the peer closes, i(String) returns its own argument, while i(10) returns null.
    assertEquals("\0", b.i("\0"));
    assertNull(b.i(10));
    ss.close();
  }

  @Test
  public void lineInputStreamReadsCrLfLinesFromFTcpClientAndEchoes() throws Exception {
    FTcp.Server srv = new FTcp.Server(0);
    assertTrue(srv.isOK());
    FTcp.Client peer = new FTcp.Client();
    assertTrue(peer.open("127.0.0.1", srv.getPort()));
    FTcp.Client tcp = new FTcp.Client(srv.accept(new FSys.Result()));
    FSys.Result r = new FSys.Result();
    // The tcp client is both the source and the echo target, so every byte read goes back to the
    // peer.
    FIo.LineInputStream lines = new FIo.LineInputStream(tcp, tcp);
    assertTrue(FIo.write(peer, ":S\r\n+T:ab\n", r));
    assertEquals(":S", lines.readString(r));
    // A bare LF ends a line just as CRLF does, and the terminator is dropped.
    assertArrayEquals("+T:ab".getBytes(), lines.read(r));
    byte[] echo = new byte[10];
    int n = 0;
    while (n < 10) n += peer.read(echo, n, 10 - n, r);
    assertEquals(":S\r\n+T:ab\n", new String(echo));
    tcp.setTimeout(1);
    FSys.Result to = new FSys.Result();
    assertEquals(0, tcp.read(echo, 0, 1, to));
    // A timed-out read returns 0 and reports errno 3 through its Result.
    assertEquals(3, to.ERRNO());
    long t0 = System.currentTimeMillis();
    assertEquals(0, tcp.read(echo, 0, 1, to));
    assertTrue(System.currentTimeMillis() - t0 >= 1500);
    peer.clear(true);
    // After the peer is cleared, the line reader returns null.
    assertNull(lines.read(r));
    srv.clear();
  }

  @Test
  public void filesAreListedReadAsLinesAndCreatedWhenMissing() throws Exception {
    File dir = Files.createTempDirectory("fio").toFile();
    String f = dir + "/a.def";
    assertNull(FIo.readFile(f, null));
    assertTrue(FIo.evtlCreateFile(f));
    assertEquals(0, FIo.readFile(f, null).size());
    Files.write(new File(f).toPath(), "key one\r\nvalue 1\nlast".getBytes());
    // The file already exists here, and the next read shows its content was kept.
    assertTrue(FIo.evtlCreateFile(f));
    Vector v = new Vector();
    v.addElement("before");
    assertSame(v, FIo.readFile(f, v));
    // readFile appends to the given vector, and the last line counts even without a terminator.
    assertEquals(Arrays.asList("before", "key one", "value 1", "last"), v);
    assertArrayEquals(new String[] {"a.def"}, FIo.list(dir.getPath()));
    assertNull(FIo.list(f));
  }

  @Test
  public void semaphoreGivesTheLowestSetEventOnceAndTimesOut() {
    FIpc.Semaphore sem = new FIpc.Semaphore(3);
    sem.wakeup(2);
    sem.wakeup(1);
    sem.wakeup(0);
    sem.clearEvent(0);
    assertEquals(1, sem.sleep(1, true));
    assertEquals(2, sem.sleep(1, true));
    long t0 = System.currentTimeMillis();
    assertEquals(-1, sem.sleep(200, false));
    // The bound is 190 rather than 200 to allow timer slack.
    assertTrue(System.currentTimeMillis() - t0 >= 190);
    new Thread(() -> { FSys.sleep(100); sem.wakeup(1); }).start();
    assertEquals(1, sem.sleep(5, true));
  }
}
