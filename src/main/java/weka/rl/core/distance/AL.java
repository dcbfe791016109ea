package weka.rl.core.distance;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Class implementing the average linkage set distance: the mean of the
 * distances between the elements of the two sets.
 */
public class AL extends RelFromMatrixComputable implements Symmetrizable {

  /**
   * Constructor.
   */
  public AL() throws RelException {
  }

  public double compute(EMatrix m) throws RelException {
    return m.sum() / (m.numRows() * m.numColumns());
  }
}
