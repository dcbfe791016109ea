package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Polynomial kernel for the constant and the relational ILP.
 * time O(|i| + |j|)
 * 
 * 
 */

public class ElemPolyKernel extends ElemKernel {

    /** the default value: if to set lower order terms to true */
    public static final boolean LOWER_ORDER_DEFAULT = false;

    /** the default value: if to set the exponent */
    public static final double EXPONENT_DEFAULT = 1.0;

    /** Is the lower order terms computed? */
    protected boolean lowerOrder = LOWER_ORDER_DEFAULT;

    /** The exponent value */
    protected double exponent = EXPONENT_DEFAULT;

    /**
     * Cons, caution if setRelSchema is not called, this object is unusable
     * 
     * @param exponent the exponent
     * @param cache the cache size of the list
     * @param lowerOrder true if the lower order terms are used
     */
    public ElemPolyKernel(double exponent, int cache, boolean lowerOrder) {

        super(cache);
        this.exponent = exponent;
        this.lowerOrder = lowerOrder;

    }

    /**
     * Evaluation of the kernel for the two classifiable instances
     * 
     * @param id1 the id of the instance in the relation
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

        double result = 0.;

        // Also guards the cache, whose tables exist only after setRelSchema.
        if (relSchema == null) {
            throw new RelException("\"" + this.getClass().getName()
                    + "\" class was not fully initialized");
        }

        // is instance in cache?
        if (elemKernelCache.isCache(rel, id1, id2))
            return elemKernelCache.getCache(rel);

        // cache misses

        // self dot product of an instance of the relation is precomputed
        if ((id1 == id2) && (id1 != -1))

            result = elemKernelCache.getPrecomputed(rel, id1);

        // self-dot product
        else if ((id1 == -1) && (id1 == id2))

            result = dotProd(firstInst, firstInst);
        else
            result = dotProd(firstInst, rel.instance(id2));

        // The 1 is added before the exponent, giving (x+1)^d. A dot product of 2 with exponent 2
        // gives 9.
        if (lowerOrder)

            result += 1;

        // Exponent 1 skips pow. A negative base with a fractional exponent gives NaN.
        if (exponent != 1)

            result = Math.pow(result, exponent);

        // Counts cache misses only.
        kernelEvals++;

        // Finally set the result
        elemKernelCache.setCache(rel, result);

        // When id1 is -1, isCache left no pending key, so the setCache above stored nothing.
        return result;

    }

    /**
     * Print the Util object
     * 
     * @return a human readable representation
     */
    @Override
    public String toString() {

        String s = super.toString();

        s += "Lower order terms: ";
        if (lowerOrder)
            s += "YES\n";
        else
            s += "NO\n";

        s += "Exponent parameter: " + exponent + "\n";

        return s;
    }

} // ElemPolyKernel
