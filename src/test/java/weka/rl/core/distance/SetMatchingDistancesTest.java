package weka.rl.core.distance;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;

/**
 * RelDistance jobs with the set distances that call the native stand-ins (stubs/): Matchings,
 * MatchingsForTrees, Linkings and Surjections. Bag 1 holds the items {0, 4}, bag 2 the items
 * {3, 5, 10}; with -N the item distance is |x - y|, so the distances between the items are
 * <pre>
 *        3  5  10
 *    0   3  5  10
 *    4   1  1   6
 * </pre>
 */
public class SetMatchingDistancesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File schema;

  @Before
  public void writeData() throws Exception {
    File bag = TestFiles.write(tmp.newFile("bag.arff"), "@relation bag\n@attribute id numeric\n"
        + "@attribute label {p,n}\n@data\n1,p\n2,n\n");
    File item = TestFiles.write(tmp.newFile("item.arff"), "@relation item\n@attribute pid numeric\n"
        + "@attribute bid numeric\n@attribute x numeric\n@data\n1,1,0\n2,1,4\n3,2,3\n4,2,5\n5,2,10\n");
    // The item weights keep only x, so -G divides by 1.
    schema = TestFiles.write(tmp.newFile("bags.mtarff"), "relation bag\n\tfile " + bag.getAbsolutePath()
        + "\n\tkey id\n\tclass label\n\nrelation item\n\tfile " + item.getAbsolutePath()
        + "\n\tkey pid\n\tforeign bid:bag:id\n\tweights {0, 0, 1, 0}\n");
  }

  /** Runs RelDistance's main and returns the distance of bag 1 to bag 2 (checked symmetric). */
  private double distance(String dist) throws Exception {
    File out = new File(tmp.getRoot(), "out.matrix");
    out.delete();
    RelDistance.main(new String[] {"-T", schema.getAbsolutePath(), "-M", dist, "-O", out.getPath()});
    EMatrix m = new EMatrix(new FileReader(out));
    assertEquals(m.getElement(0, 1), m.getElement(1, 0), 1e-12);
    assertEquals(0, m.getElement(0, 0), 1e-12);
    return m.getElement(0, 1);
  }

  /**
   * Least maximum matching 0-3, 4-5 = 4 (the greedy 4-3, 0-5 gives 6), plus M/2 for the unmatched
   * 10: c = 4.5 and 2c/(c + 5/2) = 9/7. Without normalization and with M = 4: 4 + 2 = 6.
   */
  @Test
  public void matchings() throws Exception {
    assertEquals(9 / 7.0, distance("weka.rl.core.distance.Matchings -N"), 1e-9);
    assertEquals(6.0, distance("weka.rl.core.distance.Matchings -N -n 0 -M 4"), 1e-9);
  }

  /** The same flow cost 4.5 divided by the 5 elements; -G is required. */
  @Test
  public void matchingsForTrees() throws Exception {
    assertEquals(0.9, distance("weka.rl.core.distance.MatchingsForTrees -N -G"), 1e-9);
  }

  /**
   * Each element pairs with one of the other set or pays its least distance (row minima 3, 1,
   * column minima 1, 1, 6): pairs 0-3 and 4-5 plus 10 alone cost 3 + 1 + 6 = 10, over the 5 edges
   * of the perfect matching 2.0; without normalization 10.
   */
  @Test
  public void linkings() throws Exception {
    assertEquals(2.0, distance("weka.rl.core.distance.Linkings -N"), 1e-9);
    assertEquals(10.0, distance("weka.rl.core.distance.Linkings -N -n 0"), 1e-9);
  }

  /**
   * Every element of the larger set goes to a distinct element of the smaller one or to a padding
   * node at its least distance: 3-0, 5-4 and 10 padded cost 3 + 1 + 6 = 10 (padding 3 or 5
   * instead costs 10 or 12), over the 3 matched edges.
   */
  @Test
  public void surjections() throws Exception {
    assertEquals(10 / 3.0, distance("weka.rl.core.distance.Surjections -N"), 1e-9);
  }
}
