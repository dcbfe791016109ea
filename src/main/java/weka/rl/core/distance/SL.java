/*
 * Returns the single-linkage distance between two sets: the smallest entry of the pairwise
 * distance matrix, whose rows index the first set and whose columns index the second. The
 * constructors only pass the schema and the normalization flag to the superclass.
 */
package weka.rl.core.distance;

import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/**
 *  Class implementing the single linkage set distance.<br/> <br/> dist(i, j) =
 * min<sub>x<sub>i</sub> in Bag[i], y<sub>j</sub> in Bag[j]</sub> 
 * d(x<sub>i</sub>,y<sub>j</sub>)
 */
public class SL extends RelFromMatrixComputable
                       implements Reflexible, Symmetrizable {

  /**
	 * Constructor.
	 */
  public SL() throws RelException {}

  /**
	 * Constructor.
	 */
  public SL(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  /**
	 * Constructor.
	 */
  public SL(RelSchema relSchema, boolean normalize) throws RelException {
    super(relSchema, normalize);
  }

  public double compute(EMatrix m) throws RelException {
    // An empty matrix leaves this unchanged, so the method then returns Double.MAX_VALUE.
    double min = Double.MAX_VALUE;

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double dst = 0.0;

    for (int i = 0; i < set1Size; i++)
      for (int j = 0; j < set2Size; j++) {
        dst = m.getElement(i, j);

        // Utils.sm compares with Weka's small tolerance; entries 0.4, 0.2, 0.7 give 0.2.
        if (Utils.sm(dst, min))
          min = dst;
      }

    return min;
  }

}
