package weka.rl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.clusterers.ClusteringData;

/** How SideInfoManager reads %@similar / %@dissimilar blocks and closes the must-links. */
public class SideInfoClosureTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  SideInfoManager read(String constraints) throws Exception {
    String schema = ClusteringData.write(tmp.getRoot(), constraints, "0,0,a\n1,0,a\n2,0,a\n3,0,a\n4,0,a\n5,0,a\n6,0,a\n", null);
    return new SideInfoManager(new FileReader(new File(tmp.getRoot(), "cust.arff")),
        new RelSchema(new FileReader(schema)).getRootRel(), new String[0]);
  }

  /** (0,1), (2,3), (4,5), (5,1), (6,3), (4,6): 0-1-5-4-6-3-2 is one chain, so all 7 are linked. */
  @Test public void closureLinksAWholeChain() throws Exception {
    SideInfoManager sim = read("%@similar\n%0,1\n%2,3\n%4,5\n%5,1\n%6,3\n%4,6\n");
    boolean[][] s = sim.getSMatrix();
    assertEquals(7, s.length);
    for (boolean[] row : s)
      for (boolean linked : row) assertTrue(linked);
  }

  /** A block longer than the mark limit (and the reader's 8192-character buffer) and the next one. */
  @Test public void longBlockIsFollowedByTheNextOne() throws Exception {
    StringBuilder b = new StringBuilder("%@similar\n");
    for (int i = 0; i < 2000; i++) b.append("%0,1\n");
    SideInfoManager sim = read(b + "%@dissimilar\n%2,3\n");
    assertEquals(2, sim.SSize());
    assertEquals(2, sim.DSize());
  }
}
