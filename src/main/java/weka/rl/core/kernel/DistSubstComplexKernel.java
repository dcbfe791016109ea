package weka.rl.core.kernel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.DistCombination;
import weka.rl.core.distance.MakeReflexive;
import weka.rl.core.distance.MakeSymmetric;
import weka.rl.core.distance.Reflexible;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.distance.Symmetrizable;

/**
 * The substitution kernel based on set distance.
 * Kernel function types:
 * 0 - Gaussian
 * 1 - negative distance
 * 2 - distance embedding
 *
 */
public 
class DistSubstComplexKernel extends RelKernel implements IndefiniteKernel {
	
	// ========================================================================
    //
    // DATA MEMBERS
    //
    // ========================================================================	
    
    // the gamma parameter corresponding to the width of the
    // Gaussian distance substitution kernel
    protected double gamma 				= 0.1;		
    // the exponent of the negative distance substitution kernel (in <0, 2>)
    protected double beta 				= 1;
	// the set distance
	protected RelDistance setDistance		= null;
	// the type of the distance substitution kernel (0-Gaussian, 1-negative distance, 2-embedding)
	protected int typeDistSubstKernel	= 0; 
	// the distance matrix read from a file
	protected EMatrix distM 			= null;
	protected String matrixFile			= "";

	/**
	 * Passes the relSchema to the set distance and registers the set
	 * distance as the distance for missing values in the relSchema.
	 */
	@Override 
	public void setRelSchema(RelSchema relSchema) 
		throws RelException {
		
		// setDistance is only created in setOptions, so the options must be set before the schema.
		// The distance gets the schema before the superclass does.
		setDistance.setRelSchema(relSchema);
		relSchema.setMissingDist(setDistance);
		super.setRelSchema(relSchema);
	}

	// ========================================================================
    //
    // PUBLIC METHODS.
    //
    // ========================================================================
	
	/**
	 * Computes the relational kernel.
	 * 
	 * @param  id1  id of the given instance
	 * @param  id2  id of the compared instance
	 * @param  inst1  first instance
     * @param  rel2 second bag
	 * @return		the result of the relational kernel
	 * @throws 		RelException
	 */
	@Override 
	public double relKernel(int id1, int id2, Instance inst1, Relation rel2)
		throws RelException {
		
		Instance inst2 = rel2.instance(id2);
		double dist = setDistance.distance(inst1, inst2);
		return compute(dist);
	}

	public double compute(double dist)
		throws RelException {
		// Any type other than 1 or 2 falls back to the Gaussian kernel, the same result as type 0.
		// With gamma 0.1 and dist 2 the Gaussian gives exp(-0.4), about 0.670. Type 2 with dist 1
		// gives 0.5. Type 1 with beta 1 and dist 3 gives -3.
		switch (typeDistSubstKernel) {
			case 0: return Math.exp(-gamma*dist*dist);
			case 1: return -Math.pow(dist, beta);
			case 2: return 1 - 0.5*dist*dist;			
		}
		return Math.exp(-gamma*dist*dist);
	}
	
	/**
	 * Performs the set options, but also tests if the distance is symmetric
	 * and reflexive.
	 * 
	 * @param  options options to be performed
	 * @throws Exception 
	 */	
	@Override 
	public void setOptions(String[] options)
		throws Exception {
		
        String setDistName = Utils.getOption('D', options);
        setDistName = RelUtils.removeQuotes(setDistName);
        setDistName = Utils.unbackQuoteChars(setDistName);
        
        if(setDistName.length() == 0) {        	
            throw new Exception("No set distance given!");
        }
        
        HashMap hm = RelUtils.nameOptions(setDistName);
        // forName builds the distance from the class name and options parsed out of -D. The result
        // must be a DistCombination.
        setDistance = (DistCombination)RelUtils.forName(
        	DistCombination.class, (String)hm.get("name"),
            (String[])hm.get("options"));
        // create set distance
        RelDistance setDistanceTmp = setDistance;
        // test if it is symmetric
        if(!(setDistance instanceof Symmetrizable)) {
            // A distance that is not Symmetrizable is wrapped in MakeSymmetric. The wrapper is
            // rebuilt from the summary string of the current distance.
            String[] d = { "-D", setDistanceTmp.toSummaryString() };
            setDistanceTmp = (DistCombination) RelUtils.forName(
            		DistCombination.class, "weka.rl.core.distance.MakeSymmetric", d);
        }
        // test if it is reflexive
        if(!(setDistance instanceof Reflexible)) {
            // A non-Reflexible distance is wrapped in MakeReflexive around whatever setDistanceTmp
            // holds at this point.
            String[] d = { "-D", setDistanceTmp.toSummaryString() };
        	setDistanceTmp = (DistCombination) RelUtils.forName(
        			DistCombination.class, "weka.rl.core.distance.MakeReflexive", d);
        }
        setDistance = setDistanceTmp;
        matrixFile = Utils.getOption('M', options);
        // The matrix is loaded after wrapping, so it goes to the final, possibly wrapped,
        // distance. An empty -M leaves no matrix, as the new distance has none.
        distM = null;
        if(matrixFile.length() != 0) {
        	BufferedReader bfr = new BufferedReader(new FileReader(matrixFile));
        	try {
        		distM = new EMatrix(bfr);
        	} finally {
        		bfr.close();
        	}
        	setDistance.setDistMatrix(distM, matrixFile);
        }
        // check if the kernel type was given
        String kernelTypeString = Utils.getOption('K', options);
        // -K is read before -G and -B because both of those checks depend on the kernel type.
        if(kernelTypeString.length() != 0) {
            typeDistSubstKernel = Integer.parseInt(kernelTypeString);
        }        
        // check if the gamma parameter was given
        String gammaString = Utils.getOption('G', options);
        if(gammaString.length() != 0) {
        	// the gamma parameter can be only defined for the Gaussian substitution kernel
        	if (typeDistSubstKernel!=0)
            	throw new Exception("The gamma parameter can be only defined for the Gaussian substitution kernel (K = 0)");
            gamma = Double.parseDouble(gammaString);
        }
        // check for correct value of gamma
        if(gamma <= 0)
            throw new Exception("Wrong value of gamma parameter (\\gamma \\in (0, \\inf))");
        // check if the beta parameter was given
        String betaString = Utils.getOption('B', options);
        if(betaString.length() != 0) {
        	// the beta parameter can be only defined for the negative substitution kernel
        	if (typeDistSubstKernel!=1)
            	throw new Exception("The beta parameter can be only defined for the negative distance substitution kernel (K = 1)");
            beta = Double.parseDouble(betaString);
        }
        // check for correct value of beta
        if(beta < 0 || beta>2)
            throw new Exception("Wrong value of beta parameter (\\beta \\in [0,2])");        
        // The superclass parses last and sees only the options not already taken out by
        // Utils.getOption.
        super.setOptions(options);
	}

	/**
	 * Gets the current settings of the relKernel object.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */	
	@Override 
	public String[] getOptions() {
		
	    String[] options = super.getOptions();
	    int current = options.length;
	    // Eight slots hold at most four pairs: -K, either -G or -B, -M and -D. Unused slots are
	    // filled with empty strings below.
	    String[] newOptions = new String[options.length + 8];
	    System.arraycopy(options, 0, newOptions, 0, options.length);
	    
	    newOptions[current++] = "-K";
	    newOptions[current++] = "" + typeDistSubstKernel;
	    if (typeDistSubstKernel==0) {
		    newOptions[current++] = "-G";
		    newOptions[current++] = "" + gamma;
	    }
	    else if (typeDistSubstKernel==1) {
		    newOptions[current++] = "-B";
		    newOptions[current++] = "" + beta;	    	
	    }
	    // -M is written only when a matrix was loaded, which keeps an empty matrixFile out of the
	    // options.
	    if (distM!=null) {
	    	newOptions[current++] = "-M";
	    	newOptions[current++] = matrixFile;
	    }
	    // get the defined set distance
        RelDistance setDistanceTmp = setDistance;
        // A MakeSymmetric or MakeReflexive wrapper is peeled off before -D is written.
        if(setDistanceTmp instanceof MakeReflexive) {
        	setDistanceTmp = ((MakeReflexive)setDistanceTmp).getDistance();
        }
        if(setDistanceTmp instanceof MakeSymmetric) {
            setDistanceTmp = ((MakeSymmetric)setDistanceTmp).getDistance();
        }
        // set the set distance and its options
        if(setDistance != null) {
            newOptions[current++] = "-D";
            // The quoting and backquoting here mirror removeQuotes and unbackQuoteChars in
            // setOptions.
            newOptions[current++] = "\"" + Utils.backQuoteChars(
            		setDistanceTmp.toSummaryString()) + "\"";
        }
        while(current < newOptions.length) {
            newOptions[current++] = "";
        }
        return newOptions;    
	}

    /**
     * Lists the command line options that are specific to the relational
     * kernel and its base objects.
     * 
     * @return enumeration of options
     */	
	@Override 
	public Enumeration listOptions() {
		
		FastVector fv = new FastVector();
        Enumeration e = super.listOptions();
        while(e.hasMoreElements()) {
            Option o = (Option)e.nextElement();
            fv.addElement(o);
        }
        fv.addElement(new Option(
            "Type of distance substitution kernel: 0-Gaussian, 1-negative distance," +
            "2-distance embedding (default 0)", "K", 1, "-K <0|1|2>"));

        fv.addElement(new Option(
            "The full class name of the set distance followed by distance options (if any)",
            "D", 1, "-D \"<distance_set>\""));
        
        fv.addElement(new Option(
    		"\tRead the distance matrix from a file",
    		"M", 0, "-M \"file_with_distance_matrix\""));

        fv.addElement(new Option(
        		"\tGamma for the Gaussian distance substitution kernel. (default 0.1)",
        		"G", 1, "-G <double>"));
        
        fv.addElement(new Option(
        		"\tBeta for the negative distance substitution kernel. (default 1)",
        		"B", 1, "-B <int>"));
        
		return fv.elements();
	}

    /**
     * Returns description of the kernel as a string.
     * 
     * @return a description of the kernel.
     */	    
	@Override
	public String toString() {

	    String s = super.toString();
	    s += "Kernel type: " + typeDistSubstKernel + "\n";	    
	    // Both beta and gamma are printed whatever the kernel type is.
	    s += "Beta parameter: " + beta + "\n";
	    s += "Gamma parameter: " + gamma + "\n";
	    s += "--\n" + setDistance + "--\n";
	    return s;
	}
}
