package weka.rl.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/** Runs each filter through RelFilter's main and reads the written schema back. */
public class RelFilterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Owners 1..3 with 3, 2 and 1 items; the items' x values are given in file order. */
  private File writeSchema(String xs) throws Exception {
    TestFiles.write(new File(tmp.getRoot(), "owner.arff"), "@relation owner\n@attribute id numeric\n"
	  + "@attribute cls {a,b}\n@data\n1,a\n2,b\n3,a\n");
    String[] x = xs.split(" ");
    int[] owner = {1, 1, 1, 2, 2, 3};
    StringBuilder sb = new StringBuilder("@relation item\n@attribute iid numeric\n"
	  + "@attribute oid numeric\n@attribute x numeric\n@data\n");
    for (int i = 0; i < owner.length; i++)
      sb.append((i + 1) + "," + owner[i] + "," + x[i] + "\n");
    TestFiles.write(new File(tmp.getRoot(), "item.arff"), sb.toString());
    String dir = tmp.getRoot().getAbsolutePath() + File.separator;
    return TestFiles.write(new File(tmp.getRoot(), "s.mtarff"), "relation owner\n\tfile " + dir
		 + "owner.arff\n\tkey id\n\tclass cls\n\n"
		 + "relation item\n\tfile " + dir + "item.arff\n\tkey iid\n\tforeign oid:owner:id\n");
  }

  /** Runs main and returns what it printed. */
  private static String runMain(String... args) throws Exception {
    return TestFiles.captureOut(() -> RelFilter.main(args));
  }

  /** The x values of a relation, in row order, joined by spaces. */
  private static String xs(Relation rel) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rel.numInstances(); i++)
      sb.append(i == 0 ? "" : " ").append((int) rel.instance(i).value(2));
    return sb.toString();
  }

  /**
   * -P 50 per group deletes 1 of owner 1's 3 items, 1 of owner 2's 2 and none of owner 3's 1. Without
   * -o the schema goes to standard output; its files are in the -e folder.
   */
  @Test
  public void removeRandomPercentageWritesASchemaThatReadsBack() throws Exception {
    File in = writeSchema("1 2 3 4 5 6");
    String printed = runMain("weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentage",
			     "-R", "item", "-P", "50", "-S", "7", "-i", in.getPath(),
			     "-e", tmp.getRoot().getPath());
    String dir = tmp.getRoot().getAbsolutePath() + File.separator;
    RelSchema s = new RelSchema(new StringReader(printed.replace("\tfile ", "\tfile " + dir)));
    Relation owner = s.relation("owner_new"), item = s.relation("item_new");
    assertEquals(3, owner.numInstances());
    assertSame(owner, s.getRootRel());
    assertSame(owner, item.parentAt(0));
    assertEquals(4, item.numInstances());
    int[] perOwner = new int[4];
    for (int i = 0; i < item.numInstances(); i++)
      perOwner[(int) item.instance(i).value(1)]++;
    assertEquals("[0, 2, 1, 1]", java.util.Arrays.toString(perOwner));
  }

  /** -P above 100 is refused with the setter's message rather than drawing rows without end. */
  @Test(timeout = 20000)
  public void removeRandomPercentageRefusesMoreThan100() throws Exception {
    File in = writeSchema("1 2 3 4 5 6");
    String printed = runMain("weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentage",
			     "-R", "item", "-P", "150", "-i", in.getPath(), "-e", tmp.getRoot().getPath());
    assertTrue(printed, printed.contains("Percentage must be between 0 and 100."));
  }

  /**
   * -N 1 deletes each larger group's medoid: x 1 of owner 1's {0, 1, 5} and the first of owner 2's
   * tied {3, 4}; owner 3's single item stays. Without -e the schema named by -i and -o and the ARFF
   * files go to the current directory, where the schema's file lines find them.
   */
  @Test
  public void removeClusterWritesIntoTheCurrentDirectory() throws Exception {
    File in = writeSchema("0 1 5 3 4 9");
    String rel = Paths.get("").toAbsolutePath().relativize(in.toPath()).toString();
    File owner = new File("owner_rcTest.arff"), item = new File("item_rcTest.arff");
    try {
      runMain("weka.rl.filters.unsupervised.instance.RelRemoveCluster",
	      "-R", "item", "-N", "1", "-i", rel, "-o", "_rcTest");
      assertTrue(owner.exists() && item.exists());
      RelSchema s = new RelSchema(new FileReader(new File(tmp.getRoot(), "s_rcTest.mtarff")));
      assertEquals(3, s.relation("owner_rcTest").numInstances());
      assertEquals("0 5 4 9", xs(s.relation("item_rcTest")));
    } finally {
      owner.delete();
      item.delete();
    }
  }
}
