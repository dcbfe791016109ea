/*
 * Learns attribute weights for a relational distance by scoring how likely each instance is to
 * pick a same-class neighbour under a softmax over negative squared distances. init sizes the
 * n-by-n tables and marks same-class pairs in p0. function applies candidate weights, runs
 * preCompute to refill d2, Z_i and p, and returns the negative summed log-probability over the
 * marked pairs. gradient reads the d2 and Z_i tables left by the last function call, so it must
 * follow a function call made with the same weights. method selects a per-attribute weight vector
 * (1) or a symmetric weight matrix (2), and the derivative helpers map weight indices to
 * attributes, including child-relation set attributes.
 */
package weka.rl.metrics;

import weka.rl.core.EMatrix;
import weka.rl.core.Pointer;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * Gradient-based metric learning on a relation, minimizing the negative
 * log-probability of same-class neighbours.
 */
public class MCML extends GradientMethod{
    
    /**
     * d^2_{ij}
     */
    protected double[][] d2;                    
    
    /**
     * p_{ij}
     */
    protected double[][] p;
    
    /**
     * p_0^{ij}
     */
    protected double[][] p0;
    
    /**
     * Z_i
     */
    protected double[] Zi;
    
    /**
     * (OVERRIDDEN)
     */
    protected void init(Relation relation_train) throws Exception {
        // The superclass set-up runs first; the tables below take their size from numInst and are
        // rebuilt on every init call.
        super.init(relation_train);
        // Each table is numInst by numInst and indexed by instance position in rel.
        d2 = new double[numInst][numInst];
        p = new double[numInst][numInst];
        p0 = new double[numInst][numInst];
        Zi = new double[numInst];
        
        // classIndex == -1 means there is no class information
        
        if (classIndex != -1) {                                     // the case when there is class information
            // Visits only j >= i and writes both cells, since class equality is symmetric; the
            // diagonal is also set to 1, but function and gradient skip i == j.
            for (int i = 0; i < numInst; i++)
                for (int j = i; j < numInst; j++) {
                    // Equality of the raw class values decides the pair; with three instances of
                    // classes a, a, b, only p0[0][1], p0[1][0] and the diagonal become 1.
                    if (rel.instance(i).value(classIndex) == rel.instance(j).value(classIndex)) {
                        p0[i][j] = 1;
                        p0[j][i] = 1;
                    }
                }
        }
    }
    
    /**
     * Calculates d^2_{ij}, Z_i, and p_{ij}.
     */
    protected void preCompute() throws Exception {
        // A Symmetrizable distance lets only the upper triangle be computed and mirrored, roughly
        // halving the distance calls; otherwise all n*n pairs, including i == j, are evaluated
        // because d(i,j) may differ from d(j,i).
        if (relDist instanceof Symmetrizable)                   // calculate upper or lower triangular distances, and copy
        {
            double dist = 0;
            for (int i = 0; i < numInst; i++)
                for (int j = i; j < numInst; j++) {
                    dist = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)), 2);
                    d2[i][j] = dist;
                    d2[j][i] = dist;
                }
        }
        else                                                // calculate the whole asymmetric distance matrix
        {
            for (int i = 0; i < numInst; i++)
                for (int j = 0; j < numInst; j++)
                    d2[i][j] = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)), 2);
        }

        // guard against division by a zero Z_i
        for (int i = 0; i < numInst; i++)
        {
            // Every Z_i must be complete before any p(i, j) is formed, which is why this loop runs
            // before the next one.
            Zi[i] = Z(i); 
            // Z_i is exactly zero when there is only one instance or every exp(-d2) underflows;
            // FUDGE then replaces it as the denominator so p stays finite.
            if (Zi[i] == 0)
                Zi[i] = FUDGE;
        }
        
        // Each row i then sums to 1 over j != i, unless FUDGE replaced Z_i.
        for (int i = 0; i < numInst; i++)
        for (int j = 0; j < numInst; j++)        
        {
            p[i][j] = p(i,j);            
        }        
    }
    
    /**
     * (OVERRIDDEN)
     */
    protected double function(EMatrix weights) throws Exception {
        // Weights are pushed into the relation before preCompute so that the distances reflect the
        // candidate weights; gradient later reuses the tables filled here.
        setWeightsToRel(weights);
        preCompute();
        double sum = 0;
        // Only same-class pairs with i != j contribute; with no class information p0 is all zero
        // and the result is 0.
        for (int i = 0; i < numInst; i++)
            for (int j = 0; j < numInst; j++)
                if ((i != j) && (p0[i][j] == 1))
                    sum += Math.log( p[i][j]);
        // Negated so that minimising raises same-class probabilities; one pair with p = 0.5 gives
        // -ln 0.5, about 0.693. A p that underflows to 0 makes the value infinite.
        return -sum;
    }
    
    /**
     * (OVERRIDDEN)
     */
    public EMatrix gradient() throws Exception {
        // The output size comes from the existing gradient field, so that field must already be
        // allocated; N is its row count, which is the number of weights in diagonal mode or the
        // matrix side in full mode.
        int N = gradient.numRows();
        double temp;
        double dlogZi;
        EMatrix tempGradient = null;
        // For a method value other than 1 or 2 neither branch runs, and the field becomes null.
        if (method == 1) {  //  diagonal
            tempGradient =  new EMatrix(gradient.numRows(),1);
            for (int attrIndex = 0; attrIndex < N; attrIndex++) {
                // Translates the weight index into the attribute position that the distance
                // functions use.
                int attrIndexConv = getAttributeOffset(attrIndex);
                for (int i = 0; i < numInst; i++) {
                    // dlogZi is the derivative of log Z_i; it is computed once per i and then
                    // added once for each same-class j, so an instance with two same-class
                    // neighbours contributes it twice.
                    dlogZi = derivativeOfZi(i, attrIndex)/Zi[i];
                    for ( int j = 0; j < numInst; j++) {
                        if ((i != j) && (p0[i][j] == 1)) {
                            // Each pair term is the derivative of -log p_ij: the squared attribute
                            // difference plus the derivative of log Z_i.
                            temp =  Math.pow(relDist.difference(rel, attrIndexConv, rel.instance(i), rel.instance(j)),2);                            
                            tempGradient.addElement(attrIndex, 0,  temp + dlogZi);
                        }
                    }
                }
            }
        } else if (method == 2) { // full
            tempGradient =  new EMatrix(gradient.numRows(),gradient.numColumns());
            for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
                int attrIndexConv1 = getAttributeOffset(attrIndex1);
                // Only attrIndex2 >= attrIndex1 is visited, and each term is written to both
                // (a1,a2) and (a2,a1); a diagonal cell gets it once.
                for (int attrIndex2 = attrIndex1; attrIndex2 < N; attrIndex2++) {
                    int attrIndexConv2 = getAttributeOffset(attrIndex2);
                    for (int i = 0; i < numInst; i++) {
                        // Full mode uses the product of the two attributes' differences where
                        // diagonal mode uses the squared difference.
                        dlogZi = derivativeOfZi(i, attrIndex1, attrIndex2)/Zi[i];
                        for ( int j = 0; j < numInst; j++) {
                            if ((i != j) && (p0[i][j] == 1)) {
                                temp =  relDist.difference(rel, attrIndexConv1, rel.instance(i), rel.instance(j)) *
                                        relDist.difference(rel, attrIndexConv2, rel.instance(i), rel.instance(j));
                                tempGradient.addElement(attrIndex1, attrIndex2, temp + dlogZi);
                                if (attrIndex2 != attrIndex1)
                                    tempGradient.addElement(attrIndex2, attrIndex1, temp + dlogZi);
                            }
                        }
                    }
                }
            }
        }
        // The new matrix replaces the field; the previous matrix object is not modified.
        gradient = tempGradient;
        return gradient;
    }
    
    /**
     * Calculates p_{ij}. ASSUMES THAT d2[i][j] and Z[i] has been pre-computed.
     */
    protected double p(int i, int j) throws Exception {
        // The diagonal is zero so an instance never picks itself; for example, d2 = 0.5 and Z_i =
        // 2 give exp(-0.5)/2, about 0.303.
        if (i == j)
            return 0;
        else
            return Math.exp(-d2[i][j]) /Zi[i];
    }
    
    /**
     * Calculates Z. ASSUMES THAT d2[i][j] has been pre-computed.
     */
    protected double Z(int i) throws Exception {
        // Sums exp(-d2[i][k]) over every k except i; with d2[0][1] = 0 and d2[0][2] = ln 2 this
        // gives 1 + 0.5 = 1.5 for i = 0.
        double sum = 0;
        for (int k = 0; k < numInst; k++)
            if (k != i)
                sum += Math.exp(-d2[i][k]);
        return sum;
    }

    /** 
     * Derivative of Z_i wrt w_{attrIndex}.
     */
    protected double derivativeOfZi(int i,int attrIndex) throws Exception {
        // The derivative of each exp(-d2[i][k]) is -exp(-d2[i][k]) times the derivative of
        // d2[i][k], so the sum is accumulated as positive terms and negated on return.
        double sum = 0;
        weka.core.Instance ii = rel.instance(i);
        for (int k = 0; k < numInst; k++)
            if (k != i) {
                weka.core.Instance ik = rel.instance(k);
                sum +=  Math.exp(-d2[i][k]) * derivativeOfSquaredDij(ii, ik, attrIndex);
            }
        return -sum;
    }
    
    /** 
     * Derivative of Z_i wrt w_{attrIndex1} and w_{attrIndex2}.
     */
    protected double derivativeOfZi(int i,int attrIndex1, int attrIndex2) throws Exception {
        // Same accumulation as the single-index form, with the two-index derivative of d2 in each
        // term.
        double sum = 0;        
        weka.core.Instance ii = rel.instance(i);
        for (int k = 0; k < numInst; k++)
            if (k != i) {
                weka.core.Instance ik = rel.instance(k);                  
                sum +=  Math.exp(-d2[i][k]) * derivativeOfSquaredDij(ii, ik, attrIndex1, attrIndex2);
            }
        return -sum;
    }
    
    /**
     * Derivative of d2[i][j] wrt w_{attrIndex}
     */
    protected double derivativeOfSquaredDij(weka.core.Instance i1, weka.core.Instance i2, int attrIndex) throws Exception {
        int attrIndexConv = getAttributeOffset(attrIndex);
        // A weight index that maps onto the class or key attribute is rejected with an exception.
        if ((attrIndexConv == classIndex) || (attrIndexConv == keyIndex))
            throw new Exception("Attribute is either class or PK.");
        double diff = 0;
        // The key values locate each instance's rows in a child relation when the attribute is a
        // set.
        double pk1 = i1.value(rel.getKeyIndex());
        double pk2 = i2.value(rel.getKeyIndex());
        // Offsets past the plain attributes address child relations: offset numAttributes() + c
        // selects child c and its link, and the set distance between the two keys' rows is
        // squared; plain attributes use the squared per-attribute difference.
        if (attrIndexConv >= rel.numAttributes()) {                             // set attribute
            Relation lowerRel = rel.childrenAt(attrIndexConv - rel.numAttributes());
            Pointer p = rel.childLinkAt(attrIndexConv - rel.numAttributes());
            diff = Math.pow(relDist.distanceSet(lowerRel,
                    lowerRel.attribute(p.getToAttrName()), pk1, pk2),2);
        } else
            diff =  Math.pow(relDist.difference(rel,attrIndexConv, i1, i2),2);
        
        return diff;
    }
    
    /** 
     * Derivative of d2[i][j] wrt w_{attrIndex1} and w_{attrIndex2}.
     */
    protected double derivativeOfSquaredDij(weka.core.Instance i1, weka.core.Instance i2, int attrIndex1, int attrIndex2) throws Exception {
        int attrIndexConv1 = getAttributeOffset(attrIndex1);
        if ((attrIndexConv1 == classIndex) || (attrIndexConv1 == keyIndex))
            throw new Exception("First attribute is either class or PK.");
        int attrIndexConv2 = getAttributeOffset(attrIndex2);
        if ((attrIndexConv2 == classIndex) || (attrIndexConv2 == keyIndex))
            throw new Exception("Second attribute is either class or PK.");
        
        // difference for first attribute
        double diff1 = 0;
        double diff2 = 0;
        double pk1 = i1.value(rel.getKeyIndex());
        double pk2 = i2.value(rel.getKeyIndex());
        // Same set/plain split as the single-index form, but each difference stays unsquared so
        // that the product gives the mixed term; for equal indices it equals the squared
        // difference.
        if (attrIndexConv1 >= rel.numAttributes()) {                             // set attribute
            Relation lowerRel = rel.childrenAt(attrIndexConv1 - rel.numAttributes());
            Pointer p = rel.childLinkAt(attrIndexConv1 - rel.numAttributes());
            diff1 = relDist.distanceSet(lowerRel,lowerRel.attribute(p.getToAttrName()), pk1, pk2);
        } else 
            diff1 = relDist.difference(rel, attrIndexConv1, i1, i2);
        
        // difference for second attribute            
        if (attrIndexConv2 >= rel.numAttributes()) {                             // set attribute
            Relation lowerRel = rel.childrenAt(attrIndexConv2 - rel.numAttributes());
            Pointer p = rel.childLinkAt(attrIndexConv2 - rel.numAttributes());
            diff2 = relDist.distanceSet(lowerRel,lowerRel.attribute(p.getToAttrName()), pk1, pk2);
        } else
            diff2 = relDist.difference(rel, attrIndexConv2, i1, i2);                                
        return diff1 * diff2;
    }
}
