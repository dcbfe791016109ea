package weka.rl.metrics;

import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

public abstract class GradientMethod extends AbstractMetricLearningSSL {

  /**
   * TOLERANCE bounds the relative change of the objective per iteration. REDUCTION divides the
   * step size. MAX_COUNT caps the number of iterations.
   */
  protected static final double TOLERANCE = 1e-4;
	protected static final double REDUCTION = 2.0;
	protected static final int MAX_COUNT = 50;
	
	protected int numIter;
	/**
	 * Starting at the maximum value makes the first loop test pass.
	 */
	protected double error = Double.MAX_VALUE;
	
	// weights used for gradient computation
	protected EMatrix gradient;
	
	@Override
	protected void init(Relation rel) throws Exception {
		super.init(rel);
		// The gradient has the same shape as the weights for the chosen method.
		if (method == 1)
			gradient = new EMatrix(weights.numRows(),1);
		else if (method == 2)
			gradient = new EMatrix(weights.numRows(),weights.numRows());
	}

	/**
	 * Objective function to minimize.
	 * @param W the weights to evaluate
	 * @return the objective value for W
	 */
	protected abstract double function(EMatrix W) throws Exception;

	/**
	 * @return the gradient of the objective at the current weights
	 */
	public abstract EMatrix gradient() throws Exception; 
	
	/**
	 * @return the search direction (before negation); defaults to the gradient
	 */
	protected EMatrix step() throws Exception {
			return gradient();
	}

	@Override
	public void learn(Relation relation, SideInfoManager _sim) throws Exception {
	    double obj = 0;
	    double obj_previous = 0;
	    EMatrix Wprevious = null;
	    FastVector steps = new FastVector();
	    EMatrix direction = null; // the previous search direction
	    
	    sim = _sim;
	    init(relation);
	    
	    if (debug)
	    	System.err.println("\tInitial weights:\n");
	    
	    // The search works on a copy; the weights field changes only through setWeightsToRel at
	    // the end.
	    EMatrix w = (EMatrix) weights.clone();
	    double obj_first = function(w);
	    error = Double.MAX_VALUE;
	    
	    // 2.Iteration:  termination criteria - number of iterations, relative change of the objective
	    numIter = 0;
	    while ((Utils.gr(error,TOLERANCE)) && (numIter < MAX_COUNT)) {
	    	
	    	double obj_initial  = function(w);
	    	
	    	// Find the next step 
	    	EMatrix step = step().multiplyByScalar(-1.0);
	    	// One raw step is added per iteration, so index numIter-1 is the previous one; the
	    	// combined step, the search direction, is carried on in direction.
	    	steps.addElement(step);
	    	
	    	// Step 1. Handle the gradient descent update 
	    	if (numIter > 0 && !(this instanceof NewtonMethod)) {
	    		EMatrix prevStep = ((EMatrix)steps.elementAt(numIter-1));
	    	
	    		// Compute the conjugate update parameter: Conjugate Gradient Polak-Ribiere
	    		double b = step.transpose().substract(prevStep.transpose()).multiply(step).getElement(0,0) /
	    					prevStep.transpose().multiply(prevStep).getElement(0,0);
	    		// A negative b is clamped to 0, which restarts from the plain descent step.
	    		b = Math.max(0.0, b);
	    	
	    		// Step 2.2. Set next "step" to the conjugate gradient
	    		step = step.add(direction.multiplyByScalar(b));
	    	}
	    	direction = step;

	    	// Step 3. Line search: By linear search find lambda
	    	// 3.1.initialize  lambda and W_temp; 
	    	double lambda = 10.0;
	    	EMatrix Wtemp =  w.add(step.multiplyByScalar(lambda));
	    	// 3.2. constraints - max(P(Wtemp,0) or project onto PSD cone
	    	Wtemp = (method == 1 ? Wtemp.max(0.0) : Wtemp.PSDcone());
	    	
	    	// The projection can zero every weight; the step is halved until some weight survives.
	    	while (Wtemp.isZeros()) {
	    		lambda = lambda/REDUCTION;
	    		Wtemp = w.add(step.multiplyByScalar(lambda));
	    		Wtemp = (method == 1 ? Wtemp.max(0.0) : Wtemp.PSDcone());
	    	}
	    	
	    	// 3.3. Check whether the objective function improved; else reduce the step-size
	    	// check whether objective func = NaN or inf	
	    	obj = function(Wtemp);
	    	// The step is halved until the objective is finite.
	    	while (Double.isNaN(obj) || Double.isInfinite(obj)) {
		    	lambda = lambda/REDUCTION;
		    	Wtemp =  w.add(step.multiplyByScalar(lambda));
		    	Wtemp = (method == 1 ? Wtemp.max(0.0) : Wtemp.PSDcone());
	    		obj = function(Wtemp);
	    	}

	    	// Debug first step
	    	if (debug) {
	    		System.err.println("\t(Squared) Weights:");
	    		RelUtils.printMatrix(w.transpose());
	    		System.err.println("\tObjective initial: " + obj_initial);
	    		System.err.println("\tStep:");
	    		RelUtils.printMatrix(step.transpose());
	    		System.err.println("\t(Squared) Wtemp:");
	    		RelUtils.printMatrix(Wtemp.transpose());
	    		System.err.println("\tObjective: " + obj);
	    	}
	    	    	
	    	// halve the step while the objective keeps decreasing
	    	obj_previous = obj + 1.1;
	    	// obj_previous starts above obj, so this loop runs at least once for finite obj.
	    	// Example: lambda 10 gives 5, lambda 5 gives 4, lambda 2.5 gives 4.2. The loop stops
	    	// with Wprevious at lambda 5 and lambda at 2.5.
	    	while (obj < obj_previous) {
	    			obj_previous = obj;
	    			Wprevious = (EMatrix)Wtemp.clone();
	    			lambda = lambda /REDUCTION;
	    			Wtemp= w.add(step.multiplyByScalar(lambda));
	    			Wtemp = (method == 1 ? Wtemp.max(0.0) : Wtemp.PSDcone());
	    			obj = function(Wtemp);
	    	}
	    	
	    	if (debug) {
	    		System.err.println("\tLambda: " + lambda*REDUCTION);
	    		System.err.println("\tObjective after lambda search: " + obj_previous);
	    		System.err.println("\t(Squared) Wprevious:");
	    		RelUtils.printMatrix(Wprevious.transpose());
	    		System.err.println("\n-------------------");	    			    	
	    	}
	    	
	    	// Wprevious is null only if the halving loop has never run, e.g. when obj is so large
	    	// that adding 1.1 leaves it unchanged.
	    	if (Wprevious != null)
	    		w = (EMatrix)Wprevious.clone();
	    	else
	    		w = (EMatrix)Wtemp.clone();
	    	error = Math.abs((obj_previous-obj_initial)/obj_previous);
	    	numIter++;
	    }
 
	    if (debug) {
	    	System.err.println("\tIterations: " + numIter + "\tError: " + error);
	    }
	    
	    System.err.println(relDist.toSummaryString());
	    System.err.println("(Squared) Final weigths (" +this.toSummaryString()+"):\n " + RelUtils.matrixToString(w.transpose()));
	    // This reports the percent change of the objective since before the first iteration.
	    System.err.println("Error:" + 100 * Math.abs((obj_previous - obj_first)/obj_first) + " " + numIter);
	    System.err.println("\n--------------------------------------");

	    setWeightsToRel(w);
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
