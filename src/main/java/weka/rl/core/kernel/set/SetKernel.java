package weka.rl.core.kernel.set;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.kernel.RConvKernel;

/**
 * Virtual class that works on Relations and Attributes <br>
 * This class is in charge of computing the interaction between sets of
 * instances using their Kernel matrices.
 * 
 * @see ComputableFromMatrix
 * @see RConvKernel
 */
public abstract class SetKernel implements Serializable, OptionHandler,
	Summarizable, ComputableFromMatrix {

  /**
   * Default Norm type of the kernel matrix
   */
  public final static int NORM_TYPE_DEFAULT = 2;

  /**
   * Norm type of the kernel matrix
   */
  protected int normType = NORM_TYPE_DEFAULT;

  /** Defines how to compare the elements of the sets */
  protected RConvKernel rConvKernel;

  public void setRelSchema(RelSchema relSchema) throws RelException {
  }

  /**
   * rConvKernel must be set first; setRelSchema stores nothing.
   */
  public RelSchema getRelSchema() {
    return rConvKernel.getRelSchema();
  }

  /**
   * Gets the normType of the kernel matrix
   * 
   * @return the normType
   */
  public int getNorm() {
    return normType;
  }

  /**
   * Sets the normType of the kernel matrix
   * 
   * @param normType
   *          The normType to set.
   */
  public void setNorm(int normType) {
    this.normType = normType;
  }

  /**
   * Computes the kernel for sets on two original sets from relations The
   * relation kernel matrix is computed and the set kernel is computed on it
   * 
   * @param val1
   *          Index of the bag in rel1
   * @param attrTo1
   *          Notation for the bag of this instance in rel1
   * @param val2
   *          Index of the bag in rel2
   * @param attrTo2
   *          Notation for the bag of this instance in rel2
   * @param rel1
   *          Relation of the first bag
   * @param rel2
   *          Relation of the second bag
   * @param norm
   *          True if we want to normalize the set kernel (by the Norm defined
   *          in class)
   * @param sameRel
   *          Let know if the two relations are exactly the same relation. This
   *          is true when we are computing the kernel matrix over a set of
   *          instances. It can be also true when the relations are the same but
   *          with different alignments.
   * @return The setKernel
   * @throws RelException
   */
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
	Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
	boolean sameRel)
	  throws RelException {
    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);
    int set1Size = indx1.length;
    int set2Size = indx2.length;
    // The matrix is filled before the emptiness check; with an empty set the loops do not run.
    EMatrix m = new EMatrix(set1Size,set2Size);

    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
	// The rel1 instance index is passed only when both relations are the same relation; otherwise
	// -1 is passed.
	int id1 = (sameRel) ? indx1[i] : -1;
	// R-conv kernel for relational instance between the bags i and j
	m.setElement(i, j, rConvKernel.relKernel(id1, indx2[j], rel1.instance(indx1[i]),
	    rel2));
      }
    }

    // Rule for empty sets: both empty gives 1.0 and one empty gives 0.0, and compute is never
    // reached.
    if (set1Size > 0 && set2Size > 0) {
      // Use the relational kernel to compute the set kernel
      double k = compute(m);
      if (!norm)
	return k;
      else
	switch (getNorm()) {
	  // Only type 1 normalizes here. Other types, including the default 2, return k as computed,
	  // and some subclasses read the type inside compute.
	  case 1: {
	    // The self-kernels go through the subclass override with normalization off, so there is no
	    // deeper recursion. This gives k / sqrt(k(A,A) * k(B,B)).
	    double div = Math.sqrt(computeSetKernel(val1, attrTo1, rel1, true)
		* computeSetKernel(val2, attrTo2, rel2, true));
	    // A divisor equal to 0 within tolerance leaves k unscaled.
	    if (!Utils.eq(div, 0))
	      k /= div;
	    break;
	  }
	}
      return k;
    }
    else if (set1Size == 0 && set2Size == 0) return 1.0;
    else return 0.0;
  }
  
  /**
   * Computes the kernel for sets on two sets from the same relation
   */
  protected double computeSetKernel(double val, Attribute attrTo,
      Relation rel, boolean sameRel) throws RelException {
    // The same bag is placed on both sides. Callers pass sameRel = true because both sides come
    // from one relation.
    return computeSetKernel(val, val, attrTo, attrTo, rel, rel, false, sameRel);
  }


  public void setRConvKernel(RConvKernel rConvKernel) throws RelException {
    this.rConvKernel = rConvKernel;
  }

  public RConvKernel getRConvKernel() {
    return rConvKernel;
  }

  /**
   * Sets the options
   * 
   * @param options
   *            the list of options as an array of strings
   * @exception Exception
   *                if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {
    // An absent -n keeps the current type. A value that is not an integer throws
    // NumberFormatException.
    String normString = Utils.getOption('n', options);
    if (normString.length() != 0)
      normType = Integer.parseInt(normString);
  }

  /**
   * Gets the current setting of the options
   * 
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    // Always exactly two entries, in the form that setOptions reads back.
    String[] options = new String[2];
    int current = 0;
    options[current++] = "-n";
    options[current++] = "" + normType;
    return options;
  }

  /**
   * Returns an enumeration describing the available options.
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector(1);

    fv.addElement(new Option(
	"\tSet normalization of the set kernel (default 2).", "n", 1, "-n <num>"));

    return fv.elements();
  }

  /**
   * Short description of the model
   * 
   * @return a description of the model as a String
   */
  public String toSummaryString() {
    StringBuffer text = new StringBuffer();
    text.append(getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++)
      if (ss[i] != null && ss[i].trim().length() != 0) {
	text.append(" ");
	text.append(ss[i]);
      }
    return text.toString();
  }

  /**
   * Used to print the kernel's options
   */
  @Override
  public String toString() {
    String s = "Set kernel: " + this.getClass().getName() + "\n";
    s += "Normalization type: " + normType + "\n";
    return s;
  }
  
}
