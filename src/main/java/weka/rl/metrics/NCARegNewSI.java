package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * Variant that normalises every similar pair by one global Z taken over all unordered pairs. The
 * per-instance tables p, p0 and Zi are not used here, so init leaves them null.
 */
public class NCARegNewSI 
	extends NCAReg {
 
  /**
   * Sum of exp(-d2) over all pairs i<j. preCompute refreshes it, and gradient divides by it, so
   * function must run with the current weights before gradient.
   */
  protected double Z;

  
  //////////////////////////////////////////////////////////////////////////////
  //
  // HELPER FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  /** 
   * Inits the learner
   * @param rel		reference to relation
   * @throws Exception 	in case, the init fails
   */
  protected void init(Relation rel) throws Exception {  
    super.init(rel);

    boolean[][] S = sim.getSMatrix();
    // Sized by the S matrix (the linked instances), not by the number of relation instances.
    d2 = new double[S.length][S.length];
    p = null;
    p0 = null;
    Zi = null;
  }
  
  /**
   * Pre computation some values to have a performant calculation
   * @throws Exception in case we can't compute precomputable values
   */
  protected void preCompute() throws Exception {
    boolean[][] S = sim.getSMatrix(); 
    Instance ii = null;
    Instance ij = null;
    
    // A symmetrizable distance fills only the upper triangle, diagonal included, and mirrors it.
    // This halves the distance calls. Otherwise every ordered pair is computed.
    if (relDist instanceof Symmetrizable) {
      double dist = 0;
      for (int i=0 ; i<S.length ; i++) {
        ii = rel.getInstance(sim.getSLinkPKByIndex(i));
        for (int j=i ; j<S.length ; j++) {
          ij = rel.getInstance(sim.getSLinkPKByIndex(j));
          
          dist = Math.pow(relDist.distance(ii,ij), 2);
          d2[i][j] = dist;
          d2[j][i] = dist;
        }
      }
      
    }
    else {
      
      for (int i=0 ; i<S.length ; i++) {
        ii = rel.getInstance(sim.getSLinkPKByIndex(i));
        for (int j=0 ; j<S.length ; j++) {
          ij = rel.getInstance(sim.getSLinkPKByIndex(j));

          d2[i][j] = Math.pow(relDist.distance(ii,ij), 2);
        }
      } 
    }
    
    // Must follow the d2 fill because Z() reads d2.
    Z = Z();
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // MAIN FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////


  /**
   * Computes the function value for the weights w
   * @param weights	reference to weight matrix
   * @return 	function value for weight w
   */
  protected double function(EMatrix weights) throws Exception {
    double f;
    double sum = 0;
    boolean[][] S = sim.getSMatrix(); 
    
    setWeightsToRel(weights, true);
    
    // Runs after the weights are pushed into the relation, so d2 and Z reflect the weights being
    // evaluated.
    preCompute();

    for (int i=0 ; i<S.length ; i++) {
      for (int j=i+1 ; j<S.length ; j++) {
        if (S[i][j]) {
          // For example, d2 = 0.5 and Z = 4 give pij of about 0.152. Only similar pairs with i<j
          // contribute.
          double pij = Math.exp(-d2[i][j]) / Z;
          
          // A large d2 makes exp underflow to 0. log(0) would be -infinity, so such pairs are
          // skipped.
          if (pij != 0)
            sum += Math.log(pij);
        } 
      }
    }

    f = -sum;
    
    f += lam * weights.fnorm();
    
    return f;
  }
  
  /**
   * The diagonal is excluded and each unordered pair is counted once. Three instances that are all
   * at distance 0 give Z = 3.
   */
  protected double Z() throws Exception {
    boolean[][] S = sim.getSMatrix();
    double sum = 0;

    for (int i=0 ; i<S.length ; i++) {
        for (int j=i+1 ; j<S.length ; j++) {
          sum += Math.exp(-d2[i][j]);
        }
    }
    
    return sum;
  }
  
  /**
   * Derivative of Z with respect to each weight entry, summed over all pairs i<j. Method 1 yields
   * an N x 1 column and method 2 an N x N matrix, with respect to the entries of the metric W'W
   * (gradient applies the chain rule). Any other method returns null.
   */
  protected EMatrix derivativeZ() throws Exception {
    boolean[][] S = sim.getSMatrix();
    int N = gradient.numRows();
    Instance ii = null;
    Instance ij = null;

    EMatrix tempGradient = null;
    if (method==1) {
      
      tempGradient = new EMatrix(gradient.numRows(), 1);
      
      for (int attrIndex=0 ; attrIndex < N ; attrIndex++) {
        int attrIndexConv = getAttributeOffset(attrIndex);
        
        // Sum over all pairs for the derivative of Z
        for (int i=0; i<S.length ; i++) {
          for (int j=i+1; j<S.length ; j++) {

            ii = rel.getInstance(sim.getSLinkPKByIndex(i));
            ij = rel.getInstance(sim.getSLinkPKByIndex(j));
            
            double diff = Math.pow(relDist.difference(rel, attrIndexConv,ii,ij), 2);
            // Each pair adds -2 * weight * squared attribute difference * exp(-d2).
            tempGradient.addElement(attrIndex, 0, -2*weigthsNonSquared.getElement(attrIndex, 0) *
                diff * 
                Math.exp(-d2[i][j]));
          }
        }
      }
  
    } else if (method==2) {
      
      tempGradient = new EMatrix(gradient.numRows(), gradient.numRows());
      
      for (int attrIndex1=0 ; attrIndex1 < N ; attrIndex1++) {
        int attrIndexConv1 = getAttributeOffset(attrIndex1);
        
        for (int attrIndex2=0 ; attrIndex2 < N ; attrIndex2++) {
          int attrIndexConv2 = getAttributeOffset(attrIndex2);
          
          // Sum over all pairs for the derivative of Z
          for (int i=0; i<S.length ; i++) {
            for (int j=i+1; j<S.length ; j++) {
  
              ii = rel.getInstance(sim.getSLinkPKByIndex(i));
              ij = rel.getInstance(sim.getSLinkPKByIndex(j));
              
              // The off-diagonal case uses the product of the two attribute differences instead of
              // a square.
              double diff = relDist.difference(rel, attrIndexConv1,ii,ij) *
                relDist.difference(rel, attrIndexConv2,ii,ij);      
                
              tempGradient.addElement(attrIndex1,attrIndex2, -
                  diff * 
                  Math.exp(-d2[i][j]));
            }
          }
        }
      }
    }
    return tempGradient;
  }
  
  /**
   * Calculates the analytic gradient of the cost function
   * @return 		reference to matrix with analytical gradient
   */
  public EMatrix gradient() throws Exception {
    boolean[][] S = sim.getSMatrix();
    int N = gradient.numRows();
    Instance ii = null;
    Instance ij = null;

    EMatrix tempGradient = null;
    // Computed once and reused for every similar pair. It reads d2, so preCompute must already
    // have run.
    EMatrix derZ = derivativeZ();
    
    if (method==1) {
      
      tempGradient = new EMatrix(gradient.numRows(), 1);
      
      for (int attrIndex=0 ; attrIndex < N ; attrIndex++) {
        int attrIndexConv = getAttributeOffset(attrIndex);
        
        for (int i=0; i<S.length ; i++) {
          for (int j=i+1; j<S.length ; j++) {
            if (S[i][j]) {
              ii = rel.getInstance(sim.getSLinkPKByIndex(i));
              ij = rel.getInstance(sim.getSLinkPKByIndex(j));
              
              double diff = Math.pow(relDist.difference(rel, attrIndexConv,ii,ij), 2);
              
              // derZ/Z is added once per similar pair, so with k similar pairs the log Z part
              // contributes k * derZ/Z. This matches f containing k * log Z.
              tempGradient.addElement(attrIndex, 0,2 * 
                  diff * 
                  weigthsNonSquared.getElement(attrIndex, 0) + 
                  derZ.getElement(attrIndex, 0) / Z);
            }
          }
        }
      }
  
    } else if (method==2) {
      
      tempGradient = new EMatrix(gradient.numRows(), gradient.numRows());
      
      for (int attrIndex1=0 ; attrIndex1 < N ; attrIndex1++) {
        int attrIndexConv1 = getAttributeOffset(attrIndex1);
        
        for (int attrIndex2=0 ; attrIndex2 < N ; attrIndex2++) {
          int attrIndexConv2 = getAttributeOffset(attrIndex2);
          
          for (int i=0; i<S.length ; i++) {
            for (int j=i+1; j<S.length ; j++) {
              if (S[i][j]) {
                ii = rel.getInstance(sim.getSLinkPKByIndex(i));
                ij = rel.getInstance(sim.getSLinkPKByIndex(j));
                
                double diff = relDist.difference(rel, attrIndexConv1,ii,ij) *
                  relDist.difference(rel, attrIndexConv2,ii,ij);      

                tempGradient.addElement(attrIndex1,attrIndex2,
                    diff + 
                    derZ.getElement(attrIndex1, attrIndex2) / Z);
              } 
            }
          }
        }
      }
      // chain rule through the metric W'W: the derivative with respect to W is 2 * W * the above
      tempGradient = weigthsNonSquared.multiply(tempGradient).multiplyByScalar(2);
    }
    
    // Regularisation term 2 * lam * weight, added to every entry including the off-diagonal ones.
    for (int i=0 ; i<tempGradient.numRows() ; i++) {
      for (int j=0 ; j<tempGradient.numColumns() ; j++) {
        tempGradient.addElement(i,j,lam * 2 * weigthsNonSquared.getElement(i, j));
      }
    }

    
    // The shape of the stored gradient fixes N for the next call.
    gradient = tempGradient;
    return gradient;
  }
}
