package weka.rl.core.distance;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/** 
 *  Class implementing the Tanimoto,or Jaccard set dissimilarity coefficient 
 *  of a set.<br/>
 *  Note that it can be a distance when comparing fixed-length vectors, 
 *  but it is not always a distance in the general case.
 */
public class Tanimoto extends IntersectionBasedDist
                               implements Reflexible, Symmetrizable { 

  /** to use the standard difference of the superclass instead of the tanimoto one */
  protected boolean standardDiff = false;

  /**
	   * Constructor.
	   */
  public Tanimoto() throws RelException {}

  /**
   * Computes (|A| + |B| - 2c) / (|A| + |B| - c) with c common elements. Sizes 3 and 2 with c = 2
   * give 1/3, and identical sets give 0. Two empty sets give 0/0, which is NaN.
   */
  public double compute(EMatrix m) throws RelException {

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    ArrayList ar = matrixMin(m, error);

    int common = ar.size();
    return ((double)(set1Size + set2Size - 2 * common)) 
                              / (set1Size + set2Size - common);
  }
  
  /**
	 * Computes the difference between the same attribute of two instances.
	 * 
	 * @param rel
	 *            the relation
	 * @param index
	 *            the index of the attribute
	 * @param inst1
	 *            an instance
	 * @param inst2
	 *            another instance
	 * @throws RelException
	 *             if there is a problem
	 * @return the computed difference
	 */
  public double difference(Relation rel, int index, Instance inst1, 
                    Instance inst2) throws RelException {
    double val1 = inst1.value(index);
    double val2 = inst2.value(index);
    
    // With -S, the superclass difference is used and the Tanimoto rules below are skipped.
    if (standardDiff)
      return super.difference(rel,index, inst1, inst2);

    // A missing value on both sides counts as equal (0). A missing value on one side counts as the
    // full difference (1).
    if (!Instance.isMissingValue(val1) && !Instance.isMissingValue(val2)) {
      // if it is a part of the primary key of this relation
      if (attrsMatrixPK.containsKey(rel.attribute(index).name())) {
        int keyIndex = rel.getKeyIndex(); 	  
        EMatrix em = (EMatrix)attrsMatrixPK.get(rel.attribute(index).name());
        
        // A numeric key looks up the matrix by the key's string form. Any other key type uses the
        // key's label.
        switch (rel.attribute(keyIndex).type()) {
        case Attribute.NUMERIC:
          return em.getElement("" + inst1.value(keyIndex), 
                                 "" + inst2.value(keyIndex));
        default:
          return em.getElement(inst1.stringValue(keyIndex),
                               inst2.stringValue(keyIndex));
        }
      }

      // if it is an attribute of a set variable 
      else if (attrsMatrixPKSet.containsKey(rel.attribute(index).name())) {
        EMatrix em = (EMatrix)attrsMatrixPKSet.get(rel.attribute(index).name());
        
        try {
          return attrMatrixDifference(em,
                                  rel.attribute(index).value((int)val1), rel.attribute(index).value((int)val2));
        } catch (Exception e) {
          // Only the message of the original exception is kept.
          throw new RelException(e.getMessage());
        }
      }

      // plain attribute
      else {
        switch (rel.attribute(index).type()) {
        case Attribute.NUMERIC:
          // Raw values are compared first, so equal values return 0 without dividing.
          if (val1 == val2)
            return 0.0;
          else {
            // Relative difference of the normalised values. 0.2 and 0.6 give 0.4/0.8 = 0.5.
            double v1 = norm.norm(rel, val1, index);
            double v2 = norm.norm(rel, val2, index); 
            return Math.abs(v1-v2)/(v1+v2);
          }
          
        case Attribute.NOMINAL: 
          if ((int)val1 == (int)val2) 
            return 0.0;
          else 
            return 1.0;
          
        default: return 0.0;
        }
      }
    }
    else 
      if (Instance.isMissingValue(val1) && Instance.isMissingValue(val2))
        return 0.0;
      else 
        return 1.0;
  
  }

   // _________________________________________________________________
  // Getters and setters
  // _________________________________________________________________   

  /**
   * Parses the options for this object. Valid options are: <p>
   *
   * -S <br>
   * To use the standard diference of the superclass.<p>
   *
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String [] options) 
    throws Exception {


    // Resets the flag when -S is absent, so each call fully determines it.
    if (Utils.getFlag('S', options))
      standardDiff = true;
    else 
      standardDiff = false;

    super.setOptions(options);
    
  }
  
 /**
   * Gets the current settings of the relational hypothesis
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String [] getOptions() {

    String [] options = super.getOptions();
    String [] optionsNew = new String [options.length+1];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    
    // An empty string fills the extra slot when -S is off, so the array is always one longer than
    // the superclass's.
    if (standardDiff)
      optionsNew[options.length] = "-S";
    else 
      optionsNew[options.length] = "";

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

    fv.addElement(new Option("\tTo get the standard difference.\n",
             "S", 0, "-S"));

    return fv.elements();
  }

  /**
   * Returns a string representation of the object.
   * @return a string represetnation of the object.
   */
  public String toString() {
    return super.toString() + "Difference Function" + standardDiff + "\n" + "==============\n";

  }
}
