package weka.rl.core.kernel.set;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;
import weka.rl.core.kernel.RelKernel;

/**
 * RelKernel jobs with the set kernels that call the native stand-ins (stubs/): MatchingsKernel,
 * FairSurjectionsKernel, LinkingsKernel and SurjectionsKernel. Bag 1 holds the items {r, g}, bag
 * 2 the items {r, b, b}; with one nominal attribute the item kernel is 1 for equal colours and 0
 * otherwise, so every dissimilarity 1 - k is 0 (r-r) or 1.
 */
public class SetMatchingKernelsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File schema;

  @Before
  public void writeData() throws Exception {
    File bag = TestFiles.write(tmp.newFile("bag.arff"), "@relation bag\n@attribute id numeric\n"
        + "@attribute label {p,n}\n@data\n1,p\n2,n\n");
    File item = TestFiles.write(tmp.newFile("item.arff"), "@relation item\n@attribute pid numeric\n"
        + "@attribute bid numeric\n@attribute c {r,g,b}\n@data\n1,1,r\n2,1,g\n3,2,r\n4,2,b\n5,2,b\n");
    schema = TestFiles.write(tmp.newFile("bags.mtarff"), "relation bag\n\tfile " + bag.getAbsolutePath()
        + "\n\tkey id\n\tclass label\n\nrelation item\n\tfile " + item.getAbsolutePath()
        + "\n\tkey pid\n\tforeign bid:bag:id\n");
  }

  /** Runs RelKernel's main and returns the kernel of bag 1 and bag 2 (checked symmetric). */
  private double kernel(String setKernel) throws Exception {
    File out = new File(tmp.getRoot(), "out.matrix");
    out.delete();
    RelKernel.main(new String[] {"-T", schema.getAbsolutePath(), "-O", out.getPath(),
        "-K", "weka.rl.core.kernel.RConvKernel -Q \"weka.rl.core.kernel.set." + setKernel + "\""});
    EMatrix m = new EMatrix(new FileReader(out));
    assertEquals(m.getElement(0, 1), m.getElement(1, 0), 1e-12);
    return m.getElement(0, 1);
  }

  /** Maximum matching r-r, g-b costs c = 1 (M = 0): 2c/(c + 5/2) = 4/7. */
  @Test
  public void matchingsKernel() throws Exception {
    assertEquals(4 / 7.0, kernel("MatchingsKernel"), 1e-9);
  }

  /**
   * Fair surjection of {r, b, b} onto {r, g}, one or two each: r-r, b-g, b-r costs 2, over the 3
   * pairs 2/3 (normalization 2); with normalization 1 the cost itself, 2.
   */
  @Test
  public void fairSurjectionsKernel() throws Exception {
    assertEquals(2 / 3.0, kernel("FairSurjectionsKernel"), 1e-9);
    assertEquals(2.0, kernel("FairSurjectionsKernel -n 1"), 1e-9);
  }

  /**
   * Unlinked elements pay their least dissimilarity (r 0, g 1; r 0, b 1, b 1): r-r and g-b linked
   * and one b alone cost 0 + 1 + 1 = 2, over the 5 edges of the perfect matching 0.4.
   */
  @Test
  public void linkingsKernel() throws Exception {
    assertEquals(0.4, kernel("LinkingsKernel"), 1e-9);
  }

  /**
   * {r, b, b} onto {r, g} plus one padding node at the row's least dissimilarity (r 0, b 1): r-r,
   * b-g and one b padded cost 2, over the 3 edges 2/3.
   */
  @Test
  public void surjectionsKernel() throws Exception {
    assertEquals(2 / 3.0, kernel("SurjectionsKernel"), 1e-9);
  }
}
