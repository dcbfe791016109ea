package weka.rl.clusterers;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.RelUtils;
import weka.rl.metrics.MetricEvaluationSI;

/** The clustering jobs of RelClusterEvaluation.main, with RelKMeans and ConstrainedRelKMeans. */
public class RelClusterEvaluationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before public void seed() { RelUtils.resetSeed(); }

  /** The round count is static; each call of main sets it again. */
  @After public void oneRound() { RelClusterEvaluation.numTrainings = 1; }

  static String eval(String clusterer, String schema, String... more) throws Exception {
    String[] args = new String[6 + more.length];
    String[] first = {"-clusterer", clusterer, "-M", "weka.rl.core.distance.AL", "-t", schema};
    System.arraycopy(first, 0, args, 0, 6);
    System.arraycopy(more, 0, args, 6, more.length);
    return ClusteringData.run(RelClusterEvaluation::main, args);
  }

  /**
   * Only the buys tell the classes apart (x is 0 everywhere); -mean centroids keep the key of the
   * chosen instance and so its buys.
   */
  @Test public void kMeansWithMeanCentroidsFindsTheClasses() throws Exception {
    String out = eval("weka.rl.clusterers.RelKMeans -mean", ClusteringData.write(tmp.getRoot(), "",
        "1,0,a\n2,0,a\n3,0,a\n4,0,a\n5,0,b\n6,0,b\n7,0,b\n8,0,b\n", ClusteringData.CHILD));
    assertTrue(out, out.startsWith("Clustering accuracy:\t\t\t100.0\nTime to build model:\t\t\t"));
  }

  /**
   * Three rounds on the root table alone: x is scaled by its range 53; each group's medoid is x = 1
   * (or 51), so each cluster's squared error is (1 + 0 + 1 + 4) / 53^2 and the sum 12 / 2809.
   */
  @Test public void roundsGiveMeanAndDeviation() throws Exception {
    String out = eval("weka.rl.clusterers.RelKMeans -N 2",
        ClusteringData.write(tmp.getRoot(), "", ClusteringData.ROOT, null), "-C", "3");
    assertTrue(out, out.contains("Mean clustering accuracy:\t100.0 (+/- 0.0)\n"));
    String sse = out.substring(out.indexOf("Mean squared error:\t\t") + 21);
    assertTrue(out, Math.abs(Double.parseDouble(sse.substring(0, sse.indexOf(' '))) - 12.0 / 2809) < 1e-9);
    assertTrue(out, sse.contains("(+/- 0.0)"));
  }

  /**
   * Id 6 (class b) lies at x = 3 among the a's; its must-link to id 4 from the root ARFF puts it in
   * the b cluster, so every pair agrees with the class.
   */
  @Test public void constrainedKMeansFollowsTheFileConstraints() throws Exception {
    String out = eval("weka.rl.clusterers.ConstrainedRelKMeans",
        ClusteringData.write(tmp.getRoot(), "%@similar\n%4,6\n",
            "1,0,a\n2,1,a\n3,2,a\n4,100,b\n5,101,b\n6,3,b\n", null));
    assertTrue(out, out.startsWith("Clustering accuracy:\t\t\t100.0\n"));
  }

  /** Both jobs' learning on a schema: accuracy of k-means, then of MetricEvaluationSI (Xing). */
  static String[] both(String clusterer, String schema) throws Exception {
    RelUtils.resetSeed();
    String metric = ClusteringData.run(MetricEvaluationSI::main, "-metric", "weka.rl.metrics.Xing", "-clusterer",
        "weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.AL", "-t", schema, "-R", "100");
    RelUtils.resetSeed();
    return new String[] {eval(clusterer, schema), metric};
  }

  /** With no distance line the buy table takes the -M distance, in both jobs. */
  @Test public void theMDistanceServesTablesWithoutOne() throws Exception {
    File s = new File(ClusteringData.write(tmp.getRoot(), "", ClusteringData.ROOT, ClusteringData.CHILD));
    TestFiles.write(s, new String(Files.readAllBytes(s.toPath())).replace(" distance", " %distance"));
    String[] out = both("weka.rl.clusterers.RelKMeans", s.getPath());
    assertTrue(out[0], out[0].startsWith("Clustering accuracy:\t\t\t100.0\n"));
    assertTrue(out[1], out[1].contains("Clustering accuracy (indicator function):\t100.0 %\n"));
  }

  /** A class that is the root's first attribute sets the number of clusters (over -N 3) in both jobs. */
  @Test public void aClassAtIndexZeroCounts() throws Exception {
    File r = TestFiles.write(tmp.newFile("c.arff"), "@relation cust\n@attribute c {a,b}\n@attribute id numeric\n"
        + "@attribute x numeric\n@data\na,1,0\na,2,1\na,3,2\nb,4,50\nb,5,51\nb,6,52\n");
    String s = TestFiles.write(tmp.newFile("c.mtarff"), "relation cust\n file " + r + "\n key id\n class c\n").getPath();
    String[] out = both("weka.rl.clusterers.RelKMeans -N 3", s);
    assertTrue(out[0], out[0].startsWith("Clustering accuracy:\t\t\t100.0\n"));
    assertTrue(out[1], out[1].contains("Clustering accuracy (indicator function):\t100.0 %\n"));
  }
}
