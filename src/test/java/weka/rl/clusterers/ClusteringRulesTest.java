package weka.rl.clusterers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.AL;

/** The rules the clustering jobs rest on: the centroid choice and the constrained assignment. */
public class ClusteringRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before public void seed() { RelUtils.resetSeed(); }

  Relation rel(String constraints, String rows) throws Exception {
    RelSchema schema = new RelSchema(new FileReader(ClusteringData.write(tmp.getRoot(), constraints, rows, null)));
    Relation rel = schema.getRootRel();
    AL dist = new AL();
    dist.setRelSchema(schema);
    schema.setDist(rel, dist);
    return rel;
  }

  /**
   * Of x = 0, 1, 3 (range 53 with the 53 of id 4) the medoid is x = 1 (sums 4, 3, 5), squared error
   * (1 + 0 + 4) / 53^2; with -mean x becomes 4/3, the class the mode, the key stays the medoid's 2,
   * and the error is (16 + 1 + 25) / 9 / 53^2.
   */
  @Test public void centroidIsTheMedoidOrItsMean() throws Exception {
    Relation rel = rel("", "1,0,a\n2,1,a\n3,3,a\n4,53,b\n");
    for (boolean mean : new boolean[] {false, true}) {
      Cluster c = new Cluster(0, rel, rel.getRelSchema().getDist(rel), mean);
      for (int i = 0; i < 3; i++) c.addInstance(rel.instance(i));
      assertEquals(mean ? 42.0 / 9 / 2809 : 5.0 / 2809, c.getMeanSquaredError(), 1e-12);
      assertEquals(2, c.getCentroid().value(0), 0);
      assertEquals(mean ? 4.0 / 3 : 1, c.getCentroid().value(1), 1e-12);
      assertEquals(0, c.getCentroid().value(2), 0);
    }
  }

  /**
   * Id 5 at x = 2 is cannot-linked to id 1, so it skips the nearer cluster of ids 1 and 2 for that
   * of ids 3 and 4; -mean given to the constrained build stays on: that centroid's x is
   * (100 + 101 + 2) / 3.
   */
  @Test public void cannotLinkSendsToTheNextClusterAndOptionsHold() throws Exception {
    Relation rel = rel("%@similar\n%3,4\n%@dissimilar\n%1,5\n", "1,0,a\n2,1,a\n3,100,b\n4,101,b\n5,2,b\n");
    SideInfoManager sim = new SideInfoManager(new FileReader(new File(tmp.getRoot(), "cust.arff")), rel, new String[0]);
    ConstrainedRelKMeans cl = new ConstrainedRelKMeans();
    cl.buildClusterer(rel, sim, new String[] {"-N", "2", "-mean"});
    int[] a = cl.getClusterAssignments();
    assertEquals(a[0], a[1]);
    assertEquals(a[2], a[4]);
    assertEquals(a[3], a[4]);
    assertEquals(203.0 / 3, cl.getClusterings()[a[4]].getCentroid().value(1), 1e-9);
  }

  /**
   * Id 3 is cannot-linked to ids 1 and 2, which lie in different clusters, so no cluster is left
   * for it: the build throws, and the caller goes on.
   */
  @Test public void noClusterLeftThrows() throws Exception {
    Relation rel = rel("%@similar\n%1,4\n%@dissimilar\n%3,1\n%3,2\n", "1,0,a\n2,100,b\n3,50,a\n4,1,a\n");
    SideInfoManager sim = new SideInfoManager(new FileReader(new File(tmp.getRoot(), "cust.arff")), rel, new String[0]);
    try {
      new ConstrainedRelKMeans().buildClusterer(rel, sim, new String[] {"-N", "2"});
      fail("no exception");
    } catch (RelException e) {
      assertEquals("The side-information makes cluster assignation impossible", e.getMessage().substring(0, 57));
    }
  }
}
