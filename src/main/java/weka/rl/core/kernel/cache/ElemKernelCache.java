package weka.rl.core.kernel.cache;

import java.util.Enumeration;
import java.util.HashMap;

import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;
import weka.rl.core.kernel.elem.ElemKernel;

/**
 * A cache for elementary kernels
 * 
 * The goal of this cache is to avoid the re-computations of elementary kernels.
 * <ul>
 * <li>For each relation, a table of values and a table of keys of the cache
 * size are allocated. The key of a pair of instances is built from their ids
 * and the location is the key modulo the cache size.
 * <li>In case of collision, the stored value is replaced by the new one.
 * <li>Only the last key computed by isCache is kept, it is consumed by the
 * following getCache or setCache call.
 * <li>The self dot products of every instance can be precomputed.
 * </ul>
 * 
 */

public class ElemKernelCache extends KernelCache {

    /**
     * Dedicated place for the elementary dot products
     */
    protected HashMap precalc = new HashMap();

    /**
     * The storage for each relation instances
     */
    protected HashMap storage = new HashMap();

    /**
     * Storage for the keys
     */
    protected HashMap keys = new HashMap();

    /**
     * The key that is currently computed.
     */
    protected long key = -1;

    /**
     * The location the current key points to.
     */
    protected int location = -1;

    /**
     * Is the cache ready before the training?
     */
    protected boolean isPrecomputed = false;

    /**
     * Cons,
     * 
     * @param cache the cache size
     */
    public ElemKernelCache(int cache) {

        super(cache);
    }

    /**
     * Init the cache structure.
     * 
     * @throws RelException if the schema is not defined.
     */
    @Override
    protected void initCache() throws RelException {

        // initCache is reached from setRelSchema, so setting a null schema fails here. Tables are
        // keyed by relation name, so relations must have distinct names.
        if (relSchema == null) {
            throw new RelException("No relational schema defined.");
        }

        storage.clear();
        keys.clear();

        // Drops any pending key, so a getCache or setCache left over from the old tables cannot
        // touch the new ones.
        key = -1;
        location = -1;
        // Self products computed for the old schema no longer apply, so getPrecomputed refuses
        // until precompute runs again.
        isPrecomputed = false;

        Enumeration relations = relSchema.relations();

        while (relations.hasMoreElements()) {
            Relation rel = (Relation) relations.nextElement();

            // Each relation gets exactly cache slots. A new key table is all zeros, and zero means
            // empty because keys are stored plus one.
            double[] tabStorage = new double[cache];
            storage.put(rel.relationName(), tabStorage);

            long[] tabKeys = new long[cache];
            keys.put(rel.relationName(), tabKeys);
        }

    }

    /**
     * Precompute the self dot product of every instance of every relation.
     * 
     * @param elemRelKernel the elementary kernel
     * @throws RelException if the schema is not defined.
     */
    public void precompute(ElemKernel elemRelKernel) throws RelException {

        if (relSchema == null) {
            throw new RelException("Class not properly initialized.");
        }

        precalc.clear();

        Enumeration relations = relSchema.relations();

        while (relations.hasMoreElements()) {
            Relation rel = (Relation) relations.nextElement();

            if (precalc.get(rel.relationName()) == null) {

                double[] d = new double[rel.numInstances()];

                for (int i = 0; i < rel.numInstances(); i++)
                    try {

                        // The self product of instance i, read later by the kernels instead of
                        // calling dotProd again.
                        d[i] = elemRelKernel.dotProd(rel.instance(i),
                                rel.instance(i));

                    } catch (KernelException e) {
                        // No standard attributes, no dot product can be done.
                        d[i] = Double.NaN;
                    }

                // NaN marks an instance without standard attributes. getPrecomputed turns it back
                // into a KernelException, so precompute itself never fails on such instances.
                precalc.put(rel.relationName(), d);
            }
        }

        // Set only after every relation has its array, which lets getPrecomputed index it without
        // a null check.
        isPrecomputed = true;
    }

    /**
     * Get the storage table of a relation.
     * 
     * @param rel the relation
     * @return the storage table
     */
    protected double[] getCacheStorage(Relation rel) {

        return (double[]) storage.get(rel.relationName());

    }

    /**
     * Get the keys table of a relation.
     * 
     * @param rel the relation
     * @return the keys table
     */
    protected long[] getCacheKeys(Relation rel) {

        return (long[]) keys.get(rel.relationName());

    }

    /**
     * Compute the key for id1, id2, check it does not overflow and tell
     * whether its value is cached.
     * 
     * @param rel the relation.
     * @param id1 the first ID
     * @param id2 the second ID
     * @return true if the value is in the cache
     * @throws RelException if an overflow is detected.
     */
    public boolean isCache(Relation rel, int id1, int id2) throws RelException {

        // Null for a relation outside the schema, which counts as not cached.
        long[] tabStoredKeys = getCacheKeys(rel);
        int numInsts = rel.numInstances();

        // Cleared first, so after a miss with an id below zero no key is pending and the following
        // setCache stores nothing.
        key = -1;
        location = -1;

        // If invalid ids or empty table of keys => not cached
        if ((id1 >= 0) && (id2 >= 0) && (tabStoredKeys != null)) {

            // The key is symmetric in id1 and id2.
            // convert into long to avoid overflows
            if (id1 > id2) {
                // The key is symmetric. With 10 instances, (3,7) and (7,3) both give 7*10+3 = 73.
                key = ((long) id1) * numInsts + id2;
            } else {
                key = ((long) id2) * numInsts + id1;
            }

            // Detect overflow
            if (key < 0)
                throw new RelException("Cache overflow detected!");

            // Several keys can share a slot, e.g. 73 and 73 + cache. The stored key tells which
            // pair holds it.
            location = (int) (key % tabStoredKeys.length);

            //Does the key pointed by the location match?
            if (tabStoredKeys[location] == key + 1) {

                return true;

            }

        }

        return false;
    }

    /**
     * Get the value from the the cache wrt the key
     * 
     * @param rel the relation
     * @return the value
     */
    public double getCache(Relation rel) {

        // location is reset before the value is read.
        int tmp = location;

        key = -1;
        location = -1;
        // Only valid right after isCache returned true. Otherwise tmp is -1 and the read fails.
        return getCacheStorage(rel)[tmp];

    }

    /**
     * Get the value from the precomputed cache
     * 
     * @param rel the relation
     * @param id the id
     * @return the value
     */
    public double getPrecomputed(Relation rel, int id)
            throws KernelException, RelException {

        if (!isPrecomputed)
            throw new RelException("Dot products were not precomputed.");

        // id indexes the array built by precompute, so it must be a position in the relation as it
        // was then.
        double[] d = (double[]) precalc.get(rel.relationName());

        if (Double.isNaN(d[id]))
            throw new KernelException(
                    "Not possible to compute the dot product on "
                            + "standard attributes: there are no standard "
                            + "attributes.");
        return d[id];
    }

    /**
     * Set the value in the the cache, wrt the key If a collision occur and the
     * cache has fixed size, this implementation replaces the last value by this
     * one.
     * 
     * @param rel the relation
     * @param val the value
     */
    public void setCache(Relation rel, double val) {

        // Only the key left by the immediately preceding isCache is stored. On a collision the
        // slot's value and key are both overwritten.
        if (key != -1) {
            // Keys are stored incremented by 1 since the key table is
            // initialized with 0 and 0 is a valid key.
            getCacheStorage(rel)[location] = val;
            getCacheKeys(rel)[location] = key + 1;

        }

        // The key is consumed either way, so a second setCache without a new isCache stores
        // nothing.
        key = -1;
        location = -1;
    }

    /**
     * A cleaning (not really a re-init)
     * 
     * @throws RelException if no relation defined (but then, not possible to
     *         clean)
     */
    @Override
    public void clean() throws RelException {

        // The precomputed self products are kept.
        storage.clear();
        keys.clear();
    }
}
