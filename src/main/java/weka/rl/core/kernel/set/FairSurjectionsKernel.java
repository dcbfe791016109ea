package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * <!-- globalinfo-start --> A multi-instance kernel for nominal-valued attribute based on fair surjections
 * <p>
 * <p/> <!-- globalinfo-end -->
 */
public class FairSurjectionsKernel extends SetKernel implements IndefiniteKernel {

    /** Scaler used for multipling matrix elements to convert to integers */
    static protected int scaler = 1000;

    /**
     * Empty constructor
     */
    public FairSurjectionsKernel() {
    }

    /**
     * <pre>  load native lib directive  </pre>
     * This is needed by the native methods declaration in this class.
     */
    static {
	// The native library is loaded when the class is initialised. If it cannot be loaded, the
	// first use of the class fails with an UnsatisfiedLinkError.
	System.load(System.getProperty("weka.rl.flow.lib", "/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections/interfaceMaxFlow.so"));
    }

    /**
     * native method for calling min cost max flow algorithm for matchings with fair surjections
     */
    public native double interfaceMINCOSTMAXFLOWNativeCall(double homega, double capacity, int sizeA, int sizeB, int[] counter, double[][] dissimMatrix);

    /**
     * Computes the value of the kernel function from a pre-computed matrix
     * of pairwise (instance-based) kernel values.
     *
     * @param matrix Value of the kernel matrix
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     */
    public double compute(EMatrix matrix) throws RelException {

	//  dimension of kernel matrix
	int set1Size = matrix.numRows();
	int set2Size = matrix.numColumns();

	double homega = 0;
	// Double.MIN_VALUE is the smallest positive double. If every dissimilarity is zero, max stays
	// at this value and the fallback branch below is taken.
	double max = Double.MIN_VALUE;
	double flowCost = -1;
	double kernel = 0;
	int n = (set1Size < set2Size) ? set2Size : set1Size;
	int m = (set1Size < set2Size) ? set1Size : set2Size;

	double dissimMatrix[][];

	// MinCostMaxFlow class expects the number of elements in the instBag1 to be larger than
	// the number of elements in instBag2
	if (set1Size > set2Size) {

	    dissimMatrix = new double[set1Size][set2Size];

	    for (int i = 0; i < set1Size; i++) {
		for (int j = 0; j < set2Size; j++) {

		    // Dissimilarity is 1 minus the kernel value. homega accumulates the sum of all
		    // dissimilarities.
		    kernel = 1 - matrix.getElement(i, j);
		    homega += kernel;
		    dissimMatrix[i][j] = kernel;
		    if (kernel > max) {
			max = kernel;
		    }
		}
	    }
	} else {

	    // current kernel matrix has to be transposed in order MinCostMaxFlow to work
	    dissimMatrix = new double[set2Size][set1Size];

	    for (int i = 0; i < set2Size; i++) {
		for (int j = 0; j < set1Size; j++) {

		    kernel = 1 - matrix.getElement(j, i);
		    homega += kernel;
		    dissimMatrix[i][j] = kernel;
		    if (kernel > max) {
			max = kernel;
		    }
		}
	    }
	}

	int multiplier;

	// Scales the largest dissimilarity to about scaler: max 0.25 gives ceil(1000 / 0.25) = 4000.
	// Near-zero maxima divide by max + 0.5 instead, giving about 2000.
	if (max > Utils.SMALL) {
	    multiplier = (int) Math.ceil(scaler / max);
	} else {
	    multiplier = (int) Math.ceil(scaler / (max + 0.5));
	}

	// to convert to integer values
	if (set1Size > set2Size) {
	    for (int i = 0; i < set1Size; i++) {
		for (int j = 0; j < set2Size; j++) {
		    dissimMatrix[i][j] *= multiplier;

		}
	    }
	} else {
	    for (int i = 0; i < set2Size; i++) {
		for (int j = 0; j < set1Size; j++) {
		    dissimMatrix[i][j] *= multiplier;

		}
	    }
	}

	/* TODO  check this sanity check for homega */
	homega = (homega + 0.5) * multiplier;
	int[] counter = new int[1];

	// set1Size > set2Size
	if (set1Size > set2Size) {

	    // Sizes are passed larger first, matching the row orientation of dissimMatrix.
	    flowCost = interfaceMINCOSTMAXFLOWNativeCall(homega, 800000.0, set1Size, set2Size, counter, dissimMatrix);

	} else {
	    // transpose matrix
	    flowCost = interfaceMINCOSTMAXFLOWNativeCall(homega, 800000.0, set2Size, set1Size, counter, dissimMatrix);

	}

	// A native result of -1 gives a kernel of 0.
	if (flowCost == -1) {
	    return 0;
	}

	// A zero count returns 0 and avoids dividing by zero.
	if (counter[0] != 0) {

	    switch (normType) {
	    case 2:

		// Undoes the integer scaling and averages over counter[0]: cost 6000, multiplier 4000 and
		// counter 3 give 0.5.
		kernel = flowCost / multiplier;
		kernel /= counter[0];
		break;

	    default:
		kernel = flowCost / multiplier;
		break;
	    }
	} else {
	    return 0;
	}

	return kernel;


    }

    /**
     * Computes the set kernel value for the two specified sets.
     *
     * @param val1     first set value for attribute with attrTo1
     * @param val2     second set value for attribute with attrTo2
     * @param attrTo1  attribute for which val1 is relevant
     * @param attrTo2  attribute for which val2 is relevant
     * @param rel1     the first relations corresponding to the attribute and the
     *                 value
     * @param rel2     the second relations corresponding to the attribute and the
     *                 value
     * @param norm     ignored; the set kernel is always computed without
     *                 normalisation
     * @param sameRel  whether the kernel is applied to the same
     *                 relation?
     * @return the kernel evaluation value
     */
    @Override
    public double computeSetKernel(double val1, double val2, Attribute attrTo1,
				   Attribute attrTo2, Relation rel1, Relation rel2, boolean norm, boolean sameRel) throws RelException {

	// norm is always passed as false, so the superclass never normalises this kernel.
	return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
    }
}
