package weka.rl.metrics;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.DistCombination;

/**
 * Learns attribute weights for a Relation's combined distance. Weight rows cover every attribute
 * and child except the key and class attributes. Method 1 uses one column of per-attribute
 * weights; method 2 uses a dim x dim matrix.
 */
public abstract class AbstractMetricLearning implements Serializable,OptionHandler {

  /** Method used: 1: diagonal weights (one column), 2: full weight matrix */
  protected int method		= 1;

  protected final double INIT_WEIGHT_VALUE = 1;
  protected final double FUDGE		= 1e-6;

	/** The matrix with learned weights. */
	protected EMatrix weights;
	
	 /** The Relation to cluster */
	protected Relation rel;
	
	/** The combined distance used for the original relation. */
	protected DistCombination relDist;
	
	protected int classIndex;
	protected int keyIndex;
	
	/** The number of Instance objects in the set */
	protected int numInst;
	
	protected boolean debug			= false;
	
	
	
	/** Initialization method. */
	protected void init(Relation _rel) throws Exception { 
		rel = _rel;
		numInst = rel.numInstances();
	    keyIndex = rel.getKeyIndex();
	    classIndex = rel.classIndex();

	    /** Get the distances of the data. */
	    relDist = (DistCombination)rel.getRelSchema().getDist(rel);
	    // rel, keyIndex and classIndex must be set before this call, because initWeights sizes the
	    // matrix from them and maps rows through getAttributeOffset.
	    initWeights(false);
	    relDist.setMethod(method,false);
	    setWeightsToRel(weights);
	}

	/** Set initial weights: 1 for features with variance != 0, 0 otherwise */
	protected void initWeights(boolean randomize) throws Exception {
		int min = 0;
		if (classIndex > -1)
			min++;
		if (keyIndex > -1)
			min++;
		// Key and class attributes get no weight. For example, 5 attributes, 2 children, a class
		// and a key give dim = 5 + 2 - 2 = 5.
		int dim = rel.numAttributes()+rel.numberOfChildren()-min;
		double variance;
		int i,j;
		Random r; 
		int attrIndexConv1,attrIndexConv2;

		// Random starts use the common seed, so they repeat from run to run.
		r = new Random(RelUtils.getCommonSeed());
	    
	    switch (method) {
	    	case 1: 
	    		weights = new EMatrix(dim,1);
	    		
	    	    for (i = 0; i < weights.numRows(); i++){
	    	    	if (randomize) {
	    	    		weights.setElement(i,0,r.nextDouble());
	    	    	} else {
	    	    		attrIndexConv1 = getAttributeOffset(i);
	    	    		variance = rel.relVariance(attrIndexConv1);
	    	    		// An attribute with exactly zero variance starts with weight 0, so it adds
	    	    		// nothing to the distance.
	    	    		if (variance == 0)
	    	    			weights.setElement(i,0,0);
	    	    		else
	    	    			weights.setElement(i,0,INIT_WEIGHT_VALUE);
	    	    	}
	    	    }
	    	    
	    	    // Safe-guard -> replace all zeros with ones
	    	    if (weights.isZeros())
	    		  weights = weights.addScalar(INIT_WEIGHT_VALUE);
	    		break;
	    	case 2: 
	    		weights = new EMatrix(dim,dim);
	    		for (i = 0; i < dim; i++)
	    	    	for (j = 0; j < dim; j++){
	    				if (randomize)
	    					weights.setElement(i,j,r.nextDouble());
	    				else {
	    					weights.setElement(i,j,INIT_WEIGHT_VALUE);
	    					attrIndexConv1 = getAttributeOffset(i);
	    					attrIndexConv2 = getAttributeOffset(j);
	    					// In the full matrix, a constant attribute zeroes its whole row and
	    					// column.
	    					if (rel.relVariance(attrIndexConv1) == 0 || rel.relVariance(attrIndexConv2) == 0) {
	    						weights.setElement(i,j,0);
	    					} else
	    						weights.setElement(i,j,INIT_WEIGHT_VALUE);
	    				}
	    			}

	    		// Safe-guard -> replace all zeros with ones
	    		if (weights.isZeros())
	    			weights = weights.addScalar(INIT_WEIGHT_VALUE);
	    		break;
	    	default: throw new RelException("Method not implemented.");
	    }
    }

 	/** Pad the weights with rows at the key and class attribute positions
 	 *  @param trimmedWeights the weights without the key and class attributes
 	 *  @return the padded weights, or null if the size does not match the relation
 	 */
	protected EMatrix updateWeightsPad(EMatrix trimmedWeights) {
		EMatrix out;
		int cut=0;
		
		if (keyIndex > -1)
     		cut++;
	    if (classIndex > -1)
	   		cut++;
	    // Weights already at full size are returned as the same object, not a copy.
	    if (trimmedWeights.numRows() == rel.numAttributes() + rel.numberOfChildren())
	    	return trimmedWeights;
	    
    	if (trimmedWeights.numRows() == rel.numAttributes() + rel.numberOfChildren() - cut) {
    	   	// check order of both: class and key indices
   			out = null;
			try {
				// Padding works on a clone so that the trimmed weights passed in keep their size.
				out = (EMatrix)trimmedWeights.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			// Rows are inserted at the smaller index first, so the larger index still points at
			// its final position.
			if (classIndex > -1 && keyIndex > classIndex) {
				out.addRow(classIndex);
				out.addRow(keyIndex);
				return out;
			} else if (classIndex > keyIndex && keyIndex > -1) {
				out.addRow(keyIndex);
				out.addRow(classIndex);
				return out;
			} else if (classIndex > -1 && keyIndex < 0) {
				out.addRow(classIndex);
				return out;
			} else if (classIndex < 0 && keyIndex > -1) {
				out.addRow(keyIndex);
			}
   			return out;
    	}
    	return null;
    }
	
	
	/** 
	 * Provide access to learned weights
	 * @return - the array of learned weights (depends on method used) 
	 */
	public EMatrix getWeights() { return weights; }
	
	public int getMethod() { return method; }
	
	/** Get the index of the attribute from the original relation */
	protected int getAttributeOffset(int pos) {
		int i, offset=0,cut=0;
		
		if (keyIndex > -1)
     		cut++;
	    if (classIndex > -1)
	   		cut++;
		// This maps weight row pos to its attribute index in the relation by stepping over the key
		// and class positions. For example, with key 0 and class 3, pos 0 maps to 1, pos 1 to 2
		// and pos 2 to 4.
		for (i = 0; i < weights.numRows()+cut; i++) {
			if (i == keyIndex)
				offset++;
			if (i == classIndex)
				offset++;
			if (i == pos+offset)
				return pos+offset;
		}
		return pos+offset;
	}
	
	public void setWeightsToRel(EMatrix _weights) throws Exception { 
		weights = _weights;
		// Only the diagonal method gives the relation a padded per-attribute weight vector. Both
		// methods give the distance the unpadded weights.
		if (method == 1)
			rel.setWeights(updateWeightsPad(weights).getColumn(0));
	    relDist.setWeights(rel,weights);
	    // The updated distance is stored back in the schema, so later getDist calls use the new
	    // weights.
	    rel.getRelSchema().setDist(rel, relDist);
	}
	
	/** set debug mode 
	 * @param  _debug - true or false
	 */
	public void setDebug(boolean _debug) { debug = _debug; }
	
	public abstract void learn(Relation _rel) throws Exception;
	
	/** 
	 * Returns an enumeration describing the available options
	 *
	 * @return an enumeration of all the available options
	 */
	public Enumeration listOptions() {
		
		FastVector fv = new FastVector(1);

		fv.addElement(new Option("\tDebug mode", "D", 0, "-D"));
		fv.addElement(new Option("\tFull matrix", "full", 0, "-full"));

		return fv.elements();
	}
	
	/** 
	 * Parses this metric learning object options
	 *
	 * @param options the list of options as an array of strings
 	 */
	public void setOptions(String[] options) throws Exception {	   
	    // Flags only switch modes on. Missing flags leave debug and method as they were.
	    if (Utils.getFlag('D', options)) debug = true;
	    boolean full = Utils.getFlag("full", options);
	    if (full) method = 2;
	}
	
	/**
  	 * Gets the current settings
	*
 	 * @return an array of strings suitable for passing to setOptions
 	 */
	public String [] getOptions() {
		// The array always has length 2; unused slots are filled with empty strings.
		String [] options = new String [2];
		int current = 0;

		if (debug) options[current++] = "-D";
		if (method == 2) options[current++] = "-full";
		
		while (current < options.length) options[current++] = "";
		
		return options;
	}
	
	/**
	* Returns this options as a string
	*/
	public String toSummaryString() {
		String[] ss;

		StringBuffer text = new StringBuffer();
		text.append(this.getClass().getName());
		ss = getOptions();
		for (int i = 0; i < ss.length; i++) {
			if (ss[i] == null || ss[i].trim().length() == 0)
				continue; 
			text.append(" ");
			text.append(ss[i]);
		}
		return text.toString();
	}
	
	@Override
	public String toString() {
		String out = "Class: " + this.getClass().getName() + "\n";
		out += ("Method: " + method + "\n");
		out += ("Weights: " + weights + "\n");
		return out;
	}
	
}
