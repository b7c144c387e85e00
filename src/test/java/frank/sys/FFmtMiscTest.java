/*
 * Checks small utilities in frank.sys. The checks cover telegrams built from an object that
 * references itself, with umlauts intact, and price parsing. They also cover record update and
 * conformity, Params defaults, and shell commands with long output or UTF-8 text.
 */
package frank.sys;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FFmtMiscTest {

  public static class Node {
    public String NM = "Müller";
    public Object UP;
  }

  @Test
  public void telegramsOfLinkedObjectsAndUmlautsAreReadBack() {
    Node n = new Node();
    // A self-reference; create must still finish.
    n.UP = n;
    String t = FFmt.Tele.create(n);
    assertEquals("Müller", FFmt.Tele.get("NM", t));
    // Prices parse to hundredths, so -1,23 becomes -123.
    assertEquals(-123, FFmt.FmtParserPreisINT.P.parse("-1,23"));
    assertEquals(123, FFmt.FmtParserPreisINT.P.parse("1,23"));
  }

  @Test
  public void recordsAndParamsGiveDefaultsForMissingEntries() {
    FMisc.Rec r = new FMisc.Rec();
    r.s("A", 1);
    FMisc.Rec src = new FMisc.Rec();
    src.s("X", 2);
    // The names come in target/source pairs: B takes X's value, and C is not set because Y is
    // missing.
    r.updateFrom(src, new String[] {"B", "X", "C", "Y"});
    assertEquals(2, r.g("B"));
    assertFalse(r.containsKey("C"));
    FMisc.Rec other = new FMisc.Rec();
    other.s("A", 5);
    // Gives B, the key that r holds and other does not.
    assertEquals("B", r.isClassConformTo(other));

    FMisc.Params p = new FMisc.Params().p("a").p(1);
    assertEquals("a", p.g(0, "d"));
    // Index 1 holds 1, and the default d is still expected.
    assertEquals("d", p.g(1, "d"));
    assertEquals("d", p.g(5, "d"));
  }

  @Test(timeout = 10000)
  public void commandsRunToTheirEndAndKeepTheirCharacters() throws Exception {
    // About 100000 lines of output must still finish within the 10 s timeout.
    assertEquals(0, FMisc.Reflect.exec("seq 1 100000"));
    File f = File.createTempFile("out", ".txt");
    Files.write(f.toPath(), "Grüße\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("Grüße\n", FMisc.Reflect.sh("cat " + f.getPath()));
  }
}
