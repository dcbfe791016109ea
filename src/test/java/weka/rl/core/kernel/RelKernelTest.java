package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;

/**
 * RelKernel's main on one relation, where the linear kernel is the dot product of x (normalized
 * to 0, 0.5, 1) and of the nominal c.
 */
public class RelKernelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The file that -o writes and -P reads, under matrix/ in the working directory. */
  private final File gramFile = new File("matrix/RConvKernel-A250007-E1.0-G0.01-QCrossProdKernel-n2"
                                         + "-BGaertnersListKernel-n1-K0.gram.matrix");

  private boolean madeDir;

  private String schema;

  @Before
  public void setUp() throws Exception {
    schema = KernelRun.schema(tmp.getRoot(), KernelRun.SINGLE);
    madeDir = gramFile.getParentFile().mkdir();
  }

  @After
  public void tearDown() {
    gramFile.delete();
    if (madeDir)
      gramFile.getParentFile().delete();
  }

  @Test
  public void upperTriangleWrittenToFile() throws Exception {
    File out = new File(tmp.getRoot(), "out.matrix");
    assertEquals("", KernelRun.main("-K", "weka.rl.core.kernel.RConvKernel", "-T", schema, "-U",
                                    "-O", out.getPath()));
    EMatrix m = new EMatrix(new FileReader(out));
    double[][] expected = {{1, 1, 0}, {1, 1.25, 0.5}, {0, 0.5, 2}};
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        assertEquals(expected[i][j], m.getElement(i, j), 1e-12);
    assertEquals("s", m.getRowNames().elementAt(2));
  }

  @Test
  public void storedMatrixCheckedAndReadBack() throws Exception {
    // -o writes under the name built from the kernel's options, printing nothing
    assertEquals("", KernelRun.main("-K", "weka.rl.core.kernel.RConvKernel", "-T", schema, "-o"));
    assertEquals(1.25, new EMatrix(new FileReader(gramFile)).getElement("q", "q"), 1e-12);

    String report = KernelRun.main("-K", "weka.rl.core.kernel.RConvKernel", "-I", gramFile.getPath());
    assertTrue(report, report.contains("symetric: true"));
    assertTrue(report, report.contains("positive-semidefinite: true"));

    // -P takes the values of that file for the (nominal) keys
    TestFiles.write(gramFile, "3 3 labels\np q s\np 7 0 0\nq 0 7 -1\ns 0 -1 7\n");
    EMatrix m = KernelRun.gram("-K", "weka.rl.core.kernel.RConvKernel -P", "-T", schema);
    assertEquals(-1, m.getElement("q", "s"), 0);
  }

  /** A kernel whose last option is a distance without options: -P reads the file -o wrote. */
  @Test
  public void nestedDistanceKeepsItsNameInStoredMatrix() throws Exception {
    String kernel = "weka.rl.core.kernel.DistSubstComplexKernel -D weka.rl.core.distance.AL";
    File file = new File("matrix/DistSubstComplexKernel-A250007-K0-G0.1-DAL.gram.matrix");
    try {
      assertEquals("", KernelRun.main("-K", kernel, "-T", schema, "-o"));
      assertTrue(file.exists());
      TestFiles.write(file, "3 3 labels\np q s\np 7 0 0\nq 0 7 -1\ns 0 -1 7\n");
      assertEquals(-1, KernelRun.gram("-K", kernel + " -P", "-T", schema).getElement("q", "s"), 0);
    } finally {
      file.delete();
    }
  }
}
