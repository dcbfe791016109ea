package weka.rl.core.kernel.set;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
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
import weka.rl.core.distance.RelFromMatrixComputable;
import weka.rl.core.distance.Symmetrizable;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * <!-- globalinfo-start --> A set kernel for nominal-valued attribute based on
 * RBF style substitution kernel based on a RElation Distance between sets
 * <p>
 * <p/> <!-- globalinfo-end -->
 * 
 * <!-- options-start --> Valid options are:
 * <p/>
 * 
 * <pre>
 * -K
 *  Type of distance substitution kernel: 0-Gaussian, 1-negative distance
 * </pre>
 * 
 * <pre>
 * -D "&lt;distance_set&gt;"
 *  The full class name of the set distance followed by distance options (if any)
 * </pre>
 * 
 * <pre>
 * -G
 *  Gamma for the Gaussian distance substitution kernel. (default 0.1)
 * </pre>
 * 
 * <pre>
 * -B
 *  Beta for the negative distance substitution kernel. (default 1)
 * </pre>
 * 
 * <pre>
 * -N
 *  The sets contained in the relation should be normalised.
 * </pre>
 * 
 * <!-- options-end -->
 */
public class DistSubstKernel extends SetKernel implements IndefiniteKernel {

    /** gamma parameter */
    protected double gamma = 0.1;

    /** beta parameter */
    protected double beta = 1.0;

    /** The distance to be used */
    protected RelDistance setDistance = null;

    /**
     * Type of distance substitution kernel.
     * <p>
     * 0 - Gaussian DistSubst kernel, defined as:
     * exp(-gamma*distance(set1,set)^2)
     * <p>
     * 
     * 1 - negative distance kernel, defined as: -distance(set1, set)^beta
     * <p>
     * 
     * 2 - distance embedding, defined as: 1 - 0.5*distance(set1, set)^2
     * <p>
     */
    protected int typeDistSubstKernel = 0;

    /**
     * This method sets the specific relational schema for this kernel.
     * <p>
     * 
     * @param relSchema the RelSchema
     */
    public void setRelSchema(RelSchema relSchema) throws RelException {

	// setDistance is null until setOptions has parsed -D, so setOptions must run before this or
	// the call throws a NullPointerException.
	setDistance.setRelSchema(relSchema);
	// The schema receives the same distance object the kernel uses, including any MakeSymmetric or
	// MakeReflexive wrappers added in setOptions.
	relSchema.setMissingDist(setDistance);
    }

    /**----------------------------------------------------------------------*/

    /**
     * Computes the set kernel value for the two specified sets.
     * 
     * 
     * @param val1 first set value for attribute with attrTo1
     * @param val2 second set value for attribute with attrTo2
     * @param attrTo1 attribute for which val1 is relevant
     * @param attrTo2 attribute for which val2 is relevant
     * @param rel1 the first relations corresponding to the attribute and the
     *          value
     * @param rel2 the second relations corresponding to the attribute and the
     *          value
     * @param norm should normalised kernel be computed? 
     * @param sameRel whether the kernel is applied to the same
     *          relation?
     * @return the kernel evaluation value
     */
    public double computeSetKernel(double val1, double val2, Attribute attrTo1,
	    Attribute attrTo2, Relation rel1, Relation rel2, 
	    boolean norm, boolean sameRel) 
						  			throws RelException {
	int [] indx1 = rel1.getIndices(attrTo1, val1); 
	int [] indx2 = rel2.getIndices(attrTo2, val2); 
	
	int set1Size = indx1.length;
	int set2Size = indx2.length;
	double dist;
	
	// This check runs before the empty-set cases, so a non-reflexive distance throws even when one
	// or both sets are empty.
	if (!(setDistance instanceof Reflexible)) {
	    throw new RelException("The distance measure is not reflexive.");
	}
	
	// Both sets non-empty: compute the kernel. Both empty: 1. Exactly one empty: 0.
	if (set1Size > 0 && set2Size > 0) {

	    // A matrix-computable distance takes priority. Row i of the matrix is instance indx1[i] of
	    // rel1, and column j is instance indx2[j] of rel2.
	    if (setDistance instanceof RelFromMatrixComputable) {
		// Pre-compute matrices of pairwise instance distances
		EMatrix m = new EMatrix(set1Size, set2Size);
		for (int i = 0; i < set1Size; i++) {
		    for (int j = 0; j < set2Size; j++) {
			int id1 = sameRel ? indx1[i] : -1;
			m.setElement(i, j, 
			     setDistance.distance(rel1.instance(indx1[i]), 
					 rel2.instance(indx2[j])));
		    }
		}
		// compute(EMatrix) reduces the matrix to a set distance and then applies the substitution
		// formula, so dist already holds a kernel value here.
		dist = compute(m);
		
	    } else if (setDistance instanceof Symmetrizable) {
		dist = setDistance.distanceSet(rel1, rel2, attrTo1, attrTo2,
		    			       val1, val2);
		dist = compute(dist);

	    } else {
		// Only reached for non-empty sets, so two empty sets still return 1 with such a distance.
		throw new RelException("The distance measure is not symmetric.");
	    }
	    
	    if (!norm)
		return dist;
	    else {
		// The result is divided by the geometric mean of the two self-kernels. Self-kernels of 4
		// and 9 give div 6, so a raw value of 3 becomes 0.5.
		double div = Math.sqrt(computeSetKernel(val1, attrTo1, rel1, 
						        true) * 
		    		       computeSetKernel(val2, attrTo2, rel2,
				                        true));
		// A zero divisor returns the unnormalised value instead of dividing, which would give
		// infinity or NaN.
		if (div == 0) {
		    return dist;
		} else {
		    return dist / div;
		}
	    }
	    
	} else if (set1Size == 0 && set2Size == 0) {
	    return 1;
	} else {
	    return 0;
	}
    }

    /**
     * Computes the value of the kernel function from a pre-computed matrix
     * of pairwise (instance-based) distance values.
     * 
     * @param m matrix of distance values
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     */
    public double compute(EMatrix m) throws RelException { 
	
	double dist = ((RelFromMatrixComputable) setDistance).compute(m);
	return compute(dist);
    }

    /**
     * Computes the value of the kernel function for the given distance.
     * <p>
     *
     * @param dist the distance between the two sets
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     *
     */
    public double compute(double dist) throws RelException {

	// Any type other than 1 or 2, including values outside 0 to 2, uses the Gaussian formula. With
	// dist 2: Gaussian with gamma 0.1 gives exp(-0.4) ≈ 0.670, type 1 with beta 1 gives -2, and
	// type 2 gives -1. Types 1 and 2 can be negative.
	switch (typeDistSubstKernel) {
	case 1:
	    // With beta 0, Math.pow returns 1 for every dist, so the kernel is the constant -1.
	    return -Math.pow(dist, beta);
	case 2:
	    return 1.0 - 0.5 * (dist * dist); 
	default:
	    return Math.exp(-gamma * dist * dist);
	}
    }

    /**
     * Parses a given list of options. <p/>
     * 
     * <!-- options-start --> Valid options are:
     * <p/>
     * 
     * <pre>
     * -K
     *  Type of distance substitution kernel: 0 - Gaussian, 1 - negative distance
     * </pre>
     * 
     * <pre>
     * -D "&lt;distance_set&gt;"
     *  The full class name of the set distance followed by distance options (if any)
     * </pre>
     * 
     * <pre>
     * -G
     *  Gamma for the Gaussian distance substitution kernel. (default 0.1)
     * </pre>
     * 
     * <pre>
     * -B
     *  Beta for the negative distance substitution kernel. (default 1)
     * </pre>
     * 
     * <pre>
     * -N
     *  The sets contained in the relation should be normalised.
     * </pre>
     * 
     * <!-- options-end -->
     * 
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception {

	// -D is read first. Without it nothing else is parsed and the method throws at the end.
	String setDistName = Utils.getOption('D', options);

	// Undoes the quoting and backquoting that getOptions applies, so a distance with nested
	// options arrives as one string.
	setDistName = RelUtils.removeQuotes(setDistName);
	setDistName = Utils.unbackQuoteChars(setDistName);

	if (setDistName.length() != 0) {
	    HashMap hm = RelUtils.nameOptions(setDistName);
	    // The named class must be a DistCombination, or this cast fails.
	    setDistance = (DistCombination) RelUtils.forName(
			            DistCombination.class,
				    (String) hm.get("name"),
				    (String []) hm.get("options"));

	    // MakeSymmetric is applied first and MakeReflexive outermost. getOptions strips them in
	    // the reverse order, so the two methods must stay in step. Both tests look at the
	    // unwrapped distance.
	    RelDistance setDistanceTmp = setDistance;
	    
	    // Wrap the distance to make it symmetric if it is not
	    if (!(setDistance instanceof Symmetrizable)) {
		System.err.println("Symmetrizable");
		// The wrapper rebuilds its inner distance from that distance's summary string, passed as
		// the wrapper's -D option.
		String [] d = { "-D" , setDistanceTmp.toSummaryString () };
		
		setDistanceTmp = (DistCombination) 
		    RelUtils.forName(DistCombination.class,
			             "weka.rl.core.distance.MakeSymmetric",
				     d);
	    }
	    
	    // Wrap the distance to make it reflexive if it is not
	    if (!(setDistance instanceof Reflexible)) {
		System.err.println("Reflexible");
		String [] d = { "-D" , setDistanceTmp.toSummaryString () };
		setDistanceTmp = (DistCombination) 
		    RelUtils.forName(DistCombination.class,
			             "weka.rl.core.distance.MakeReflexive",
				     d);
	    }

	    setDistance = setDistanceTmp;

	    
	    /* Preprocessing of the input */

	    String kernelTypeString = Utils.getOption('K', options);
	    if (kernelTypeString.length() != 0) {
		// -K is parsed before -G and -B because both are validated against the type. If -K is
		// absent, the type from an earlier call or the default 0 is kept.
		typeDistSubstKernel = Integer.parseInt(kernelTypeString);
	    }

	    String gammaString = Utils.getOption('G', options);
	    if (gammaString.length() != 0) {
		// -G is rejected unless the current type is 0, so -K must be given in the same call to
		// switch type.
		if (typeDistSubstKernel != 0) {
		    throw new Exception("The gamma parameter can be only " + 
			"defined for the Gaussian substitution kernel " +
			"(K = 0)");
		}
		gamma = Double.parseDouble(gammaString);
	    }

	    // Checked whatever the type, so a non-positive gamma is refused even when it is unused.
	    if (gamma <= 0.0) {
		throw new Exception("Wrong value of gamma parameter " + 
    			"(\\gamma \\in (0, \\inf))");
	    }

	    String betaString = Utils.getOption('B', options);
	    if (betaString.length() != 0) {
		if (typeDistSubstKernel != 1) {
		    throw new Exception("The beta parameter can be only " + 
			"defined for the negative distance substitution kernel " +
			"(K = 1)");
		}
		beta = Double.parseDouble(betaString);
	    }

	    // beta must lie in [0, 2], again checked for every type.
	    if (beta < 0.0 || beta > 2.0) {
		throw new Exception("Wrong value of beta parameter " + 
    			"(\\beta \\in [0,2])");
	    }

	    // The superclass parses the options this method has not already consumed.
	    super.setOptions(options);

	} else {
	    throw new Exception("No set distance given!");
	}
    }

    /**
     * Gets the current settings of the kernel.
     * 
     * @return an array of strings suitable for passing to setOptions
     */
    public String[] getOptions() {

	String[] options = super.getOptions();
	int current = options.length;
	// Six extra slots hold the -K pair, at most one of the -G or -B pairs, and the -D pair. Slots
	// left unused are filled with "" below.
	String [] newOptions = new String[options.length + 6];
	System.arraycopy(options, 0, newOptions, 0, options.length);

	newOptions[current++] = "-K";
	newOptions[current++] = "" + typeDistSubstKernel;

	// Gamma is written only for type 0 and beta only for type 1, matching what setOptions accepts.
	// Type 2 writes neither.
	if (typeDistSubstKernel == 0) {
	    newOptions[current++] = "-G";
	    newOptions[current++] = "" + gamma;
	} else if (typeDistSubstKernel == 1) {
	    newOptions[current++] = "-B";
	    newOptions[current++] = "" + beta;
	}

	/* Move back to the underlying distance and strip away symmetrize
	 * and reflexive */

	RelDistance setDistanceTmp = setDistance;
	// Wrappers are removed outermost first, the reverse of setOptions, so -D names the distance as
	// given and re-parsing wraps it again.
	if (setDistanceTmp instanceof MakeReflexive)
	    setDistanceTmp = ((MakeReflexive) setDistanceTmp).
		getDistance ();
	if (setDistanceTmp instanceof MakeSymmetric)
	    setDistanceTmp = ((MakeSymmetric) setDistanceTmp).
		getDistance ();

	// -D is omitted while no distance has been set.
	if (setDistance != null) {
	    newOptions[current++] = "-D";
	    // Backquoting and the surrounding quotes keep nested distance options together as one
	    // token for setOptions.
	    newOptions[current++] = "\"" + 
		Utils.backQuoteChars(setDistanceTmp.toSummaryString()) + "\"";
	}

	while (current < newOptions.length) {
	    newOptions[current++] = "";
	}
	return newOptions;
    }

    /**
     * Returns an enumeration describing the available options. <p/>
     * 
     * <!-- options-start --> Valid options are:
     * <p/>
     * 
     * <pre>
     * -K
     *  Type of distance substitution kernel: 0-Gaussian, 1-negative distance
     * </pre>
     * 
     * <pre>
     * -D "&lt;distance_set&gt;"
     *  The full class name of the set distance followed by distance options (if any)
     * </pre>
     * 
     * <pre>
     * -G &lt;double&gt;
     *  Gamma for the Gaussian distance substitution kernel. (default 0.1)
     * </pre>
     * 
     * <pre>
     * -B &lt;double&gt;
     *  Beta for the negative distance substitution kernel. (default 1)
     * </pre>
     * 
     * <pre>
     * -N
     *  The sets contained in the relation should be normalised.
     * </pre>
     * 
     * <!-- options-end -->
     * 
     * 
     * @return an enumeration of all the available options.
     */
    public Enumeration listOptions() {

	FastVector fv = new FastVector();
	Enumeration e = super.listOptions();

	while (e.hasMoreElements()) {
	    Option o = (Option) e.nextElement();
	    fv.addElement(o);
	}

	fv.addElement(new Option(
		"Type of distance substitution kernel: 0-Gaussian, " + 
		"1-negative distance," + 
		"2-distance embedding (default 0)",
		"K",
		1,
		"-K <0|1|2>"));

	fv.addElement(new Option(
		"The full class name of the set distance followed by " + 
		"distance options (if any)",
		"D", 
		1, 
		"-D \"<distance_set>\""));

	fv.addElement(new Option(
		"\tGamma for the Gaussian distance substitution kernel. " + 
		"(default 0.1)",
		"G", 
		1, 
		"-G <double>"));
	
	fv.addElement(new Option(
		"\tBeta for the negative distance substitution kernel. (default 1)",
		"B", 
		1, 
		"-B <int>"));

	return fv.elements();
    }

    /**
     * Gets a string containing the current settings of the kernel.
     * 
     * @return a string containing the current settings of the kernel
     */
    public String toString() {

	String s = super.toString();
	
	s += "Kernel type: " + typeDistSubstKernel + "\n";
	s += "Beta parameter: " + beta + "\n";
	s += "Gamma parameter: " + gamma + "\n";
	s += "--\n" + setDistance + "--\n";
	return s;
    }
}
