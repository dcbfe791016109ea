package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.clusterers.RelKMeans;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/** Base class for metric learning with must-link (S) and cannot-link (D) constraints */

public abstract class AbstractMetricLearningSSL extends AbstractMetricLearning {

	protected SideInfoManager		sim;
	protected RelKMeans 			clusterer;
	/**
	 * Slot 0 holds the statistics before learning and slot 1 those after.
	 */
	protected LearningStats[] 		learningStats	= new LearningStats[2];
	
	/** 
	 * Compute the sum of distances between pairs in S
	 * @param isPow2 - square each distance before summing
	 * @return - sum of (squared) distances between pairs in S, or -1 if there is no S matrix
	 */
	public double sumOfDistsS(boolean isPow2) throws Exception {
		// Only pairs with i < j are summed, so each unordered pair counts once. Matrix positions
		// map to instances through their S-link primary keys.
		boolean[][] S = sim.getSMatrix();
		
		if (S == null)
			return -1.0;
		
		double dist = 0.0;
		int i,j;
		
		for (i = 0; i < S.length; i++){
			for (j = i+1; j < S.length; j++){
				if (S[i][j]) {
					Instance instance1 = rel.getInstance(sim.getSLinkPKByIndex(i));
					Instance instance2 = rel.getInstance(sim.getSLinkPKByIndex(j));
					if (isPow2)
						dist += Math.pow(relDist.distance(instance1,instance2),2.0);
					else
						dist += relDist.distance(instance1,instance2);
				}
			}
		}
		return dist;
	}	

	/** Compute the sum of distances in D
	 * @return - the sum of distances, or -1 if there is no D matrix
	 */
	public double sumOfDistsD() throws Exception {
		// This is the same pair walk as for S, but always unsquared, with positions mapped through
		// the D-link keys.
		boolean[][] D = sim.getDMatrix();
		
		if (D == null)
			return -1.0;
		
		double dist = 0.0;
		int i,j;
		
		for (i = 0; i < D.length; i++){
			for (j = i+1; j < D.length; j++){
				if (D[i][j]) {
					Instance instance1 = rel.getInstance(sim.getDLinkPKByIndex(i));
					Instance instance2 = rel.getInstance(sim.getDLinkPKByIndex(j));
					dist += relDist.distance(instance1,instance2);
				}
			}
		}
		return dist;
	}
	
	public double getMustLinkImprovement() throws Exception {
		double sImprovement = 0.0;
		double s0 = learningStats[0].getSumOfMustLink();
		double s1 = learningStats[1].getSumOfMustLink();
		
		// This is the percent change from before to after, e.g. s0 = 20 and s1 = 15 give -25. A
		// zero baseline gives 0.
		if (s0 != 0)
			sImprovement = 100 * (s1 - s0)/s0;
		
		if (debug)
			System.err.println("s before = " + s0 + "\tafter = " +  s1);
		return sImprovement;
	}
	
	public double getCannotLinkImprovement() throws Exception {
		double dImprovement = 0.0;
		double d0 = learningStats[0].getSumOfCannotLink();
		double d1 = learningStats[1].getSumOfCannotLink();
		
		if (d0 != 0)
			dImprovement = 100 * (d1 - d0)/d0;
		
		if (debug) 
			System.err.println("d before = " + d0 + "\tafter = " +  d1);
		return dImprovement;
	}

	public double getAccuracyImprovement() throws Exception {
		double accuracyImprovement = 0.0;
		// Accuracy before is only set in slot 0 and accuracy after only in slot 1, so each value
		// is read from its own slot.
		double acc0 = learningStats[0].getClusteringAccuracyBefore();
		double acc1 = learningStats[1].getClusteringAccuracyAfter();
		
		if (acc0 != 0)
			accuracyImprovement = 100 * (acc1 - acc0)/acc0;
		
		if (debug) 
			System.err.println("acc before = " + acc0 + "\tafter = " +  acc1);
		return accuracyImprovement;
	}

	public double getVRCImprovement() throws Exception {
		double VRCImprovement = 0.0;
		double VRC0 = learningStats[0].getVRC();
		double VRC1 = learningStats[1].getVRC();
		
		if (VRC0 != 0)
			VRCImprovement = 100 * (VRC1 - VRC0)/VRC0;
		
		if (debug) 
			System.err.println("VRC before = " + VRC0 + "\tafter = " +  VRC1);
		return VRCImprovement;
	}

    public double getVRCClassImprovement() throws Exception {
    	double VRCClassImprovement = 0.0;
    	double VRCClass0 = learningStats[0].getVRCClass();
    	double VRCClass1 = learningStats[1].getVRCClass();
        
    	if (VRCClass0 != 0)
    		VRCClassImprovement = 100 * (VRCClass1 - VRCClass0)/VRCClass0;
        
    	if (debug) 
    		System.err.println("VRCClass before = " + VRCClass0 + "\tafter = " +  VRCClass1);
    	return VRCClassImprovement;
    }

	/**
	 * learn(RelKMeans, ...) must have filled both stats slots first. VRC values here come from the
	 * after slot; the improvements compare both slots.
	 */
	public LearningStats getStats() throws Exception {
		LearningStats ls = new LearningStats();
		
		ls.setClusteringAccuracyBefore(learningStats[0].getClusteringAccuracyBefore());
		ls.setClusteringAccuracyAfter(learningStats[1].getClusteringAccuracyAfter());
		ls.setVRC(learningStats[1].getVRC());
		ls.setVRCClass(learningStats[1].getVRCClass());
		ls.setAccuracyImprovement(getAccuracyImprovement());
		ls.setSumMustLinkImprovement(getMustLinkImprovement());
		ls.setSumCannotLinkImprovement(getCannotLinkImprovement());
		ls.setVRCImprovement(getVRCImprovement());
		ls.setVRCClassImprovement(getVRCClassImprovement());
	
		return ls;
	}

	/*-------- Methods related to side information ------------*/

	/** Method for inner distance learners
	 * @param _rel - the Relation to learn the weights for
	 * @param _ssi - the side information (S,D constraints)
	 * @throws Exception - when something goes wrong while learning the weights
	 */
	public abstract void learn(Relation _rel, SideInfoManager _ssi) throws Exception;

	/** Learns without side information */
	@Override
	public void learn(Relation _rel) throws Exception { learn(_rel,null); }
	
	/** 
	 * Main method for inner distance learners, using side information (S,D constraints)
	 * @param _clusterer - the clusterer used to compute the statistics before and after learning
	 * @param _rel - the Relation to cluster 
	 * @param _sim - the positive (S) and negative (D) constraints represented as side-information matrices
	*/
	public void learn(RelKMeans _clusterer, Relation _rel, SideInfoManager _sim) throws Exception {
		clusterer = _clusterer;
		sim = _sim;
		
		// At least one must-link pair is required. A missing cannot-link set only prints a
		// warning. _sim must not be null.
		if (sim.SSize() == 0)
			throw new Exception("No positive constraints given!");		
		if (sim.DSize() == 0)
			System.err.println("No negative constraints given!");
		
		// Initial weights are pushed into the relation's distance before the baseline clustering,
		// so the "before" statistics use them.
		init(_rel);
		
	    /** Cluster the Relation without side information, get the original statistics. */
		clusterer.buildClusterer(rel, null); 
		// Sums are taken with the distance as it is at this point. The same calls after learning
		// give the comparable "after" values.
		learningStats[0] = new LearningStats();
		learningStats[0].setVRC(clusterer.getVRC());
		learningStats[0].setSumOfCannotLink(sumOfDistsD());
		learningStats[0].setSumOfMustLink(sumOfDistsS(false));
		learningStats[0].setSumSquaredError(clusterer.getSqrtError());
		learningStats[0].setClusteringAccuracyBefore(clusterer.getClustAcc());
		learningStats[0].setVRCClass(clusterer.getVRCClass(sim));
		
		System.err.println(learningStats[0]);
		
		/** Learn and readjust the weights. */
		learn(rel,sim); 
				
		/** Apply the new weights and obtain the new statistics for this metric. */
		clusterer.buildClusterer(rel, null);
		// Clustering is run again after learn, so these values reflect the learned weights stored
		// through setWeightsToRel.
		learningStats[1] = new LearningStats();
		learningStats[1].setVRC(clusterer.getVRC());
		learningStats[1].setSumOfCannotLink(sumOfDistsD());
		learningStats[1].setSumOfMustLink(sumOfDistsS(false));
		learningStats[1].setSumSquaredError(clusterer.getSqrtError());
		learningStats[1].setClusteringAccuracyAfter(clusterer.getClustAcc());
		learningStats[1].setVRCClass(clusterer.getVRCClass(sim));
		System.err.println(learningStats[1]);
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
