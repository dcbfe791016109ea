package weka.rl.core.distance;

import weka.core.Attribute;
import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 *  Class implementing the Minimal Match distance, but for numeric attributes
 * warrants the distance to be between 0 and 1.
 */
public class SMDNorm extends SMD {

  /**
	 * Constructor.
	 */
  public SMDNorm() throws RelException {}

  /**
	 * Gets the differece between the values of two instances for a particular
	 * attribute in the range [0,1].
	 * 
	 * @param rel
	 *            the relation
	 * @param index
	 *            the index of the attribute
	 * @param inst1
	 *            the first instance
	 * @param inst2
	 *            the second instance
	 * @throws RelException
	 *             if there is a problem
	 * @return the computed difference
	 */
  public double difference(Relation rel, int index, Instance inst1, 
                    Instance inst2) 
    throws RelException {

    // A missing value on both sides counts as equal (0). A missing value on one side counts as the
    // full difference (1).
    double val1 = inst1.value(index);
    double val2 = inst2.value(index);
    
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
        
        // Nominal attributes differ by 0 or 1. Other types contribute nothing.
        switch (rel.attribute(index).type()) {
        case Attribute.NUMERIC:
          // Checked first so that two zeros return 0 instead of 0/0.
          if (val1 == val2)
            return 0.0;
          // The difference is taken relative to the sum. Values 2 and 6 give |-4/8| = 0.5. For
          // non-negative values the result stays within [0,1].
          return Math.abs((val1 - val2)/(val1+val2));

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
}
