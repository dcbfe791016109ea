package weka.rl.core.kernel.cache;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * This class is a naive cache implementation
 * 
 * It's basically a lookup table. For the relational kernel, for each relation
 * a vector of tables is allocated, one table per depth, using a fastvector.
 * The tables of a depth are allocated the first time they are needed.
 * 
 * For each relation and depth, the key that is currently computed and its
 * location are kept until the next getCache or setCache call.
 */

public class RelKernelCache extends KernelCache {

    /** The maximum depth, for numbering the dot products. */
    public static final int CACHE_MAX_DEPTH = 100;

    /**
     * The storage for each relation instances in feature space.
     * Location: [rel][depth][location]
     */
    protected HashMap storage = new HashMap();

    /** Storage for the keys. Location: [rel][depth][location] */
    protected HashMap keys = new HashMap();

    /**
     * The key that is currently computed for each depth. Location:
     * [rel][depth]
     */
    protected HashMap tabKeys = new HashMap();

    /**
     * The location the current key points to for each depth. Location:
     * [rel][depth]
     */
    protected HashMap tabLocations = new HashMap();

    /**
     * Cons
     * 
     * @param cache the cache size of the list
     */
    public RelKernelCache(int cache) {

        super(cache);

    }

    /**
     * Init the cache structure.
     * 
     * @throws RelException if the schema is not defined.
     */
    @Override
    protected void initCache() throws RelException {

        FastVector fv = null;

        if (relSchema == null) {
            throw new RelException("No relational schema defined.");
        }

        storage.clear();
        keys.clear();
        tabKeys.clear();
        tabLocations.clear();

        Enumeration relations = relSchema.relations();

        // Init one object (fv or int table per relation)

        while (relations.hasMoreElements()) {
            Relation rel = (Relation) relations.nextElement();

            // The element at a depth stays null until that depth is first used. The getters treat
            // null as a table not yet allocated, so memory is spent only on depths actually used.
            fv = new FastVector(CACHE_MAX_DEPTH);
            storage.put(rel.relationName(), fv);

            fv = new FastVector(CACHE_MAX_DEPTH);
            keys.put(rel.relationName(), fv);

            // current key and location for each depth

            long[] tk = new long[CACHE_MAX_DEPTH];
            // Depths must be below CACHE_MAX_DEPTH; larger depths index past these arrays.
            int[] tl = new int[CACHE_MAX_DEPTH];

            for (int i = 0; i < CACHE_MAX_DEPTH; i++) {

                // -1 means no pending key at this depth, which makes setCache store nothing.
                tk[i] = -1;
                tl[i] = -1;

            }

            tabKeys.put(rel.relationName(), tk);
            tabLocations.put(rel.relationName(), tl);
        }

    }

    /**
     * Set one dimension of the cache
     * 
     * @param rel the relation
     * @param depth the depth
     */
    protected void initCache(Relation rel, int depth) {

        FastVector fvStorage = (FastVector) storage.get(rel.relationName());
        // Both tables of a depth are created together, so the first call from either getter fills
        // both. The new key table is all zeros, which means empty.
        fvStorage.setElementAt(new double[cache], depth);

        FastVector fvKeys = (FastVector) keys.get(rel.relationName());
        fvKeys.setElementAt(new long[cache], depth);

    }

    /**
     * Get the storage table of a relation (automaticaly add a line if not yet
     * present in the cache.
     * 
     * @param rel the relation
     * @param depth the depth
     * @return the storage table
     */
    protected double[] getCacheStorage(Relation rel, int depth) {

        FastVector fvStorage = (FastVector) storage.get(rel.relationName());
        double[] tabStorage = (double[]) fvStorage.elementAt(depth);

        if (tabStorage == null) {

            initCache(rel, depth);

            tabStorage = (double[]) fvStorage.elementAt(depth);

        }

        return tabStorage;
    }

    /**
     * Get the keys table of a relation (automaically add a line if not yet
     * present in the cache.
     * 
     * @param rel the relation
     * @param depth the depth
     * @return the keys table
     */
    protected long[] getCacheKeys(Relation rel, int depth) {

        FastVector fvKeys = (FastVector) keys.get(rel.relationName());
        long[] tabStoredKeys = (long[]) fvKeys.elementAt(depth);

        if (tabStoredKeys == null) {

            initCache(rel, depth);

            tabStoredKeys = (long[]) fvKeys.elementAt(depth);
        }

        return tabStoredKeys;
    }

    /**
     * Compute the key for id1, id2 at the given depth, check it does not
     * overflow and tell whether its value is cached.
     * 
     * @param rel the relation.
     * @param depth the depth
     * @param id1 the first ID
     * @param id2 the second ID
     * @return true if the value is in the cache
     * @throws RelException if an overflow is detected.
     */
    public boolean isCache(Relation rel, int depth, int id1, int id2)
            throws RelException {

        long[] tabStoredKeys = getCacheKeys(rel, depth);
        int numInsts = rel.numInstances();
        // Each depth keeps its own pending key and location, so lookups at different depths may
        // interleave between isCache and getCache or setCache at the same depth.
        int[] currentLocations = (int[]) tabLocations.get(rel.relationName());
        long[] currentKeys = (long[]) tabKeys.get(rel.relationName());

        // If invalid ids or empty table of keys => not cached
        if ((id1 >= 0) && (tabStoredKeys != null)) {

            // The key is symmetric in id1 and id2.
            // convert into long to avoid overflows
            if (id1 > id2) {
                // The key is symmetric in the ids. With 10 instances, (3,7) and (7,3) both give
                // 73.
                currentKeys[depth] = ((long) id1) * numInsts + id2;
            } else {
                currentKeys[depth] = ((long) id2) * numInsts + id1;
            }

            // Detect overflow
            if (currentKeys[depth] < 0)
                throw new RelException("Cache overflow detected!");

            // Key 73 lands in slot 73 % cache. Pairs sharing a slot evict each other.
            currentLocations[depth] = (int) (currentKeys[depth] % tabStoredKeys.length);

            // Does the key pointed by the location match?
            if (tabStoredKeys[currentLocations[depth]] == currentKeys[depth] + 1) {

                return true;

            }

        }

        return false;
    }

    /**
     * Get the value from the the cache wrt the key and depth.
     * 
     * @param rel the relation
     * @param depth the depth
     * @return the value
     */
    public double getCache(Relation rel, int depth) {

        double val;

        double[] tabStorage = getCacheStorage(rel, depth);

        int[] currentLocations = (int[]) tabLocations.get(rel.relationName());

        long[] currentKeys = (long[]) tabKeys.get(rel.relationName());

        // Precondition: isCache just returned true for this depth. Otherwise loc is -1 and the
        // read fails.
        int loc = currentLocations[depth];

        val = tabStorage[loc];

        // The key is consumed, so a setCache following this getCache stores nothing.
        currentKeys[depth] = -1;
        currentLocations[depth] = -1;

        return val;
    }

    /**
     * Set the value in the the cache, wrt the key and depth. If a collision
     * occur and the cache has fixed size, this implementation replaces the last
     * value by this one.
     * 
     * @param rel the relation
     * @param depth the depth
     * @param val the value
     */
    public void setCache(Relation rel, int depth, double val) {

        // Fetching both tables allocates this depth even when nothing ends up stored.
        double[] tabStorage = getCacheStorage(rel, depth);

        long[] storedKeys = getCacheKeys(rel, depth);
        int[] currentLocations = (int[]) tabLocations.get(rel.relationName());

        long[] currentKeys = (long[]) tabKeys.get(rel.relationName());

        // A relation without an entry here, such as one outside the schema, stores nothing.
        if (currentKeys == null)
            return;

        if (currentKeys[depth] != -1) {

            // Keys are stored incremented by 1 since the key tables are
            // initialized with 0 and 0 is a valid key.

            tabStorage[currentLocations[depth]] = val;

            // Keys are offset by one as in ElemKernelCache. A collision overwrites the previous
            // pair.
            storedKeys[currentLocations[depth]] = currentKeys[depth] + 1;

        }

        currentKeys[depth] = -1;
        currentLocations[depth] = -1;
    }

    /**
     * A cleaning (not really a re-init)
     * 
     * @throws RelException if no relation defined (but then, not possible to
     *         clean)
     */
    @Override
    public void clean() throws RelException {

        // Relations are read from the schema, so setRelSchema must have been called first.
        Enumeration relations = relSchema.relations();

        // Empty the tables of every relation and drop its pending keys

        while (relations.hasMoreElements()) {

            Relation rel = (Relation) relations.nextElement();

            Arrays.fill((long[]) tabKeys.get(rel.relationName()), -1);
            Arrays.fill((int[]) tabLocations.get(rel.relationName()), -1);

            FastVector fvKeys = (FastVector) keys.get(rel.relationName());
            FastVector fvStorage = (FastVector) storage.get(rel.relationName());

            fvKeys.removeAllElements();
            fvStorage.removeAllElements();
        }
    }
}
