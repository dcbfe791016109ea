/*
 * Runs RelStats.main on a two-relation schema and checks the printed statistics of how many s rows
 * point at each r row through rid. s's rids 2, 3, 3, 3 give r1 no children, r2 one and r3 three.
 */
package weka.rl.core;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;

public class RelStatsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Set sizes 0, 1 and 3: mean 1.33, median 1 (the middle one), min 0, max 3. */
  @Test
  public void mainPrintsSetSizeStatistics() throws Exception {
    File r = tmp.newFile("r.arff"), s = tmp.newFile("s.arff"), m = tmp.newFile("m.mtarff");
    TestFiles.write(r, "@relation r\n@attribute id numeric\n@attribute c {x,y}\n@data\n1,x\n2,y\n3,x\n");
    TestFiles.write(s, "@relation s\n@attribute sid numeric\n@attribute rid numeric\n@data\n1,2\n2,3\n3,3\n4,3\n");
    TestFiles.write(m, "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\nrelation s\n\tfile " + s
        + "\n\tkey sid\n\tforeign rid:r:id\n");

    // The report starts with the child relation s; the mean is 4/3, printed to two decimals as
    // 1.33.
    String text = TestFiles.captureOut(() -> RelStats.main(new String[] {"-I", m.getPath()}));
    assertTrue(text, text.startsWith("Relation: s\n"));
    assertTrue(text.contains("Mean of first level set cardinality: 1.33\n"));
    assertTrue(text.contains("Median of first level set cardinality: 1\n"));
    assertTrue(text.contains("Min / Max of first level set cardinality: 0 / 3\n"));
    // Only r1 has no child.
    assertTrue(text.contains("No of elements with 0 card: 1\n"));
  }
}
