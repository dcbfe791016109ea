package weka.rl.core.distance.list;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;

public class ListDistTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a main and returns what it prints on standard error. */
  private static String err(Runnable main) {
    PrintStream old = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      main.run();
    } finally {
      System.setErr(old);
    }
    return out.toString();
  }

  /** The three mains align their built-in lists, first characters included. */
  @Test
  public void mainsPrintDistanceAndAlignment() throws Exception {
    // similarity 1 for a token with itself, 0 otherwise
    String tokens = "STAKPGVC?RLDQEFM";
    StringBuffer sb = new StringBuffer("16\t16\tlabels\n");
    for (int j = 0; j < 16; j++)
      sb.append(j > 0 ? "\t" : "").append(tokens.charAt(j));
    for (int i = 0; i < 16; i++) {
      sb.append("\n").append(tokens.charAt(i));
      for (int j = 0; j < 16; j++)
        sb.append(i == j ? "\t1" : "\t0");
    }
    final String m = TestFiles.write(tmp.newFile("tokens.matrix"), sb.append("\n").toString()).getPath();

    // Levenshtein distance of HEAGAWGHEE and PAWHEAE
    String text = err(new Runnable() { public void run() { ListDistEditSimple.main(new String[0]); } });
    assertTrue(text, text.contains("Distance: 6.0\n"));

    // 15 matches (-1 each), one mismatch and two gaps (+1 each) over 18 steps: (-12/18 + 1) / 2
    text = err(new Runnable() { public void run() { ListDistEdit.main(new String[] {"-S", m, "-N"}); } });
    String d = text.substring(text.indexOf("Distance: ") + 10, text.indexOf("\ns1: "));
    assertEquals((-12.0 / 18 + 1) / 2, Double.parseDouble(d), 1e-12);
    assertTrue(text, text.contains("s1: STAKPPPGVC?PRLCSSD\ns2: STAK-PGGVC-PRLCSSD\n"));

    // two equal lists of 26 tokens
    text = err(new Runnable() { public void run() { ListSimEdit.main(new String[] {"-S", m}); } });
    assertTrue(text, text.contains("Similarity: 26.0\n"));
  }

  /** A list without commas is one token per character; an empty one has no tokens. */
  @Test
  public void splittingOfLists() throws Exception {
    ListDistEditSimple d = new ListDistEditSimple();
    assertEquals(1, d.listDistance(null, "xbc", "abc"), 0);
    assertEquals(1, d.listDistance(null, "ab,c", "ab,d"), 0);
    assertEquals(2, d.listDistance(null, "ab", "a,b"), 0);
    assertEquals(0, d.listDistance(null, "", ""), 0);
    assertEquals(1, d.listDistance(null, "", "ab"), 0);
  }
}
