package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/** 
 * Kernel that implements the sum of the maxima of the rows and columns of a matrix. 
 * It is <b>N</b>on<b>P</b>ositive <b>S</b>emi-<b>D</b>efinite
 *
 * @see RConvKernel
 */
public class SoMDMKernel extends SetKernel implements IndefiniteKernel {	

  public double compute(EMatrix matrix) throws RelException {
    int set1Size = matrix.numRows();
    int set2Size = matrix.numColumns();
    double ker = 0;
    
    for (int i = 0; i < set1Size; i++) 
    	ker += RelUtils.max(matrix.getRow(i));
    

    for (int j = 0; j < set2Size; j++) 
    	ker += RelUtils.max(matrix.getColumn(j));

    // Cases 0 and 1, and any unlisted type, leave the plain sum. Case 2 averages over all set1Size
    // + set2Size maxima, e.g. five maxima summing to 4.0 give 0.8. Case 3 halves the sum.
    switch(normType) {
    	case 0: break;
    	case 1: break;
    	case 2: {
    				ker /= (set1Size+set2Size);
    				break;
    	}
    	case 3: {
    		ker /= 2;
			break;
    	}	
    }
    return ker;
  }
	
  /**
   * We force the normalization off. The Sum of Maximum Diagonal Matrix
   * is not normalized.
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
      boolean sameRel) throws RelException {
    // Normalization is always off; scaling is applied only by the switch inside compute.
    return super.computeSetKernel(val1,val2, attrTo1,attrTo2,rel1, rel2,false,sameRel);
  }
}
