package weka.rl.clusterers;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.Centroid;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.MetricEvaluationSI;

/**
 * Base for relational clusterers. Subclasses fill 'clusters' (at least numClusters entries) and
 * 'clusterAssignations'; the statistics methods below read both and need 'mainRel' and 'relDist'
 * to be set.
 */
public abstract class AbstractRelClusterer 
	implements RelClusterer
{

    /**
     * the relational distance to use
     */
    protected RelDistance relDist = null;

    /**
     * the main relation (whole training set)
     */
    protected Relation mainRel = null;

    /**
     * number of clusters
     */
    protected int numClusters = 2;

    /**
     * indicates if numClusters has change
     */
    protected boolean numOfClustersChanged = false; 
  
    /**
     * VRC meant for relational framework
     */
    protected double VRC_W = 0;
    protected double VRC_B = 0;
    protected Relation M = null;

    /**
     * an instance set for each cluster
     */
    protected Cluster[] clusters;

    /**
     * an array (lenght = nb of instances in 'mainRel') which contains
     * the numero of the cluster to wich each instance is assigned.
     * (note: the clusters are identified by a number in [0 ; numClusters-1] )
     */
    protected int[] clusterAssignations;

    /**
     * DEBUG mode
     */
    protected boolean debug = false;

    /**
     * Mean for central
     */
    protected boolean mean = false;

    
    /**
     * Set distance 
     *
     * @param _relDist a distance metric
     */
    public void setDistance(RelDistance _relDist) {
    	
		relDist = _relDist;
    }

    /**
     * Returns the distance
     *
     * @return the distance
     */
    public RelDistance getRelDist() { return relDist; }


    /**
     * Set number of clusters
     * @param _numClust number of clusters
     */
    public void setNumClusters(int _numClust) {
    	
		numClusters = _numClust;
		// Only this setter and the -N option raise the flag; nothing here clears it.
		numOfClustersChanged = true;
    }
    /**
     * Returns true if the number of clusters has been set explicitly
     */
    public boolean isNumClustersChanged() { return numOfClustersChanged; }

    /**
     * Returns number of clusters
     * @return number of clusters
     */
    public int getNumClusters() { return numClusters; }


    /**
     * Returns assessed clusters
     * @return the clusters
     */
    public Cluster[] getClusterings() { return clusters; }

    /**
     * Returns a list which contains the numero of the cluster
     * assessed for each instance
     * @return a list
     */
    public int[] getClusterAssignments() { return clusterAssignations; }


    /**
     * Returns the sum of the clusters' squared errors
     * @return the sum of squared errors
     */
    public double getSqrtError() {
    	
		double sum = 0.0D;
		// Each call may commit a cluster, so it can recompute centroids and distances. The
		// per-cluster value is a sum of squared distances, so this is the total over all clusters.
		for(int i = 0; i < numClusters; i++)
			sum += clusters[i].getMeanSquaredError();
		
		return sum;
    }


    /**
     * Returns the clustering accuracy with respect to the class labels
     * @return the clustering accuracy, or -1 if the data has no class
     * @exception RelException if an error occurs
     */
    public double getClustAcc() throws RelException {
		
    	// A class index of -1 means the data has no class, so accuracy cannot be measured.
    	if(mainRel.classIndex() > -1) 
    		// data are classified	
    		return MetricEvaluationSI.indicatorFun(mainRel, this);
		
    	return -1;
    }

    /**
     * Return ClusteringStats
     * 
     * @return ClusteringStats
     * 
     * @throws RelException
     */
    public ClusteringStats getStats() throws RelException {
    	return new ClusteringStats(getVRC(),getSqrtError(),getClustAcc());
    }

    /**
     * Returns the training set passed to the most recently run algorithm
     * @return the training set
     */
    public Relation getInstances(){ return mainRel; }


    /**
     * Returns the Variance Ratio Criterion value for the
     * most recently run algorithm.
     * One of the measures of the quality of a cluster.
     * 
     * @return the VRC value
     * @throws RelException
     */
    public double getVRC() throws RelException {
    	
    	// With fewer than two clusters the divisor k-1 below would be zero.
    	if (numClusters<2) return Double.NaN;
    	
    	/*
    	 * VRC = BGMS / WGMS, where
    	 *   BGMS = Sum over non-empty clusters j of n(j) * d(M, centroid(j))^2, divided by (k-1)
    	 *   WGMS = Sum over non-empty clusters j of their squared error, divided by (n-k)
    	 * and M is the medoid of the whole training set.
    	 */
    	
    	// create 'M' set
    	M = new Relation(mainRel,0,1,false);

    	// pairwise distance matrix of the whole training set
    	EMatrix em = new EMatrix( mainRel.numInstances(), mainRel.numInstances() );

		// The matrix is symmetric, so only j >= i is computed and each distance is mirrored. For n
		// = 4 instances that is 10 distance calls, not 16.
		double inst2inst = 0;
    	for( int i = 0; i < mainRel.numInstances(); ++i ) {
    		for( int j = i; j < mainRel.numInstances(); ++j ) {
    			inst2inst = relDist.distance(mainRel.instance( i ),mainRel.instance( j ));
				em.setElement( i, j, inst2inst );
				em.setElement( j, i, inst2inst );
		    }
		}
    	
    	// M is rebuilt on every call from the instance Centroid picks out of the full n x n
    	// matrix, so each call costs O(n^2) distance calls.
    	int centroidIndex = new Centroid().compute(em);
    	
    	M.add( mainRel.instance(centroidIndex) );

    	double BGMS = 0, WGMS = 0, diff = 0;
    	
    	// get BGMS
    		for( int j = 0; j < numClusters; j++) {
    			// Empty clusters are skipped because they have no centroid to measure.
    			if (clusters[j].getNumInstancesAssignedTo() == 0) continue;
    			
    			diff = relDist.distance(M.firstInstance(), clusters[j].getCentroid() );
    			BGMS += clusters[j].getNumInstancesAssignedTo() * (Math.pow(diff, 2) ); 
            }
    	
    	// get WGMS
    	for (int i = 0; i < numClusters; i++) {
    		if (clusters[i].getNumInstancesAssignedTo() == 0) continue;
    		WGMS += clusters[i].getMeanSquaredError();
    	}
    	
    	// Example: k = 3 and summed weighted squared distances of 12 give BGMS = 6.
    	BGMS /= numClusters-1;
    	
    	// Example: n = 12, k = 3 and summed errors of 20 give WGMS = 20/9, about 2.22, so VRC = 6
    	// / 2.22, about 2.7. When n equals k the divisor is zero and the ratio is not finite.
    	WGMS /= mainRel.numInstances()-numClusters;
    	
    	// Printed to stderr on every call.
    	System.err.println("WGMS = "+WGMS+"\tBGMS = "+BGMS+"\tVRC = "+(BGMS/WGMS));
    	
    	return (BGMS/WGMS);
    }

    /**
     * Returns the Variance Ratio Criterion value for the
     * given classification.
     * 
     * @param sideInfo a side info manager
     * 
     * @return the VRC of the classification, or -1 if the data has no class
     * 
     * @throws RelException
     */
    public double getVRCClass(SideInfoManager sideInfo) throws RelException {
    	
    	if(mainRel.classIndex() > -1) 
    		// data are classified
    		return MetricEvaluationSI.VRCClass(mainRel, sideInfo);
    	
    	return -1;
    }

    /**
     * Returns true if the 2 instances belong the same cluster
     * @param pk1 first instance primary key
     * @param pk2 second instance primary key
     * @return true or false
     */
    public boolean sameCluster(double pk1, double pk2){
	// -1 stays when a key is found in no cluster, so two keys that are both absent compare as
	// equal.
	int index1 = -1;
	int index2 = -1;
	for(int i=0; i<numClusters; i++){
	    if( clusters[i].containsInstance(pk1) ) index1 = i;
	    if( clusters[i].containsInstance(pk2) ) index2 = i;
	    // Stops scanning once both keys have been located.
	    if(index1 != -1 && index2 != -1) break;
	}
	return (index1 == index2);
    }


    /**
     * Parses a given list of options controlling the clustering
     * process
     *
     * Valid options are:<p>
     *
     * -M classname <br>
     * The distance to use.<p>
     * 
     * -N num <br>
     * Number of clusters (default = 2).<p>
     *
     * -D <br>
     * Debug mode.<p>
     *
     * -mean <br>
     * Use the mean/mode of the cluster as centroid.
     *
     * Suboptions for the distance can also be passed.  See
     * specific distance for suboptions.
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception {
    	
        // The -M value is split by RelUtils.nameOptions into a class "name" and its "options".
        // Without -M the current distance is kept.
        String distMethod = Utils.getOption('M', options);
	    
        if(distMethod.length() != 0) {
        	
            HashMap hm = RelUtils.nameOptions(distMethod);

            // Pass on options to distances
		    this.relDist = (RelDistance)RelUtils.forName(RelDistance.class,(String)hm.get("name"),(String[])hm.get("options"));
		}
		    
		String numString = Utils.getOption('N', options);
		
		if(numString.length() != 0) { 
	    	// Integer.parseInt throws NumberFormatException on a non-numeric -N value.
	    	numClusters = Integer.parseInt(numString); 
	    	numOfClustersChanged = true;
		}
    	
		// getOption and getFlag remove the entries they consume, so every option must be read
		// before checkForRemainingOptions, which throws on leftovers.
		debug = Utils.getFlag("D", options);		
		mean = Utils.getFlag("mean", options);
		Utils.checkForRemainingOptions(options);
    }

    /**
     * Gets the current options.  Intended for use in the GUI
     * for automatic input generation.
     */
    public String[] getOptions() {
    	
        // Fixed slots are -M, its value, -N, its value, an optional -D and an optional -mean;
        // unused slots become "". relDist must be non-null here.
        String[] options = new String[6];
        
        int current = 0;
        
        options[current++] = "-M";
        // The distance summary is back-quoted and wrapped in quotes so that its own options stay
        // one token for the -M parser.
        options[current++] = "\"" + Utils.backQuoteChars(this.relDist.toSummaryString()) + "\"";
        
        options[current++] = "-N";
        options[current++] = ""+this.getNumClusters();
	    
        if(this.debug){ options[current++] = "-D"; }
        if(this.mean){ options[current++] = "-mean"; }
	    
        while(current < options.length){
            options[current++] = "";
        }    
        return options;
    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
    public Enumeration listOptions() {
	
        FastVector fv = new FastVector(3);
		
        fv.addElement(new Option("\tSpecify the relational distance.",
				 "M", 1, "-M \"classname\""));
        fv.addElement(new Option("\tNumber of clusters (default = 2).",
				 "N", 1, "-N <num>"));
        fv.addElement(new Option("\tDebug mode.",
				 "D", 0, "-D"));
        return fv.elements();
    }

    /**
     * Returns the class name followed by the current non-empty options
     *
     * @return a one-line summary of this clusterer
     */
    public String toSummaryString(){
	
        // Blank padding entries from getOptions are left out.
        StringBuffer text = new StringBuffer();
	
        text.append(this.getClass().getName());
	        
        String[] options = this.getOptions();
	
        for(int i=0; i<options.length; i++){
	    
            if(options[i] == null || options[i].trim().length() == 0) continue;
	    
            text.append(" ");
            text.append(options[i]);
        }
		
        return text.toString();
    }    
}
