package weka.rl.core.distance;

import weka.core.Attribute;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * A distance between two sets computed from the matrix of the distances
 * between their elements.
 */
public abstract class RelFromMatrixComputable extends DistCombination
    implements ComputableFromMatrix {

  /**
   * Constructor.
   */
  public RelFromMatrixComputable() throws RelException {
  }

  /**
   * Constructor.
   */
  public RelFromMatrixComputable(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  /**
   * Constructor.
   */
  public RelFromMatrixComputable(RelSchema relSchema, boolean normalizeNums) throws RelException {
    super(relSchema, normalizeNums);
  }

  /**
   * The distance between the set of rel1's instances whose attrTo1 is val1
   * and the set of rel2's instances whose attrTo2 is val2: 0 if both are
   * empty, 1 if one is, else compute of the matrix of their distances.
   */
  public double distanceSet(Relation rel1, Relation rel2, Attribute attrTo1, Attribute attrTo2,
      double val1, double val2) throws RelException {
    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);

    if (indx1.length == 0 && indx2.length == 0)
      return 0;
    if (indx1.length == 0 || indx2.length == 0)
      return 1;

    EMatrix m = new EMatrix(indx1.length, indx2.length);
    for (int i = 0; i < indx1.length; i++)
      for (int j = 0; j < indx2.length; j++)
        m.setElement(i, j, this.distance(rel1.instance(indx1[i]), rel2.instance(indx2[j])));
    return this.compute(m);
  }

  /**
   * Computes the distance of two sets from the matrix of their elements' distances.
   */
  public abstract double compute(EMatrix m) throws RelException;
}
