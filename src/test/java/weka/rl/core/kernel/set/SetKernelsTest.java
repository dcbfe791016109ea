package weka.rl.core.kernel.set;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.core.EMatrix;
import weka.rl.core.kernel.KernelRun;

/**
 * The set kernels chosen by RConvKernel -Q. In the shared fixture the root has no attribute of
 * its own, so its kernel is the set kernel between its children: a = {1, 0.5} and b = {0.25,
 * 0.75}, with element kernel matrix [[0.25, 0.75], [0.125, 0.375]].
 */
public class SetKernelsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String schema;

  private long start;

  @Before
  public void setUp() throws Exception {
    schema = KernelRun.schema(tmp.getRoot(), KernelRun.SETS);
    start = System.currentTimeMillis() - 1000;
  }

  /** AllWalksKernel writes its product graphs into the working directory. */
  @After
  public void tearDown() {
    File[] files = new File(".").listFiles();
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().startsWith("adj.matrix") && files[i].lastModified() >= start)
        files[i].delete();
  }

  private EMatrix gram(String setKernel) throws Exception {
    return KernelRun.gram("-K", "weka.rl.core.kernel.RConvKernel -Q \"weka.rl.core.kernel.set."
                          + setKernel + "\"", "-T", schema, "-N", "2", "-U");
  }

  private double k(String setKernel) throws Exception {
    return gram(setKernel).getElement("a", "b");
  }

  @Test
  public void crossProduct() throws Exception {
    assertEquals(0.375, k("CrossProdKernel"), 1e-12);
  }

  @Test
  public void crossProductNormalized() throws Exception {
    // sum 1.5 over sqrt(2.25 * 1)
    assertEquals(1.0, k("CrossProdKernel -n 1"), 1e-12);
  }

  @Test
  public void average() throws Exception {
    assertEquals(0.375, k("ALKernel"), 1e-12);
  }

  @Test
  public void crossProductWeight() throws Exception {
    assertEquals(1.5, k("CrossProdWeightKernel"), 1e-12);
    // the inherited -n 1 normalizes as for CrossProdKernel
    assertEquals(1.0, k("CrossProdWeightKernel -n 1"), 1e-12);
  }

  @Test
  public void strongLowerBound() throws Exception {
    assertEquals(0.75, k("SLKernel"), 1e-12);
  }

  @Test
  public void completeLinkage() throws Exception {
    assertEquals(0.125, k("CLKernel"), 1e-12);
  }

  @Test
  public void hausdorff() throws Exception {
    // min(min(0.75, 0.375), min(0.25, 0.75))
    assertEquals(0.25, k("HausdorffKernel"), 1e-12);
  }

  @Test
  public void ribl() throws Exception {
    // ((0.75 + 0.375) / 2 + (0.25 + 0.75) / 2) / 2
    assertEquals(0.53125, k("RIBLKernel"), 1e-12);
  }

  @Test
  public void sumOfMaxima() throws Exception {
    // the maxima sum to 2.125; -n 3 halves it
    assertEquals(1.0625, k("SoMDMKernel -n 3"), 1e-12);
  }

  @Test
  public void intersection() throws Exception {
    // with error 1 only 0.75 passes 0.5: one pair over 2 + 2
    assertEquals(0.25, k("IntersectionKernel -e 1"), 1e-12);
  }

  @Test
  public void kernelOfIntraKernels() throws Exception {
    // k(1, 0.5) = 0.5 in a, k(0.25, 0.75) = 0.1875 in b
    assertEquals(Math.exp(-0.3125 * 0.3125), k("KernelOfIntraKernels"), 1e-12);
  }

  @Test
  public void bhattacharyya() throws Exception {
    // a bag against itself gives the same normal distribution twice
    EMatrix m = gram("BhattaKernel");
    assertEquals(1.0, m.getElement("a", "a"), 1e-9);
    assertEquals(1.0, m.getElement("b", "b"), 1e-9);
  }

  @Test
  public void distanceSubstitution() throws Exception {
    // SMD over the distances [[0.75, 0.25], [0.25, 0.25]] is (0.5 + 0.5) / 4
    assertEquals(Math.exp(-0.0625),
                 k("DistSubstKernel -D weka.rl.core.distance.SMD -G 1"), 1e-12);
  }

  @Test
  public void allWalks() throws Exception {
    // m1 = c1 - o2 and m2 = o4 - c3: product vertices (1,3) and (2,4) joined by one edge, both
    // ways, weighted 1 with -S and k(c, o) = 0 otherwise; sum of (I - A/2)^-1
    String molecules = KernelRun.schema(tmp.newFolder(),
        "relation molecule\n\tfile m.arff\n\tkey mid\n\tmain\n\nrelation atom\n\tfile a.arff\n"
        + "\tkey aid\n\tforeign mol:molecule:mid\n\nrelation bond\n\tfile b.arff\n\tkey bid\n"
        + "\tforeign atom1:atom:aid\n\tforeign atom2:atom:aid\n",
        "m.arff", "@relation molecule\n@attribute mid {m1,m2}\n@data\nm1\nm2\n",
        "a.arff", "@relation atom\n@attribute aid {a1,a2,a3,a4}\n@attribute mol {m1,m2}\n"
        + "@attribute element {c,o}\n@data\na1,m1,c\na2,m1,o\na3,m2,c\na4,m2,o\n",
        "b.arff", "@relation bond\n@attribute bid numeric\n@attribute atom1 {a1,a2,a3,a4}\n"
        + "@attribute atom2 {a1,a2,a3,a4}\n@attribute bondtype {single,double}\n"
        + "@data\n1,a1,a2,single\n2,a4,a3,single\n");
    String k = "weka.rl.core.kernel.RConvKernel -Q \"weka.rl.core.kernel.set.AllWalksKernel";
    assertEquals(4.0, KernelRun.gram("-K", k + " -S\"", "-T", molecules, "-U")
                 .getElement("m1", "m2"), 1e-12);
    assertEquals(2.0, KernelRun.gram("-K", k + "\"", "-T", molecules, "-U")
                 .getElement("m1", "m2"), 1e-12);
  }
}
