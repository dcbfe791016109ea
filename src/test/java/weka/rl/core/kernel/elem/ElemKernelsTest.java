package weka.rl.core.kernel.elem;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.core.EMatrix;
import weka.rl.core.kernel.KernelRun;

/**
 * The element kernels chosen by RConvKernel, on one relation where x is normalized to 0, 0.5, 1:
 * the dot products are pq = 1, qq = 1.25, ss = 2 and qs = 0.5.
 */
public class ElemKernelsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String schema;

  @Before
  public void setUp() throws Exception {
    schema = KernelRun.schema(tmp.getRoot(), KernelRun.SINGLE);
  }

  private EMatrix gram(String options, boolean upper) throws Exception {
    String k = "weka.rl.core.kernel.RConvKernel " + options;
    return upper ? KernelRun.gram("-K", k, "-T", schema, "-U") : KernelRun.gram("-K", k, "-T", schema);
  }

  @Test
  public void polynomial() throws Exception {
    assertEquals(0.5, gram("", true).getElement("q", "s"), 1e-12);
  }

  @Test
  public void polynomialWithLowerOrderTerms() throws Exception {
    // (0.5 + 1)^2
    assertEquals(2.25, gram("-E 2 -O", true).getElement("q", "s"), 1e-12);
  }

  @Test
  public void normalizedPolynomial() throws Exception {
    // 0.5^2 / sqrt(1.25^2 * 2^2) = 0.1 and 1 / sqrt(1 * 1.25^2) = 0.8, with the first instance
    // outside the relation (full matrix) and inside it (upper triangle)
    EMatrix full = gram("-E 2 -F", false);
    assertEquals(0.1, full.getElement("s", "q"), 1e-12);
    assertEquals(0.8, full.getElement("p", "q"), 1e-12);
    assertEquals(1.0, full.getElement("s", "s"), 1e-12);
    assertEquals(0.1, gram("-E 2 -F", true).getElement("q", "s"), 1e-12);
  }

  @Test
  public void rbf() throws Exception {
    // exp(0.5 * (2 * 0.5 - 1.25 - 2))
    assertEquals(Math.exp(-1.125), gram("-R -G 0.5", true).getElement("q", "s"), 1e-12);
  }
}
