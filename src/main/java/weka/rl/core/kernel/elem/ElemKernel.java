package weka.rl.core.kernel.elem;

import java.io.Serializable;

import weka.core.Attribute;
import weka.core.Instance;
import weka.rl.core.Norm;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;
import weka.rl.core.kernel.cache.ElemKernelCache;

/**
 * This is the mother class of all the kernels for constant and relational .
 * Each kernel extends this class and should implement the method "eval"
 * 
 * Abstract class
 * 
 */
public abstract class ElemKernel implements Serializable {

    /** the default value to normalize the vectors */
    public static final boolean FS_ELEM_KERNEL_NORM_DEFAULT = false;

    /** the default cache size for the kernels */
    public static final int CACHE_SIZE_DEFAULT = 250007;

    /** The relational schema. */
    protected RelSchema relSchema = null;

    /** the normalization applied to numeric attributes */
    protected Norm norm = null;

    /** Number of evaluations, for stats */
    protected int kernelEvals = 0;

    /** The kernel cache (mutable) */
    protected ElemKernelCache elemKernelCache = null;

    /**
     * Cons, caution if setRelSchema is not called, this object is unusable
     * 
     * @param cache the cache size of the list
     */
    public ElemKernel(int cache) {

        // Each kernel owns its own cache, which has no tables until setRelSchema.
        elemKernelCache = new ElemKernelCache(cache);

    }

    /**
     * Set the relational schema.
     * 
     * @param relSchema the relational schema.
     * @throws RelException if no modification possible or if null
     */
    public void setRelSchema(RelSchema relSchema) throws RelException {

        this.relSchema = relSchema;

        // The cache must know the schema before precompute fills it. precompute calls dotProd on
        // this kernel, so the norm in force at this point is the one baked into the self products.
        elemKernelCache.setRelSchema(relSchema);

        elemKernelCache.precompute(this);

        // Counting restarts per schema. The dotProd calls made by precompute are not counted.
        kernelEvals = 0;
    }

    /**
     * Evaluation of the kernel for the two classifiable (not recursive)
     * instances using a cache updating 
     * 
     * @param id1 the id of the instance1
     *        into the relation (-1 for external queries).
     * @param id2 the id of the second instance into the relation
     * @param inst1 the first instance
     * @param rel the relation both instance belong to
     * @return the evaluation of the kernel
     * @throws RelException
     * @throws KernelException if something is amiss
     */
    public abstract double eval(int id1, int id2, Instance inst1, Relation rel)
            throws RelException, KernelException;

    /**
     * The standard way to compute kernel, the first instance being handled as
     * an external query.
     * 
     * @param inst1 the first instance
     * @param inst2 the second instance, belongs to training dataset
     * @return the kernel evaluation
     * @throws KernelException
     */
    public double eval(Instance inst1, Instance inst2)
            throws RelException, KernelException {

        Relation rel1 = (Relation) inst1.dataset();
        Relation rel2 = (Relation) inst2.dataset();

        // id1 = -1 marks inst1 as external, so the pair is neither looked up nor stored in the
        // cache. inst2 must belong to a Relation.
        return eval(-1, rel2.indexOf(inst2), inst1, rel2);

    }

    /**
     * Compute the dot product between two vectors (it's not a kernel).
     * 
     * @param firstInst instance of the first relation.
     * @param secondInst instance of the second relation.
     * @return the dot product between two vectors.
     * @throws KernelException if it's not possible to evaluate the kernel
     *         between the arguments, eg. vectors without standard attributes.
     */
    public double dotProd(Instance firstInst, Instance secondInst)
            throws KernelException {

        double result = 0;
        boolean stdAttrs = false; // if the both arguments don't have standard
        // atts

        int n1 = firstInst.numValues();
        int n2 = secondInst.numValues();

        // The class index, attribute types and key roles all come from the second instance's
        // relation, so both instances must share its attribute layout.
        Relation trainRel = (Relation) secondInst.dataset();

        int classIndex = trainRel.classIndex();

        // Merge over the sparse index lists, which are in ascending order. Only indices present in
        // both contribute; e.g. {0,2,5} and {2,3,5} pair up at 2 and 5.
        for (int p1 = 0, p2 = 0; p1 < n1 && p2 < n2;) {

            int ind1 = firstInst.index(p1);
            int ind2 = secondInst.index(p2);

            double val1 = firstInst.valueSparse(p1);
            double val2 = secondInst.valueSparse(p2);

            if (ind1 == ind2) {

                int type = trainRel.attribute(ind1).type();
                // ignore class attribute
                if ((ind1 != classIndex)
                // ignore foreign key and key attributes
                        && (!(trainRel.isForeignKey(firstInst.attribute(ind1))))
                        && (!(trainRel.isKey(firstInst.attribute(ind1))))) {

                    // Set even when a value is missing, so missing-only standard attributes still
                    // allow a result.
                    stdAttrs = true;

                    if (!(Instance.isMissingValue(val1))
                            && !(Instance.isMissingValue(val2))) {

                        // A nominal match adds 1 (labels 2 and 2), a mismatch adds 0. A numeric
                        // pair without a norm adds the product, e.g. 2.0 and 3.0 add 6.0. Other
                        // attribute types add nothing.
                        if (type == Attribute.NOMINAL) {

                            // Nominal values match or not.
                            if ((int) val1 == (int) val2)
                                result++;

                        } else if (type == Attribute.NUMERIC) {

                            // Numerics are normalized if norm available.
                            if (norm == null)
                                result += val1 * val2;
                            else
                                result += norm.norm(trainRel, val1, ind1)
                                        * norm.norm(trainRel, val2, ind2);

                        }

                    } else {

                        // Two missing values add nothing, a single one adds 1.
                        if (Instance.isMissingValue(val1)
                                && Instance.isMissingValue(val2))
                            result += 0;
                        else
                            result += 1;

                    }
                }
                p1++;
                p2++;
            } else if (ind1 > ind2) {
                p2++;
            } else {
                p1++;
            }
        }
        // The both arguments, at least, haven't any std att.
        if (!stdAttrs)
            throw new KernelException("Not possible to compute the "
                    + "dot product on standard attributes: there are no "
                    + "standard attributes");

        return result;
    }

    /**
     * Set the norm.
     * 
     * @param norm to set.
     */
    public void setNorm(Norm norm) {
        // Set this before setRelSchema, since precomputed self products use the norm in force
        // then.
        this.norm = norm;
    }

    /**
     * Give the number of kernel evaluation since the schema was set.
     * 
     * @return kernel evaluation number.
     */
    public int numEvals() {

        return kernelEvals;

    }

    /**
     * A cleaning (not really a re-init)
     * 
     * @throws RelException if no relation defined (but then, not possible to
     *         clean)
     */
    public void clean() throws RelException {

        // Only the pair cache is cleared; precomputed self products remain.
        elemKernelCache.clean();

    }

    /**
     * Print the Util object
     * 
     * @return a human readable representation
     */
    @Override
    public String toString() {

        String s = "";

        s += "Elementary kernel name: \"" + this.getClass().getName() + "\"\n";

        s += "--\nInternal cache: \n";

        s += elemKernelCache.toString() + "--\n";

        s += "Number of kernel evaluation: " + numEvals() + "\n";

        return s;
    }

}
