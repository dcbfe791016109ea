package weka.rl.core.kernel.set;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Class computing cross-product kernel between two sets 
 * (all vector pairs match kernel).
 * 
 */
public class CrossProdKernel 
  extends SetKernel {

  /**
   * Computes kernel value for a set defined by the element kernel 
   * matrix (all vector pairs match kernel).
   * 
   * @param m the element kernel matrix
   * @return the sets kernel value
   * @throws RelException if can't compute the kernel
   */
  public double compute(EMatrix m) 
  throws RelException {
    
    int set1Size = m.numRows();
    int set2Size = m.numColumns();
    double k = 0;
    
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        k += m.getElement(i, j);
      }
    }
    
    // Normalization type 2 turns the sum into the mean, so a 2x3 matrix summing to 3 gives 0.5. An
    // empty set under type 2 gives NaN (0.0/0).
    switch (normType) {
      case 2:  
        k /= (set1Size*set2Size);
        break;
    }
    
    return k;
  }
}
