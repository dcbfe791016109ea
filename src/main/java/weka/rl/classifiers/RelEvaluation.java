package weka.rl.classifiers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * Evaluation of classifiers on relational data: Weka's Evaluation with a cross-validation whose
 * folds stay Relations, and the command-line evaluation that every classifier's main prints.
 */
public class RelEvaluation extends Evaluation {

	/**
	 * @param data the relation whose class attribute and priors the evaluation takes
	 * @throws Exception if the class is not defined
	 */
	public RelEvaluation(Relation data) throws Exception {
		super(data);
	}

	/**
	 * Cross-validates a copy of the classifier per fold. Weka's own copies the data into plain
	 * Instances, which a Relation refuses; here the shuffled copy and its folds are Relations,
	 * each fold with a schema of its own.
	 * 
	 * @param classifier the classifier to copy and build on each fold
	 * @param data the data
	 * @param numFolds the number of folds
	 * @param random shuffles the data and each fold's training set
	 * @param withNewRelSchema whether the shuffled copy of data gets a schema of its own (else it
	 *            shares data's)
	 * @throws Exception if a classifier could not be built or evaluated
	 */
	public void crossValidateModel(Classifier classifier, Relation data, int numFolds,
			Random random, boolean withNewRelSchema) throws Exception {
		data = new Relation(data, withNewRelSchema);
		data.randomize(random);
		if (data.classAttribute().isNominal())
			data.stratify(numFolds);
		for (int i = 0; i < numFolds; i++) {
			Relation train = (Relation) data.trainCV(numFolds, i, random);
			setPriors(train);
			Classifier copiedClassifier = Classifier.makeCopy(classifier);
			copiedClassifier.buildClassifier(train);
			evaluateModel(copiedClassifier, data.testCV(numFolds, i));
		}
		m_NumFolds = numFolds;
	}

	/**
	 * Evaluates a classifier from the command line: -t &lt;training MTARFF&gt; (required; its root
	 * relation has the class), -T &lt;test MTARFF&gt;, -x folds (default 10), -s seed (default 1),
	 * -h (help); the other options go to the classifier.
	 * 
	 * @return the model built on all the training data, then the cross-validation (or test set)
	 *         summary, and for a nominal class the per-class details and the confusion matrix; with
	 *         -h the options
	 * @throws Exception if the options are wrong or the evaluation fails
	 */
	public static String evaluateModel(Classifier classifier, String[] options) throws Exception {
		if (Utils.getFlag('h', options))
			return makeOptionString(classifier);
		String trainFileName = Utils.getOption('t', options);
		if (trainFileName.length() == 0)
			throw new Exception("No training file given." + makeOptionString(classifier));
		String testFileName = Utils.getOption('T', options);
		String foldsString = Utils.getOption('x', options);
		int folds = (foldsString.length() != 0) ? Integer.parseInt(foldsString) : 10;
		String seedString = Utils.getOption('s', options);
		int seed = (seedString.length() != 0) ? Integer.parseInt(seedString) : 1;
		classifier.setOptions(options);
		Utils.checkForRemainingOptions(options);

		Relation train = new RelSchema(new BufferedReader(new FileReader(trainFileName)))
				.getRootRel();
		// the unbuilt classifier, copied for each fold
		Classifier template = Classifier.makeCopy(classifier);
		RelEvaluation eval = new RelEvaluation(train);
		String title;
		if (testFileName.length() != 0) {
			Relation test = new RelSchema(new BufferedReader(new FileReader(testFileName)))
					.getRootRel();
			classifier.buildClassifier(train);
			eval.evaluateModel(classifier, test);
			title = "=== Error on test data ===\n";
		} else {
			eval.crossValidateModel(template, train, folds, new Random(seed), false);
			classifier.buildClassifier(train);
			title = train.classAttribute().isNominal() ? "=== Stratified cross-validation ===\n"
					: "=== Cross-validation ===\n";
		}

		StringBuffer text = new StringBuffer();
		text.append("\n=== Classifier model (full training set) ===\n\n");
		text.append(classifier.toString() + "\n");
		text.append("\n" + eval.toSummaryString(title, false));
		if (train.classAttribute().isNominal()) {
			text.append("\n\n" + eval.toClassDetailsString());
			text.append("\n\n" + eval.toMatrixString());
		}
		return text.toString();
	}

	/**
	 * The general options and the classifier's.
	 */
	protected static String makeOptionString(Classifier classifier) {
		StringBuffer text = new StringBuffer("\n\nGeneral options:\n\n");
		text.append("-h\n\tOutput help information.\n");
		text.append("-t <name of training file>\n"
				+ "\tSets training file (MTARFF; its root relation has the class).\n");
		text.append("-T <name of test file>\n\tSets test file (MTARFF). If missing, a\n"
				+ "\tcross-validation is performed on the training data.\n");
		text.append("-x <number of folds>\n\tSets number of folds for cross-validation\n"
				+ "\t(default: 10).\n");
		text.append("-s <random number seed>\n\tSets random number seed for cross-validation\n"
				+ "\t(default: 1).\n");
		text.append("\nOptions specific to " + classifier.getClass().getName() + ":\n\n");
		Enumeration e = classifier.listOptions();
		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			text.append(o.synopsis() + "\n" + o.description() + "\n");
		}
		return text.toString();
	}
}
