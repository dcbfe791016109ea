package weka.rl.clusterers;

import weka.core.OptionHandler;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * A clusterer of relational (multi-table) examples.
 */
public interface RelClusterer extends OptionHandler {

  /**
   * Builds the clusters.
   * @param rel the instances to cluster
   * @param options the options, or null to keep the current settings
   */
  void buildClusterer(Relation rel, String[] options) throws RelException;

  /** @return the clusters */
  Cluster[] getClusterings();

  /** @return the clustered instances */
  Relation getInstances();

  /** @return the distance the clusterer uses */
  RelDistance getRelDist();
}
