// Stand-in NAC device (outside code: the real one is hardware) for FNac$TcpServer.
// Start: java stubs/NacDevice.java <host> <port> <hn>
// It connects, registers with the INF telegram (SA=SYS EV=INF HN=<hn>), and turns each line typed
// on stdin into an FDA telegram: "<EV> <VTN> [value ...] [KEY=value ...]", where the plain values
// become P0, P1, ... binEx-coded and KEY=value pairs go in as they are (CHN=1, DTA=text, ST=1).
// Example lines: "REQBCR 1 4711", "REQFCT 1 3", "REQDIP 1 2:1", "DTA 1 DTA=hello".
// Each command the server sends is printed, its P values decoded.
// Telegrams are length-prefixed fields "len:key:value:" behind a "len:FDA:" header, one a line.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class NacDevice {

  static String field(String k, String v) {
    return (k.length() + v.length() + 3) + ":" + k + ":" + v + ":";
  }

  static String tele(String... kv) {
    String body = "";
    for (int i = 0; i < kv.length; i += 2) body += field(kv[i], kv[i + 1]);
    return (body.length() + 5) + ":FDA:" + body;
  }

  static String binEx(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) b.append((char) ((c >> 4) | '0')).append((char) ((c & 0x0F) + '0'));
    return b.toString();
  }

  static String binIn(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i + 1 < s.length(); i += 2) b.append((char) (((s.charAt(i) & 0x0F) << 4) | (s.charAt(i + 1) & 0x0F)));
    return b.toString();
  }

  // "13:FDA:7:DH:h1:" -> " DH=h1"; each field is cut by its own length, so values may hold colons
  static String decode(String t) {
    int i = t.indexOf(":FDA:");
    if (i < 0) return "?" + t;
    i += 5;
    String out = "";
    while (i < t.length()) {
      int c = t.indexOf(':', i);
      int len = Integer.parseInt(t.substring(i, c));
      String f = t.substring(c + 1, c + len - 1);
      int k = f.indexOf(':');
      String key = f.substring(0, k), val = f.substring(k + 1);
      out += " " + key + "=" + (key.matches("P[0-3]") ? "[" + binIn(val) + "]" : val);
      i = c + len;
    }
    return out.trim();
  }

  public static void main(String[] args) throws Exception {
    Socket s = new Socket(args[0], Integer.parseInt(args[1]));
    OutputStream o = s.getOutputStream();
    o.write((tele("SA", "SYS", "EV", "INF", "HN", args[2]) + "\n").getBytes());
    new Thread(() -> {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) System.out.println("<- " + decode(line));
      } catch (Exception e) { }
      System.out.println("server closed");
      System.exit(0);
    }).start();
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = stdin.readLine()) != null) {
      String[] w = line.trim().split("\\s+");
      if (w.length < 2) continue;
      java.util.List<String> kv = new java.util.ArrayList<>(java.util.List.of("SA", "SYS", "EV", w[0], "VTN", w[1]));
      int p = 0;
      for (int i = 2; i < w.length; i++) {
        int eq = w[i].indexOf('=');
        if (eq > 0) { kv.add(w[i].substring(0, eq)); kv.add(w[i].substring(eq + 1)); }
        else { kv.add("P" + p++); kv.add(binEx(w[i])); }
      }
      o.write((tele(kv.toArray(new String[0])) + "\n").getBytes());
    }
    s.close();
  }
}
