// Stand-in ES4 server (outside code: the real one commands the devices) for Es4Lib's clients.
// Start: java stubs/Es4Server.java <port> <node> [<node> ...]
// It accepts applications. To REQERR it answers ST 3 (online) for each node named on its
// command line. It prints each command it receives; a command that carries a UI is answered
// with that UI: GET with the block's MIFDATA from its MIF block memory, PUT stores MIFWRDATA and
// answers ERG 0, any other with ERG 0. A line typed on stdin, "<dadr> <key> <value> ...", is sent
// to the last application as an event, e.g. "lib/n1-io-DIP DIP 3 ST ON" to a DIP listener of node n1.
// Lines are tab-separated: DA <dadr> SA <sadr> <key> <value> ...

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Es4Server {
  static Map<String, String> MIF = new HashMap<>();
  static OutputStream OUT;
  static String APPL;

  static synchronized void send(OutputStream o, String line) throws Exception {
    o.write((line + "\n").getBytes());
  }

  static String get(List<String> w, String key) {
    int i = w.indexOf(key);
    return (i > 3 && i + 1 < w.size()) ? w.get(i + 1) : null;
  }

  static void serve(Socket s, String[] nodes) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    OutputStream o = s.getOutputStream();
    String line;
    while ((line = in.readLine()) != null) {
      System.out.println("-> " + line.replace('\t', ' '));
      List<String> w = Arrays.asList(line.split("\t"));
      if (w.get(0).equals("CLTYP")) {
        OUT = o;
        APPL = w.get(3);
        continue;
      }
      if (w.size() < 5 || !w.get(0).equals("DA")) continue;
      String me = w.get(1).substring(w.get(1).indexOf('/') + 1);
      String reply = "DA\t" + APPL + "/" + w.get(3) + "\tSA\t";
      if (w.get(4).equals("REQERR")) {
        for (int i = 1; i < nodes.length; i++) send(o, "DA\t" + APPL + "/lib/reqerr\tSA\t" + nodes[i] + "\tST\t3");
        continue;
      }
      String ui = get(w, "UI");
      if (ui == null) continue;
      String key = me + "/" + get(w, "MIFSN") + "/" + get(w, "BLK");
      String data = "";
      if ("GET".equals(get(w, "CMD"))) data = "\tMIFDATA\t" + MIF.getOrDefault(key, "00000000000000000000000000000000");
      if ("PUT".equals(get(w, "CMD"))) MIF.put(key, get(w, "MIFWRDATA"));
      send(o, reply + me + "\tUI\t" + ui + "\tERG\t0" + data);
    }
  }

  public static void main(String[] args) throws Exception {
    ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]));
    System.out.println("Es4Server on port " + ss.getLocalPort() + " nodes " + Arrays.asList(args).subList(1, args.length));
    new Thread(() -> {
      try {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
          String[] w = line.trim().split("\\s+");
          if (OUT == null || w.length < 2) continue;
          String node = w[0].substring(w[0].indexOf('/') + 1).split("-")[0];
          send(OUT, "DA\t" + APPL + "/" + w[0] + "\tSA\t" + node + "\t" + String.join("\t", Arrays.copyOfRange(w, 1, w.length)));
        }
      } catch (Exception e) { }
    }).start();
    while (true) {
      Socket s = ss.accept();
      new Thread(() -> {
        try (s) { serve(s, args); } catch (Exception e) { System.out.println("closed: " + e); }
      }).start();
    }
  }
}
