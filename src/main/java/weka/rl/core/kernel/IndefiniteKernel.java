package weka.rl.core.kernel;

/**
 * Marks a kernel that is not guaranteed to be positive semidefinite.
 */
public interface IndefiniteKernel {
}
