package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/** 
 * Kernel that implements the <em>Surjections kernel</em> using a perfect weighted matching. 
 * It is <b>N</b>on<b>P</b>ositive <b>S</b>emi-<b>D</b>efinite
 *
 * @see RConvKernel
 */
public class SurjectionsKernel extends SetKernel implements IndefiniteKernel {

	/** Seed that influences the weight matching matrix algorithm */
	protected long seed = 1;
	
	/** Multiplier to fill the matrices: can modify the results, rescale */
	protected int multiplier = 1000;
	
  
  static {
    // Loads the native matching library when the class loads. If loading fails, class
    // initialization fails and the kernel cannot be used.
    System.load(System.getProperty("weka.rl.matching.lib", "/net/warehouse/soft/weka/rel_weka/blossom_iv/MATCH/interfacelib.so"));
	}
  
  /** native method to call perfect match matrix algorithm */
  public native long interfacePerfectMatchNativeCall(int numNodes,
        int numEdges,
        int[] edgesNodes,
        int[] edgesLength,
        long seed,
        int[] numFinalEdges,
        int[] finalEdges,
        int[] finalEdgesLength) ;
  
  public double compute(EMatrix matrix) throws RelException {
    int set1Size = matrix.numRows();
    int set2Size = matrix.numColumns();
    double kernel = 0;
    int n= set1Size<set2Size?set2Size:set1Size;
    int m= set1Size<set2Size?set1Size:set2Size;
    
    
    // Complete bipartite graph: nodes 0..n-1 are the larger set and nodes n..2n-1 are the smaller
    // set padded with n - m dummy nodes, which gives n * n edges.
    int numNodes = 2*n; 
	int numEdges = n*n; 
	int[] edgesLength = new int[numEdges];;
	int[] edgesNodes = new int[2*numEdges];
    int[] numFinalEdges = new int[1];
    // Preset to the edge capacity. The output arrays are sized to hold every edge.
    numFinalEdges[0] = numEdges;
    int[] finalEdges = new int[2*numEdges];
    int[] finalEdgesLength = new int[numEdges];
    long sumOfWeights = -1;
    


    if(set1Size > set2Size){
	    int z = 0;
	    int v = 0;
	    for (int i = 0; i < set1Size; i++) {
	      for (int j = 0; j < set2Size; j++) {
		      edgesNodes[z++]= i;
		      edgesNodes[z++]= set1Size + j;
		      // Real edges weigh the scaled dissimilarity; the cast truncates toward zero.
		      edgesLength[v++] = (int)(multiplier *  (1-matrix.getElement(i, j)));
	      }
	      
	     double[] d;
	     d = RelUtils.add(RelUtils.minus(matrix.getRow(i)),1);
	     // The minimum of 1 - row equals 1 - max(row), the row's least dissimilarity, which the
	     // dummy edges weigh. A row of [0.2, 0.9] gives 0.1, so each dummy edge weighs about 100.
	     kernel = RelUtils.min(d);
	     
	     for (int j = set2Size; j < set1Size; j++) {
		      edgesNodes[z++]= i;
		      edgesNodes[z++]= set1Size + j;
		      edgesLength[v++] = (int)(multiplier * kernel);
	      }
	   }
    }
    else if (set1Size < set2Size){
	    int z = 0;
	    int v = 0;
	    // Transposed so that rows always run over the larger set, as in the branch above.
	    matrix = matrix.transpose();
	    for (int i = 0; i < set2Size; i++) {
		      for (int j = 0; j < set1Size; j++) {
			      edgesNodes[z++]= i;
			      edgesNodes[z++]= set2Size + j;
			      edgesLength[v++] = (int)(multiplier * (1-matrix.getElement(i, j)));
		      }

		      double[] d;
		      d = RelUtils.add(RelUtils.minus(matrix.getRow(i)),1);
		      kernel = RelUtils.min(d);
		      
		      for (int j = set1Size; j < set2Size; j++) {
			      edgesNodes[z++]= i;
			      edgesNodes[z++]= set2Size + j;
			      edgesLength[v++] = (int)(multiplier * kernel);
		      }
		   }
	 }
	 else {
		    // Equal sizes need no dummy nodes.
		    int z = 0;
		    int v = 0;
		    for (int i = 0; i < set1Size; i++) {
		      for (int j = 0; j < set2Size; j++) {
			      edgesNodes[z++]= i;
			      edgesNodes[z++]= set1Size + j;
			      kernel = matrix.getElement(i, j);
			      edgesLength[v++] = (int)(multiplier * (1-kernel));
		      }
		   }
	 }
    // edgesNodes holds 2*numEdges node indices, edgesLength numEdges weights
    sumOfWeights = interfacePerfectMatchNativeCall(numNodes,
			numEdges, edgesNodes, edgesLength, seed, numFinalEdges, finalEdges, finalEdgesLength);
    
    // Undoes the integer scaling of the edge weights.
    kernel = ((double) sumOfWeights / multiplier);
    
    switch(normType) {
		case 0: break;
		case 1: break;
		// Divides by the number of matched edges reported by the native call; case 2 then falls
		// into case 3, which only breaks.
		case 2: kernel /= numFinalEdges[0];  
		case 3: break;
    }
    
    return kernel;
  }
  
  /**
   * We force the normalization off.
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
      boolean sameRel) throws RelException {
    return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2,
	false, sameRel);
  }
  
}
