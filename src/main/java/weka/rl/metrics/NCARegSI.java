package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * Variant with per-instance normalisation. Zi[i] sums exp(-d2[i][k]) over all k other than i, and
 * p caches the pairwise values for the current weights.
 */
public class NCARegSI 
	extends NCAReg {

  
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
    d2 = new double[S.length][S.length];
    p = new double[S.length][S.length];
    p0 = null;
    // One normaliser per linked instance.
    Zi = new double[S.length];
  }
  
  /**
   * Pre computation some values to have a performant calculation
   * @throws Exception in case we can't compute precomputable values
   */
  protected void preCompute() throws Exception {
    boolean[][] S = sim.getSMatrix();  
    Instance ii = null;
    Instance ij = null;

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
    } else {
      
      for (int i=0 ; i<S.length ; i++) {
        ii = rel.getInstance(sim.getSLinkPKByIndex(i));
        for (int j=0 ; j<S.length ; j++) {
          ij = rel.getInstance(sim.getSLinkPKByIndex(j));
          
          d2[i][j] = Math.pow(relDist.distance(ii,ij), 2);
        }
      } 
    }
      
    // All Zi are filled before any p entry is computed.
    for (int i=0 ; i<S.length ; i++) {
      Zi[i] = Z(i); 
      
      // Zi is 0 when every exp underflows or there is only one instance. The floor keeps it
      // strictly positive.
      if (Zi[i] == 0)
        Zi[i] = FUDGE;
    }
    
    for (int i=0 ; i<S.length ; i++) {
      for (int j=0 ; j<S.length ; j++) {

        p[i][j] = p(i,j);
      }
    }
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
    double sumTmp;
    boolean[][] S = sim.getSMatrix();  
    
    setWeightsToRel(weights, true);
    
    preCompute();
    
    // Each row adds the log of its p mass over its similar partners, p(i). Rows with no such
    // partner, or a zero sum, are skipped rather than adding -infinity.
    for (int i=0 ; i<S.length ; i++) {
      sumTmp = 0;
      
      for (int j=0 ; j<S.length ; j++) {
        if (S[i][j])
          sumTmp += p[i][j];
      } 

      if (sumTmp != 0)
        sum += Math.log(sumTmp);
    }

    f = -sum;
    
    f += lam * weights.fnorm();
    
    return f;
  }
  
  /**
   * Sums over all similar j, on both sides of i.
   */
  protected double p(int i) throws Exception {
    boolean[][] S = sim.getSMatrix();
    double sum = 0;

    for (int j=0 ; j<S.length ; j++) {
      if (S[i][j])
        sum += p[i][j];
    }
    
    return sum;
  }
  
  /**
   * Excludes k == i. For example, two other instances at distance 0 give 2.
   */
  protected double Z(int i) throws Exception {
    boolean[][] S = sim.getSMatrix();
    double sum = 0;

    for (int k=0 ; k<S.length ; k++) {
      if (k != i)
        sum += Math.exp(-d2[i][k]);
    }
    
    return sum;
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
    
    if (method==1) {
      
      tempGradient = new EMatrix(gradient.numRows(), 1);
      
      for (int attrIndex=0 ; attrIndex < N ; attrIndex++) {
        int attrIndexConv = getAttributeOffset(attrIndex);
        
        for (int i=0; i<S.length ; i++) {
          // Computed once per row and reused for every j.
          double pVal = p(i);
          double pk1 = sim.getSLinkPKByIndex(i);
          ii = rel.getInstance(pk1);
          
          for (int j=0; j<S.length ; j++) {

            double pk2 = sim.getSLinkPKByIndex(j);
            ij = rel.getInstance(pk2);

            double diff = Math.pow(relDist.difference(rel, attrIndexConv,ii,ij), 2);
            // Every pair adds diff * p. Similar pairs also subtract diff * p / pVal, which is
            // skipped when the row mass is 0.
            tempGradient.addElement(attrIndex, 0, diff * p[i][j]);
            
            if (S[i][j]) {
              if (pVal != 0)
                tempGradient.addElement(attrIndex, 0, -diff * p[i][j] / pVal);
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
            double pVal = p(i);
            double pk1 = sim.getSLinkPKByIndex(i);
            ii = rel.getInstance(pk1);
            
            for (int j=0; j<S.length ; j++) {
              double pk2 = sim.getSLinkPKByIndex(j);
              ij = rel.getInstance(pk2);

              double diff = relDist.difference(rel, attrIndexConv1,ii,ij) *
                relDist.difference(rel, attrIndexConv2,ii,ij);      
                
              tempGradient.addElement(attrIndex1,attrIndex2, diff * p[i][j]);
              if (S[i][j]) {
                if (pVal != 0)  
                  tempGradient.addElement(attrIndex1,attrIndex2, -diff * p[i][j] / pVal);
              } 
            }
          }
        }
      }
    }
    
    // The accumulated value is negated, scaled by 2 * weight, and then gets 2 * lam * weight
    // added. For example, 0.3 with weight 0.5 and lam 0.1 gives -0.3 + 0.1 = -0.2. The full
    // matrix, whose metric is W'W, is scaled as the product -2 * W * the accumulated value.
    if (method==2)
      tempGradient = weigthsNonSquared.multiply(tempGradient).multiplyByScalar(-2).add(weigthsNonSquared.multiplyByScalar(lam * 2));
    else
    for (int i=0 ; i<tempGradient.numRows() ; i++) {
      for (int j=0 ; j<tempGradient.numColumns() ; j++) {
        tempGradient.setElement(i,j
            ,-tempGradient.getElement(i,j) *
                weigthsNonSquared.getElement(i, j) 
                * 2);
        tempGradient.addElement(i,j
            ,lam * 2 * weigthsNonSquared.getElement(i, j));
      }
    }

    gradient = tempGradient;
    
    return gradient;
  }
}
