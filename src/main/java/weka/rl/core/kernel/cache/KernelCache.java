package weka.rl.core.kernel.cache;

import java.io.Serializable;

import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/**
 * This class is a naive cache implementation
 * 
 * Abstract class
 * 
 */

public abstract class KernelCache implements Serializable {

    /** the default cache size for the kernels */
    public static final int CACHE_DEFAULT = 1000003;

    /** The relational schema. */
    protected RelSchema relSchema = null;

    /** The cache size */
    protected int cache;

    /**
     * Cons, caution if setRelSchema is not called, this object is unusable
     * 
     * @param cache the cache size of the list
     */
    public KernelCache(int cache) {

        // Number of slots per table. Keys are reduced modulo this, so it must be positive.
        this.cache = cache;

    }

    /**
     * Set the relational schema.
     * 
     * @param relSchema the relational schema.
     * @throws RelException if no modification possible or if null
     */
    public void setRelSchema(RelSchema relSchema) throws RelException {

        // Assigned before initCache because initCache reads it. Every call rebuilds the tables and
        // discards all cached values.
        this.relSchema = relSchema;
        initCache();
    }

    /**
     * Init the cache structure.
     * 
     * @throws RelException if the schema is not defined.
     */
    protected abstract void initCache() throws RelException;

    /**
     * A cleaning (not really a re-init)
     * 
     * @throws RelException if no relation defined (but then, not possible to
     *         clean)
     */
    public abstract void clean() throws RelException;

    /**
     * Print the Cache object
     * 
     * @return a human readable representation
     */
    @Override
    public String toString() {

        return "Cache size: " + cache + "\n";
    }

}
