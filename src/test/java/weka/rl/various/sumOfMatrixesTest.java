/*
 * Tests the sumOfMatrixes program by launching it in a separate JVM whose working folder holds
 * depth1 to depth11, each with a matrix folder of one-cell matrices filled with the depth number.
 * Each run's result is read back from the SMD.dist.matrix file it leaves in that folder and
 * compared with a plain mean and two geometric weightings of 1..11.
 */
package weka.rl.various;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;

public class sumOfMatrixesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String[] DISTS = {"SL", "AL", "CL", "SMD", "Hausdorff", "RIBL", "Tanimoto",
    "SymmetricDiff", "Linkings", "Surjections", "FairSurjections", "Matchings"};

  /** Runs main in the temporary folder, where depthJ holds matrices filled with J. */
  private EMatrix run(String... flags) throws Exception {
    // Four fixed slots (java binary, -cp, this test's class path, main class), then the flags.
    String[] cmd = new String[4 + flags.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "weka.rl.various.sumOfMatrixes";
    System.arraycopy(flags, 0, cmd, 4, flags.length);
    // The temporary folder is the working directory, so the relative depthJ paths resolve there.
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
    while (p.getInputStream().read() >= 0);
    // Output is drained first so the child cannot block on a full pipe before exiting.
    assertEquals(0, p.waitFor());
    return new EMatrix(new FileReader(new File(tmp.getRoot(), "SMD.dist.matrix")));
  }

  @Test
  public void mainSumsTheDepthMatrices() throws Exception {
    for (int j = 1; j <= 11; j++) {
      File dir = new File(tmp.getRoot(), "depth" + j + "/matrix");
      dir.mkdirs();
      // Each depth gets the same label k, so all depth values share one cell.
      for (String d : DISTS)
        TestFiles.write(new File(dir, d + ".dist.matrix"), "1\t1\tlabels\nk\nk\t" + j + "\n");
    }
    // the mean of 1..11
    EMatrix m = run();
    // (1 + ... + 11) / 11 = 66 / 11 = 6.
    assertEquals(6, m.getElement("k", "k"), 1e-12);
    // sum of j * 0.5^j
    double sum = 0;
    for (int j = 1; j <= 11; j++)
      sum += j * Math.pow(0.5, j);
    assertEquals(sum, run("-W").getElement(0, 0), 1e-12);
    // sum of j * 0.5^(12-j)
    sum = 0;
    for (int j = 1; j <= 11; j++)
      sum += j * Math.pow(0.5, 12 - j);
    // Depth 11 gets weight 0.5 and depth 1 gets 0.5^11, the reverse of -W.
    assertEquals(sum, run("-I").getElement(0, 0), 1e-12);
  }
}
