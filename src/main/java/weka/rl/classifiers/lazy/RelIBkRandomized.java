package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 *  <!-- globalinfo-start -->
 ** Relational K Nearest Neighbours classifier with random to select subset of training
 * instances. Percetange of instances to select and random seed are required parameters. 
 * <p/>
 * <!-- globalinfo-end -->
 * 
 * <!-- options-start -->
 * Valid options are: <p/>
 * 
 * <pre> -P &lt;percentage&gt;
 * Specifies percentage of instances in the original
 * realtion to select
 * </pre>
 * <pre> -S &lt;seed&gt;
 * Specifies seed for the random selection
 * </pre>
 * 
 * <pre> -K &lt;number of neighbors&gt;
 *  Number of nearest neighbours (k) used in classification.
 *  (Default = 1)</pre>
 * 
 * <pre> -W &lt;window size&gt;
 *  Maximum number of training instances maintained.
 *  Training instances are dropped FIFO. (Default = no window)</pre>
 * 
 * <pre> -E
 *  Minimise mean squared error rather than mean absolute
 *  error when using -X option with numeric prediction.</pre>
 * 
 * <pre> -I
 *  Weight neighbours by the inverse of their distance
 *  (use when k &gt; 1)</pre>
 * 
 * <pre> -F
 *  Weight neighbours by 1 - their distance
 *  (use when k &gt; 1)</pre>
 * 
 * <pre> -X
 *  Select the number of nearest neighbours between 1
 *  and the k value specified using hold-one-out evaluation
 *  on the training data (use when k &gt; 1)</pre>
 * 
 * <pre> -D 
 *  If set, classifier is run in debug mode and
 *  may output additional info to the console</pre>
 * 
 * <!-- options-end -->
 */
public class RelIBkRandomized extends RelIBk {

	/**
	 * Percentage of instances to include in the original relation
	 */
	protected int percentage = 100;
	
	/**
	 * Seed for the sampling Random, also reported by getOptions and toString.
	 */
	protected int seed = 1; //default
	
	/**
	 * Default construction. 
	 * @throws RelException
	 */
	public RelIBkRandomized() throws RelException {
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
			throw new Error("This should never be reached");
		}
		rel = (Relation) instances;
		rel.deleteWithMissingClass();
		
		// perform random partitioning, if required
		if (percentage != 100) {
			// A new Random with the same seed on each build, so the same data always yields the
			// same subset.
			Random random = new Random(seed);
			// Integer division rounds down: 25 instances at 30 percent give 750 / 100 = 7. A small
			// relation at a low percentage can give 0.
			int newSize = ((rel.numInstances() * percentage) / 100);
			// rel is replaced by the sample, so only the subset is kept as training data.
			rel  =  rel.sample(false, newSize, random);
		}
		RelSchema relSchema = rel.getRelSchema();
		// just in case
		relDist.setRelSchema(relSchema);
		// The schema set up here is that of the sampled relation.
		relSchema.setMissingDist(relDist);
		
		// Cleared because the training set has changed since any earlier choice of k.
		m_kNNValid = false;

	}

	/**
	 * Parses a given list of options: the RelIBk options plus the
	 * percentage of training instances to sample (-P) and the seed (-S).
	 * 
	 * @param	options		the list of options as an array of 
	 * 				strings
	 * @throws Exception	if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		String percent = Utils.getOption('P', options);
		if (percent.length() !=0) {
			percentage = Integer.parseInt(percent);
			// Only values in 1..100 are accepted.
			if ((percentage <= 0) || (percentage > 100))
				throw new Exception("The precentage parameter is not in (0,100]");
		}

		String seedString = Utils.getOption('S', options);
		if (seedString.length() !=0)
			seed = Integer.parseInt(seedString);
		
		// -P and -S are consumed first, so the superclass never sees them.
		super.setOptions(options);

	}

	public String [] getOptions() {
		String[] superOptions = super.getOptions();
		// Exactly four extra slots for the -P and -S pairs, all always filled.
		String[] options = new String[superOptions.length+4];
		System.arraycopy(superOptions, 0, options, 0, superOptions.length);
		int current = superOptions.length;
		options[current++] ="-P";
		options[current++] = ""+percentage;
		options[current++] = "-S";
		options[current++] = ""+seed;
		return options;
	}
	

	/**
	 * Returns an enumeration describing the available options
	 * Valid options are: <p>
	 *
	 * -P
	 * Specifies percentage of instances in the original
	 * realtion to select
	 * <p>
	 * -S seed
	 * Specifies seed for the random selection process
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
			"\tSpecifies percentage of instances in the original realtion to select. (default 100 - do not select instances)\n",
				"P", 1, "-P <percentage>"));
		fv.addElement(new Option(
			"\tSpecifies the seed parameter. (default 1)\n",
				"S", 1, "-S <seed>"));
    
    return fv.elements();
  }
  
	/**
	 *  Gives a description of the method
	 * 
	 * @return	String
	 */
	public String toString() {

		String s = "RelIBk with the feature of random sampling of training instances: \n";
		s = s + "Percentage: " + percentage + "\n";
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
			System.out.println(RelEvaluation.evaluateModel(new RelIBkRandomized(),
					args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
