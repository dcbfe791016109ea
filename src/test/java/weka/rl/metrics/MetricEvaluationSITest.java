package weka.rl.metrics;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.clusterers.ClusteringData;
import weka.rl.core.RelUtils;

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
}
