/*
 * Runs RelKernel's main through KernelRun with DistSubstComplexKernel over SMD, once computing the
 * distance from the child sets and once reading it from a matrix file, and checks that the option
 * summary of a wrapped distance names that distance.
 */
package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;

/**
 * DistSubstComplexKernel on the root instances, exp(-gamma d^2).
 */
public class DistSubstComplexKernelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each test appends a distance class and its options to this prefix.
   */
  private static final String K = "weka.rl.core.kernel.DistSubstComplexKernel -D ";

  @Test
  public void computedDistance() throws Exception {
    // SMD between a = {1, 0.5} and b = {0.25, 0.75} is 0.25
    String schema = KernelRun.schema(tmp.getRoot(), KernelRun.SETS);
    // With -G 1, exp(-1 * 0.25^2) = exp(-0.0625).
    assertEquals(Math.exp(-0.0625), KernelRun.gram("-K", K + "weka.rl.core.distance.SMD -G 1",
        "-T", schema, "-N", "2").getElement("a", "b"), 1e-12);
  }

  @Test
  public void distanceMatrixFromFile() throws Exception {
    String schema = KernelRun.schema(tmp.getRoot(), KernelRun.SINGLE);
    File m = new File(tmp.getRoot(), "d.matrix");
    TestFiles.write(m, "3 3 labels\np q s\np 0 1 2\nq 1 0 3\ns 2 3 0\n");
    // The file gives d(q, s) = 3, and without -G the expected exp(-0.9) equals exp(-gamma * 9)
    // with gamma 0.1.
    assertEquals(Math.exp(-0.9), KernelRun.gram("-K", K + "weka.rl.core.distance.SMD -M "
        + m.getAbsolutePath(), "-T", schema).getElement("q", "s"), 1e-12);
  }

  @Test
  public void summaryNamesTheUnwrappedDistance() throws Exception {
    // SetAdaptive is neither symmetrizable nor reflexible, so both wrappers are applied
    RelKernel k = new DistSubstComplexKernel();
    k.setOptions(new String[] {"-D", "weka.rl.core.distance.SetAdaptive"});
    String s = k.toSummaryString();
    // The summary quotes the distance class under its own name, not a wrapper's.
    assertTrue(s, s.contains(" -D \"weka.rl.core.distance.SetAdaptive\""));
  }
}
