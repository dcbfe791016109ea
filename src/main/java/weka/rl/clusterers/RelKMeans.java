/*
 * Clusters the instances of a relation with k-means, using a relational distance taken from the
 * relation's schema. buildClusterer gives each cluster a randomly chosen instance as its centroid,
 * with no instance used twice. It then repeats the same steps: reset every cluster, assign each
 * instance through clusterProcessedInstance, and commit the clusters. It stops when no assignment
 * changes or the iteration cap is passed. Subclasses can override clusterProcessedInstance to
 * change how a cluster is picked while reusing this loop.
 */
package weka.rl.clusterers;

import java.util.Random;

import weka.core.FastVector;
import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.metrics.ILearnable;

public class RelKMeans	extends AbstractRelClusterer	implements ILearnable	{

	/**
	 * Counts passes of the main loop in the latest build; toString reports it.
	 */
	protected int iterations = 0;
	/**
	 * The loop stops once iterations exceeds this, so a build runs at most 501 passes.
	 */
	static final int MAX_ITER = 500;

	//the constructor
	public RelKMeans() throws RelException {
		super();
	}

	//build the clusterer on the given relation
	public void buildClusterer(Relation rel, String[] options) throws RelException {

		//Keep the relation to cluster
		this.mainRel = rel;
		
		//Set relational distance
		this.setDistance(this.mainRel.getRelSchema().getDist(this.mainRel));
		
		//If options are set, use them
		if(options != null){
			try{
				this.setOptions(options);
			}catch (Exception e) {
			      throw new RelException(e.getMessage());
			} 
		}

		this.clusters = new Cluster[this.numClusters];

		for (int i = 0; i < this.numClusters; i++) {
			this.clusters[i] = new Cluster(i, this.mainRel,this.relDist,this.mean);
		}

		// Starting every assignment at -1 makes the first pass always count as a change, because
		// this class never picks a negative cluster index.
		this.clusterAssignations = new int[this.mainRel.numInstances()];
		for (int i = 0; i < this.clusterAssignations.length; i++) {
			this.clusterAssignations[i] = -1;
		}

		// The same common seed gives the same starting centroids, so runs can be repeated.
		Random random = new Random(RelUtils.getCommonSeed());
		int cc;
		// assign centroids randomly
		FastVector fv = new FastVector(this.numClusters);

		for (int i = 0; i < this.numClusters; i++) {
			int instIndex = random.nextInt(this.mainRel.numInstances());
			// Redraws until the index is unused, so each cluster starts at a different instance.
			// This needs at least numClusters instances, or the loop never ends.
			while (fv.contains(instIndex)) {
				instIndex = random.nextInt(this.mainRel.numInstances());
			}
			fv.addElement(instIndex);
			this.clusters[i].setCentroid(this.mainRel.instance(instIndex));
		}

		this.iterations = 0;

		boolean converged = false;
		while (!converged) {
			int emptyClusterCount = 0;
			this.iterations++;

			converged = true;

			// Clusters are reset before any instance is reassigned, so each pass rebuilds
			// membership from scratch.
			for (cc = 0; cc < this.numClusters; cc++) {
				this.clusters[cc].resetForIteration();
			}

			for (int i = 0; i < this.mainRel.numInstances(); i++) {
				Instance toCluster = this.mainRel.instance(i);
				int newCluster = clusterProcessedInstance(toCluster);

				this.clusters[newCluster].addInstance(toCluster);

				// A single changed assignment is enough to force another pass.
				if (newCluster != this.clusterAssignations[i]) {
					converged = false;

				}

				this.clusterAssignations[i] = newCluster;
			}

			if (emptyClusterCount > 0) {
				this.numClusters -= emptyClusterCount;
			}

			for (int ic = 0; ic < this.numClusters; ic++) {
				this.clusters[ic].commit();
			}


			if (this.iterations > MAX_ITER) {
				converged = true;
			}




		}
		if (this.debug) {
			System.err.println(this.toString());
		}
	}

	// cluster an instance

	protected int clusterProcessedInstance(Instance instance) throws RelException {

		// Strict less-than keeps the lowest index on ties; distances 2.0, 1.5, 1.5 give cluster 1.
		// If no distance falls below Double.MAX_VALUE, cluster 0 is returned.
		double minDist = java.lang.Double.MAX_VALUE;
		int bestCluster = 0;
		for (int i = 0; i < this.numClusters; i++) {
			double dist = this.relDist.distance(instance, this.clusters[i].getCentroid());
			if (dist < minDist) {
				minDist = dist;
				bestCluster = i;
			}
		}
		return bestCluster;
	}

	// print cluster infos in a string

	public String toString() {
		int maxWidth = 0;
		for (int i = 0; i < this.numClusters; i++) {
			for (int j = 0; j < this.clusters[0].getCentroid().numAttributes(); j++) {
				if (this.clusters[0].getCentroid().attribute(j).isNumeric()) {
					// Log base ten plus one gives the digit count of the integer part; 250 gives
					// 2.398 + 1, cast to 3. Attribute types are read from cluster 0's centroid.
					double width = Math.log(Math.abs(this.clusters[i].getCentroid().value(j))) / Math.log(10);
					width = width + 1;
					if ((int) width > maxWidth) {
						maxWidth = (int) width;
					}
				}
			}
		}

		StringBuffer temp = new StringBuffer();
		String naString = "N/A";
		for (int i = 0; i < maxWidth + 2; i++) {
			naString += " ";
		}
		temp.append("Relational kMeans:\n========================================\n");
		temp.append("Number of iterations: " + this.iterations + "\n");
		temp.append("Relational Distnance: " + this.getRelDist() + "\n");
		temp.append("Cluster infos:\n");
		for (int j = 0; j < this.mainRel.numAttributes(); j++) {
			temp.append("  " + this.mainRel.attribute(j).name() + "\t");
		}

		for (int j = 0; j < this.mainRel.numberOfChildren(); j++) {
			temp.append("  " + this.mainRel.childrenAt(j).relationName() + " \t");
		}
		temp.append("\n");

		double sumSquarredError = 0d;
		for (int i = 0; i < this.numClusters; i++) {
			temp.append("=======================\n\n");
			temp.append(this.clusters[i].toSummaryString() + "\n");
			sumSquarredError += this.clusters[i].getMeanSquaredError();
		}
		temp.append("=======================\n");
		temp.append("Clustering Quality:\n");
		temp.append("Within cluster sum of squared errors:\t" + sumSquarredError + "\n");
		// If VRC cannot be computed, the error is only printed and its line is left out of the
		// report.
		try {
			temp.append("Variance Ratio Criterion (VRC):\t\t" + this.getVRC() + "\n");
		} catch (RelException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		return temp.toString();
	}
}
