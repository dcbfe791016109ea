/*
 * Writes a four-relation schema where root r links to children d and c and c also links to p, then
 * reads k(a, b) from RConvKernel's upper-triangle Gram matrix under the default combination and
 * under -K 1. The last test skips main and drives the kernel directly, calling setOptions,
 * setRelSchema and clean in that order before computing. It then checks that both argument orders
 * give the same value.
 */
package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * RConvKernel's combination of the links. Root r has children d (weight 0) then c (weight 2); c
 * has parents r (the way back, skipped) then p (weight 3). Elements all match, so k(c1, c2) = 3
 * and k(a, b) = 2 * 3 for the direct product.
 */
public class RConvKernelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Absolute path of the schema, written again before each test.
   */
  private String schema;

  @Before
  public void setUp() throws Exception {
    schema = KernelRun.schema(tmp.getRoot(),
        "relation r\n\tfile r.arff\n\tkey id\n\tmain\n\tweights {0, 1, 0, 2}\n\n"
        + "relation d\n\tfile d.arff\n\tkey did\n\tforeign rid:r:id\n\n"
        + "relation c\n\tfile c.arff\n\tkey cid\n\tforeign rid:r:id\n\tforeign pid:p:pid\n"
        + "\tweights {0, 0, 0, 1, 1, 3}\n\n"
        + "relation p\n\tfile p.arff\n\tkey pid\n",
        "r.arff", "@relation r\n@attribute id {a,b}\n@attribute x {u,v}\n@data\na,u\nb,u\n",
        "d.arff", "@relation d\n@attribute did numeric\n@attribute rid {a,b}\n@data\n1,a\n2,b\n",
        "c.arff", "@relation c\n@attribute cid numeric\n@attribute rid {a,b}\n@attribute pid numeric\n"
        + "@attribute y {s,t}\n@data\n1,a,1,s\n2,b,1,s\n",
        "p.arff", "@relation p\n@attribute pid numeric\n@attribute z {m,n}\n@data\n1,m\n");
  }

  /**
   * Runs RelKernel's main with -U and reads the entry for the root keys a and b.
   */
  private double k(String options) throws Exception {
    return KernelRun.gram("-K", "weka.rl.core.kernel.RConvKernel " + options, "-T", schema, "-U")
      .getElement("a", "b");
  }

  @Test
  public void directProductWeighsEachLinkWithItsOwnWeight() throws Exception {
    // The d link, weighted 0, does not turn the product into 0.
    assertEquals(6, k(""), 1e-12);
  }

  @Test
  public void directSumAveragesOverTheLinks() throws Exception {
    // c: (1 + 3 * 1) / 2 = 2; r: (1 + 0 + 2 * 2) / 3, the zero-weight link still counted
    assertEquals(5.0 / 3, k("-K 1"), 1e-12);
  }

  @Test
  public void cacheServesAgainAfterClean() throws Exception {
    RConvKernel kernel = new RConvKernel();
    kernel.setOptions(new String[0]);
    // The schema is parsed in the test so that the root instances passed in come from the same
    // RelSchema the kernel holds.
    RelSchema relSchema = new RelSchema(new FileReader(schema));
    kernel.setRelSchema(relSchema);
    // In r.arff's data order, instance 0 is a and instance 1 is b.
    Relation root = relSchema.getRootRel();
    kernel.clean();
    assertEquals(6, kernel.relKernelSameRel(root.instance(0), root.instance(1)), 1e-12);
    // The swapped call must give the same 6 after the first call has run on the cleaned kernel.
    assertEquals(6, kernel.relKernelSameRel(root.instance(1), root.instance(0)), 1e-12);
  }
}
