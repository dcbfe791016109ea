package weka.rl.clusterers;

import java.io.Serializable;

import weka.core.Utils;

/**
 * Statistics of one clustering run. The accuracy is -1 when the data has no class, and the VRC is
 * NaN with fewer than two clusters.
 */
public class ClusteringStats implements Serializable{

    /**
     * Variance Ratio Criterion.
     */
    protected double VRC;

    /**
     * Sum of Squared errors
     */
    protected double sumSquaredError;

    /**
     * Clustering accuracy
     */
    protected double clusteringAccuracy;

    /**
     * ClusteringStats constructor
     *
     * @param _VRC the Variance Ratio Criterion
     * @param _sumSquaredError the sum of squared errors
     * @param _clusteringAccuracy the clustering accuracy
     */
    public ClusteringStats(double _VRC, double _sumSquaredError, double _clusteringAccuracy){
	this.VRC = _VRC;
	this.sumSquaredError = _sumSquaredError;
	this.clusteringAccuracy = _clusteringAccuracy;
    }

    /**
     * get sum of squared errors
     * @return sum of squared errors
     */
    public double getSumSquaredError(){ return this.sumSquaredError; }

    /**
     * get the VRC
     * @return VRC
     */
    public double getVRC(){ return this.VRC; }

    /**
     * get the clustering accuracy
     * @return Clustering accuracy
     */
    public double getClusteringAccuracy(){ return this.clusteringAccuracy; }

    /** This method dumps the all the statistics in a summarizable form.
     * @param statsArray an array which contains all the statistics 
     * for all rounds
     * @return a String which contains these statistics
     */
    public static String  stat2SimpleString(ClusteringStats[] statsArray){
	StringBuffer out = new StringBuffer();

	out.append("Training Stats (averaged over "+statsArray.length+" rounds):\n==============\n");

	// dump mean values
	double[] meansAccuracy = new double[statsArray.length];
	double[] meansSumSqError = new double[statsArray.length];
	double[] meansVRC = new double[statsArray.length];

	for(int i = 0; i < statsArray.length; i++){
	    
	    meansAccuracy[i] = statsArray[i].getClusteringAccuracy();
	    meansVRC[i] = statsArray[i].getVRC();
	    meansSumSqError[i] = statsArray[i].getSumSquaredError();
	}

	// Every round is averaged as it is, so a -1 accuracy or a NaN VRC from any round is carried
	// into the mean.
	double meanVRC = Utils.mean(meansVRC);
	double meanAccuracy = Utils.mean(meansAccuracy);
	double meanSqError = Utils.mean(meansSumSqError);

	// Square root of the variance across rounds. Example: VRC values 2 and 4 have a mean of 3.
	double stdDevVRC = Math.pow(Utils.variance(meansVRC), 0.5);
	double stdDevAccuracy = Math.pow(Utils.variance(meansAccuracy), 0.5);
	double stdDevMeanSqError = Math.pow(Utils.variance(meansSumSqError), 0.5);

	out.append("\t\t\t\t\tMEAN (+/- STDDEV)\n");
	out.append("\tMean clustering accuracy:\t"+meanAccuracy+" (+/- "+stdDevAccuracy+")\n");
	out.append("\tMean VRC:\t\t\t"+meanVRC+" (+/- "+stdDevVRC+")\n");
	out.append("\tMean squared error:\t\t"+meanSqError+" (+/- "+stdDevMeanSqError+")\n");
		
	return out.toString();
    }

    /**
     * Shows one run only; use stat2SimpleString to average several.
     */
    public String toString(){
	StringBuffer out = new StringBuffer("\n*************************************************\n");

	out.append("Clustering Accuracy:\t\t"+this.clusteringAccuracy+"\n");
	out.append("Sum of Squared Errors:\t"+this.sumSquaredError+"\n");
	out.append("VRC:\t\t"+this.VRC+"\n");

	return out.toString();
    }
}
