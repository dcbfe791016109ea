package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Pointer;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * Objective: the sum of squared distances over same-class pairs minus the log of the sum of plain
 * distances over different-class pairs.
 */
public class Xing 
  extends GradientMethod {
  
  /**
   * Squared distances over all numInst instances of the relation.
   */
  protected double[][] d2;
  /**
   * 1 for same-class pairs, including i == i, and 0 otherwise. preCompute only ever writes 1s into
   * it.
   */
  protected double[][] p0;
  
  /**
   * Kept from the last function call. gradient reads dD, so function must run first with the same
   * weights.
   */
  protected double dS;
  protected double dD;

  
  //////////////////////////////////////////////////////////////////////////////
  //
  // HELPER FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  /** 
   * Inits the learner
   * @param trainRel		reference to relation
   * @throws Exception 	in case, the init fails
   */
  protected void init(Relation trainRel) throws Exception {  
    super.init(trainRel);


    d2 = new double[numInst][numInst];
    p0 = new double[numInst][numInst];

  }
  
  protected void preCompute() throws Exception {
    if (relDist instanceof Symmetrizable) {
      
      double dist = 0;
      for (int i=0 ; i<numInst ; i++) {
        for (int j=i ; j<numInst ; j++) {
          dist = Math.pow(relDist.distance(rel.instance(i),rel.instance(j)), 2);

          d2[i][j] = dist;
          d2[j][i] = dist;
        }
      } 
    }
    else {
      
      for (int i=0 ; i<numInst ; i++) {
        for (int j=0 ; j<numInst ; j++) {

          d2[i][j] = Math.pow(relDist.distance(rel.instance(i),rel.instance(j)), 2);
        }
      } 
    }
    
    for (int i=0 ; i<numInst ; i++) {
      for (int j=i ; j<numInst ; j++) {
        
        // Compares the class values with == on doubles. A missing class (NaN in Weka) is never
        // equal to anything, itself included, so such an instance is treated as dissimilar to all
        // instances.
        if (rel.instance(i).value(classIndex) == rel.instance(j).value(classIndex)) {
          p0[i][j] = 1;
          p0[j][i] = 1;
        }
        
      }
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // MAIN FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  protected double function(EMatrix weights) throws Exception {

    setWeightsToRel(weights);
    
    preCompute();
    
    dS = 0;
    dD = 0;
      
    for (int i=0 ; i<numInst ; i++) {
      // Runs over ordered pairs, so each unordered pair is counted twice and the diagonal once.
      for (int j=0 ; j<numInst ; j++) {
         if (p0[i][j] == 1)
           dS += d2[i][j];
         
         else 
           dD += Math.sqrt(d2[i][j]);
      } 
    }
    
    // Prevents log(0) when there are no dissimilar pairs or all of them are at distance 0.
    if (dD==0)
      dD = FUDGE;
        
    // For example, dS = 2 and dD = e give 1.
    return dS - Math.log(dD);    
  }
  
  public EMatrix gradient() throws Exception {
    
    int N = gradient.numRows();
    
    if (method==1) {
      // Diagonal weight matrix: one value per attribute
      for (int i = 0; i < N; i++) {
        // sumAttrS is the dS term. sumAttrD / (2 * dD) is the term for -log(dD), where each distance
        // appears unsquared.
        double temp = sumAttrS(i,i) - sumAttrD(i,i) / (2 * dD);
        gradient.setElement(i,0,temp);
      }
    }
    else if (method==2) {
      
      // Go through all attributes -> table is symmetric
      for (int i = 0 ; i < N ; i++) {
        // Each entry is computed twice and mirrored, so the result stays symmetric.
        for (int j = 0 ; j < N ; j++) {
          
          double temp = sumAttrS(i,j) - sumAttrD(i,j) / (2 * dD);
          gradient.setElement(i,j,temp);
          gradient.setElement(j,i,temp);
        }
      }
    }
    else
      throw new Exception("Method not implemented.");
    
    return gradient;
  }
  
  /**
   * Over all ordered same-class pairs, sums the product of the two attributes' differences. Class
   * and key attributes are rejected.
   */
  public double sumAttrS(int attrIndex1, int attrIndex2) throws Exception {

     int attrIndexConv1 = getAttributeOffset(attrIndex1);
     int attrIndexConv2 = getAttributeOffset(attrIndex2);

     // Check that it's no class or primary key attribute
     if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex)
       throw new Exception("First attribute is either class or PK.");
     if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex)
       throw new Exception("Second attribute is either class or PK.");

     double dist = 0;

     double diff1 = 0; 
     double diff2 = 0;

     for (int i=0; i<numInst; i++) {
         for (int j=0; j<numInst; j++) {
           if (p0[i][j] == 1) {

             Instance i1 = rel.instance(i);
             Instance i2 = rel.instance(j);
             double pk1 = i1.value(rel.getKeyIndex());
             double pk2 = i2.value(rel.getKeyIndex());

             // Check if the first attribute is nominal or nominal relational --> required for Value difference metric
             if (attrIndexConv1 >= rel.numAttributes()) {
               // It's a nominal-relational attribute -> get childrelation & pointer
               Relation lowerRel = rel.childrenAt(attrIndexConv1 - rel.numAttributes());
               Pointer p = rel.childLinkAt(attrIndexConv1 - rel.numAttributes());

               diff1 = relDist.distanceSet(lowerRel, lowerRel.attribute(p.getToAttrName()),pk1,pk2);
             }
             else {
               // Calculate the attribute distance
               diff1 = relDist.difference(rel, attrIndexConv1,i1,i2);
             } 

             // Check if the two indexes are the same
             if (attrIndexConv1 == attrIndexConv2) {
               // Same offset, so the difference is squared without a second lookup.
               dist += diff1*diff1;
             }
             else {

               // Check if the second attribute is nominal or nominal relational --> required for Value difference metric
               if (attrIndexConv2 >= rel.numAttributes()) {
                 // It's a nominal-relational attribute -> get childrelation & pointer
                 Relation lowerRel = rel.childrenAt(attrIndexConv2 - rel.numAttributes());
                 Pointer p = rel.childLinkAt(attrIndexConv2 - rel.numAttributes());

                 diff2 = relDist.distanceSet(lowerRel, lowerRel.attribute(p.getToAttrName()),pk1,pk2);
               }
               else {
                 // Calculate the attribute distance
                 diff2 = relDist.difference(rel, attrIndexConv2,i1,i2);
               } 

               dist += diff1*diff2;
             }
           }
         }
     }
       
     return dist;

   }

  /**
   * Over ordered different-class pairs, sums the delta product divided by the plain distance.
   * Pairs at distance 0 are skipped to avoid dividing by zero.
   */
  protected double sumAttrD(int attrIndex1, int attrIndex2) throws Exception {

      int attrIndexConv1 = getAttributeOffset(attrIndex1);
      int attrIndexConv2 = getAttributeOffset(attrIndex2);

      // Check that it's no class or primary key attribute
      if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex)
        throw new Exception("Attribute is either class or PK.");
      if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex)
        throw new Exception("Attribute is either class or PK.");

      double dist = 0;
      double DW = 0;

      // Get the instances
      Instance inst1 = null;
      Instance inst2 = null;

      // Get both keys
      double pk1 = 0;
      double pk2 = 0;

      double delta1 = 0;
      double delta2 = 0;

      for (int i=0; i<numInst; i++) {
         for (int j=0; j<numInst; j++) {
           if (p0[i][j] == 0) {

             inst1 = rel.instance(i);
             inst2 = rel.instance(j);
             pk1 = inst1.value(rel.getKeyIndex());
             pk2 = inst2.value(rel.getKeyIndex());

             // Get the distance between the two objects
             DW = relDist.distance(inst1, inst2);

             // Check if the first attribute is nominal or nominal relational --> required for Value difference metric
             if (attrIndexConv1 >= rel.numAttributes()) {
               // It's a nominal-relational attribute -> get childrelation & pointer
               Relation lowerRel = rel.childrenAt(attrIndexConv1 - rel.numAttributes());
               Pointer p = rel.childLinkAt(attrIndexConv1 - rel.numAttributes());

               delta1 = relDist.distanceSet(lowerRel, lowerRel.attribute(p.getToAttrName()),pk1,pk2);
             }
             else {
               // Calculate the attribute distance
               delta1 = relDist.difference(rel, attrIndexConv1,inst1,inst2);
             } 

             // Check if the two indexes are the same
             if (attrIndexConv1 == attrIndexConv2) {
               if (DW!=0)
                 dist += delta1*delta1 / DW;
             }
             else {

               // Check if the second attribute is nominal or nominal relational --> required for Value difference metric
               if (attrIndexConv2 >= rel.numAttributes()) {
                 // It's a nominal-relational attribute -> get childrelation & pointer
                 Relation lowerRel = rel.childrenAt(attrIndexConv2 - rel.numAttributes());
                 Pointer p = rel.childLinkAt(attrIndexConv2 - rel.numAttributes());

                 delta2 = relDist.distanceSet(lowerRel, lowerRel.attribute(p.getToAttrName()),pk1,pk2);
               }
               else {
                 // Calculate the attribute distance
                 delta2 = relDist.difference(rel, attrIndexConv2,inst1,inst2);
               } 

               if (DW!=0)
                 dist += delta1*delta2 / DW;
             }
           }
         }
      }

      return dist;
    }
}
