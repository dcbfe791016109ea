package weka.rl.core.kernel.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Abstract class for list kernels. List kernel is a funtion 
 * computed over two vector lists (vector sequences).
 * 
 * This class only provides capability to compute normalized
 * kernel. It does not provide a generic function to compute
 * kernel for a pair of vector lists. This should be done 
 * by child classes, depending on the character of list kernel
 * implemented by child class.
 *   
 * All subclasses must provide the function to compute
 * kernel for a pair of vector lists defined by a matrix of
 * elementary kernel values.
 * 
 */
public abstract class ListKernel 
  implements Serializable, OptionHandler, Summarizable, ComputableFromMatrix {

  /** 
   * The default normalization type
   */
  public static final int NORM_TYPE_DEFAULT = 1;
    
  
  /** The normalization type */
  protected int normType = NORM_TYPE_DEFAULT;
  
  /**
   * Returns the normalization type of the list
   * kernel.
   * 
   * @return the normalization type
   */
  public int getNorm() {
    
    return normType;
  }
  
  /**
   * Sets the normalization type of the list
   * kernel.
   * 
   * @param normType the normalization type
   */
  public void setNorm(int normType) {
    
    // The value is not checked here. The subclasses that read it decide what each number means.
    this.normType = normType;
  }
  
  /**
   * Computes the normalized list kernel.
   * 
   * @param m1 the matrix defining the pair of lists
   * @param m2 the matrix defining the first list
   * @param m3 the matrix defining the second list
   * @return the normalized list kernel
   * @throws RelException if can't compute the kernel
   */
  public double computeNormalized(EMatrix m1, EMatrix m2, EMatrix m3) 
  throws RelException {
    
    // This computes k(a,b)/sqrt(k(a,a)*k(b,b)); for 2, 4 and 1 the result is 2/2 = 1. When the
    // divisor equals 0 within Weka's tolerance, the value is returned unnormalized.
    double k = compute(m1);
    double div = Math.sqrt(compute(m2)*compute(m3));
    if (!Utils.eq(div, 0)) {
      k /= div;
    }
    return k;
  }
  
  /**
   * Computes the list kernel for two sequences of characters.
   * Strings must consist of the same elements (char).
   * 
   * @param s1 the first sequence of characters
   * @param s2 the second sequence of characters
   * @return list kernel for a pair of character sequences
   * @throws RelException if can't compute the kernel
   */
  public double computeFromSequencesOfChars(String s1, 
      String s2) 
  throws RelException {
	  
    // Both strings must be non-null, because length() is called on them.
    int s1L = s1.length();
    int s2L = s2.length();
    
    // This builds 0-1 exact character match matrices for the cross pair and for each string
    // against itself, and then normalizes. Character comparison is case sensitive.
    if (s1L > 0 && s2L > 0) {
      
      // create matrix defining elementary kernel 
      // for a pair of vectors 
      EMatrix kMatrix = new EMatrix(s1L, s2L);
      EMatrix m1 = new EMatrix(s1L, s1L);
      EMatrix m2 = new EMatrix(s2L, s2L);
      
      for (int i = 0; i < s1.length(); i++) {
      	for (int j = 0; j < s2.length(); j++) {
    		double k = (s1.charAt(i) == s2.charAt(j))?1:0;
    		kMatrix.setElement(i, j, k);
    	}
      }
      
      for (int i = 0; i < s1.length(); i++) {
      	for (int j = 0; j < s1.length(); j++) {
    		double k = (s1.charAt(i) == s1.charAt(j))?1:0;
    		m1.setElement(i, j, k);
    	}
      }
      
      for (int i = 0; i < s2.length(); i++) {
      	for (int j = 0; j < s2.length(); j++) {
    		double k = (s2.charAt(i) == s2.charAt(j))?1:0;
    		m2.setElement(i, j, k);
    	}
      }
      return computeNormalized(kMatrix, m1, m2);
      
    } else if (s1L == 0 && s2L == 0) {
      // Two empty strings give 1. Exactly one empty string gives 0.
      return 1; 
    } else {
      return 0;
    } 
  }

  /**
   * Sets the types of the list kernel based on the options
   * supplied in the <code>options</code> array.  
   *
   * @param options the array defining options
   * @throws Exception if can't set list kernel type
   */ 
  public void setOptions(String[] options) 
  throws Exception {
    
    // An empty result means -n was absent, and the current type is kept. A non-integer value
    // throws NumberFormatException.
    String normString = Utils.getOption('n', options);
    if (normString.length() != 0) {
      normType = Integer.parseInt(normString);      
    }
  } 
  
  /**
   * Gets the options of the list kernel
   * 
   * @return the options
   */
  public String[] getOptions() {
    
    // The array always has exactly two entries. Subclasses append their own entries after these.
    String[] options = new String[2]; 
    int current = 0;
    
    options[current++] = "-n";
    options[current++] = ""+normType;
    
    return options;
  }
  
  /**
   * Lists available options of this list kernel.
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    
    FastVector fv;
    
    fv = new FastVector(1);
    fv.addElement(
        new Option(
            "\tSet normalization of the list kernel (default 1).",
            "n", 
            1, 
        "-n <num>"));
    return fv.elements();
  }
  
  /** 
   * Returns the string summary of the list kernel
   * 
   * @return summary string
   */
  public String toSummaryString() {
    
    StringBuffer text = new StringBuffer();
    
    text.append(this.getClass().getName());
    String[] ss = this.getOptions();
    for (int i = 0; i < ss.length; i++) {
      // Null and blank entries are skipped, because subclasses may pad their option arrays with
      // empty strings to keep a fixed length.
      if (ss[i] != null && ss[i].trim().length() != 0) {
        text.append(" ");
        text.append(ss[i]);
      }
    }
    
    return text.toString();
  }
  
  /**
   * Returns string describing this list kernel
   * @return a description of the list kernel as a string
   */
  public String toString() {
    
    String s = "List kernel: "+this.getClass().getName()+"\n";
    s += "Normalization type: "+normType+"\n";
    return s;
  }
}
