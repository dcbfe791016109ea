package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/** 
 * Kernel that implements the <em>Fair Surjections</em> kernel using a min cost max flow algorithm. 
 * It is <b>N</b>on<b>P</b>ositive <b>S</b>emi-<b>D</b>efinite
 * 
 * @see RConvKernel
 */
public class MatchingsKernel extends SetKernel implements IndefiniteKernel {

  /** Default value to control the growth of the length of assignments */
  public final static double DEFAULT_M = 0.0;

  static {
    System.load(System.getProperty("weka.rl.flow.lib", "/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections/interfaceMaxFlow.so"));
  }

  /** Multiplier to fill the matrices: can modify the results, rescale */
  protected static int multiplier = 1000;

  /** Control the growth of the length of assignments */
  protected double M = DEFAULT_M;

  /** native method of the min cost max flow algorithm */
  public native double interfaceMINCOSTMAXFLOWNativeCall(double Q_X_W,
		int SizeW_A, int SizeW_B, double M, int[] counter,
		double[][] dissimMatrix);

  /**
   * Not used by this class: computeSetKernel is overridden and builds its own dissimilarity
   * matrix, so calling compute directly always throws.
   */
  public double compute(EMatrix m) throws RelException {
    throw new RelException(
	"This method can not be used from MatchingsKernel class");
  }

  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
      boolean sameRel) throws RelException {
    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);
    int set1Size = indx1.length;
    int set2Size = indx2.length;
    double flowCost = -1;

    double kernel = 0;

    int maxCardinality = rel1.getMaxCard(attrTo1);

    // Rule for empty sets: two empty sets give 1.0 and exactly one empty set gives 0.0, so the
    // native routine only ever sees non-empty sets.
    if (set1Size > 0 && set2Size > 0) {
      int n = (set1Size < set2Size) ? set2Size : set1Size;
      int m = (set1Size < set2Size) ? set1Size : set2Size;

      double[][] dissimMatrix;
      // Rows always run over the larger set; on a tie rows run over set2.
      if (set1Size > set2Size) {
	dissimMatrix = new double[set1Size][set2Size];
	for (int i = 0; i < set1Size; i++)
	  for (int j = 0; j < set2Size; j++) {
	    // The rel1 instance index is passed only when both relations are the same relation;
	    // otherwise -1 is passed.
	    int id1 = (sameRel) ? indx1[i] : -1;
	    kernel = rConvKernel.relKernel(id1, indx2[j], rel1.instance(indx1[i]), rel2);
	    // Kernel values become scaled dissimilarities, e.g. a kernel of 0.8 gives (1 - 0.8) * 1000
	    // = 200.
	    dissimMatrix[i][j] = (1 - kernel) * multiplier;
	  }
	
      }
      else {
	dissimMatrix = new double[set2Size][set1Size];
	for (int i = 0; i < set2Size; i++)
	  for (int j = 0; j < set1Size; j++) {
	    // Here i runs over set2 and j over set1, so the index arrays are used the other way round.
	    int id1 = (sameRel) ? indx1[j] : -1;
	    kernel = rConvKernel.relKernel(id1, indx2[i],
		rel1.instance(indx1[j]), rel2);
	    dissimMatrix[i][j] = (1 - kernel) * multiplier;
	  }
	}
      
      // One-element array for the native call to write into; its value is not read afterwards.
      int[] counter = new int[1];
      // The larger size is always passed first so it matches the row count of dissimMatrix; M is
      // scaled by the same multiplier as the matrix.
      if (set1Size > set2Size)
	flowCost = interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set1Size, set2Size, M
	    * multiplier, counter, dissimMatrix);
      else flowCost = interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set2Size, set1Size, M
	    * multiplier, counter, dissimMatrix);
      
      
      kernel = (flowCost / multiplier);
      // Flow cost 1500 with sizes 2 and 4 gives k = 1.5 and 2 * 1.5 / (1.5 + 3) = 0.667. Sizes 3
      // and 4 give a size term of 3.5.
      kernel = 2*kernel / (kernel + (set1Size + set2Size) / 2.0);
      if (!norm)
	return kernel;
      else
	switch (getNorm()) {
	  // The self-kernels are computed with normalization off, so the recursion stops after one
	  // level; a divisor equal to 0 within tolerance leaves the kernel unscaled.
	  case 1: {
	    double div = Math.sqrt(computeSetKernel(val1, attrTo1, rel1, true)
		* computeSetKernel(val2, attrTo2, rel2, true));
	    if (!Utils.eq(div, 0))
	      kernel /= div;
	    return kernel;
	  }
	  default:
	    return kernel;
	}
    }
    else if (set1Size == 0 && set2Size == 0) return 1.0;
    else return 0.0;
  }


}
