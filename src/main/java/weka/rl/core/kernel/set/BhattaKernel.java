package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.matrix.EigenvalueDecomposition;
import weka.core.matrix.Matrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Class computing Hellinger kernel between two sets
 * (Hellinger kernel between two normal distributions 
 * that are computed out of the two sets by using
 * kernel embedding trick). The kernel assumes that
 * all bags are of the same dimension (uses the same
 * element kernel function).
 * 
 * The kernel implemented here is the Bhattacharyya 
 * kernel.
 * 
 */
public class BhattaKernel 
    extends SetKernel {
  
  /** 
   * The minimum effective value needed for
   * the machine not to treat a sum of a 
   * small number and a large number as one
   */
  public static double ETA = 0.001;
  
  /**
   * The small constant for regularizing matrices
   */
  public static double REG = 0.00001;
  
  /** 
   * The parameters for square root of the kernel matrix
   * and its inverse
   */
  public static int REG_TYPE = 1;
      
  /**
   * Computes kernel for a group of two sets.
   *
   * @param val1 the value of the first bag id attribute
   * @param val2 the value of the second bag id attribute
   * @param attrTo1 the bag id attribute in the first relation
   * @param attrTo2 the bag id attribute in the second relation
   * @param rel1 the relation containing at least the first set
   * @param rel2 the relation containing at least the second set
   * @param norm whether to normalized
   * @param sameRel the kernel is computed between the sets in
   * the same relation
   *
   * @return kernel value for a group of two sets
   * @throws RelException if can't compute kernel
   */
  public double computeSetKernel(double val1, double val2,
                                 Attribute attrTo1, Attribute attrTo2,
                                 Relation rel1, Relation rel2,
                                 boolean norm, boolean sameRel) throws RelException {
  
    // get the sets
    int [] indx1 = rel1.getIndices(attrTo1, val1);
    int [] indx2 = rel2.getIndices(attrTo2, val2);
    int n1  = indx1.length;
    int n2  = indx2.length;
    
    if ((n1 > 0) && (n2 > 0)) {
      
      // The joint matrix K has size n1+n2. Only the upper triangle is computed and then mirrored,
      // so n1=2 and n2=3 give 15 kernel calls for a 5x5 matrix.
      int n = n1+n2;
      int [] indx = new int [indx1.length+indx2.length];
      System.arraycopy(indx1, 0, indx, 0, indx1.length);
      System.arraycopy(indx2, 0, indx, indx1.length, indx2.length);
      
      // compute the joint kernel matrix: gram matrices of the two 
      // sets as diagonal blocks and cross element kernel values 
      // as off-diagonal blocks
      Matrix K = new Matrix(n, n);
      double kernel = 0;
      for (int i = 0; i < n; i++) {
        for (int j = i; j < n; j++) {
          if ((i < n1) && (j < n1)) {
            // both belong to the first bag
            kernel = this.rConvKernel.relKernel(indx1[i], indx1[j], 
                                     rel1.instance(indx1[i]), rel1);
          }
          else if ((i >= n1) && (j >= n1)) {
            // both belong to the second bag
            kernel = this.rConvKernel.relKernel(indx2[i-n1], indx2[j-n1], 
                                     rel2.instance(indx2[i-n1]), rel2);
          }
          else {
            // they belong to the different bags
            kernel = this.rConvKernel.relKernel(-1, indx2[j-n1], 
                                     rel1.instance(indx1[i]), rel2);
          }                            
          K.set(i, j,	kernel);
          K.set(j, i, kernel);
        }
      }           
      
      Matrix eyen = new Matrix(EMatrix.eye(n).getAllElements());
      Matrix eyen1 = new Matrix(EMatrix.eye(n1).getAllElements());
      Matrix eyen2 = new Matrix(EMatrix.eye(n2).getAllElements());
      Matrix onesn1 = new Matrix(EMatrix.ones(n1,n1).getAllElements());
      Matrix onesn2 = new Matrix(EMatrix.ones(n2,n2).getAllElements());
      Matrix onesn11 = new Matrix(EMatrix.ones(n1,1).getAllElements());
      Matrix onesn21 = new Matrix(EMatrix.ones(n2,1).getAllElements());
      
      // find reduced kernel matrix K_A*V
      Matrix M; 
      Matrix V;
      // REG_TYPE, ETA and REG are static and not final, so a change affects every instance.
      switch (REG_TYPE) {
        
        // 1st formulation:
        case 0:
          K = K.plus(eyen.times(REG));
          EigenvalueDecomposition eig = (K.inverse().times(K.times(K))).eig();
          M = eig.getV();
          V = K.times(M);
          break;
          
        // 2nd formulation (preferred)
        case 1:
          // Row i starts as e_i minus K(i,j) for each earlier j. It is then scaled so its squared
          // norm under K, row*K*row', is 1. REG keeps the divisor above zero even when that norm
          // is 0.
          M = new Matrix(EMatrix.eye(n).getAllElements());
          for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
              M.set(i, j, -K.get(i, j));
            }
            Matrix subM = M.getMatrix(i, i, 0, n-1);
            double multiply = subM.times(K.times(subM.transpose())).get(0, 0);
            multiply = 1/Math.sqrt(multiply+REG);
            M.setMatrix(i, i, 0, n-1, subM.times(multiply));
          }
          // Row r of V holds element r in the reduced coordinates; the first n1 rows belong to the
          // first bag.
          V = K.times(M.transpose());
          break;
        
        default:
          throw new RelException("Unknown regularization method.");
      }
           
      Matrix V1 = V.getMatrix(0, n1-1, 0, n-1);
      Matrix V2 = V.getMatrix(n1, n-1, 0, n-1);
      
      // find sample actual sample estimates
      Matrix m1;
      Matrix m2;
      Matrix S1;
      Matrix S2;
      Matrix S1inv;
      Matrix S2inv;
      Matrix tmp;
      
      // Each mean is the column average of its block's rows, an n x 1 vector.
      m1 = V1.transpose().times(onesn11.times(1.0/n1));
      m2 = V2.transpose().times(onesn21.times(1.0/n2));
                
      // find reduced covariance matrices
      tmp = eyen1.times(1.0/n1);
      tmp = tmp.minus(onesn1.times(1.0/(n1*n1)));
      tmp = tmp.times(V1);
      S1 = (V1.transpose().times(tmp)).plus(eyen.times(ETA));
      
      tmp = eyen2.times(1.0/n2);
      tmp = tmp.minus(onesn2.times(1.0/(n2*n2)));
      tmp = tmp.times(V2);
      S2 = V2.transpose().times(tmp).plus(eyen.times(ETA));
      
      // find Bhattacharyya kernel
      S1inv = S1.inverse();
      S2inv = S2.inverse();
      
      // find mean of means and covariance of means
      tmp = S1inv.times(m1);
      tmp = tmp.plus(S2inv.times(m2));
      Matrix mdag = tmp.times(0.5);
      Matrix Sdag = (S1inv.plus(S2inv)).inverse();
      Sdag = Sdag.times(2);
      double a = m1.transpose().times(-1).times(S1inv).times(m1).times(0.25).get(0, 0);
      double b = m2.transpose().times(-1).times(S2inv).times(m2).times(0.25).get(0, 0);
      double c = (mdag.transpose().times(Sdag).times(mdag)).times(0.5).get(0, 0);
      
      // product of covariances  
      kernel = Math.pow(S1.det(), -0.25)*Math.pow(S2.det(), -0.25)*
               Math.pow(Sdag.det(), 0.5);
      // product of exponents 
      kernel = kernel*Math.exp(a+b+c);
      return kernel;
    } 
    else {
      // at least one of the bags is empty
      if ((n1 == 0) && (n2 == 0)) {
        // Two empty bags give 1. Exactly one empty bag gives 0.
        return 1; 
      } else {
        return 0;
      }
    }
  }
  
  /**
   * Computes the kernel from the matrix of element
   * kernel values between two bags. It's a dummy 
   * method as there is no reason to compute Bhattacharyya 
   * kernel between two bags of known dimensionality
   * using an inner product.
   * 
   * @param m the matrix defining similarity between
   * elements of two vector sets
   * @return kernel between two sets
   * @throws RelException if can't compute kernel
   */
  public double compute(EMatrix m)
  throws RelException {
    
    // This kernel is computed only through computeSetKernel.
    throw new RelException("This method should not be used.");
  }
  
  /** 
   * Returns the string summary of the kernel
   * 
   * @return the string summary of the kernel
   */
  public String toString() {
    
    return "";
  }
}
