package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Gaussian (Radial Basis Functions) kernel for the constant and the relational
 * ILP.
 * 
 */

public class ElemRBFKernel extends ElemKernel {

    /** the default value: gamma parameter */
    public static final double GAMMA_DEFAULT = 0.01;

    /** the gamma parameter */
    protected double gamma = GAMMA_DEFAULT;

    /**
     * Cons, caution, setRelSchema must be called before the use of this
     * object
     * 
     * @param cache the cache size of the list
     * @param gamma the gamma parameter value
     */
    public ElemRBFKernel(int cache, double gamma) {

        super(cache);
        this.gamma = gamma;

    }

    /**
     * Evaluation of the kernel for the two classifiable instances
     * 
     * @param id1 the id of the instance in the relation (negative for an
     *        instance outside the relation, which is then not cached).
     * @param id2 the second instance
     * @param inst1 the first instance
     * @param rel the relation both instance belong to
     * @return the evaluation of the kernel
     * @throws KernelException if an error occurs during dot products
     *         computation.
     * @throws RelException if an no correctly initialization of the kernel.
     */
    @Override
    public double eval(int id1, int id2, Instance inst1, Relation rel)
            throws RelException, KernelException {

        if (relSchema == null) {
            throw new RelException("\"" + this.getClass().getName()
                    + "\" class was not fully initialized");
        }

        double result = 0.;
        double dotProd1 = 0.;
        double dotProd2 = 0.;

        // id2 must index an instance of rel.
        Instance inst2 = rel.instance(id2);

        // is in cache?
        if (elemKernelCache.isCache(rel, id1, id2))
            return elemKernelCache.getCache(rel);

        // self dot products of instances of the relation are precomputed
        dotProd2 = elemKernelCache.getPrecomputed(rel, id2);
        // An external instance has no precomputed value, so its self product is recomputed on
        // every call.
        if (id1 < 0) {
            dotProd1 = dotProd(inst1, inst1);
        } else {
            // getPrecomputed throws for an instance without standard attributes, as dotProd does
            // below.
            dotProd1 = elemKernelCache.getPrecomputed(rel, id1);
        }

        // x.x + y.y - 2x.y is the squared distance, so this is exp(-gamma * distance^2). With x.x
        // = 5, y.y = 3 and x.y = 2 it gives exp(-4 gamma).
        result = Math.exp(gamma
                * (2 * dotProd(inst1, inst2) - dotProd1 - dotProd2));

        // Counts cache misses only.
        kernelEvals++;

        // Finally set the result
        elemKernelCache.setCache(rel, result);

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

        s += "The gamma parameter: " + gamma + "\n";

        return s;
    }

}
