package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class computing kernel between two sets using
 * minimum kernel element value operator (weak
 * matching kernel operator). The distance 
 * depends only on the most discriminative pair 
 * of instances (or some instances) from two bags.
 * 
 * This is the basic weak matching operator for 
 * multi-instance learning.
 */
public class CLKernel
    extends SetKernel
    implements IndefiniteKernel {
  
  /**
   * Computes kernel value for a set defined by the element kernel 
   * matrix (minimal distance between elements in two vector lists).
   * 
   * @param m the element kernel matrix
   * @return the sets kernel value
   * @throws RelException if can't compute the kernel
   */
  public double compute(EMatrix m) 
    throws RelException {
    
    // An empty matrix returns Double.MAX_VALUE. The starting value must be larger than any element
    // kernel value.
    double min = Double.MAX_VALUE;
    int set1Size = m.numRows();
    int set2Size = m.numColumns();
    double ker = 0.0;
  
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        ker = m.getElement(i, j);
        // Utils.sm compares with Weka's tolerance, so a value replaces the minimum only when it is
        // smaller by more than that. For near-ties the first value is kept. Entries 0.7 and 0.3
        // give 0.3.
        if (Utils.sm(ker, min)) {
          min = ker;
        }
      }
    }   
    return min;
  }
  
  /**
   * Computes kernel for a pair of sets  
   * (indices, relations and values are 
   * given). The kernel is never normalized.
   *
   * @param val1 the value of the first bag id attribute
   * @param val2 the value of the second bag id attribute
   * @param attrTo1 the bag id attribute in the first relation
   * @param attrTo2 the bag id attribute in the second relation
   * @param rel1 the relation containing at least the first set
   * @param rel2 the relation containing at least the second set
   * @param norm ignored, the kernel is not normalized
   * @param sameRel the kernel is computed between sets in
   * the same relation
   *
   * @return kernel value for a group of two sets
   * @throws RelException if can't compute kernel
   */
  public double computeSetKernel(double val1, double val2, 
                                 Attribute attrTo1, Attribute attrTo2, 
                                 Relation rel1, Relation rel2, 
                                 boolean norm, boolean sameRel) 
    throws RelException {
    
    // False is always passed for norm, so the caller's normalization flag has no effect. The
    // result stays the raw minimum element value.
    return super.computeSetKernel(val1, val2, attrTo1, attrTo2, 
                                  rel1,  rel2, false, sameRel);
  }
}
