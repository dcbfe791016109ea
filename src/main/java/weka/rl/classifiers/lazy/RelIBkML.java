package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.metrics.AbstractMetricLearning;
import weka.rl.metrics.ILearnable;

/**
 *  <!-- globalinfo-start --> Relational K Nearest Neighbours classifier with
 * metric learning as a preprocessing step. <BR>
 * <!-- globalinfo-end -->
 * 
 * <!-- options-start --> Valid options are:
 * </p>
 * 
 * <pre>
 * -K &lt;number of neighbors&gt;
 *  Number of nearest neighbours (k) used in classification.
 *  (Default = 1)
 * </pre>
 * 
 * <pre>
 * -W &lt;window size&gt;
 *  Maximum number of training instances maintained.
 *  Training instances are dropped FIFO. (Default = no window)
 * </pre>
 * 
 * <pre>
 * -E
 *  Minimise mean squared error rather than mean absolute
 *  error when using -X option with numeric prediction.
 * </pre>
 * 
 * <pre>
 *  -I
 *  Weight neighbours by the inverse of their distance
 *  (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 *  -F
 *  Weight neighbours by 1 - their distance
 *  (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 *  -X
 *  Select the number of nearest neighbours between 1
 *  and the k value specified using hold-one-out evaluation
 *  on the training data (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 *  -D 
 *  If set, classifier is run in debug mode and
 *  may output additional info to the console
 * </pre>
 * 
 * <pre>
 *  -metric string
 *  Learning method. (default weka.rl.metrics.Xing)
 * </pre>
 * 
 * <pre>
 *  -select &lt;number&gt;
 *  How many attributes to select. (default keep all attributes)
 * </pre>
 * 
 * <!-- options-end -->
 */
public class RelIBkML extends RelIBk implements ILearnable{
	
	/**
	 * Set only by -select with a number, which is then kept in select.
	 */
	protected boolean doSelection = false;
	/** The number of attributes to select from the ML matrix  -- all in other props have 0 value eg M_21 = 0 == no direct selection possible*/
	protected int select;
	/** ML module */
	protected AbstractMetricLearning metric = new weka.rl.metrics.Xing();
	/**
	 * Default construction.
	 * 
	 * @throws RelException
	 */
	public RelIBkML() throws RelException {
		super();
	}
	
	/**
	 * Generates the classifier.
	 * 
	 * @param instances
	 *            set of instances serving as training data
	 * @exception Exception
	 *                if the classifier has not been generated successfully
	 */
	public void buildClassifier(Instances instances) throws Exception {
		if (!(instances instanceof Relation))
			throw new Exception(
					"Argument to \"buildClassifier\" method is not of \"Relation\" type");

		// remove instances with missing class
		if (instances.classIndex() < 0)
			throw new Exception("No class attribute assigned to instances");
		m_NumClasses = instances.numClasses();
		m_ClassType = instances.classAttribute().type();
		rel = (Relation) instances;
		// Rows with a missing class are removed from the stored relation itself, before learning.
		rel.deleteWithMissingClass();

		RelSchema relSchema = rel.getRelSchema();
		// just in case
		relDist.setRelSchema(relSchema);
		// relDist is registered with the schema through setMissingDist before the metric is
		// learned.
		relSchema.setMissingDist(relDist);
		

		// metric is Xing unless -metric gave another. Learning uses the relation after
		// missing-class rows are gone.
		metric.learn(rel);
		// Only the first weight column is passed to RelUtils.setZero with select. The result
		// replaces the weights applied to the relation.
		if (doSelection) {
			// keep only the selected attributes of the first weight column
			EMatrix em = new EMatrix(
					RelUtils.setZero(metric.getWeights().getColumn(0), select));
			this.metric.setWeightsToRel(em);
		}
		// Cleared because the training data and weights have changed since any earlier choice of
		// k.
		m_kNNValid = false;

	}
	/**
	 *  
	 * -metric string
	 * Learning method. (default weka.rl.metrics.Xing) 
	 * <pre>
	 * -select 
	 * Number of attributes to select 
         * </pre>
	 * 
	 * Parses a given list of options.
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @exception Exception
	 *                if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// PLEASE NOTE: THIS STRING WILL BE MODIFIED BELOW

		String metricMethod = Utils.getOption("metric", options);
		// clean up options of backslashes before quotes
		metricMethod = Utils.unbackQuoteChars(metricMethod);
		// The value arrives in the quoted, backquoted form that getOptions writes.
		metricMethod = RelUtils.removeQuotes(metricMethod);
		// An empty -metric keeps whichever metric is already set.
		if (metricMethod.length() != 0) {
			HashMap hm = RelUtils.nameOptions(metricMethod);
			metric = (AbstractMetricLearning) RelUtils.forName(
					AbstractMetricLearning.class, (String) hm.get("name"),
					(String[]) hm.get("options"));
		}
		String selectString = Utils.getOption("select", options);
		// "all" or an absent -select leaves doSelection as it was. A number turns selection on.
		if (selectString.length() != 0 
				&& !selectString.equals("all")) {
			// A non-numeric value throws NumberFormatException.
			select = Integer.parseInt(selectString);
			doSelection = true;
		}

		// -metric and -select are consumed first, so the superclass never sees them.
		super.setOptions(options);
	}

	public String[] getOptions() {
		String[] superOptions = super.getOptions();

		// Four slots reserve room for the -metric pair and an optional -select pair. Own options
		// come first, and unused slots are padded with empty strings at the end.
		String[] options = new String[superOptions.length + 4  ];
		int current = 0;

		options[current++] = "-metric";
		// Quoted and backquoted so the metric and its options stay a single option.
		options[current++] = "\"" + Utils.backQuoteChars(metric.toSummaryString()) + "\"";
		if ( doSelection) {
			options[current++] = "-select";
			options[current++] = "" + select;
		}

		// Add options from superclass.
		System.arraycopy(superOptions, 0, options, current, superOptions.length);

		while (superOptions.length + current < options.length) {
			options[superOptions.length + current++] = "";
		}
		return options;
	}

	/**
	 * Returns an enumeration describing the available options Valid options are:
	 * <p>
	 * 
	 * -metric string <br>
	 * Learning method. (default weka.rl.metrics.Xing)
	 * <p>
	 * -select number <br>
	 * How many attributes to select. (default keep all attributes)
	 * <p>
	 * 
	 * @return an enumeration of all the available options.
	 * 
	 */
	public Enumeration listOptions() {
		FastVector fv = new FastVector();
		Enumeration e = super.listOptions();
		while (e.hasMoreElements()) {
			fv.addElement(e.nextElement());
		}

		fv.addElement(new Option(
				"\tLearning method. (default weka.rl.metrics.Xing)\n",
				"-metric", 1, "-metric \"class name\""));
		
		fv.addElement(new Option(
				"\tHow many attributes to select. (default keep all attributes)\n",
				"-select", 1, "-select <number>"));		

		return fv.elements();
	}

	/**
	 * Gives a description of the method
	 * 
	 * @return String
	 */
	public String toString() {

		String s = "RelIBk with metric learning: \n";
		s = s + "Metric learning method: \"" + metric.getClass().getName() + "\"\n";
		s = s + "Perform attribute selection: " + doSelection +"\n";

		if (doSelection)
			s = s + "Attributes to select: \"" + select + "\"\n";
		s = s + super.toString();

		return s;
	}

	/**
	 * Main method for testing this class.
	 * 
	 * @param args
	 *            the options
	 */
	public static void main(String[] args) {
		try {
			System.out.println(RelEvaluation.evaluateModel(new RelIBkML(),
					args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
