import static org.junit.Assert.*;

import frank.boot.RootTableF;
import frank.fdata.FSql;
import frank.io.DefaultObjectReceiverF;
import frank.io.InputStreamF;
import frank.sql.My;
import frank.sys.FSys;
import frank.sys.MultiBaseManagerF;
import frank.sys.MultiManagerF;
import frank.sys.ObjectDescriptorF;
import frank.sys.ProcF;
import frank.sys.ProcessF;
import frank.sys.ThreadProcessF;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FMainV3Test {
  static final String DB = "frank_t3";
  /**
   * Descriptor string passed to My.forName and to the mysql process for every SQL statement the
   * tests send.
   */
  static final String MY = ":frank.fdata.FSql$MyXql.";
  /**
   * Collects Startable and Loaded calls in the order they happen; the launcher test clears it
   * first.
   */
  static Vector LOG = new Vector();

  @BeforeClass
  public static void start() {
    FSql.Chn chn = new FSql.Mysql().open("jdbc:mysql://127.0.0.1:3306/", "root", "");
    chn.qry("drop database if exists " + DB + "; create database " + DB, (Object[]) null, null);
    chn.close();
    FMainV3.main(new String[] {"-create-start-object", "MYXQL", "--class-name", "frank.fdata.FSql$Mysql",
        "--url", "jdbc:mysql://127.0.0.1:3306/" + DB});
  }

  @AfterClass
  public static void drop() {
    My.forName(MY).sql("drop database " + DB);
  }

  /**
   * Hands out the given objects in order and then EOF. duplicateIn returns the same stream, so any
   * duplicate shares the same queue.
   */
  static InputStreamF in(Object... oo) {
    Vector v = new Vector(Arrays.asList(oo));
    return new InputStreamF() {
      public Object read() { return v.isEmpty() ? EOF : v.remove(0); }
      public boolean close() { return true; }
      public InputStreamF duplicateIn() { return this; }
    };
  }

  @Test
  public void mysqlProcessRunsSqlFromInAndFmtTurnsItsMessagesIntoLines() throws Exception {
    DefaultObjectReceiverF out = new DefaultObjectReceiverF();
    ThreadProcessF p = ProcF.newThreadProcessF(new String[] {":frank.sql.My.mysql", "MY", MY},
        in("create table t (id int auto_increment primary key, nm varchar(20))",
           new Object[] {"insert into # (nm) values (?),(?)", new Object[] {"t", "a", "b"}},
           "select id, nm from t order by id", "select * from nothere", "quit", "select 1"),
        out, null, null);
    // The result carries the failed query's message. Because ERR stays the last message, nothing
    // after "quit" ran, and two messages before it is the FIN of the select on t.
    assertTrue(((String) ProcF.waitFor_NE(p)).contains("nothere"));
    Vector msgs = out.getVector();
    assertEquals("ERR", ((Object[]) msgs.lastElement())[0]);
    assertEquals("FIN", ((Object[]) msgs.elementAt(msgs.size() - 3))[0]);
    DefaultObjectReceiverF lines = new DefaultObjectReceiverF();
    ProcF.waitFor_NE(ProcF.newThreadProcessF(new String[] {":frank.sql.My.fmt"},
        in(msgs.toArray()), lines, null, null));
    // Element 0 of fmt's output is not checked. Elements 1 to 4 are the column types, the column
    // names and the two inserted rows, separated by tabs.
    assertEquals(Arrays.asList("INT\tVARCHAR", "id\tnm", "1\ta", "2\tb"), lines.getVector().subList(1, 5));
  }

  public static class Job {
    public Object run(String[] aa) throws Exception {
      ProcF.ENV("K2", "v2");
      // With in "i", aa[1] "y", K "k", K2 "v2" and ROOTK "r", this writes "iykv2r". ROOTK is not
      // in the process env, so it comes from the root params.
      ProcF.out(ProcF.in() + aa[1] + ProcF.ENV("K") + ProcF.ENV("K2") + ProcF.ENV("ROOTK"));
      ProcF.err("e");
      if (aa[1].equals("fail")) throw new IllegalStateException("fail");
      ProcF.LASTERROR("last");
      return aa[1].equals("null") ? null : "done";
    }
    public Object name(String[] aa) { return "i" + aa[0]; }
    public static Object srun(String[] aa) { return "s" + aa[1]; }
  }

  @Test
  public void threadProcessRunsAMethodWithItsOwnStreamsAndEnv() throws Throwable {
    FMainV3.setParam("ROOTK", "r");
    Hashtable env = new Hashtable();
    env.put("K", "k");
    DefaultObjectReceiverF out = new DefaultObjectReceiverF();
    DefaultObjectReceiverF err = new DefaultObjectReceiverF();
    ThreadProcessF p = ProcF.newThreadProcessF(new Job(), "run", new String[] {"x", "y"}, in("i"), out, err, env);
    assertEquals("done", ProcF.waitFor_NE(p));
    assertEquals("done", p.exitValue());
    assertEquals("iykv2r", out.getObject());
    assertEquals("e", err.getObject());
    // A value set inside the process does not reach the Hashtable passed in as its env.
    assertFalse(env.containsKey("K2"));
    // When run returns null, the process result becomes the value given to LASTERROR.
    assertEquals("last", ProcF.waitFor_NE(ProcF.newThreadProcessF(new Job(), "run", new String[] {"x", "null"}, null, null, null, null)));
    Object t = ProcF.waitFor_NE(ProcF.newThreadProcessF(new Job(), "run", new String[] {"x", "fail"}, in("i"), null, null, null));
    assertTrue(t instanceof InvocationTargetException);
    assertTrue(((String) ProcF.newThreadProcessF(new Job(), "nothere", null, null, null, null, null).waitFor()).endsWith("missing - exit"));
    // Outside a process thread, ProcF has no in stream and no env.
    assertNull(ProcF.IN());
    assertNull(ProcF.ENV());

    // A descriptor of the form ":Class.method" is taken as a static method, and setOandM then
    // swaps the target object and method it invokes.
    ObjectDescriptorF od = new ObjectDescriptorF(new String[] {":FMainV3Test$Job.srun", "x"});
    assertTrue(od.ISMSTATIC());
    od.setOandM(new Job(), Job.class.getMethod("name", String[].class));
    assertEquals("iy", od.invoke(new String[] {"y"}));
    od.setOandM(Job.class, Job.class.getMethod("srun", String[].class));
    assertEquals("sz", od.invoke(new String[] {"x", "z"}));
  }

  @Test
  public void processFRoutesReceiversPipesWaitsAndBindsMySelect() throws Exception {
    Vector out = new Vector();
    ProcessF p = new ProcessF(new String[] {"sel"}, out, "addElement", "addElement");
    // execProcess gives null on success. Both out and err go to the vector through addElement, and
    // element 2 holds the selected row {7}.
    assertNull(p.execProcess(My.forName(MY), "mySelect"));
    p.in(new Object[] {"select ? as a", new Object[] {7}});
    assertNull(p.getProcessResult());
    assertArrayEquals(new Object[] {7}, (Object[]) ((Object[]) out.elementAt(2))[1]);
    assertEquals("FIN", ((Object[]) out.lastElement())[0]);
    p.pipe().out(new Object[] {"select * from nothere", null});
    assertTrue(p.getProcessResult() instanceof String);
    assertEquals("ERR", ((Object[]) out.lastElement())[0]);
    Vector got = new Vector();
    DefaultObjectReceiverF named = new DefaultObjectReceiverF(got, "addElement");
    named.write("a");
    named.write("b");
    assertEquals(Arrays.asList("a", "b"), got);

    ProcessF w = new ProcessF();
    w.setProcessResult("old");
    assertEquals("old", w.waitFor());
    w.setWaitFor(true);
    // While setWaitFor(true) is set, waitFor blocks until another thread sets the next result,
    // here after 200 ms. Without it, waitFor returns the stored result at once.
    new Thread(() -> { FSys.sleep(200); w.setProcessResult("new"); }).start();
    assertEquals("new", w.waitFor());
  }

  public static class SelfRegistering {
    static { MultiManagerF.register("test.selfreg", new SelfRegistering()); }
  }

  @Test
  public void managersInvokerAndRootProxyWorkAgainstFMainV3() throws Throwable {
    MultiManagerF.register(FMainV3Test.class, "me");
    assertEquals("me", MultiManagerF.lookup(FMainV3Test.class));
    assertNull(MultiManagerF.lookup("test.unknown"));
    // The root table entry, put only if no entry exists yet, names a class for the key. Lookup
    // loads that class, and its static block registers the instance that lookup then returns.
    RootTableF.p.RT().put("frank.sys.MultiManagerF/test.selfreg", "FMainV3Test$SelfRegistering", true);
    assertTrue(MultiManagerF.lookup("test.selfreg") instanceof SelfRegistering);

    MultiBaseManagerF.Invoker inv = MultiBaseManagerF.getInvoker();
    // A Class target calls a static method by name, and an explicit Class array picks the
    // substring(int, int) overload.
    assertEquals(3, inv.invoke((Object) "abc", "length"));
    assertEquals(42, inv.invoke(Integer.class, "parseInt", "42"));
    assertEquals("b", inv.invoke("abc", "substring", new Object[] {1, 2}, new Class[] {int.class, int.class}));

    MultiBaseManagerF.RootProxy rp = MultiBaseManagerF.getRootProxy();
    assertEquals(FMainV3.class, rp.getRootClass());
    assertNull(rp.registerObject("o1", "v1"));
    assertEquals("v1", rp.getObject("o1"));
    assertEquals("v1", rp.getObjects().get("o1"));
    assertEquals("v1", rp.deregisterObject("o1"));
    assertNull(rp.getObject("o1"));
    rp.setParam("p1", "x");
    assertEquals("x", rp.getParam("p1"));
    // The root proxy writes FMainV3's params, which RootTableF.p.RT() reads because main installed
    // FMainV3.RootTable.
    assertEquals("x", RootTableF.p.RT().get("p1"));

    File dir = Files.createTempDirectory("cb").toFile();
    File src = new File(dir, "Hello.java");
    Files.write(src.toPath(), "public class Hello { public static Object run(String[] a) { return \"hi \" + a[1]; } }".getBytes());
    // Needs a JDK, because the system compiler must exist to build Hello.class in the temp
    // directory.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
    String url = dir.toURI().toString();
    assertEquals("Hello", rp.registerClassLoader(url).loadClass("Hello").getName());
    // A URL ahead of ":Hello.run" makes the descriptor load Hello through that codebase's class
    // loader, and a[1] is "you".
    assertEquals("hi you", new ObjectDescriptorF(new String[] {url + ":Hello.run", "you"}).invoke());
    assertNotNull(rp.deregisterClassLoader(url));
  }

  public static class Startable implements FSys.StartableByArgs {
    public void configure(String[] args, FSys.Result res) { LOG.addElement("configure " + String.join(" ", args)); }
    public void startByArgs(FSys.Result res) { LOG.addElement("start " + FSys.DATA("D1", 1, "?")); }
  }

  public static class Loaded {
    static { LOG.addElement("loaded"); }
  }

  @Test
  public void launcherDefinesDataCreatesConfiguresAndStartsObjectsInOrder() throws Exception {
    File args = File.createTempFile("args", ".txt");
    Files.write(args.toPath(), "-configure-object B --k f\n-start-object B\n".getBytes());
    LOG.clear();
    String S = "FMainV3Test$Startable";
    FMainV3.main(new String[] {"-define-data", "D1", "a", "b", "-args-file", args.getPath(),
        "-create-start-object", "A", "--class-name", S, "--k", "1",
        "-create-object", "B", "--class-name", S, "--k", "2",
        "-create-start-object", "C", "--class-name", S, "--k", "3",
        "-load-class", "L", "--class-name", "FMainV3Test$Loaded"});
    // Each object is created, configured and class-loaded in command line order, the args file's
    // options follow those of the command line, and all three starts (A, C, and B from the file)
    // come after them. Each start reads "b" at index 1 of D1.
    assertEquals(Arrays.asList("configure --k 1", "configure --k 2", "configure --k 3", "loaded",
        "configure --k f", "start b", "start b", "start b"), LOG);
    assertEquals("a", FSys.DATA("D1", 0, "?"));
    // Index 2 is past the two values of D1, so the default is returned.
    assertEquals("?", FSys.DATA("D1", 2, "?"));
    assertTrue(FSys.OBJ("C") instanceof Startable);

    // Runs each main in a fresh JVM to check its exit code: 0 for FMainV3 -stop and 7 for FSys$Mod
    // -restart.
    assertEquals(0, launch("FMainV3", "-stop", "x"));
    assertEquals(7, launch("frank.sys.FSys$Mod", "-restart", "x"));
  }

  static int launch(String main, String... args) throws Exception {
    // Uses the JVM running the tests and the compiled classes under target/classes.
    Vector cmd = new Vector(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", main));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }
}
