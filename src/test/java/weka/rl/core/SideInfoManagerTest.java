/*
 * Tests SideInfoManager in two ways: reading constraint blocks from a file through main, and
 * drawing random pairs from the class labels. root builds a one-table schema whose rows get ids 1
 * to n and the classes spelled by a string, so the class pattern alone decides which pairs can
 * exist.
 */
package weka.rl.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;

public class SideInfoManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Must-links 1-2 and 1-3 close over 1, 2, 3; the cannot-link 1-4 stands alone. */
  @Test
  public void mainReadsConstraintLines() throws Exception {
    File r = tmp.newFile("r.arff"), m = tmp.newFile("m.mtarff"), c = tmp.newFile("c.arff");
    TestFiles.write(r, "@relation r\n@attribute id numeric\n@attribute c {x,y}\n@data\n1,x\n2,x\n3,x\n4,y\n");
    TestFiles.write(m, "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n");
    // Constraint lines are ARFF comment lines led by %, grouped under @similar and @dissimilar;
    // the blank line between the blocks must not end the reading.
    TestFiles.write(c, "% constraints\n%@similar\n%1,2\n%1,3\n\n%@dissimilar\n%1,4\n");

    String text = TestFiles.captureOut(() -> SideInfoManager.main(new String[] {m.getPath(), c.getPath()}));
    // The must-link matrix is labelled by the ids 1.0 to 3.0 and is all T, since 2 and 3 are
    // joined through 1; the cannot-link matrix has T only off its diagonal.
    assertTrue(text, text.contains("\t1.0\t2.0\t3.0\t\n1.0\tT\tT\tT\t\n2.0\tT\tT\tT\t\n3.0\tT\tT\tT\t\n\n3 pairwise"));
    assertTrue(text.contains("\t1.0\t4.0\t\n1.0\tF\tT\t\n4.0\tT\tF\t\n\n1 pairwise"));
    assertTrue(text.contains("Involved must-link pairs   : 3"));
    assertTrue(text.contains("Involved cannot-link pairs : 2"));
  }

  private Relation root(String classes) throws Exception {
    StringBuilder d = new StringBuilder("@relation r\n@attribute id numeric\n@attribute c {a,b,c,d}\n@data\n");
    for (int i = 0; i < classes.length(); i++) d.append(i + 1).append(',').append(classes.charAt(i)).append('\n');
    File r = TestFiles.write(tmp.newFile(), d.toString()), m = tmp.newFile();
    TestFiles.write(m, "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n");
    return new RelSchema(new FileReader(m)).getRootRel();
  }

  /** Drawn pairs end when the data holds no pair of one kind: no cannot-links, no must-links. */
  @Test(timeout = 10000)
  public void randomPairsEndWithoutAKindOfPair() throws Exception {
    // With a null reader the pairs are drawn at random, here 100 of them. With classes "aaaa" no
    // cannot-link can exist; DSize reports -1 then.
    SideInfoManager sim = new SideInfoManager(null, root("aaaa"), new String[] {"-R", "100"});
    assertTrue(sim.SSize() > 0);
    assertEquals(-1, sim.DSize());
    sim = new SideInfoManager(null, root("abcd"), new String[] {"-R", "100"});
    assertEquals(0, sim.SSize());
    assertTrue(sim.DSize() > 0);
    assertEquals(0, new SideInfoManager(null, root("abcd"), new String[] {"-R", "100", "-onlypos"}).SSize());
    assertEquals(0, new SideInfoManager(null, root("a"), new String[] {"-R", "500"}).SSize());
  }
}
