package weka.rl.clusterers;

import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/**
 * A clusterer that takes must-link and cannot-link constraints.
 */
public interface IConstrainedClusterer {

  /**
   * Builds the clusters under the constraints.
   * @param rel the instances to cluster
   * @param sideInfo the constraints
   * @param options the options, or null to keep the current settings
   */
  void buildClusterer(Relation rel, SideInfoManager sideInfo, String[] options) throws RelException;
}
