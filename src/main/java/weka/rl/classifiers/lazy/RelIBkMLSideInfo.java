package weka.rl.classifiers.lazy;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.metrics.AbstractMetricLearningSSL;

/**
 *  <!-- globalinfo-start --> Relational K Nearest Neighbours classifier with
 * metric learning from side information as a preprocessing step. <BR>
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
 *  -R [percentage]
 *  Specifies percentage of instances in the original
 *  realtion to select. Value "all" means we
                 use all training labels 
 * </pre>
 * 
 * <pre>
 *  -S seed
 *  Specifies the seed parameter. Defaults is 1.
 * </pre>
 * 
 * <pre>
 *  -onlypos
 *  Generate only positive constraints. 
 * </pre>
 * 
 * 
 * <!-- options-end -->
 */
public class RelIBkMLSideInfo extends RelIBkML{
	
	/**
	 * Percentage of instances to include in the original relation
	 */
	protected int percentage = 50;
	/** only generate positive constraints */
	protected boolean onlypos = false;
	
	/**
	 * True only after -R all. The percentage is then not passed to SideInfoManager.
	 */
	protected boolean useAllLabelInfo = false;
	
	/**
	 * Default seed, used when -S is not given. setOptions passes it to RelUtils.setSeed.
	 */
	protected int seed = 1; //default
	
	/**
	 * Default construction. 
	 * @throws Exception
	 */
	public RelIBkMLSideInfo() throws Exception {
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
		try {
			m_NumClasses = instances.numClasses();
			m_ClassType = instances.classAttribute().type();
		} catch (Exception e) {
			// Any failure reading the class information is rethrown as an Error, not an Exception.
			throw new Error("This should never be reached");
		}
		rel = (Relation) instances;
		rel.deleteWithMissingClass();
		
		RelSchema relSchema = rel.getRelSchema();
		// just in case
		relDist.setRelSchema(relSchema);
		relSchema.setMissingDist(relDist);
		// Options for SideInfoManager: -R with "all" or the percentage, plus -onlypos when set.
		// For example, percentage 50 without onlypos gives {"-R", "50"}.
		String[] options = new String[2+((onlypos)?1:0)];
		options[0] = "-R";
		if (useAllLabelInfo)
			options[1] = "all";
		else
			options[1] = ""+percentage;		
		if (onlypos) options[2] = "-onlypos";
			

		// metric must be an AbstractMetricLearningSSL, since the learning call below casts it. Any
		// other metric type fails there with ClassCastException.
		SideInfoManager sim = new SideInfoManager(null, rel, options);
		// learn!
		((AbstractMetricLearningSSL)metric).learn(rel, sim);
		// Read back from the schema after learning, so classification uses whatever distance is
		// registered for rel at this point.
		relDist = rel.getRelSchema().getDist(rel);
		// Cleared because the training data and distance have changed since any earlier choice of
		// k.
		m_kNNValid = false;

	}
	
	/**
	 * the percentage parameter -- how many labels will be employed in the construction
	 * of side info. Parameter "-R" 
	 * seed
	 * --onlypos
	 * plus the abstract ML stuff
	 * @param options
	 * @throws Exception
	 */
	public void setOptions(String[] options) throws Exception {

		// "all" switches to using all labels, and a number must lie in 1..100. A number does not
		// clear an earlier "all".
		String percent = Utils.getOption('R', options);
		if (percent.length() !=0) {
			if (percent.equals("all")){

				useAllLabelInfo = true;
			} else{
				percentage = Integer.parseInt(percent);
				if ((percentage <= 0) || (percentage > 100))
					throw new Exception("The precentage parameter is not in (0,100]");
			}
		}

		String seedString = Utils.getOption('S', options);
		if (seedString.length() !=0)
			seed = Integer.parseInt(seedString);
		
		// Runs on every setOptions, with or without -S, so RelUtils is re-seeded each time options
		// are parsed.
		RelUtils.setSeed(seed);
		
		// getFlag returns false when the flag is absent, so -onlypos must be repeated on every
		// call.
		onlypos = Utils.getFlag("onlypos", options);
		
		// -R, -S and -onlypos are consumed here, so the superclass never sees them.
		super.setOptions(options);

	}

	public String [] getOptions() {
		String[] superOptions = super.getOptions();
		// Five slots: the -R pair, the -S pair and an optional -onlypos. Any unused slot is filled
		// with an empty string.
		String[] options = new String[superOptions.length+5];
		System.arraycopy(superOptions, 0, options, 0, superOptions.length);
		int current = superOptions.length;
		if (useAllLabelInfo) {
			options[current++] ="-R";
			options[current++] ="all";	
		}else {
			options[current++] ="-R";
			options[current++] = ""+percentage;
		}
		options[current++] = "-S";
		options[current++] = ""+seed;
		
		if (onlypos) options[current++] = "-onlypos";
		
		while (current < options.length)
			options[current++] = "";
		
		return options;
	}
	

	/**
	 * 
  * -R [percentage]
  * Specifies percentage of instances in the original
  * realtion to select. ("all" if we use all labels available)
  * default 50
  * <p>
  * -S seed
  * <p>
  * -onlypos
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
			"\tSpecifies percentage of instances in the original realtion to be involved in side-info. (default 100 - do not select instances)\n",
				"R", 1, "-R <percentage | \"all\">"));
		fv.addElement(new Option(
			"\tSpecifies the seed parameter. (default 1)\n",
				"S", 1, "-S <seed>"));
		fv.addElement(new Option(
				"\tGenerate only positive constraints.\n",
					"onlypos", 0, "-onlypos"));
    
    return fv.elements();
  }
  
	/**
	 *  Gives a description of the method
	 * 
	 * @return	String
	 */
	public String toString() {

		String s = "RelIBk with metric learning with side information: \n";
		s = s + "Percentage: " + percentage + "\n";
		s = s + "Only positive constraints: " + onlypos + "\n";
		s = s + "Use all lable info: "+useAllLabelInfo + "\n";
		s = s + "Seed: " + seed + "\n";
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
			System.out.println(RelEvaluation.evaluateModel(new RelIBkMLSideInfo(),
					args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
