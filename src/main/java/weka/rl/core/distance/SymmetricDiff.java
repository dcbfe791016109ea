/*
 * Returns the symmetric-difference distance of two sets, taking the size of the list from
 * matrixMin as the count of shared elements.
 */
package weka.rl.core.distance;

import java.util.ArrayList;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/** 
 *  Class implementing the Symmetric Difference  distance.
 */
public class SymmetricDiff extends IntersectionBasedDist
                                    implements Reflexible, Symmetrizable {

  /**
   * Constructor.
   */
  public SymmetricDiff()
      throws RelException {
  }

  public double compute(EMatrix m) 
      throws RelException {
    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    ArrayList ar = matrixMin(m, error);
    // Example: sizes 3 and 2 with one shared element give (5-2)/5 = 0.6.
    return ((double)(set1Size + set2Size - 2 * ar.size())) / (set1Size + set2Size);
  }
}
