package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * <!-- globalinfo-start --> A set kernel for nominal-valued attribute based on the Hausdorff set distance
 * <p>
 * <p/> <!-- globalinfo-end -->
 */
public class HausdorffKernel extends SetKernel implements IndefiniteKernel {

    /**
     * Computes the kernel value from a pre-computed matrix of pairwise
     * (instance-based) kernel values: the smaller of the minimal row
     * maximum and the minimal column maximum.
     *
     * @param m matrix of kernel values
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     */
    public double compute(EMatrix m) throws RelException {

	int set1Size = m.numRows();
	int set2Size = m.numColumns();
	double ker = 0;

	// Starts at Double.MAX_VALUE so the first row maximum replaces it.
	double min1 = Double.MAX_VALUE;

	for (int i = 0; i < set1Size; i++) {
	    ker = RelUtils.max(m.getRow(i));
	    // Utils.sm has a tolerance, so a maximum replaces the current minimum only if it is
	    // smaller by more than Utils.SMALL.
	    if (Utils.sm(ker, min1))
		min1 = ker;
	}

	double min2 = Double.MAX_VALUE;

	for (int j = 0; j < set2Size; j++) {
	    ker = RelUtils.max(m.getColumn(j));
	    if (Utils.sm(ker, min2))
		min2 = ker;
	}

	// Row maxima 0.9 and 0.4 with column maxima 0.9 and 0.6 give min(0.4, 0.6) = 0.4.
	return Math.min(min1, min2);
    }

    @Override
    public double computeSetKernel(double val1, double val2, Attribute attrTo1,
				   Attribute attrTo2, Relation rel1, Relation rel2, boolean norm, boolean sameRel) throws RelException {
	return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
    }


}
