package weka.rl.classifiers;

/**
 * A classifier of relational (multi-table) examples.
 */
public interface RelClassifier {

  /**
   * @return a short description of the classifier and its settings
   */
  String toSummaryString();
}
