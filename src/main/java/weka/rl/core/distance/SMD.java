package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/** 
 *  Class implementing the Minimal Match distance.<br/>
 *  
 *  dist(i, j) =   sum<sub>x<sub>i</sub> in Bag[i]</sub>
 *                 min<sub>y<sub>j</sub> in Bag[j]</sub>
 *                 d(x<sub>i</sub>,y<sub>j</sub>) +
 *                 sum<sub>x<sub>j</sub> in Bag[j]</sub>
 *                 min<sub>y<sub>i</sub> in Bag[i]</sub>
 *                 d(x<sub>j</sub>,y<sub>i</sub>).<br/>
 *  
 */
public class SMD extends RelFromMatrixComputable 
                      implements Reflexible, Symmetrizable {
  
  /** Default normalization type: average difference */
  public static final int NORMALIZATION_TYPE_DEFAULT = 0;

  /** Normalization type */
  protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;
  
  /**
	   * Constructor.
	   */
  public SMD() throws RelException {}
  
  /**
   * Adds each row's minimum and each column's minimum, then normalises. Example: [[1,3],[2,0]] has
   * row minima 1+0 and column minima 1+0, a sum of 2. Type 0 gives 2/4 = 0.5 and type 1 gives 1.0.
   */
  public double compute(EMatrix m) throws RelException {
    int set1Size = m.numRows();
    int set2Size = m.numColumns();
    double dst = 0.0;

    for (int i = 0; i < set1Size; i++) 
      dst += RelUtils.min(m.getRow(i));
    for (int j = 0; j < set2Size; j++) 
      dst += RelUtils.min(m.getColumn(j));

    // Type 0 averages over all elements of both sets, type 1 halves the sum, and any other value
    // keeps the raw sum. Under type 0, two empty sets give 0.0/0, which is NaN.
    switch (normalizationType) {
    case NORMALIZATION_TYPE_DEFAULT: 
      dst = dst / (set1Size + set2Size);
      break;
    case 1: 
      dst = dst / 2.0;
      break;
    default: break;
    }

    return dst;
  }

  // _______________________________________________________________________
  // Setters / getters
  // _______________________________________________________________________

  /**
   *  Parses the options for this object. Valid options are: <p>
   *
   *  -n num <br>
   *  Set the normalization type.<p>
   *
   *  @param options the list of options as an array of strings
   *  @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {
    String normalizeString;

    // Utils.getOption removes "-n" and its value from the array, so the superclass never sees it.
    // An absent option leaves the current type unchanged.
    normalizeString = Utils.getOption('n', options);
    if (normalizeString.length() != 0) {
      normalizationType = Integer.parseInt(normalizeString);
    } 

    super.setOptions(options);
    
  }

  /**
   * Gets the current settings of the relational hypothesis
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    // Appends "-n" so that the output can be passed back to setOptions.
    String [] options = super.getOptions();
    String [] optionsNew = new String [options.length+2];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = "-n";
    optionsNew[options.length+1] = ""+normalizationType;

    return optionsNew;
  }

  /**
   * Returns an enumeration describing the options for this constructor.
   *
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();

    while (e.hasMoreElements()) {       
	  Option o = (Option) e.nextElement();
	  fv.addElement(o);
	}

    fv.addElement(new Option("\tNormalization type.\n",
			     "n", 1, "-n <num>"));

    return fv.elements();
  }

  /**
   * Returns a string representation of the object.
   *
   * @return a string represetnation of the object.
   */
  public String toString() {
    String s;

    s = super.toString();

    s += "Normalization type: " + normalizationType + "\n";
    s += "==============\n";

    return s;
  }
}
