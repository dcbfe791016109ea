package weka.rl.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.clusterers.ClusteringData;
import weka.rl.core.EMatrix;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.AL;

/** The metric learning job of MetricEvaluationSI.main, for every learner and both methods. */
public class MetricEvaluationSITest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two groups far apart in x and in their buys; side information generated for all 8 instances
   * (-R 100). Each learner learns weights for x and the buy link (2 of them, or a 2 x 2 matrix with
   * -full) and the clustering with them still matches the classes.
   */
  @Test public void everyLearnerLearnsWeightsWithBothMethods() throws Exception {
    String schema = ClusteringData.write(tmp.getRoot(), "", ClusteringData.ROOT, ClusteringData.CHILD);
    String[] learners = {"Xing", "XingReg", "MCML", "MCMLReg", "MCMLRegSI", "NCA", "NCAReg", "NCARegSI", "NCARegNewSI"};
    for (String learner : learners)
      for (String method : new String[] {"", " -full"}) {
        RelUtils.resetSeed();
        String out = ClusteringData.run(MetricEvaluationSI::main, "-metric", "weka.rl.metrics." + learner + method,
            "-clusterer", "weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.AL", "-t", schema, "-R", "100");
        String what = learner + method + ":\n" + out;
        assertTrue(what, out.startsWith("Number of pairs to sample: 8\n"));
        assertTrue(what, out.contains("Clustering accuracy (indicator function):\t100.0 %\n"));
        // MCMLRegSI prints no weights
        assertTrue(what, learner.equals("MCMLRegSI") || out.contains(method.isEmpty() ? "Method: 1\nWeights: 2\t1\t" : "Method: 2\nWeights: 2\t2\t"));
      }
  }

  /**
   * Each gradient against central differences of its objective at fixed weights, on six instances
   * with two numeric attributes and must-links 1-2, 2-3, 4-5: the full matrices of MCML and
   * MCMLRegSI (each diagonal pair term once), of NCA, NCAReg, NCARegNewSI and NCARegSI (the chain
   * rule through W'W), and NCARegSI's column (one sum over the similar pairs in objective and
   * gradient).
   */
  @Test public void gradientsMatchTheirObjectives() throws Exception {
    File r = TestFiles.write(tmp.newFile("g.arff"), "%@similar\n%1,2\n%2,3\n%4,5\n@relation g\n@attribute id numeric\n"
        + "@attribute x numeric\n@attribute y numeric\n@attribute c {a,b}\n@data\n"
        + "1,0,3,a\n2,1,1,a\n3,2,4,a\n4,3,0,b\n5,4,2,b\n6,5,5,b\n");
    String[] learners = {"MCML -full", "MCMLRegSI -full", "NCA -full", "NCAReg -full", "NCARegNewSI -full",
        "NCARegSI", "NCARegSI -full"};
    for (String learner : learners) {
      RelSchema schema = new RelSchema(new FileReader(TestFiles.write(tmp.newFile(), "relation g\n file " + r + "\n key id\n class c\n")));
      Relation rel = schema.getRootRel();
      AL dist = new AL();
      dist.setRelSchema(schema);
      schema.setDist(rel, dist);
      String[] name = learner.split(" ");
      GradientMethod m = (GradientMethod) Class.forName("weka.rl.metrics." + name[0]).newInstance();
      m.setOptions(name.length > 1 ? new String[] {name[1]} : new String[0]);
      m.sim = new SideInfoManager(new FileReader(r), rel, new String[0]);
      m.init(rel);
      EMatrix w = name.length > 1 ? new EMatrix(new double[][] {{1, 0.3}, {-0.2, 1.5}}) : new EMatrix(new double[] {1, 1.5});
      m.function(w);
      EMatrix g = (EMatrix) m.gradient().clone();
      for (int a = 0; a < w.numRows(); a++)
        for (int b = 0; b < w.numColumns(); b++) {
          EMatrix up = (EMatrix) w.clone(), down = (EMatrix) w.clone();
          up.addElement(a, b, 1e-5);
          down.addElement(a, b, -1e-5);
          assertEquals(learner + " at " + a + "," + b, (m.function(up) - m.function(down)) / 2e-5, g.getElement(a, b), 1e-5);
        }
    }
  }
}
