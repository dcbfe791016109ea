package weka.rl.core.distance;

import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;

/**
 * Chooses the medoid of a set from the matrix of its mutual distances.
 */
public class Centroid {

  /**
   * @param m the square matrix of mutual distances
   * @return the index of the row with the least sum (the first on ties)
   */
  public int compute(EMatrix m) {
    int best = 0;
    double bestSum = Double.MAX_VALUE;
    for (int i = 0; i < m.numRows(); i++) {
      double sum = RelUtils.sumOfArray(m.getRow(i));
      if (sum < bestSum) {
        bestSum = sum;
        best = i;
      }
    }
    return best;
  }
}
