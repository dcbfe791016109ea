package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * <!-- globalinfo-start --> A set kernel for sets of cardinality two that
 * compares the kernel values between the two elements of each set via
 * exp(-(k1 - k2)^2)
 * <p>
 * <p/> <!-- globalinfo-end -->
 */
public class KernelOfIntraKernels extends SetKernel {

    /**
     * Only computeSetKernel is supported; the matrix-based path always throws.
     */
    public double compute(EMatrix m) throws RelException {
	throw new RelException(
		"This method can not be used from KernelOfIntraKernels class");
    }

    public double computeSetKernel(double val1, double val2, Attribute attrTo1,
				   Attribute attrTo2, Relation rel1, Relation rel2,
				   boolean norm, boolean sameRel) throws RelException {

	int[] indx1 =
		rel1.getIndices(attrTo1, val1);
	int[] indx2 =
		rel2.getIndices(attrTo2, val2);
	int set1Size = indx1.length;
	int set2Size = indx2.length;
	double dist;
	double k1 = 0, k2 = 0;

	// Both sets must have exactly two members.
	if (set1Size != 2 || set2Size != 2) {
	    throw new RelException(
		    "This set kernel can be only applied for sets of cardinality two");
	}

	// k1 compares the two members of the first set, and k2 the two members of the second.
	k1 = rConvKernel.relKernel(indx1[0], indx1[1],
		rel1.instance(indx1[0]), rel1);
	k2 = rConvKernel.relKernel(indx2[0], indx2[1],
		rel2.instance(indx2[0]), rel2);

	dist = Math.abs(k1 - k2);

	// Values are in (0, 1], with 1 when k1 equals k2: k1 0.8 and k2 0.5 give exp(-0.09) ≈ 0.914.
	return Math.exp(-dist * dist);
    }
}
