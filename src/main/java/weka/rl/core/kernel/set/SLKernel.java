package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/** 
 * Kernel that computes the max element of a matrix (<em>strong lower bound</em>)
 * It is <b>i</b>ndefinite
 *
 * @see RConvKernel
 */
public class SLKernel extends SetKernel implements IndefiniteKernel {

  public double compute(EMatrix matrix) throws RelException {
    // An empty matrix would return -Double.MAX_VALUE. computeSetKernel calls compute only when
    // both sets are non-empty.
    double max = -Double.MAX_VALUE;
    int set1Size = matrix.numRows();
    int set2Size = matrix.numColumns(); 
    double ker = 0;
    
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
    	ker = matrix.getElement(i, j);
    	if (Utils.gr(ker, max))
	      max = ker;
      }
    }
    return max;
  }

  /**
   * We force the normalization off. The Strong Lower bound
   * is not normalized.
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
      boolean sameRel) throws RelException {
    // Normalization is always off, so the result is the raw maximum entry.
    return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2,
	false, sameRel);
  }
}
