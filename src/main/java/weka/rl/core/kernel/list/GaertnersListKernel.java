package weka.rl.core.kernel.list;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

public class GaertnersListKernel 
  extends ListKernel {

  /**
   * Computes kernel value for a list defined by the element kernel 
   * matrix, using Gaertner's list kernel.
   * 
   * @param m the element kernel matrix
   * @return the list kernel
   * @throws RelException if can't compute the kernel
   */
  public double compute(EMatrix m) 
  throws RelException {

    boolean equalLengths = (m.numRows() == m.numColumns());
    // Two empty lists give 1.
    if (equalLengths == true && m.numRows() == 0)
    {
    	return 1;
    }
    else
    {
	    int l = Math.min(m.numRows(),m.numColumns());
	    double k = 0;
	    for (int i = 0; i < l;i++)
	    {
	    	k += m.getElement(i,i);
	    }
	    // This is the shorter length, plus the sum of the aligned diagonal values, plus 1 when the
	    // lengths are equal; for lengths 2 and 2 with diagonal 1 and 0 it is 4.
	    return l+k+(equalLengths==true ? 1 : 0); 
    }
  }
}
