package frank.fdata;

import static org.junit.Assert.*;

import frank.sql.My;
import frank.sys.FIo;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FSqlTest {
  /**
   * Names the database that create() builds and drop() removes.
   */
  static final String URL = "jdbc:mysql://127.0.0.1:3306/frank_t6";
  /**
   * Shared instance whose environment is set in create(); the first test later calls perform and
   * open on it.
   */
  static FSql.Mysql MYSQL = new FSql.Mysql();

  @BeforeClass
  public static void create() throws Exception {
    // Connects without a database name because frank_t6 may not exist yet.
    FSql.Chn chn = MYSQL.open("jdbc:mysql://127.0.0.1:3306/", "root", "");
    // Both statements run in one qry call; the Object[] cast selects the array-parameter overload,
    // and no receiver is passed.
    chn.qry("drop database if exists frank_t6; create database frank_t6", (Object[]) null, null);
    chn.close();
    // FMainV3 is loaded by name and its main is invoked reflectively. This starts an object named
    // MYXQL of class FSql$Mysql with this URL, user root, an empty password and tracing on.
    Class.forName("FMainV3").getMethod("main", String[].class).invoke(null, (Object) new String[] {"-create-start-object", "MYXQL", "--class-name", "frank.fdata.FSql$Mysql",
        "--url", URL, "--user", "root", "--pwd", "", "--trace", "true"});
    MYSQL.setEnv(new FIo.Env(), "my", "--url " + URL, null);
    // Table f's F_ columns are used by the prefixed inserts in the last test.
    My.forName(":frank.fdata.FSql$MyXql.").sql(
        "create table t (IDX int auto_increment primary key, INSDT datetime, UPDDT bigint, NM varchar(20), NUM int);"
      + "create table f (F_IDX int auto_increment primary key, F_INSDT datetime, F_MDNT int, FID int, F_VAL int, F_X varchar(9))");
  }

  @AfterClass
  public static void drop() {
    FSql.getXql().open().qry("drop database frank_t6", (Object[]) null, null);
  }

  /**
   * Builds a Rec from alternating key/value arguments, so rec("NM","a","NUM",1) sets NM=a and
   * NUM=1. Keys must be Strings, and an odd argument count fails at kv[i+1].
   */
  static FMisc.Rec rec(Object... kv) {
    FMisc.Rec r = new FMisc.Rec();
    for (int i = 0; i < kv.length; i += 2) r.s((String) kv[i], kv[i + 1]);
    return r;
  }

  @Test
  public void chnRunsSeveralStatementsAndResultSetsAndReadsInsertedRowsBack() {
    FIo.Env env = new FIo.Env();
    // The "--exec-name sql" option is the name under which getXql(env, "sql") finds this executor
    // on the next line.
    new FSql.Mysql().setEnv(env, "my", "--url " + URL + " --exec-name sql", null);
    FSql.Chn chn = FSql.getXql(env, "sql").open(new FMisc.RecStru());
    // Passing INSDT as the last argument returns that column filled in. The next insert passes
    // null and only gets the generated IDX back.
    FMisc.Rec a = chn.insert("t", rec("NM", "a", "NUM", 1), "IDX", "INSDT");
    assertEquals("a", a.g("NM"));
    assertNotNull(a.g("INSDT"));
    FMisc.Rec b = chn.insert("t", rec("NM", "b", "NUM", 2), "IDX", null);
    assertEquals(2, b.g("IDX"));
    assertEquals(20, chn.update("t", rec("NUM", 20), "IDX", 2).g("NUM"));
    Vector seen = new Vector();
    FSql.XqlDefaultReceiver rc = new FSql.XqlDefaultReceiver();
    assertSame(rc, rc.setRecListener((r, oid, mid, arg) -> seen.addElement(r.g("NM"))));
    // The # markers take the identifiers NM, t and IDX in order, and ? takes 1.
    Vector v = new Vector(Arrays.asList("NM", "t", "IDX", 1));
    // A null result means success. The receiver collects rows from both result sets: a and b from
    // the first, then one row with nine=9. The listener therefore sees NM null for the third row,
    // and getRec past the end gives null.
    assertNull(chn.qry("select # from # where #>=? order by IDX; select 9 as nine", v, rc));
    assertEquals(3, rc.size());
    assertEquals(Arrays.asList("a", "b", null), seen);
    assertEquals(9, rc.getRec(2).g("nine"));
    assertNull(rc.getRec(2).g("NM"));
    assertNull(rc.getRec(3));
    chn.close();

    FSql.XqlDebugReceiver dbg = new FSql.XqlDebugReceiver();
    // The debug receiver records flags rather than rows: finished after a good query, error after
    // a failing one (next call).
    MYSQL.perform(env, "select # from t where IDX=?", new Object[] {"NM", 1}, dbg);
    assertTrue(dbg.getFinished());
    MYSQL.perform(env, "select * from nothere", new Vector(), dbg);
    assertTrue(dbg.getError());
    chn = MYSQL.open(URL, null, null);
    // On bad SQL, qry returns a String instead of null.
    assertTrue(chn.qry("bad sql", (Object[]) null, rc) instanceof String);
    chn.close();
  }

  @Test
  public void stmtBuildsQueriesAndItsReaderWalksSeveralResultSets() throws Exception {
    FSql.Chn chn = FSql.getXql().open();
    // p() appends parameters in order, filling the # identifiers first and then the ? values.
    FSql.Stmt st = chn.newStmt("select # from # where NM=? and NUM=?").p("IDX").p("t").p("o'k").p(5);
    // With set(true), values are inlined into S(), each single-quoted, with the embedded quote
    // escaped by a backslash; the number 5 is quoted too.
    assertEquals("select IDX from t where NM='o\\'k' and NUM='5'", st.set(true).S());
    // create() replaces the text and parameters. With set(false), S() keeps the ? and V() lists
    // the values.
    st.create("select # from t where NM=?").p("IDX").p("x").set(false);
    assertEquals("select IDX from t where NM=?", st.S());
    assertEquals(Arrays.asList("x"), st.V());

    FMisc.Rec r = rec("NM", "st", "NUM", 7);
    // insert returns the generated id and also writes it into r under IDX.
    Object id = st.insert(null, "t", "IDX", r);
    assertEquals(id, r.g("IDX"));
    assertEquals(70, st.update(null, "t", "IDX", id, rec("NUM", 70, "UPDDT", 0)).g("NUM"));
    st.lockTable(null, "t");
    // The row already exists under this IDX, so running the statement afterwards reads the row
    // with NM changed to st2.
    st.insUpd2("t", rec("IDX", id, "NM", "st2"), "IDX", true);
    assertEquals("st2", st.qry(null).read().g("NM"));
    st.unlockTables(null);
    assertEquals("st2", st.getLike2("t", "NM", "NM", "st", "IDX").qry(null).read().g("NM"));

    // The reader walks two result sets. read() gives null at the end of a set, and hasMore() moves
    // to the next set, which changes the column names. The union yields two rows for readV().
    FSql.XqlReader rd = chn.newStmt("select 1 as a; select 2 as b union select 3").qry(null);
    assertArrayEquals(new String[] {"a"}, rd.getColumnNames());
    assertEquals(1L, ((Number) rd.read().g("a")).longValue());
    assertNull(rd.read());
    assertTrue(rd.hasMore());
    assertArrayEquals(new String[] {"b"}, rd.getColumnNames());
    assertEquals(2, rd.readV().size());
    assertFalse(rd.hasMore());
    assertNull(rd.readV());
    st.delete(null, "t", "IDX", id);
    assertNull(st.getLike2("t", "NM", "NM", "st", "IDX").qry(null).read());
    // A delete has no result set, so the reader's private ST statement is expected to be closed
    // already; reflection reads it.
    FSql.XqlReader del = chn.newStmt("delete from t where IDX=?").p(-1).qry(null);
    Field stf = del.getClass().getDeclaredField("ST");
    stf.setAccessible(true);
    assertTrue(((Statement) stf.get(del)).isClosed());
    // Inserting into a missing table yields null rather than an exception.
    assertNull(st.insert(null, "nothere", "IDX", rec("NM", "x")));
    chn.close();
  }

  static FIo.Io xio(String s) {
    return new FIo.Io(null, new ByteArrayInputStream(s.getBytes()));
  }

  @Test
  public void xioStreamsAreDecodedByTheExecReceiverAndTheXioReader() {
    // The stream carries a column-names line and an optional column-types line, tab-separated,
    // then a blank line, then data rows. A line holding only \0 ends a set; this stream has two
    // sets.
    String sets = "column-names\tID\tNM\tDT\ncolumn-types\tINT\tVARCHAR(9)\tTIMESTAMP\n\n12\tx\t2026-01-02 03:04:05\n\0\n"
        + "column-names\tK\n\nv\n\0\n";
    FIo.Env env = new FIo.Env();
    env.setIo(xio(sets));
    FSql.XqlExecReceiver ex = new FSql.XqlExecReceiver();
    // Each perform consumes one set. The INT column arrives as Long 12 and the TIMESTAMP column as
    // a Date.
    ex.perform(env, "x", null, null);
    assertEquals(12L, ex.get(0, 0));
    assertEquals("x", ex.get(0, 1));
    assertTrue(ex.get(0, 2) instanceof Date);
    // The second set is appended, so its row is record 1.
    ex.perform(env, "x", null, null);
    assertEquals("v", ex.getRec(1).g("K"));

    FMisc.RecStru rs = new FMisc.RecStru();
    rs.add(new FMisc.FieldStru("NM", 0, "NM", 0));
    // With this RecStru, the expected record has ID as Integer 12 and NM as null. read() stops
    // with null at the end of the first set, after which the column names are those of the second
    // set.
    FSql.XioReader rd = new FSql.XioReader(xio(sets), rs, null);
    FMisc.Rec r = rd.read();
    assertEquals(12, r.g("ID"));
    assertNull(r.g("NM"));
    assertNull(rd.read());
    assertArrayEquals(new String[] {"K"}, rd.getColumnNames());
    env.setIo(xio(sets));
    rd.perform(env, "x", null, null);
    assertEquals(1, rd.V().size());
    assertNull(rd.R(1));
    // The header and a row here have no \0 end marker; perform with an arbitrary last argument
    // must still return.
    env.setIo(xio("column-names\tA\n\nunfinished\n"));
    new FSql.XqlExecReceiver().perform(env, "x", null, new Object());

    FSql.ParseIdentifier pid = new FSql.ParseIdentifier();
    // Defaults by SQL type: an empty string for varchar and for unknown types such as GEOMETRY, 0
    // for int with surrounding spaces. Formats: a DecimalFormat for bigint, none for char, and the
    // shared date format for Date values.
    assertEquals("", pid.getDefault("varchar(20)"));
    assertEquals(0, pid.getDefault(" int "));
    assertTrue(pid.getFmt("bigint") instanceof DecimalFormat);
    assertNull(pid.getFmt("char(3)"));
    assertSame(pid.FMT_DT(), pid.getObjectFmt(new Date()));
    assertEquals("", pid.getDefault("GEOMETRY"));
  }

  @Test
  public void shUnixRunsEachQueryThroughTheXqlShell() {
    FSql.Chn chn = FSql.getXql().open();
    chn.insert("t", rec("NM", "sh", "NUM", 3), "IDX", null);
    chn.close();
    FIo.Env env = new FIo.Env();
    FSql.ShUnix sh = new FSql.ShUnix();
    // Queries go to the external command stubs/xql-shell, resolved against the working directory.
    sh.setEnv(env, "sh", "--cmd stubs/xql-shell --with-trace true", null);
    assertEquals("sh", sh.getName());
    FSql.XqlDefaultReceiver rc = new FSql.XqlDefaultReceiver();
    assertNull(sh.open().qry("select #, NUM from frank_t6.t where NM=?", new Object[] {"IDX", "sh"}, rc));
    // Through the shell, NUM comes back as Long 3, whereas the JDBC path gave Integers.
    assertEquals(3L, rc.getRec(0).g("NUM"));
    // qry with env and a built statement returns a reader spanning both result sets.
    FSql.XqlReader rd = sh.open().qry(env, sh.open().newStmt("select NM from frank_t6.t where NUM=?; select 2 as b").p(3));
    assertEquals("sh", rd.read().g("NM"));
    assertNull(rd.read());
    assertArrayEquals(new String[] {"b"}, rd.getColumnNames());
    FSql.XqlDebugReceiver dbg = new FSql.XqlDebugReceiver();
    sh.perform(env, "select NUM from frank_t6.t", null, dbg);
    assertTrue(dbg.getFinished());
    sh.perform(env, "select * from frank_t6.nothere", null, dbg);
    assertTrue(dbg.getError());
  }

  @Test
  public void myInsertsUpdatesAndDeletesThroughTheRegisteredXql() throws Exception {
    My my = My.forName(":frank.fdata.FSql$MyXql.");
    // forName returns the same instance for the same name.
    assertSame(my, My.forName(":frank.fdata.FSql$MyXql."));
    FMisc.Rec r = my.insert("t", rec("NM", "my", "NUM", 4), "IDX", "INSDT");
    assertNotNull(r.g("INSDT"));
    assertEquals("my", my.insert("t", rec("NM", "my"), "IDX", null).g("NM"));
    // select1 gives the first column of the first row, here a Long count of 2, and null when no
    // row matches.
    assertEquals(2L, my.select1("select count(*) from t where NM=?", new Object[] {"my"}));
    assertNull(my.select1("select NM from t where NM=?", new Object[] {"none"}));
    assertEquals(40, my.update("t", rec("NUM", 40), "IDX", r.g("IDX")).g("NUM"));
    assertTrue(my.delete("t", "IDX", r.g("IDX")));

    My.DefaultReceiver rc = new My.DefaultReceiver();
    // In these inserts F_MDNT counts per FID value: 1 and then 2 for FID 7, and 1 again for FID 8
    // at the end.
    assertNull(my.insert("f", "F_", 7, "FID", rc));
    assertEquals(1, rc.getRec(0).g("F_MDNT"));
    assertNull(rc.getRec(0).g("F_VAL"));
    My.DefaultReceiver next = new My.DefaultReceiver();
    // A receiver built with a next receiver passes the same record on to it.
    rc = new My.DefaultReceiver(next);
    assertNull(my.insert("f", "F_", 7, "FID", rec("F_X", "x", "F_IDX", 99, "NM", "y"), rc));
    FMisc.Rec f = rc.getRec(0);
    assertEquals(Arrays.asList(2, 7, 1, "x"), Arrays.asList(f.g("F_MDNT"), f.g("FID"), f.g("F_VAL"), f.g("F_X")));
    assertEquals(f, next.getRec(0));
    assertEquals(1, my.insert("f", "F_", 8, "FID", null, rc = new My.DefaultReceiver()) == null ? rc.getRec(0).g("F_MDNT") : -1);
  }
}
