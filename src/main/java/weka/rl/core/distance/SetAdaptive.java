package weka.rl.core.distance;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * Learns weights for the row-major flattened distance matrix between two equal-sized sets.
 * Subclasses supply function and step.
 */
public class SetAdaptive extends RelFromMatrixComputable {

  /** Adaptive Minkowski (1) , Mahalonobis(2)*/
  protected int method = 1;
  
  /** Weight value at initialization time. */
  protected final double INIT_WEIGHT_VALUE = 1.0;

  /** Set cardinality */
  protected int setC;

  /** Weights */
  protected EMatrix weights;

  /** Index of class attribute. */
  protected int classIndex;

  /** Index of key attribute. */
  protected int keyIndex;

  /** Number of instances. */
  protected int numInst;

  /** Tolerance used to find minimum. */
  protected final static double TOLERANCE = 1e-4;

  /** Reduction factor used to find minimum. */
  protected final static double REDUCTION = 2.0;

  /** Maximum number of learning iterations. */
  protected final static int MAX_COUNT = 50;
  
  /** Number of iterations performed until now */
  protected int numIter;
  
  /** The error in the last iteration of the learning process */
  protected double error = Double.MAX_VALUE;
  

  /**
	 * Constructor.
	 */
  public SetAdaptive() throws RelException {}
  
  protected void init(RelSchema relSchema) throws RelException {
    
    super.init(relSchema);
    
    // get index of key attribute
    this.numInst = mainRel.numInstances();
    this.keyIndex = mainRel.getKeyIndex();
    this.classIndex = mainRel.classIndex();
    
    // Exactly one link to a child relation is required.
    if( mainRel.links().size() != 1 )
      throw new RelException("Wrong number of relations (It has to be one child relation)");

    // check if the cardinalities of the sets are equal
    double[] setCard = new double[mainRel.numInstances()];
    Pointer pt = (Pointer)mainRel.links().elementAt(0);
    Relation toRel = pt.getToRel();
    Attribute attrFrom = mainRel.attribute(pt.getFromAttrIndex());
    Attribute attrTo = toRel.attribute(pt.getToAttrIndex());
    for (int j = 0; j < mainRel.numInstances() ; j++) {
      Instance inst =  mainRel.instance(j);
      double val = RelDistance.convertValue(attrFrom, attrTo, inst.value(attrFrom));
      int[] indx = toRel.getIndices(attrTo, val);
      setCard[j] = indx.length;      
    }
    // Zero variance means every instance links to the same number of child rows. setC takes that
    // common count from the first instance.
    if (Utils.variance(setCard) != 0) {
      throw new RelException("All the sets must be of equal cardinalities.");
    }
    setC = (int)setCard[0];
    
    initWeights();
  }
  
  /**
   * One weight per entry of the flattened setC x setC distance matrix: method 1 uses a
   * setC*setC x 1 weight vector and method 2 a setC*setC x setC*setC matrix. Every entry starts
   * at 1.0.
   */
  protected void initWeights() throws RelException{
    
    switch (method) {
    case 1: weights = new EMatrix(setC*setC,1);break;
    case 2: weights = new EMatrix(setC*setC,setC*setC);break;
    default: throw new RelException("Method not implemented.");
    }
    
    
    // initialize weights to ones
    for (int i = 0; i < weights.numRows(); i++) {
      for (int j = 0; j < weights.numColumns(); j++) {
        weights.setElement(i, j, INIT_WEIGHT_VALUE);
      }
    }
  }
  
  /** 
   * Method used for learning a set distance with the Set Adaptive method
   *
   */
  public void learn() throws Exception {

    double obj = 0.0, obj_previous = 0.0;
    EMatrix Wprevious = null;

    FastVector steps = new FastVector();

    // Works on a copy, so weights changes only once the loop finishes.
    EMatrix w = (EMatrix)weights.clone();
    function(w);

    error = Double.MAX_VALUE; numIter = 0;
    // Stops when the relative change in the objective is within TOLERANCE, or after MAX_COUNT
    // iterations.
    while (Utils.gr(error, TOLERANCE) && 
	         numIter < MAX_COUNT) {

      double obj_initial = function(w);

      // Compute step
      EMatrix step = step().multiplyByScalar(-1);
      steps.addElement(step);

      // From the second iteration on, adds b times the previous step, with b = (s - p)'s / p'p. b
      // is clipped at 0, so a negative value restarts from the plain step.
      if (numIter > 0) {
        EMatrix prevStep = (EMatrix)steps.elementAt(numIter-1); 
        double b = (step.transpose().substract(prevStep.transpose())).multiply(step).getElement(0,0)/
        ((prevStep.transpose()).multiply(prevStep)).getElement(0,0);
        b = Math.max(0.0,b);
        step = step.add(prevStep.multiplyByScalar(b));	
      }

      // Perform line search
      double lambda = 10.0;
      EMatrix Wtemp = w.add(step.multiplyByScalar(lambda));
      // Each candidate is projected back to valid weights: method 1 clips negatives to 0, and
      // method 2 projects onto the positive semidefinite cone.
      Wtemp = (method==1)?Wtemp.max(0.0):Wtemp.PSDcone();

      // Halves lambda until the projected weights are not all zero.
      while(Wtemp.isZeros()) {
	     lambda /= 2;
	     Wtemp = w.add(step.multiplyByScalar(lambda));
       Wtemp = (method==1)?Wtemp.max(0.0):Wtemp.PSDcone();
      } 

      obj = function(Wtemp);
      
      // Halves lambda until the objective is finite.
      while(Double.isNaN(obj) || Double.isInfinite(obj)) {
	     lambda /= 2;
	     Wtemp = w.add(step.multiplyByScalar(lambda));
       Wtemp = (method==1)?Wtemp.max(0.0):Wtemp.PSDcone();
	     obj = function(Wtemp);
      }

      // Adding 1.1 makes the first comparison pass, so at least one halving is tried.
      obj_previous = obj+1.1;

      // Keeps halving while the objective decreases. Wprevious holds the last point that improved
      // it.
      while(obj < obj_previous) {
	      obj_previous = obj;
	      Wprevious = (EMatrix)Wtemp.clone();
	      lambda /= 2.0;
	      Wtemp = w.add(step.multiplyByScalar(lambda));
        Wtemp = (method==1)?Wtemp.max(0.0):Wtemp.PSDcone();
            obj = function(Wtemp);
      }
      if (Wprevious != null) w = (EMatrix)Wprevious.clone();
      else w = (EMatrix)Wtemp.clone();

      // Relative change from the objective at the start of the iteration.
      error = Math.abs((obj_previous - obj_initial)/obj_previous);
      numIter++;

    } 
    weights = w;
  }

  /**
   * Computes the function at the current weights. Needs to be overwritten
   * @param w the weights at which the function is evaluated
   */
  protected double function(EMatrix w) throws Exception {
    return 0.0;
  }

  /**
   * Computes the step for the learning process. Needs to be overwritten
   */
  protected EMatrix step() throws Exception {
    return new EMatrix(1,1);
  }
    
  /**
   * Method 1 takes the weighted sum of entries and its minkowski-th root. Weights (1,1), entries
   * (2,2) and minkowski 2 give sqrt(4) = 2. With normVector it is sqrt(4/2), about 1.41. Method 2
   * returns sqrt(h'Wh).
   */
  public double compute(EMatrix m) throws RelException {
    
    int set1Size = m.numRows();
    int set2Size = m.numColumns();
    
    // reform distance matrix to a vector 
    EMatrix hist = new EMatrix(set2Size*set2Size,1);
    int it = 0;
    for (int i = 0; i < set1Size; i++)
      for (int j = 0; j < set2Size; j++) {
        // Row-major order: entry (i,j) lands at i*set2Size + j.
        hist.setElement(it++,0,m.getElement(i,j));
      }
    
    double distance = 0;
    switch (method) {
    case 1: distance = weights.transpose().multiply(hist).getElement(0,0);
            if (normVector) 
              return Math.pow(distance/weights.sum(),1.0/minkowski);
            else 
              return Math.pow(distance,1.0/minkowski);
    case 2: distance = hist.transpose().multiply(weights.multiply(hist)).getElement(0,0);
            return Math.sqrt(distance);
    default: 
            throw new RelException("Method not implemented.");
    }
  }
  
  /**
   * Returns a string representation of the object.
   * @return a description of the object.
   */
  public String toString() {

    return "";
  }
}
