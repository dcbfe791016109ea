package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * A relational distance that combines the differences of the attributes
 * and the distances of the linked sets into one value by a weighted
 * Minkowski combination.
 * <p>
 * The weights of a relation are the learned ones given by setWeights (method 1: a
 * column over the used attributes then the links; method 2: a full matrix,
 * sqrt(v'Wv)), else the weights of the schema (one per attribute, then
 * children, then parents), else 1.
 */
public abstract class DistCombination extends RelDistance {

  /** Learned weights: 1 diagonal (a column), 2 full matrix */
  protected int method = 1;

  /** The exponent of the Minkowski combination */
  protected double minkowski = 2;

  /** Whether the combination is divided by the sum of the weights */
  protected boolean normVector = false;

  /** Relation name -> learned weights */
  protected HashMap learnedWeights = new HashMap();

  /**
   * Constructor.
   */
  public DistCombination() throws RelException {
  }

  /**
   * Constructor.
   */
  public DistCombination(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  /**
   * Constructor.
   */
  public DistCombination(RelSchema relSchema, boolean normalizeNums) throws RelException {
    super(relSchema, normalizeNums);
  }

  /**
   * Sets the kind of the learned weights.
   * @param method 1 for a column of weights, 2 for a full matrix
   * @param normVector whether the combination is divided by the sum of the weights
   */
  public void setMethod(int method, boolean normVector) {
    this.method = method;
    this.normVector = normVector;
  }

  /**
   * Sets the learned weights for a relation.
   * @param rel the relation
   * @param weights the weights over the used attributes then the links
   */
  public void setWeights(Relation rel, EMatrix weights) {
    learnedWeights.put(rel.relationName(), weights);
  }

  /**
   * Combines the values of the used attributes (in order) and then of the
   * links into one distance.
   * @param values the attribute differences then the link distances
   * @param rel the relation of the instances
   */
  public double combineValues(double[] values, Relation rel) throws RelException {
    EMatrix learned = (EMatrix)learnedWeights.get(rel.relationName());
    if (learned != null && method == 2) {
      EMatrix v = new EMatrix(values);
      double d = v.transpose().multiply(learned).multiply(v).getElement(0, 0);
      return Math.sqrt(Math.max(d, 0) / (normVector ? learned.sum() : 1));
    }

    double[] w = new double[values.length];
    if (learned != null) {
      for (int i = 0; i < w.length; i++)
        w[i] = i < learned.numRows() ? learned.getElement(i, 0) : 1;
    } else if (rel.getWeights() != null) {
      double[] schemaW = rel.getWeights();
      int k = 0;
      for (int i = 0; i < rel.numAttributes(); i++)
        if (k < w.length && !rel.isForeignKey(rel.attribute(i)) && i != rel.classIndex()
            && !rel.isKey(rel.attribute(i)))
          w[k++] = schemaW[i];
      for (int i = rel.numAttributes(); k < w.length && i < schemaW.length; i++)
        w[k++] = schemaW[i];
    } else {
      java.util.Arrays.fill(w, 1);
    }

    double sum = 0, sumW = 0;
    for (int i = 0; i < values.length; i++) {
      sum += w[i] * Math.pow(Math.abs(values[i]), minkowski);
      sumW += w[i];
    }
    if (normVector && sumW != 0)
      sum /= sumW;
    return Math.pow(sum, 1.0 / minkowski);
  }

  /**
   * The difference at an attribute of rel; a position past its attributes is a child link (the
   * learners' link weights), whose difference is the distance of the two linked sets.
   */
  public double difference(Relation rel, int index, Instance first, Instance second) throws RelException {
    if (index < rel.numAttributes())
      return super.difference(rel, index, first, second);
    Relation child = rel.childrenAt(index - rel.numAttributes());
    Attribute to = child.attribute(rel.childLinkAt(index - rel.numAttributes()).getToAttrName());
    return distanceSet(child, child, to, to, first.value(rel.getKeyIndex()), second.value(rel.getKeyIndex()));
  }

  /**
   * Parses the options: -G divides the combination by the sum of the
   * weights; the rest go to RelDistance.
   */
  public void setOptions(String[] options) throws Exception {
    normVector = Utils.getFlag('G', options);
    super.setOptions(options);
  }

  public String[] getOptions() {
    String[] options = super.getOptions();
    String[] optionsNew = new String[options.length + 1];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = normVector ? "-G" : "";
    return optionsNew;
  }

  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    while (e.hasMoreElements())
      fv.addElement(e.nextElement());
    fv.addElement(new Option("\tDivide the combination by the sum of the weights.",
        "G", 0, "-G"));
    return fv.elements();
  }
}
