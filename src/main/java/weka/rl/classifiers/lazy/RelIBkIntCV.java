package weka.rl.classifiers.lazy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 *  <!-- globalinfo-start -->
 ** Relational K Nearest Neighbours classifier.
 * <p/>
 ** At training time, it tests many pre-defined distances between relations.
 * <p/>
 ** For each distance method, a relational IBk is performed against the training data 
 * using crossvaldiation. The distance with lowest crossvalidation error rate is 
 * chosen and used to classify new instances.
 * <!-- globalinfo-end -->
 * 
 * <!-- options-start -->
 * Valid options are:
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
 * -I
 *  Weight neighbours by the inverse of their distance
 *  (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 * -F
 *  Weight neighbours by 1 - their distance
 *  (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 * -X
 *  Select the number of nearest neighbours between 1
 *  and the k value specified using hold-one-out evaluation
 *  on the training data (use when k &gt; 1)
 * </pre>
 * 
 * <pre>
 * -D 
 *  If set, classifier is run in debug mode and
 *  may output additional info to the console
 * </pre>
 *
 * <pre>
 * -M &lt;file_name&gt;
 *  The file name with distances measures followed by 
 *  distance method options (if any). Each line for each measure. 
 *  Lines starting with "#" are skipped. 
 * </pre>
 * 
 * <pre>
 * -C num
 * Number of folds for internal CV. 
 * </pre>
 * <pre>
 * -S num 
 * Random seed. 
 * </pre>
 *
 * <!-- options-end -->
 */
public class RelIBkIntCV extends RelIBk {
	/**
	 * Fold count used when -C is not given.
	 */
	public final static int CV_N_FOLDS_DEFAULT = 10;
	/**
	 * Seed used when -S is not given.
	 */
	public final static int SEED_DEFAULT = 1;
  /** Distances */
  protected ArrayList distances = new ArrayList();
  /** for error*/
  protected RelEvaluation relEval = null;
  /** file with the distance methods to evaluate */
  protected String distMethodsFile = null;
  /** number of folds for internal cross-validation */
  protected int nFoldsCV = CV_N_FOLDS_DEFAULT;
  /** Random seed */
  protected int seed = SEED_DEFAULT;
  
  /**
	 * Default construction.
	 * @throws RelException
	 */
	public RelIBkIntCV() throws RelException {
  }

	/**
	 * Construction with the given relational distance.
	 * @param relD relational distance
	 * @throws RelException
	 */
  public RelIBkIntCV(RelDistance relD) throws RelException {
  	super(relD);
  }
  
  
  /**
	 * Generates the classifier.
	 * 
	 * @param instances
	 *            set of instances serving as training data
	 * @exception Exception
	 *                if the classifier has not been generated successfully
	 */
  @Override
  public void buildClassifier(Instances instances) throws Exception {
  	if (!(instances instanceof Relation))
  		throw new Exception("Argument to \"buildClassifier\" method is not of \"Relation\" type");
  	// The distance is chosen first so that super.buildClassifier trains with it. relDist is
  	// overwritten on every build.
  	relDist = getBestDistMethod((Relation)instances, nFoldsCV);
  	// Always printed to standard error, whatever the debug setting.
  	System.err.println("---\nRel distance choosen: "+relDist.toSummaryString()+"\n---");
  	super.buildClassifier(instances);
  }
  
  /**
	 * Crossvalidates every defined distance and returns the best one
	 * @param rel relation
	 * @param folds - number of folds
	 * @return relational distance with the lowest error on rel
 	 * @throws Exception
	 */
  protected RelDistance getBestDistMethod(Relation rel, int folds) throws Exception {
  	// A single generator serves all candidates, and each cross-validation receives rnd in turn.
  	// With a fixed seed, the whole selection repeats exactly.
  	Random rnd = new Random(seed);
  	// The distance file is read only while the list is empty. setOptions empties it, so a new -M
  	// is read at the next build.
  	if (distances.size()==0) fillDistArray();
  	double [] repError = new double[distances.size()];
  	for(int i=0;i<distances.size();i++) {
			// steal options of the current classifier 
			HashMap hm =  RelUtils.nameOptions(this.toSummaryString());
			String [] options = (String[]) hm.get("options");
			// erase definition of internal CV.
			for (int j=0; j < options.length; j++) {
				// -M, -S and -C are blanked together with the value that follows each. The inner
				// RelIBk therefore gets neither the distance file nor the internal CV settings.
				if (options[j].equals("-M")) {
					options[j]="";
					options[j+1]=""; continue;
				}
				if (options[j].equals("-S")) {
					options[j]="";
					options[j+1]=""; continue;					
				}
				if (options[j].equals("-C")) {
					options[j]="";
					options[j+1]=""; continue;
				}
			}
			// A fresh distance instance per candidate, so state from one cross-validation does not
			// carry into the next.
			RelDistance relD = getDist(rel, i);
			
			// set the "relDist" param
			RelSchema relSchema = rel.getRelSchema();
			// just in case
			relD.setRelSchema(relSchema);
			// make classifier
			RelIBk relIBk = new RelIBk(relD);
			
			// set up distances 
			Enumeration e = relSchema.relations();
			// Every relation in the schema is given the candidate distance, so nested relations
			// are compared with it as well.
			while (e.hasMoreElements()) {
				Relation rel1 = (Relation) e.nextElement();
				relSchema.setDist(rel1, relD);
			}

			relIBk.setOptions(options);
			// crossvalidate
			relEval = new RelEvaluation(rel);
			relEval.crossValidateModel(relIBk, rel, folds, rnd, false);	

			// get cross-validation error
			repError[i] = relEval.errorRate();

			
			// Each candidate's error rate is reported on standard error.
			System.err.println(relD.toSummaryString()+": "+ relEval.errorRate()) ;
  	}
  	// return the best one
  	RelDistance relD = getDist(rel, Utils.minIndex(repError));
  	// The winner is rebuilt from its definition line, with ties going to the earliest line. The
  	// schema is reset to it because the loop left the last candidate installed.
  	RelSchema relSchema = rel.getRelSchema();
  	// just in case
  	relD.setRelSchema(relSchema);
		// set up distances 
		Enumeration e = relSchema.relations();
		while (e.hasMoreElements()) {
			Relation rel1 = (Relation) e.nextElement();
			relSchema.setDist(rel1, relD);
		}
	
  	return relD;
  }

  /**
	 * 
	 * @param rel relational data required to initialise the distance
	 * @param i i's distance
	 * @return relational distance
	 * @throws Exception
	 */
  public RelDistance getDist(Relation rel, int i) throws Exception {
		// Entries are whole file lines: a class name followed by that distance's options.
		HashMap hm =  RelUtils.nameOptions((String)distances.get(i)); 
		RelDistance relD = (RelDistance) RelUtils.forName(
												RelDistance.class, 
												(String)hm.get("name"), 
												(String[]) hm.get("options"));
		relD.setRelSchema(rel.getRelSchema());
		return relD;
  }
  
  protected void fillDistArray() throws Exception {
  	// read file with the distance defs, one per line:
  	// <classname> <option> <option>...
  	BufferedReader bfr = new BufferedReader(new FileReader(distMethodsFile));
  	String line; int count=0;
  	while((line = bfr.readLine()) != null) {
  		// Lines that are blank or start with "#" after trimming are skipped. Kept lines are stored
  		// untrimmed.
  		if ((line.trim().length() > 0) && !line.trim().startsWith("#")) {
  			distances.add(line);
  			count++;
  		}
  	}
  	bfr.close();
  	// A file with no usable line is an error, so distances is never empty after this returns.
  	if (count==0) throw new  Exception("No distance measures defined in the file.");
  }
  
	/**
	 * Parses a given list of options.
 	* @param options the list of options as an array of strings
	* @exception Exception if an option is not supported
	*/
  public void setOptions(String[] options) throws Exception {
		distMethodsFile = Utils.getOption('M',options);
  	// clean up options of quotes		
		distMethodsFile =  RelUtils.removeQuotes(distMethodsFile);
		distances.clear();
  	String intCV = Utils.getOption('C', options);

  	String seedString = Utils.getOption('S', options);

		// -M is mandatory on every setOptions call, even when only other options change.
		if (distMethodsFile.length()==0) throw new Exception("No input file with distances given.");
  	// A non-numeric -C or -S value throws NumberFormatException. An absent one keeps the current
  	// value.
  	if (intCV.length() != 0) 	nFoldsCV = Integer.parseInt(intCV);
  	
  	if (seedString.length() !=0)
  		seed= Integer.parseInt(seedString);
		
		// -M, -C and -S are already consumed here, so the superclass sees only its own options.
		super.setOptions(options);
  }
  
  
  public String [] getOptions() {
    String[] superOptions = super.getOptions();
    // Four extra slots for the -C and -S pairs, appended after the superclass options.
    String[] output = new String[superOptions.length +4];
    System.arraycopy(superOptions,0,output,0,superOptions.length);
    // If the superclass options contain -M, the value after it is replaced by the quoted file
    // name.
    for(int j=0; j< superOptions.length; j++) {
    	if (output[j].equals("-M"))
    		output[j+1] = "\""+distMethodsFile+"\"";
    }

    output[superOptions.length] = "-C";
    output[superOptions.length+1] = nFoldsCV+"";
    output[superOptions.length+2] = "-S";
    output[superOptions.length+3] = seed+"";
    return output;
  }

  
  /**
   * Returns an enumeration describing the available options
   * Valid options are: <p>
   *
   * -K num <br>
   * Set number of nearest neighbours to use in prediction (default 1)<p>
   * -W num <br>
   * Set maximum number of instances to store (default: no limit)<p>
	 *
	 * -C <br>
	 * Number of folds for internal CV. 
	 * <p>
	 *  -S <br>
	 *  The random seed parameter. 
	 *  -M <br>
	 *  The file with distance methods to evaluate. 
	 *
    * @return an enumeration of all the available options.
   *
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    while (e.hasMoreElements()) {
      Option o = (Option) e.nextElement();
      // The superclass's -M entry is dropped and described again below.
      if (!o.name().equals("M")) fv.addElement(o);
    }

    fv.addElement(new Option("\tNumber of folds for internal CV. \n","C", 1, "-C <num>"));
    fv.addElement(new Option("\tRandom seed. \n","S", 1, "-S <num>"));
	
    fv.addElement(new Option("\tThe file name with distances measures followed by \n" +
    		"\tdistance method options (if any). Each line for each measure. \n" +
    		"\tLines starting with \"#\" are skipped. " ,"M", 1,"-M \"<file_name>\""));
    return fv.elements();
  }

  public String toString() {
  	return "Relational IBk with internal CV: \n"+super.toString();
  }  
  

  
  /**
   * Main method for testing this class.
   *
   * @param args the options
   */
  public static void main(String [] args){
    try {
      System.out.println(RelEvaluation.evaluateModel(new RelIBkIntCV(),args));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }  
}
