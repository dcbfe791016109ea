package weka.rl.core.kernel.list;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Class implementing all contiguous subsequences (subtrings of
 * arbitrary length) match kernel. This kernel can be used for
 * vector lists of 0-1 attributes, it can not be used for
 * comparing single strings or sorted vector lists (sets).
 * 
 */
public class AllSubSeqMatchKernel 
    extends ListKernel {
  
  /**
   * The discount parameter.
   */
  protected double lambda = 0.5;
  
  /**
   * Computes kernel value for a list defined by the element kernel 
   * matrix (all subsequences match kernel).
   * 
   * @param m the element kernel matrix
   * @return the list kernel
   * @throws RelException if can't compute the kernel
   */
  public double compute(EMatrix m) 
  throws RelException {
    
    // Both lists must be non-empty; with zero rows or columns the index list1Size-1 or list2Size-1
    // below is -1.
    int list1Size = m.numRows();
    int list2Size = m.numColumns();
    double k = 0;
    
    // L[i][j] counts the aligned position pairs from (i,j) to the end of the shorter remainder,
    // min(list1Size-i, list2Size-j); for sizes 3 and 4, L[0][0] is 3.
    double [][] L = new double [list1Size+1][list2Size+1];
    L[list1Size][list2Size] = 0;
    for (int i = 0; i < list1Size; i++) {
      L[i][list2Size-1] = 1;
    }
    for (int i = 0; i < list2Size; i++) {
      L[list1Size-1][i] = 1;
    }
    
    for (int i = list1Size-2; i >= 0; i--) {
      for (int j = list2Size-2; j >= 0; j--) {
        L[i][j] = L[i+1][j+1]+1;
      }
    }
    
    double [][] C = new double [list1Size+1][list2Size+1];
    C[list1Size][list2Size] = 0;
    for (int i = 0; i < list1Size; i++) {
      C[i][list2Size-1] = m.getElement(i, list2Size-1);
    }
    for (int i = 0; i < list2Size; i++) {
      C[list1Size-1][i] = m.getElement(list1Size-1, i);
    }
    
    for (int i = list1Size-2; i >= 0; i--) {
      for (int j = list2Size-2; j >= 0; j--) {
        // l is lambda + lambda^2 + ... + lambda^L[i][j]; with lambda 0.5 and L 3 it is
        // 0.5*0.875/0.5 = 0.875.
        double l = (lambda*(1-Math.pow(lambda,L[i][j]))/(1-lambda));
        // The loops run from the bottom-right, so C[i+1][j+1] is filled before C[i][j]. The last
        // row and column hold the raw element values.
        C[i][j] = l*m.getElement(i, j)+lambda*C[i+1][j+1];
      }
    }
    for (int i = 0; i < list1Size; i++) {
      for (int j = 0; j < list2Size; j++) {
        k += C[i][j];
      }
    }
    return k;
  }
}
