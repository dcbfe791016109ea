package weka.rl.core.kernel.list;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.core.kernel.KernelRun;

/**
 * The list kernels chosen by RConvKernel -B, on a list of song keys: ann = (rock, jazz) and bob =
 * (rock, jazz, rock), compared by genre.
 */
public class ListKernelsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String schema;

  @Before
  public void setUp() throws Exception {
    schema = KernelRun.schema(tmp.getRoot(),
        "relation listener\n\tfile l.arff\n\tkey name\n\tmain\n\tlist songs: song:sid\n\n"
        + "relation song\n\tfile s.arff\n\tkey sid\n",
        "l.arff", "@relation listener\n@attribute name {ann,bob}\n@attribute plan {free,paid}\n"
        + "@attribute songs string\n@data\nann,paid,'s1,s3'\nbob,paid,'s2,s3,s1'\n",
        "s.arff", "@relation song\n@attribute sid {s1,s2,s3}\n@attribute genre {rock,jazz}\n"
        + "@data\ns1,rock\ns2,rock\ns3,jazz\n");
  }

  private double k(String listKernel) throws Exception {
    return KernelRun.gram("-K", "weka.rl.core.kernel.RConvKernel -B \"weka.rl.core.kernel.list."
                          + listKernel + "\"", "-T", schema, "-U").getElement("ann", "bob");
  }

  @Test
  public void gaertner() throws Exception {
    // 2 + 2 (aligned matches) against ann 2 + 2 + 1 and bob 3 + 3 + 1; -n 0 leaves it unnormalized
    assertEquals(4 / Math.sqrt(35), k("GaertnersListKernel"), 1e-12);
    assertEquals(4, k("GaertnersListKernel -n 0"), 1e-12);
  }

  @Test
  public void allSubsequences() throws Exception {
    // lambda 0.5: 3.25 against ann 2.25 and bob 5.75
    assertEquals(3.25 / Math.sqrt(2.25 * 5.75), k("AllSubSeqMatchKernel"), 1e-12);
  }

  @Test
  public void emptyCharacterLists() throws Exception {
    // two empty lists are alike, an empty and a non-empty one are not
    ListKernel kernel = new GaertnersListKernel();
    assertEquals(1, kernel.computeFromSequencesOfChars("", ""), 0);
    assertEquals(0, kernel.computeFromSequencesOfChars("", "SAKP"), 0);
  }
}
