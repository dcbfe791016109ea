package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/** 
 * Average of the maximum kernel (RIBL). 
 * This kernel is indefinite 
 * (for example, consider two different input sets, and for each of them two equal items,
 * then the resulting matrix will have two columns or rows equal).
 *
 * @see RConvKernel
 */
public class RIBLKernel extends SetKernel implements IndefiniteKernel {

  public double compute(EMatrix matrix) throws RelException {
    // For a non-square matrix, both calls take the maxima along the shorter dimension and divide
    // by the longer one, so they return the same value. Only a square matrix averages row maxima
    // with column maxima.
    return (computeRIBL(matrix) + computeRIBL(matrix.transpose())) / 2;
  }

  /**
   * Computes the average of the max elements of only one
   * dimension (rows or columns) of <code>matrix</code>
   * @param matrix Matrix
   * @return Sum of the maximum elements divided by the larger dimension
   * @throws RelException
   */
  public double computeRIBL(EMatrix matrix) throws RelException {
    // Starts below every finite entry so the first element always replaces it. Utils.gr compares
    // with a tolerance, so an entry only marginally larger does not replace the current maximum.
    double max = -Double.MAX_VALUE;
    int set1Size = matrix.numRows();
    int set2Size = matrix.numColumns(); 
    double ker = 0;
    
    double kernel = 0;
    if (set1Size <= set2Size) {
      for (int i = 0; i < set1Size; i++) {
	max = -Double.MAX_VALUE;
	for (int j = 0; j < set2Size; j++) {
	  ker = matrix.getElement(i, j);
	  if (Utils.gr(ker, max))
	    max = ker;
	}
	kernel += max;
      }
    }
    else {
      for (int i = 0; i < set2Size; i++) {
	max = -Double.MAX_VALUE;
	for (int j = 0; j < set1Size; j++) {
	  ker = matrix.getElement(j, i);
	  if (Utils.gr(ker, max))
	    max = ker;
	}
	kernel += max;
      }

    }
    // A 2x3 matrix whose row maxima are 0.9 and 0.6 gives 1.5 / 3 = 0.5.
    return kernel / Math.max(set1Size, set2Size);
  }

  /**
   * We force the normalization off. The Average Maximum Kernel
   * is not normalized.
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
      boolean sameRel) throws RelException {
    // Normalization is always off, so the case 1 square-root normalization of SetKernel never
    // applies here.
    return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2,
	false, sameRel);
  }
}
