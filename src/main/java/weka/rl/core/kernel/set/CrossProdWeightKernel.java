package weka.rl.core.kernel.set;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Class computing cross-product kernel between two sets 
 * (sum over all element pairs) with a configurable 
 * weighting type option.
 * 
 */
public class CrossProdWeightKernel 
    extends SetKernel {
  
  /** The type of weighting */
  protected int weighting = 0;
  
  /**
   * Computes kernel value for a set defined by the element kernel 
   * matrix (all vector pairs match kernel).
   * 
   * @param m the element kernel matrix
   * @return the sets kernel value
   * @throws RelException if can't compute the kernel
   */
  public double compute(EMatrix m) 
  throws RelException {
    
    // The result is the plain sum over all element pairs, whatever normalization type is set.
    int set1Size = m.numRows();
    int set2Size = m.numColumns();
    double k = 0;
    
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        k += m.getElement(i, j);
      }
    }
    
    return k;
  }
  
  /**
   * Sets the kernel options
   * 
   * @param options the options
   */
  public void setOptions(String[] options) 
    throws Exception {
    
    String weightName = Utils.getOption('W', options);
    
    if (weightName.length() != 0) {
      // The value must be 0 or 1. A non-integer value throws NumberFormatException.
      weighting = Integer.parseInt(weightName);
      
      if ((weighting != 0) && 
          (weighting != 1)) {
        throw new Exception("Wrong type of weighting (-W <0|1>)");
      }
    }
    else {
      // When -W is absent the weighting is reset to 0 rather than kept.
      weighting = 0; 
    }
    
    // The superclass reads the remaining options (-n).
    super.setOptions(options);
  }
  
  /**
   * Returns the kernel options
   * 
   * @return the kernel options
   */
  public String[] getOptions() {
    
    int current = 0;
    
    String [] options = super.getOptions();
    // This appends -W and its value after the superclass options.
    String[] newOptions = new String [options.length+2];
    System.arraycopy(options, 0, newOptions, 0, options.length);
    current = options.length;
    
    newOptions[current++] = "-W";
    newOptions[current++] = ""+weighting;
    
    return newOptions;
  }
  
  /**
   * Returns enumeration of all available options
   * 
   * @return all available options 
   */
  public Enumeration listOptions() {
    
    FastVector fv = new FastVector(1);

    // The superclass options are listed first, followed by -W.
    for (Enumeration e = super.listOptions(); e.hasMoreElements();) {
      Option o = (Option)e.nextElement();
      fv.addElement(o);
    }
    fv.addElement(new Option("\tWeighting type: 0-Gaussian kernel, 1-inverse" +
        " of squared distance n\""+
        "(default 0-Gaussian kernel)", "W", 1, "-W <0|1>"));
    
    return fv.elements();
  } 
}
