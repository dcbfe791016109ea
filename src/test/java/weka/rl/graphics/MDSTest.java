package weka.rl.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.FileReader;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.clusterers.ClusteringData;
import weka.rl.clusterers.RelKMeans;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.AL;

/** The MDS view (needs a display: the build runs under xvfb-run). */
public class MDSTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before public void display() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    RelUtils.resetSeed();
  }

  /** main builds k-means on the two far groups and shows the 8 instances, one series a cluster. */
  @Test public void mainShowsTheClusteredInstances() throws Exception {
    String out = ClusteringData.run(MDS::main, "-clusterer", "weka.rl.clusterers.RelKMeans",
        "-M", "weka.rl.core.distance.AL", "-t", ClusteringData.write(tmp.getRoot(), "", ClusteringData.ROOT, ClusteringData.CHILD));
    MDS mds = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof MDS && f.isVisible()) mds = (MDS) f;
    try {
      assertTrue(out, out.startsWith("Clustering accuracy:\t\t\t100.0\n"));
      XYSeriesCollection data = (XYSeriesCollection) mds.getDataset();
      assertEquals(2, data.getSeriesCount());
      assertEquals(4, data.getSeries(0).getItemCount());
      assertEquals(4, data.getSeries(1).getItemCount());
    } finally {
      mds.dispose();
    }
  }

  /** The view of k-means with k clusters on the root table of the rows. */
  MDS mds(String rows, String k) throws Exception {
    RelSchema schema = new RelSchema(new FileReader(ClusteringData.write(tmp.getRoot(), "", rows, null)));
    Relation rel = schema.getRootRel();
    AL dist = new AL();
    dist.setRelSchema(schema);
    schema.setDist(rel, dist);
    RelKMeans cl = new RelKMeans();
    cl.buildClusterer(rel, new String[] {"-N", k});
    return new MDS(cl);
  }

  /** Three clusters of a two-class set: two share a majority class yet get series of their own. */
  @Test public void clustersWithOneMajorityClassKeepTheirOwnSeries() throws Exception {
    MDS mds = mds("1,0,a\n2,1,a\n3,50,a\n4,51,a\n5,100,b\n6,101,b\n", "3");
    try {
      XYSeriesCollection data = (XYSeriesCollection) mds.getDataset();
      assertEquals(3, data.getSeriesCount());
      assertEquals(6, data.getItemCount(0) + data.getItemCount(1) + data.getItemCount(2));
    } finally {
      mds.dispose();
    }
  }

  /** The layout of the two far groups puts each cluster's points nearer each other than the other's. */
  @Test public void layoutKeepsEachClusterTogether() throws Exception {
    MDS mds = mds(ClusteringData.ROOT, "2");
    try {
      XYSeriesCollection data = (XYSeriesCollection) mds.getDataset();
      double within = 0, between = Double.MAX_VALUE;
      for (int s = 0; s < 2; s++) for (int t = 0; t < 2; t++) for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
        double d = Math.hypot(data.getXValue(s, i) - data.getXValue(t, j), data.getYValue(s, i) - data.getYValue(t, j));
        if (s == t) within = Math.max(within, d); else between = Math.min(between, d);
      }
      assertTrue(within + " " + between, within < between);
    } finally {
      mds.dispose();
    }
  }
}
