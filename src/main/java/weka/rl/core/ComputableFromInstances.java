package weka.rl.core;

import weka.core.Instance;

/**
 * An object whose value is computed from two (multi-relational) instances.
 */
public interface ComputableFromInstances {

  /**
   * Computes the value for two instances.
   * @param inst1 the first instance
   * @param inst2 the second instance
   * @return the computed value
   */
  double compute(Instance inst1, Instance inst2) throws RelException;
}
