package frank.fdata;

import static org.junit.Assert.*;

import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class FNacTest {
  static Vector EV = new Vector();
  static String[] ARGS = null;

  // the application the def file names: it answers each bar code on the display
  public static class App implements FNac.Appl, FMisc.Event.Listener {
    FNac.Device.MAS MAS;
    FNac.Device.DOP DOP;
    FNac.Device.DTA DTA;
    FNac.Device.MIF MIF;

    public App(String[] args) { ARGS = args; }

    public void startup(FNac.Device d) {
      MAS = d.newMas(1);
      DOP = d.newDop(1);
      d.newErr(this, 1);
      d.newInf(this, 2);
      d.newBcr(1, this, 3);
      d.newFct(1, this, 4);
      d.newKbd(1, this, 5);
      MIF = d.newMif(1, this, 6);
      DTA = d.newDta(1, this, 7);
      d.newDip(1, this, 8);
      d.newChn(1, 2, this, 9);
    }

    public void sysEvent(int st, int offs, Object e) {
      String v = "";
      if (e instanceof FNac.Device.ERR) v = "" + ((FNac.Device.ERR) e).ERR();
      if (e instanceof FNac.Device.BCR) { v = ((FNac.Device.BCR) e).BCR(); MAS.putmas("Code", v); DOP.putdop("1"); }
      if (e instanceof FNac.Device.FCT) v = "" + ((FNac.Device.FCT) e).NO();
      if (e instanceof FNac.Device.KBD) v = "" + ((FNac.Device.KBD) e).K();
      if (e instanceof FNac.Device.MIF) { v = ((FNac.Device.MIF) e).EV() + " " + ((FNac.Device.MIF) e).MIF(); MIF.getmif("T", "TS", "M"); }
      if (e instanceof FNac.Device.DTA) { v = DTA.DTA(); DTA.putdta("ok"); }
      if (e instanceof FNac.Device.DIP) v = ((FNac.Device.DIP) e).NO() + ":" + ((FNac.Device.DIP) e).DIR();
      if (e instanceof FNac.Device.CHN) v = ((FNac.Device.CHN) e).S() + "@" + ((FNac.Device.Eventer) e).CHN();
      EV.addElement(offs + " " + st + " " + v);
    }
  }

  static String tele(String... kv) {
    FFmt.Tele t = new FFmt.Tele();
    for (int i = 0; i < kv.length; i += 2) t.append(kv[i], kv[i].matches("P[0-3]") ? FFmt.binEx(kv[i + 1]) : kv[i + 1]);
    return t.g();
  }

  // the servers open their socket in their own thread
  static Socket connect(int port) {
    for (int i = 0; i < 50; i++) try { return new Socket("127.0.0.1", port); } catch (Exception e) { FSys.sleep(100); }
    return null;
  }

  static void waitEv(int n) {
    for (int i = 0; i < 50 && EV.size() < n; i++) FSys.sleep(100);
    assertEquals(n, EV.size());
  }

  @Test
  public void tcpServerStartsTheApplicationAndRoutesEventsAndCommands() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    File base = Files.createTempDirectory("nac").toFile();
    Class.forName("FMainV3").getMethod("main", String[].class).invoke(null, (Object) new String[] {
        "-define-data", "BASEDIR", base.getPath(), "-create-start-object", "NAC", "--class-name", "frank.fdata.FNac$TcpServer",
        "--dir", "nac", "--def-file", "nac.def", "--port", "" + port, "--soc-timeout", "5000"});
    File def = new File(base, "nac/nac.def");
    assertTrue(def.exists());
    Files.write(def.toPath(), "HN dev1 CONNECT-STARTUP-CLASS\nfrank.fdata.FNacTest$App a1 a2\n".getBytes());

    Socket s = connect(port);
    FIo.Io dev = new FIo.Io(s.getOutputStream(), s.getInputStream());
    dev.o(tele("SA", "SYS", "EV", "INF", "HN", "dev1")).o(10);
    waitEv(1);
    assertArrayEquals(new String[] {"a1", "a2"}, ARGS);
    assertNotNull(FNac.getDeviceManager().getDevice("dev1"));
    assertEquals("1 73 true", EV.elementAt(0));

    dev.o(tele("EV", "REQBCR", "VTN", "1", "P0", "4711")).o(10);
    FFmt.Tele t = new FFmt.Tele(dev.i("\0"));
    assertEquals("PUTMAS", t.g("CMD"));
    assertEquals("4711", FFmt.binIn(t.g("P1")).trim());
    assertEquals(40, FFmt.binIn(t.g("P0")).length());
    assertEquals("PUTDOP", new FFmt.Tele(dev.i("\0")).g("CMD"));
    dev.o(tele("EV", "REQMIF", "VTN", "1", "P0", "CARD")).o(10);
    t = new FFmt.Tele(dev.i("\0"));
    assertEquals("GETMIF", t.g("CMD"));
    assertEquals("TS", FFmt.binIn(t.g("P1")));
    dev.o(tele("EV", "DTA", "VTN", "1", "DTA", "d1")).o(10);
    assertEquals("ok", new FFmt.Tele(dev.i("\0")).g("DTA"));
    dev.o(tele("EV", "REQFCT", "VTN", "1", "P0", "3")).o(10);
    dev.o(tele("EV", "REQKBD", "VTN", "1", "P0", "A66")).o(10);
    dev.o(tele("EV", "REQDIP", "VTN", "1", "P0", "2:1")).o(10);
    dev.o(tele("EV", "REQCHN", "VTN", "1", "CHN", "2", "P0", "\u0002ab\u0003c")).o(10);
    dev.o(tele("EV", "REQCHN", "VTN", "1", "CHN", "2", "P0", "d\r\n")).o(10);
    dev.o(tele("EV", "REQBCR", "VTN", "2", "P0", "other vtn")).o(10);
    dev.o(tele("EV", "INF", "HN", "dev1")).o(10);
    waitEv(10);
    assertEquals("[1 73 true, 3 66 4711, 6 77 REQMIF CARD, 7 153 d1, 4 79 3, 5 79 B, 8 68 2:1, 9 67 ab@2, 9 67 cd@2, 2 73 ]", EV.toString());

    Socket s2 = new Socket("127.0.0.1", port);
    FIo.Io dev2 = new FIo.Io(s2.getOutputStream(), s2.getInputStream());
    dev2.o(tele("SA", "SYS", "EV", "INF", "HN", "dev1")).o(10);
    waitEv(12);
    assertEquals("1 73 false", EV.elementAt(10));
    assertEquals("1 73 true", EV.elementAt(11));
    dev2.o(tele("EV", "REQBCR", "VTN", "1", "P0", "9")).o(10);
    assertEquals("PUTMAS", new FFmt.Tele(dev2.i("\0")).g("CMD"));
    s.close();
    s2.close();
  }

  @Test
  public void simuHandsEachLineToSimuEvent() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Vector got = new Vector();
    new Thread(new FNac.Simu(port) { public void simuEvent(String ev) { got.addElement(ev); } }).start();
    Socket s = connect(port);
    s.getOutputStream().write("e1\n\ne2\n".getBytes());
    for (int i = 0; i < 50 && got.size() < 2; i++) FSys.sleep(100);
    assertEquals("[e1, e2]", got.toString());
    s.close();
  }

  @Test
  public void barcodesAreParsedByTheirPrefixes() {
    FMisc.Rec r = FData.parseBcr("7ABC");
    assertEquals("ABC", r.g("7"));
    assertEquals("X", FData.parseBcr("19X").g("19"));
    assertEquals("X", FData.parseBcr("299X").g("299"));
    assertEquals("0", FData.parseBcr(FData.Defines.BCRCMD_START).g(FData.Defines.BCRPRE_CMD));
    r = FData.parseBcr("280" + "4" + "7XYZ" + "006" + "19ABCD" + "9");
    assertEquals("XYZ", r.g("7"));
    assertEquals("ABCD", r.g("19"));
    assertNull(r.g("9"));
    assertEquals(0, FData.parseBcrMulti("7ABC").size());
    assertEquals("ABC", FData.exBcr("7 ABC ", "7"));
    assertEquals(" ABC ", FData.exBcr("7 ABC ", "7", false));
    assertEquals("7", FData.exBcr("7", "77"));
    assertTrue(FData.echoDefines().contains("export BCRPRE_LID=9\n"));
    assertNotEquals(FData.UI(), FData.UI());

    FSys.Result res = new FSys.Result();
    assertNull(FData.getMessagerOBJ("NOMSG", res));
    assertEquals(6, res.ERRNO());
    FData.Messager m = (Date tsp, String src, String msg) -> { };
    FSys.OBJ("MSG", m, null);
    assertSame(m, FData.getMessagerOBJ("MSG", new FSys.Result()));
  }
}
