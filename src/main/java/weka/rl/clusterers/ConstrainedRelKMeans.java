package weka.rl.clusterers;

import java.util.ArrayList;

import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.metrics.MetricEvaluationSI;

/**
 * K-means variant in which must-link and cannot-link side-information decides which clusters an
 * instance may join, before distance picks among them.
 */
public class ConstrainedRelKMeans	extends RelKMeans	implements IConstrainedClusterer {
	
	//The requested quality of the clustering
	protected static final int BAD_CLUSTER = -1; //Rule out that cluster is possible
	/**
	 * The order BAD < NEUTRAL < GOOD matters: the selection passes at the end of
	 * clusterProcessedInstance compare qualities with ">".
	 */
	protected static final int NEUTRAL_CLUSTER = 0; //No particular information on the cluster quality
	protected static final int GOOD_CLUSTER = 1; //Cluster is interesting
	
	//Should instances be sorted according to number of side-constraints before clustering
	protected boolean sortInstancesBySideinfo = false;
	
	//Side-information matrixes
	protected boolean[][] m_mustLinkconstraints = null, m_cannotLinkconstraints= null;
	
	//The index where side-information should link (key)
	protected int keyIndex;
	
	protected SideInfoManager sim;
	
	//The constructor
	public ConstrainedRelKMeans() throws RelException {
		super();
	}
	
	//Get and set cannot-link and must-link constraints
	public boolean[][] getDMatrix(){
		return m_cannotLinkconstraints;
	}
	public void setDMatrix(boolean[][] linkconstraints){
		m_cannotLinkconstraints = linkconstraints;
	}
	public boolean[][] getSMatrix(){
		return m_mustLinkconstraints;
	}
	public void setSMatrix(boolean[][] linkconstraints){
		m_mustLinkconstraints = linkconstraints;
	}
	
	//Build the clusterer using side-information
	public void buildClusterer(Relation rel, SideInfoManager sim, String[] options) throws RelException{
		
		//Import side-information and options
		setSMatrix(sim.getSMatrix());
		// Both matrices are taken from the side-information manager before options are parsed, so
		// options cannot replace them.
		setDMatrix(sim.getDMatrix());
		
		if(options != null){
			try{
				setOptions(options);
			}catch (Exception e) {
				throw new RelException(e.getMessage());
			} 
		}
		
		//First-of-all, make sure we have at least Must-link constraints
		if(m_mustLinkconstraints == null){
			throw new RelException(ConstrainedRelKMeans.class.getName() + " must be provided with at least must-link constraints");
		}
		//Be sure we have a at least an empty array for Cannot-Link constraints
		if(m_cannotLinkconstraints == null){
			// An empty matrix keeps later code off null: its length is 0, so the cannot-link loop
			// never runs.
			m_cannotLinkconstraints = new boolean[0][0];
		}
		
		//Import the key-index from side-meta-data
		keyIndex = sim.getKeyIndex();
		
		// Must be stored before super.buildClusterer, because the assignment passes it starts call
		// clusterProcessedInstance, which reads sim.
		this.sim = sim;
		
		// The options are parsed above already; null keeps those settings.
		super.buildClusterer(rel, null);
	}
	
	//Cluster an instance
	protected int		clusterProcessedInstance(Instance instance) throws RelException{
		
		double minDist = java.lang.Double.MAX_VALUE, tempDist;
		int bestCluster = java.lang.Integer.MIN_VALUE, clusterIdx=0;
		
		//Keep track of possible clusters as computed from distances
		ArrayList clusterRanking = new ArrayList(numClusters);
		ArrayList clusterIndex = new ArrayList(numClusters);
		boolean assigned;
			
		//The list of clusters and their quality
		int[] clusterSelectionListQuality = new int[numClusters];
		double temp_pk_fromLoop;
		
		//Initialise
		for(int i=0;i<numClusters;i++){
			clusterSelectionListQuality[i] =NEUTRAL_CLUSTER ;
		}
	
	try{
		//Check if must or cannot-link constraints are active
		int cannotLinkLoop, mustLinkLoop, index;

		// Indices come back as doubles and are cast to int as matrix rows; -1 means the key value
		// is not in the side-information.
		double instanceIdxMustLink = sim.getSLinkPKIndex(instance.value(keyIndex));
		double instanceIdxCannotLink = sim.getDLinkPKIndex(instance.value(keyIndex));
		
		//If side-information has been found (pk of processed instance found in side-information)
		if (instanceIdxCannotLink != -1){
			
			//Loop through the available side-info links
			for(cannotLinkLoop=0;cannotLinkLoop<m_cannotLinkconstraints.length;cannotLinkLoop++){
				//Get the pk linked by this side-info entry
				temp_pk_fromLoop = sim.getDLinkPKByIndex(cannotLinkLoop);
				//If this cannot-link exists, tag cluster where pk is located as BAD_CLUSTER
				if(m_cannotLinkconstraints[(int)instanceIdxCannotLink][cannotLinkLoop] == true){					
					// Cannot-links are tagged before must-links, so a cluster that holds both a
					// cannot-linked and a must-linked pk ends up GOOD.
					for(index=0;index<numClusters;index++){
						if(clusters[index].containsInstance(temp_pk_fromLoop)){
							clusterSelectionListQuality[index] = BAD_CLUSTER;
						}
					}
				}
			}
		}
		//If side-information has been found (pk of processed instance found in side-information)
		if (instanceIdxMustLink != -1){
			
			//Loop through the available side-info links
			for(mustLinkLoop=0;mustLinkLoop<m_mustLinkconstraints.length;mustLinkLoop++){
				//Get the pk that should be located in the desired cluster
				temp_pk_fromLoop = sim.getSLinkPKByIndex(mustLinkLoop);
				//If this must-link exists, tag cluster where pk is located as GOOD_CLUSTER
				if(m_mustLinkconstraints[(int)instanceIdxMustLink][mustLinkLoop] == true){					
					for(index=0;index<numClusters;index++){
						 if(clusters[index].containsInstance(temp_pk_fromLoop)){
							 clusterSelectionListQuality[index] = GOOD_CLUSTER;
						 }
					}
				}
			}
		}
		
		//Search for the closest cluster NOT tagged as BAD_CLUSTER
		for(clusterIdx=0;clusterIdx<numClusters;clusterIdx++){
			//If we do not have a BAD cluster
			if(clusterSelectionListQuality[clusterIdx] != BAD_CLUSTER){
				//Compute distance to the cluster
				tempDist = relDist.distance(instance, clusters[clusterIdx].getCentroid());
				//Add cluster to the ranking
				if(clusterRanking.size() == 0){
					// Insertion sort into ascending distance order. With "<=", a later cluster at
					// an equal distance is placed before an earlier one: c0 and c1 both at 2.0
					// rank as c1, c0.
					clusterRanking.add(tempDist);
					clusterIndex.add(clusterIdx);
				}else{
					assigned = false;
					for(int t=0; t<clusterRanking.size();t++){
						if(tempDist <= ((Double)(clusterRanking.get(t))).doubleValue()){
							clusterRanking.add(t,tempDist);
							clusterIndex.add(t, clusterIdx);
							assigned = true;
							minDist = tempDist;
							break; //If distance smaller found, break out and insert the cluster with proper rank in ranking list
						}
					}
					//Append the cluster at the end if it has not been assigned (it has the largest distance so far)
					if(assigned == false){
						clusterRanking.add(tempDist);
						clusterIndex.add(clusterIdx);
					}
				}
			}
		}
		//Check if there is at least one GOOD_CLUSTER (priority to good clusters)
		for(int i=0;i<clusterIndex.size();i++){
			int clusterN = ((Integer)(clusterIndex.get(i))).intValue();
			if(clusterSelectionListQuality[clusterN] > NEUTRAL_CLUSTER){
				return clusterN;
			}
		}

		//If no good cluster were found, we'll check if we have at least one Neutral cluster
		for(int i=0;i<clusterIndex.size();i++){
			int clusterN = ((Integer)(clusterIndex.get(i))).intValue();
			if(clusterSelectionListQuality[clusterN] > BAD_CLUSTER){
				return clusterN;
			}
		}
	}catch(Exception e){
		// Any exception is only printed, and control falls through to the throw below.
		e.printStackTrace();
	}

		//If there is no possible cluster
		// Reached only when every cluster is BAD or an exception occurred; the build fails.
		throw new RelException("The side-information makes cluster assignation impossible ! ... Most likely, there's too much side-information ");
	}


	private void printAssignation(int[] ta, String message) {
		System.err.println("Assignations:\t"+message+"\n");

		for (int i=0; i<ta.length; i++) {
			System.err.println("\t - "+ta[i]);
		}

		ArrayList pk;
		for (int i=0; i<numClusters; i++) {
			pk = clusters[i].pkOfInstances();
			System.out.print("cluster " + i + "\t");
			for (int j=0; j<pk.size(); j++) {
				System.err.print(pk.get(j) + " ; ");
			}
			System.err.println();
		}
		System.err.flush();
	}
	
	/**
	 * getFlag consumes -q from the array before the superclass parses the remaining options.
	 */
	public void setOptions(String[] options) throws Exception{

		//Extract individual options
		sortInstancesBySideinfo = Utils.getFlag('q', options);
		
		//Parse options
		super.setOptions(options);
	}
	
	public String toString(){
		
		String out = "Constrained Rel kMeans:\n==============\n";
		out += "Sort instances according to side-information:\t" + sortInstancesBySideinfo + "\n\n";
		out += super.toString()+"\n";
		
		try {
			// Accuracy is measured on the training relation. On failure, the trace is printed and
			// the accuracy line is left out.
			out+="Accuracy:\t"+Utils.doubleToString(MetricEvaluationSI.indicatorFun(mainRel, this),4)+"\n";
		}catch(Exception e) {
			e.printStackTrace();			
		}
		
		return out.toString();
	}
	
}
