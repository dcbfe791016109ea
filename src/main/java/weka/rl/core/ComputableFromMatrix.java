package weka.rl.core;

/**
 * An object whose value is computed from the matrix of the values between
 * the elements of two sets.
 */
public interface ComputableFromMatrix {

  /**
   * Computes the value from the matrix of element values.
   * @param m the matrix, (i,j) being the value of the i-th element of the first set and the j-th of the second
   * @return the computed value
   */
  double compute(EMatrix m) throws RelException;
}
