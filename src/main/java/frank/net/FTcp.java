/*
 * Wraps java.net sockets in helpers that log failures through FSys and return null, -1 or false
 * instead of throwing. Server binds a ServerSocket lazily and accepts one connection per call.
 * Server2 builds on it: it takes its port and timeouts from command-line arguments and chains
 * ProcessF2 instances, each accepting one connection for performSocket. Client2 reconnects to one
 * address forever, and Client keeps one connection whose read timeout is counted in one-second
 * empty reads.
 */
package frank.net;

import frank.sys.FFmt;
import frank.sys.FIo;
import frank.sys.FSys;
import frank.sys.ProcessF2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FTcp implements FSys.Errno {
  public boolean TRACE_IS_ON = true;

  //------------------------------ STATIC METHODS --------------------------------------------------------------

  public static Socket connect(String ip, int nport) {
    return connect(ip, nport, false, -1, -1);
  }

  /**
   * Loops until a socket is created. With with_retry each failure is logged and followed by a
   * pause, so with an unreachable host this never returns.
   */
  public static Socket connect(String ip, int nport, boolean with_retry, int so_timeout_ms, int s_retry) {
    // Any value below 10, including the -1 from the short overload, becomes 10. The pause passed
    // to FSys.sleep is then s_retry * 1000, e.g. 10 gives 10000.
    if (s_retry < 10) s_retry = 10;
    while (true) {
      try {
        Socket s = new Socket(ip, nport);
        if (so_timeout_ms > 0) s.setSoTimeout(so_timeout_ms);
        return s;
      }
      catch (Exception e) {
        FSys.exception(e, null);
        if (with_retry) {
          FSys.sleep(s_retry * 1000);
        }
        else {
          return null;
        }
      }
    }
  }

  public static void disconnect(Socket s) {
    try {
      s.close();
    }
    catch (Exception e) {
    }
  }

  public static void setSoTimeout(Socket s, int ms_to) {
    try {
      s.setSoTimeout(ms_to);
    }
    catch (Exception e) {
      FSys.exception(e, null);
    }
  }

  public static InputStream getInputStream(Socket s) {
    try {
      return s.getInputStream();
    }
    catch (Exception e) {
      FSys.exception(e, null);
      return null;
    }
  }

  public static OutputStream getOutputStream(Socket s) {
    try {
      return s.getOutputStream();
    }
    catch (Exception e) {
      FSys.exception(e, null);
      return null;
    }
  }

  public static int available(InputStream II) {
    try {
      return II.available();
    }
    catch (Exception e) {
      return -1;
    }
  }

  public static class Server {
    private int PORT = 0;
    private ServerSocket SS = null;
    private int TIMEOUT = 0;

    public Server() {
    }

    public Server(int ni_port) {
      PORT = ni_port;
    }

    public void setPort(int np) {
      PORT = np;
    }

    public int getPort() {
      return PORT;
    }

    public int PORT() {
      return PORT;
    }

    /**
     * Binds only once, and later calls return true without touching the socket. Port 0 asks the
     * system for a free port, and PORT is then replaced by the port actually bound, so getPort
     * reports it.
     */
    public boolean isOK() {
      try {
        if (SS != null) return true;
        SS = new ServerSocket(PORT); // -> BindException
        PORT = SS.getLocalPort();
        return true;
      }
      catch (Exception e) {
        FSys.err.println("" + this.getClass() + " PORT=" + PORT);
        FSys.exception(e, this);
        return false;
      }
    }

    /**
     * The result is reset first, then set to E_BIND if the lazy bind fails or to E_ACCEPT if
     * accept fails; both cases return null.
     */
    public Socket accept(FSys.Result res) {
      res.reset();
      if (SS == null) {
        try {
          SS = new ServerSocket(PORT);
        }
        catch (Exception e) {
          FSys.exception(e, this);
          res.set(E_BIND, "" + e, null);
          return null;
        }
      }
      try {
        // TIMEOUT is in seconds, e.g. setTimeout(5) gives 5000 ms. The default 0 gives SO_TIMEOUT
        // 0, which makes accept wait without limit, and only that untimed case logs its failure
        // below.
        SS.setSoTimeout(TIMEOUT * 1000);
        return SS.accept();
      }
      catch (Exception e) {
        if (TIMEOUT == 0) FSys.exception(e, this);
        res.set(E_ACCEPT, "" + e, null);
        return null;
      }
    }

    public void clear() {
      try {
        SS.close();
      }
      catch (Exception e) {
      }
    }

    public void setTimeout(int n_sec) {
      TIMEOUT = n_sec;
    }
  }


  public static abstract class Server2 extends Server implements FSys.StartableByArgs {
    private String[] ARGS = null;
    private int TIMEOUTSEC = 100;
    private boolean TRACE_IS_ON = false;
    private boolean SHOW_CONN = false;

    public abstract void performSocket(Socket s, InputStream II, OutputStream OO, String ip);

    public Server2() {
    }

    public void configure(String[] args, FSys.Result res) {
      res.reset();
      ARGS = args;
    }
    public void startByArgs(String[] startup_args) {
      ARGS = startup_args;
      startByArgs(new FSys.Result());
    }
    /**
     * Reads --port, which is required and must be at least 1, plus --with-trace, --show-conn,
     * --accept-timeout-sec and --timeout-sec. A missing port or a failed bind ends the program
     * with exit code 98.
     */
    public void startByArgs(FSys.Result res) {
      res.reset();
      int port = FSys.Args.get(ARGS, "--port", 0);
      if (port < 1) {
        FSys.err.println("" + this.getClass() + " --port <port-no> missing - exit");
        FSys.exit(98);
      }
      TRACE_IS_ON = FSys.Args.get(ARGS, "--with-trace", TRACE_IS_ON);
      SHOW_CONN = FSys.Args.get(ARGS, "--show-conn", SHOW_CONN);
      setTimeout(FSys.Args.get(ARGS, "--accept-timeout-sec", 0));
      TIMEOUTSEC = FSys.Args.get(ARGS, "--timeout-sec", TIMEOUTSEC);
      setPort(port);
      if (!isOK()) {
        FSys.err.println("" + this.getClass() + " schon gestartet - exit");
        FSys.exit(98);
      }
      startProcess();
    }
    private void startProcess() {
      new ProcessF2() {
        public Object run(String[] args) {
          runSocket();
          return null;
        }
      };
    }
    public String[] ARGS() { return ARGS; }
    public boolean TRACE_IS_ON() { return TRACE_IS_ON; }

    /**
     * Accepts one client and calls startProcess for the next accept before serving this one. It
     * then calls performSocket and closes everything whether that returns or throws.
     */
    private void runSocket() {
      FSys.Result res = new FSys.Result();
      Socket s = accept(res);
      // Any accept failure ends the program with code 99, including an expired
      // --accept-timeout-sec wait.
      if (s == null) {
        FSys.err.println("" + this.getClass() + " accept failed - exit");
        FSys.exit(99);
      }
      if (SHOW_CONN) FSys.log.println("" + this.getClass() + " CONN=" + s);
      // sofort den naechsten Accept-Prozess starten
      startProcess();
      InputStream II = null;
      OutputStream OO = null;
      try {
        II = s.getInputStream();
        OO = s.getOutputStream();
        s.setSoTimeout(TIMEOUTSEC * 1000);
        performSocket(s, II, OO, s.getInetAddress().getHostAddress());
      }
      catch (Exception e) {
        FSys.exception(e, this);
      }
      closeAll(II, OO, s);
      if (SHOW_CONN) FSys.log.println("" + this.getClass() + " DISC=" + s);
    }


    /**
     * Flushes before closing so buffered output reaches the peer. Each step swallows its own
     * error, so a failing flush or close doesn't skip the later closes.
     */
    private void closeAll(InputStream II, OutputStream OO, Socket s) {
      if (OO != null) {
        try {
          OO.flush();
        }
        catch (Exception ix) {
        }
      }
      if (OO != null) {
        try {
          OO.close();
        }
        catch (Exception ix) {
        }
      }
      if (II != null) {
        try {
          II.close();
        }
        catch (Exception ix) {
        }
      }
      if (s != null) {
        try {
          s.close();
        }
        catch (Exception ix) {
        }
      }
    }

  }


  /**
   * Subclasses supply performSocket. startConnect stores the address and runs the reconnect loop
   * on a new thread, waiting MS_WAIT between attempts (3000 by default).
   */
  public static abstract class Client2 implements Runnable {
    private int TIMEOUTSEC = 100;
    private boolean TRACE_IS_ON = true;
    private int MS_WAIT = 3000;
    private String IP = null;
    private int PORT = 0;

    public abstract void performSocket(Socket s, InputStream II, OutputStream OO, String ip);

    public Client2() {
    }

    public void setTrace(boolean trace_is_on) {
      TRACE_IS_ON = trace_is_on;
    }

    public void setTimeoutSec(int n_sec) {
      TIMEOUTSEC = n_sec;
    }

    public void setWaitMs(int wms) {
      MS_WAIT = wms;
    }

    public void setIpPort(String ip, int port) {
      IP = ip;
      PORT = port;
    }

    public void startConnect(String ip, int port) {
      setIpPort(ip, port);
      new Thread(this).start();
    }

    /**
     * Never returns. After each connection ends or fails to open, everything is closed, and after
     * MS_WAIT the next attempt begins.
     */
    public void run() {
      Socket s = null;
      InputStream II = null;
      OutputStream OO = null;
      // Verbindung endlos neu aufbauen
      while (true) {
        try {
          s = new Socket(IP, PORT);
          if (TRACE_IS_ON) FSys.log.println("" + this.getClass() + " CONN=" + s);
          II = s.getInputStream();
          OO = s.getOutputStream();
          s.setSoTimeout(TIMEOUTSEC * 1000);
          performSocket(s, II, OO, s.getInetAddress().getHostAddress());
        }
        catch (Exception e) {
          FSys.exception(e, this);
        }
        closeAll(II, OO, s);
        if (TRACE_IS_ON) FSys.log.println("" + this.getClass() + " DISC=" + s);
        FSys.sleep(MS_WAIT);
      }
    }


    private void closeAll(InputStream II, OutputStream OO, Socket s) {
      if (OO != null) {
        try {
          OO.flush();
        }
        catch (Exception ix) {
        }
      }
      if (OO != null) {
        try {
          OO.close();
        }
        catch (Exception ix) {
        }
      }
      if (II != null) {
        try {
          II.close();
        }
        catch (Exception ix) {
        }
      }
      if (s != null) {
        try {
          s.close();
        }
        catch (Exception ix) {
        }
      }
    }
  }



  /**
   * Gives a socket FIo-style read and write. The socket has a one-second read timeout, and read
   * counts empty reads to enforce TIMEOUT_SEC. WILL_CLOSE makes the next read drop the connection.
   */
  public static class Client implements FIo.InStream, FIo.OutStream {
    private Socket S = null;
    private InputStream II = null;
    private OutputStream OO = null;
    private boolean WILL_CLOSE = false;
    private int TIMEOUT_SEC = 0;
    private int VTIMEOUT = 0;
    public boolean TRACE_IS_ON = false;

    public Client() {
    }
    public Client(Socket s) {
      S = s;
      II = FTcp.getInputStream(S);
      OO = FTcp.getOutputStream(S);
      FTcp.setSoTimeout(S, 1000);
    }

    final public void setTimeout(int n_sec) {
      TIMEOUT_SEC = n_sec;
      VTIMEOUT = 0;
    }

    final public boolean open(String ip, int nport) {
      return connect(ip, nport);
    }
    final public boolean call(String ip, int nport) {
      return connect(ip, nport);
    }
    final public void close() {
      WILL_CLOSE = true;
    }
    final public void clear() {
      WILL_CLOSE = true;
    }
    final public void clear(boolean alsoDisconnect) {
      WILL_CLOSE = true;
      if (alsoDisconnect) disconnect();
    }
    /**
     * Sets the close flag, then reads once so the connection is closed as soon as the underlying
     * read returns.
     */
    final public void clearWait() {
      FSys.Result error = new FSys.Result();
      byte[] b = new byte[1];
      clear();
      read(b, 0, 1, error);
    }

    /**
     * Writes only while connected, and trace output shows at most the first 512 bytes in hex. When
     * not connected or when FIo.write fails, error gets E_WRITE and false is returned.
     */
    public boolean write(byte[] b, int off, int n, FSys.Result error) {
      if (getState()) {
        if (TRACE_IS_ON) {
          int n_to_log = n;
          if (n > 512) {
            n_to_log = 512;
            FSys.log.println("tcp.write.trunc=512.n=" + n);
          }
          else {
            FSys.log.println("tcp.write.n=" + n);
          }
          FSys.log.println("FTcp.C->" + FFmt.hexString(b, off, n_to_log) + "<");
        }
        error.reset();
        if (FIo.write(OO, b, off, n)) {
          return true;
        }
      }
      error.set(E_WRITE, "user", null);
      return false;
    }
    public boolean write(String data, FSys.Result err) {
      byte[] b = data.getBytes();
      return write(b, 0, b.length, err);
    }

    /**
     * Returns the number of bytes read, or 0 with E_TIMEOUT or E_CLOSED. VTIMEOUT counts empty
     * reads across calls and is cleared by data, a timeout, setTimeout or connect. For example,
     * with TIMEOUT_SEC 5 the sixth empty read since the last data returns E_TIMEOUT.
     */
    public int read(byte[] b, int off, int n, FSys.Result error) {
      while (true) {
        int k = FIo.read(II, b, off, n);
        // The close flag is checked before the byte count, so bytes read in the same pass are
        // dropped when it is set. A negative count is treated as the stream having ended.
        if (WILL_CLOSE || k < 0) {
          break;
        }
        if (k > 0) {
          VTIMEOUT = 0;
          if (TRACE_IS_ON) {
            FSys.log.println("FTcp.C<-" + FFmt.hexString(b, off, k) + "<");
          }
          error.reset();
          return k;
        }
        // jeder leere Lesevorgang zaehlt als eine Sekunde (SoTimeout 1000 ms)
        if (TIMEOUT_SEC > 0) {
          if (++VTIMEOUT > TIMEOUT_SEC) {
            VTIMEOUT = 0;
            error.set(E_TIMEOUT, "TCP", null);
            return 0;
          }
        }
      }
      disconnect();
      error.set(E_CLOSED, "user", null);
      return 0;
    }

    public int available() {
      return FTcp.available(II);
    }

    public boolean getState() {
      return S != null;
    }
    public Socket getSocket() {
      return S;
    }

    /**
     * Returns false while a socket is open, so the old one must be dropped first. A new connection
     * clears the close flag and the empty-read count.
     */
    private synchronized boolean connect(String ip, int nport) {
      if (S != null) {
        return false;
      }
      S = FTcp.connect(ip, nport);
      if (S == null) {
        return false;
      }
      II = FTcp.getInputStream(S);
      OO = FTcp.getOutputStream(S);
      FTcp.setSoTimeout(S, 1000);
      WILL_CLOSE = false;
      VTIMEOUT = 0;
      return true;
    }
    private synchronized void disconnect() {
      if (S != null) {
        FIo.flush(OO);
        FIo.close(II);
        FIo.close(OO);
        FTcp.disconnect(S);
        S = null;
        OO = null;
        II = null;
      }
    }
  }



}
