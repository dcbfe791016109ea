package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Normalized polynomial kernel for the constant and the relational ILP:
 * k(x,y) / sqrt(k(x,x) k(y,y)), with k the polynomial kernel and 0 when the
 * divisor is 0.
 * 
 */

public class ElemNormPolyKernel extends ElemPolyKernel {

    /**
     * Cons, caution if setRelSchema is not called, this object is unusable
     * 
     * @param exponent the exponent
     * @param cache the cache size of the list
     * @param lowerOrder true if the lower order terms are used
     */
    public ElemNormPolyKernel(double exponent, int cache, boolean lowerOrder) {

        super(exponent, cache, lowerOrder);

    }

    /**
     * Evaluation of the normalized kernel for the two classifiable instances
     * 
     * @param id1 the id of the instance in the relation (-1 for external queries)
     * @param id2 the second instance
     * @param firstInst the first instance
     * @param rel the relation both instance belong to
     * @return the evaluation of the kernel
     * @throws RelException
     * @throws KernelException
     */
    @Override
    public double eval(int id1, int id2, Instance firstInst, Relation rel)
            throws RelException, KernelException {

        // Each call to super looks up and fills the cache on its own.
        double result = super.eval(id1, id2, firstInst, rel);
        double div = Math.sqrt(super.eval(id1, id1, firstInst, rel)
                * super.eval(id2, id2, rel.instance(id2), rel));

        if (div == 0)
            return 0;

        return result / div;

    }

} // ElemNormPolyKernel
