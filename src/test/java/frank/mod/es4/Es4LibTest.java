/*
 * Tests the Es4Lib application client against a fake server on a local ServerSocket. serve() reads
 * the client's tab-separated telegrams on a background thread into LINES and answers MIF commands
 * that carry a UI token. send() writes telegrams addressed to the client, line() takes the next
 * telegram with a 10 s timeout, and waitEv() polls EV, which the status and data listeners fill
 * from other threads. A second test checks node-name routing in NacTeleRouter and the command
 * token converter.
 */
package frank.mod.es4;

import static org.junit.Assert.*;

import frank.sys.FMisc;
import frank.sys.FSys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class Es4LibTest {
  /**
   * Filled by the reader thread and drained by line(); a null from line() means nothing arrived
   * within 10 s.
   */
  LinkedBlockingQueue<String> LINES = new LinkedBlockingQueue<>();
  Vector EV = new Vector();
  /**
   * OUT is replaced on each accepted connection, so send() always writes to the latest one.
   */
  OutputStream OUT;
  String NAME;

  // the server side of one connection: each line is queued, a command with a UI is answered
  void serve(Socket s) throws Exception {
    OUT = s.getOutputStream();
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    new Thread(() -> {
      try {
        String l;
        while ((l = in.readLine()) != null) {
          LINES.add(l);
          String[] w = l.split("\t");
          if (w.length > 3 && l.contains("\tUI\t")) {
            // w[3] is the sender after SA, so the reply goes back to the module that asked,
            // echoing the UI value. A GET gets MIFDATA; any other UI command gets ERG 0.
            String ui = w[Arrays.asList(w).indexOf("UI") + 1];
            send(w[3], "mif", l.contains("\tGET\t") ? "UI\t" + ui + "\tMIFDATA\t00112233445566778899AABBCCDDEEFF" : "UI\t" + ui + "\tERG\t0");
          }
        }
      } catch (Exception e) { }
    }).start();
  }

  void send(String to, String from, String data) throws Exception {
    OUT.write(("DA\t" + NAME + "/" + to + "\tSA\t" + from + "\t" + data + "\n").getBytes());
  }

  String line() throws Exception {
    return LINES.poll(10, TimeUnit.SECONDS);
  }

  void waitEv(int n) {
    // Waits at most 50 × 100 ms, then requires exactly n events.
    for (int i = 0; i < 50 && EV.size() < n; i++) FSys.sleep(100);
    assertEquals(n, EV.size());
  }

  @Test
  public void applRegistersTheServerAndItsModulesSendCommandsAndGetEvents() throws Exception {
    ServerSocket ss = new ServerSocket(0);
    NAME = "127.0.0.1:" + ss.getLocalPort();
    Es4Lib.Appl appl = new Es4Lib.Appl();
    Es4Lib.ModNod nod = appl.getNod("n1");
    nod.addStatusListener(e -> EV.addElement("nod " + e.isOnline()));
    Es4Lib.ModDop dop = appl.getDop("n1/io");
    // Before any server is registered, commands fail with ERRNO 3.
    assertEquals(3, dop.on(1, true).ERRNO());
    Es4Lib.ModSrv srv = appl.registerServer(new URI("tcp://" + NAME), 5);
    assertSame(srv, appl.getSrv(NAME));
    srv.addStatusListener(e -> EV.addElement("srv " + e.isOnline()));
    serve(ss.accept());
    // After connecting, the client first registers as APPL and then requests error reports.
    assertEquals("CLTYP\tAPPL\tNODENAME\t" + NAME + "\t", line());
    assertEquals("DA\t" + NAME + "/reqerr\tSA\treqerr\tREQERR\t*\t", line());
    // Node n1 reports ST 3 and comes online; n2 reports ST 1, and its commands still fail with
    // ERRNO 3 at the getDop("n2/io") check below.
    send("lib/reqerr", "n1", "ST\t3");
    send("lib/reqerr", "n2", "ST\t1");
    waitEv(2);
    assertTrue(EV.contains("srv true"));
    assertTrue(EV.contains("nod true"));
    assertEquals("lib/" + NAME + "/n1", nod.getRemoteName());

    String to = "DA\t" + NAME + "/n1/";
    assertTrue(dop.on(1, true).isOK());
    // Module n1/io of type DOP is addressed as n1/io-DOP and sends from lib/n1-io-DOP.
    assertEquals(to + "io-DOP\tSA\tlib/n1-io-DOP\tCMD\tON\tNR\t1\tT0\t0\tT1\t0\t", line());
    dop.pulse(2, 10, 20);
    assertTrue(line().endsWith("CMD\tPULSE\tNR\t2\tT0\t10\tT1\t20\t"));
    dop.hpeak(3, 5);
    assertTrue(line().contains("HPEAK"));
    dop.lpeak(3, 5);
    assertTrue(line().contains("LPEAK"));
    appl.getMas("n1/d").putmas("a", "b");
    assertEquals(to + "d-MAS\tSA\tlib/n1-d-MAS\tZL0\ta\tZL1\tb\t", line());
    assertEquals(3, appl.getDop("n2/io").on(1, true).ERRNO());

    Es4Lib.ModChn chn = appl.getChn("n1/c");
    // Index 2 is rejected with 14, while index 0 is sent with the data hex-encoded: "hi" becomes
    // 6869.
    assertEquals(14, chn.putchn("x", 2).ERRNO());
    chn.putchn("hi", 0);
    assertTrue(line().endsWith("CMD\tPUT\tIDX\t0\tCHNDATA\t6869\t"));
    chn.reqchn(e -> EV.addElement("chn " + e.getIndex() + " " + e.getData()), 1);
    assertTrue(line().endsWith("CMD\tREQ\tIDX\t1\t"));
    // Only the reply for the requested index 1 produces an event; the index 0 reply adds none.
    send("lib/n1-c-CHN", "n1/c", "IDX\t1\tCHNDATA\t6869");
    send("lib/n1-c-CHN", "n1/c", "IDX\t0\tCHNDATA\t6869");
    Es4Lib.ModDip dip = appl.getDip("n1/io");
    // The listener sleeps 300 ms on ON; the check below that OFF still follows ON shows the events
    // keep their order.
    dip.reqdip(e -> { if (e.isOn()) FSys.sleep(300); EV.addElement("dip " + e.getDip() + " " + e.isOn()); });
    assertTrue(line().endsWith("DIP\tREQ\t0\t"));
    send("lib/n1-io-DIP", "n1/io", "DIP\t3\tST\tON");
    send("lib/n1-io-DIP", "n1/io", "DIP\t3\tST\tOFF");
    Es4Lib.ModFct fct = appl.getFct("n1/k");
    fct.reqfct(e -> EV.addElement("fct " + e.getKTyp() + e.getNo()));
    assertTrue(line().endsWith("FCT\tREQ\t0\t"));
    send("lib/n1-k-FCT", "n1/k", "KTYP\tF\tKKEY\t4");
    waitEv(6);
    // This second key adds no event: the set compared below holds only fct F4.
    send("lib/n1-k-FCT", "n1/k", "KTYP\tF\tKKEY\t5");
    Es4Lib.ModMif mif = appl.getMif("n1/m");
    mif.reqmif(e -> EV.addElement("mif " + e.getSn() + " " + e.getBlock() + " " + e.getNcards()));
    assertTrue(line().endsWith("MIF\tCMD\tREQ\t"));
    send("lib/n1-m-MIF", "n1/m", "MIFSN\t01020304\tBLK\t2\tMIFDATA\tx\tNCARDS\t1");
    waitEv(7);
    assertEquals(new HashSet(Arrays.asList("srv true", "nod true", "chn 1 hi", "dip 3 true", "dip 3 false", "fct F4", "mif 01020304 2 1")), new HashSet(EV));
    assertTrue(EV.indexOf("dip 3 true") < EV.indexOf("dip 3 false"));

    // getmif sends a GET with a UI token, and the serve thread's MIFDATA answer becomes the return
    // value.
    assertEquals("00112233445566778899AABBCCDDEEFF", mif.getmif("01020304", 1, null, false));
    assertTrue(line().contains("CMD\tGET\tMIFSN\t01020304\tBLK\t1\tAB\tA\tUI\t"));
    // The short serial gives null and sends nothing, since the next telegram read is the write.
    assertNull(mif.getmif("0102", 1, null, false));
    // The 16 zero bytes go out as 32 hex zeros, with the key and AB B.
    assertEquals(0, mif.putmif("01020304", 1, new byte[16], "123456789012", true).ERRNO());
    assertTrue(line().contains("MIFWRDATA\t00000000000000000000000000000000\tKEY\t123456789012\tAB\tB\tUI\t"));
    // Block 64 and the five-character key are both rejected with 14.
    assertEquals(14, mif.putmif("01020304", 64, "00", null, false).ERRNO());
    assertEquals(14, mif.setkey("short", false).ERRNO());
    mif.setkey("123456789012", false);
    assertTrue(line().endsWith("CMD\tPAR\tKEY\t123456789012\tAB\tA\t"));
    mif.clrkey();
    assertTrue(line().endsWith("CMD\tPAR\t"));
    assertTrue(mif.relmif(null).isOK() && chn.relChn(null, 1).isOK() && dip.reldip(null).isOK() && fct.relfct(null).isOK());

    // One REL telegram for each of the four released modules.
    for (int i = 0; i < 4; i++) assertTrue(line().contains("\tREL"));
    // Closing the stream drops the connection. The client connects again and registers, the
    // listeners report offline, and commands fail with 3.
    OUT.close();
    serve(ss.accept());
    assertEquals("CLTYP\tAPPL\tNODENAME\t" + NAME + "\t", line());
    assertTrue(EV.contains("srv false"));
    assertTrue(EV.contains("nod false"));
    assertEquals(3, dop.on(1, true).ERRNO());
    ss.close();
  }

  @Test
  public void routerHandsTelegramsToListenersOrTheRelayAndTheConverterMapsTokens() {
    Vector got = new Vector();
    Es4Lib.NacTeleRouter rt = new Es4Lib.NacTeleRouter();
    rt.setNodeName("x");
    // Telegrams for node x go to listener a with the node prefix removed and the source prefixed
    // with x/. Others go to the relay once it is set; before that, the q/z telegram produced
    // nothing.
    assertNull(rt.registerNacTeleListener("a", (d, s, t, o) -> got.addElement("a " + d + " " + s)));
    rt.nacTeleReceived("x/a/b", "s", null, null);
    rt.nacTeleReceived("q/z", null, null, null);
    rt.setRelayListener((d, s, t, o) -> got.addElement("relay " + d + " " + s));
    rt.nacTeleReceived("q/z", "s", null, null);
    assertEquals("[a a/b x/s, relay q/z x/s]", got.toString());

    Es4Lib.CmdDtaConverterStd cv = new Es4Lib.CmdDtaConverterStd();
    // decode gives the command constant for a known token, -1 for an unknown token and -2 when the
    // index is past the end. Read through a record, NR has no value and also gives -2.
    assertEquals(Es4Defines.IoCmd.ICMD_REQERR, cv.decode(new String[] {"REQERR"}, 0));
    assertEquals(-1, cv.decode(new String[] {"DTA"}, 0));
    assertEquals(-2, cv.decode(new String[] {}, 0));
    FMisc.Rec r = cv.toRec(new String[] {"CMD", "REQDIP", "NR"});
    assertEquals(Es4Defines.IoCmd.ICMD_REQDIP, cv.decode(r, "CMD"));
    assertEquals(-2, cv.decode(r, "NR"));
  }
}
