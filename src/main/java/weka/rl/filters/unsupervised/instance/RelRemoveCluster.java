package weka.rl.filters.unsupervised.instance;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.AL;
import weka.rl.filters.RelFilter;

/**
 * Clusters the instances of a relation that has exactly one foreign key, one group per foreign-key
 * entry in getIndices, and deletes the positions held in the resulting centroids array.
 */
public class RelRemoveCluster extends RelFilter implements OptionHandler {

  /** The depth to perform selection from the root relation of a relation. */
  protected int depth = 1;

  /** Performs filtering on the given relation */
  protected String relName = null;

  private int numClusters = 2;

  /** The seed used for random number generation. */
  protected int seed = 1;

  /** Random number generator */
  protected Random random = new Random(seed);

  /**
   * Runs the filters on the dataset, the dataset will have to be set beforehand
   *
   * @exception RelException if there is a problem with filtering
   */
  public void filter() throws RelException {
   
    // Only the -R mode is supported; without a relation name the filter always throws.
    if (relName == null) //  all relations for the selection are specified by depth
      throw new RelException("The selection besed on the depth parameter not implemented yet");
    
    // Deletions are made on the output schema, which is a new RelSchema built from the input.
    this.outputSchema = new RelSchema(this.inputSchema);

    Relation rel = this.outputSchema.relation(relName);

    // Exactly one foreign key is required, because instances are grouped by that key.
    if (rel.numberOfParents() == 0) // it's a target relation
      throw new RelException("Relation \""+rel.relationName()+"\" does not have foreing keys");
    
    if (rel.numberOfParents() > 1)
      throw new RelException("Relation \""+rel.relationName()+"\" has more than one foreing keys");
  
    Attribute attr = (Attribute) rel.foreignKeys().nextElement();

    // Each value in ht is an int[] of positions that rel.instance accepts.
    Hashtable ht = rel.getIndices(attr);

    int numToDelete = 0;
    for (Enumeration e = ht.elements();e.hasMoreElements();) {
      int[] indx = (int[]) e.nextElement();
      int cutOff =  (indx.length > numClusters) ? numClusters : 0;
      numToDelete += cutOff;
    }
    int iterator = 0;
    int centroids[] = new int[numToDelete];
    for (Enumeration e = ht.elements();e.hasMoreElements();) {
      
      int[] indx = (int[]) e.nextElement();
      
      // Groups of numClusters or fewer instances are never clustered.
      if (indx.length <= numClusters) continue;
      
      int[] medoids = getFinalCentroids(rel, indx);
      for (int j = 0; j < medoids.length; j++) centroids[iterator++] = indx[medoids[j]];
    }
    
    Arrays.sort(centroids); //sort it in acending order
    
    // Deleting from the highest position down keeps the lower positions still to be deleted valid.
    for (int j = centroids.length-1; j >= 0; j--) { //delete in descending order
      rel.delete(centroids[j]);
    }
    
    // Rebuilds the indices after the deletions so they match the new positions.
    rel.updateIndices();
  }

  /**
   * assignments[i] holds the cluster number, 0 to numClusters-1, of group member i. The loop
   * repeats until a full pass changes no assignment.
   */
  public int[] getFinalCentroids(Relation rel, int[] indx) throws RelException{
    
    int[] assignments = new int[indx.length];
    
    EMatrix m = getDistanceMetrix(rel, indx);
    
    //initial centroids
    int[] centroids = getInitalCentroids(indx);
    
    boolean converged = false;
    
    while (!converged) {
      
      converged = true;
      
      // assign instances to clusters and get the new centroids
      for (int i = 0; i < assignments.length; i++ ) {
	// On the first pass every assignments[i] is 0, so members assigned to cluster 0 do not count as
	// a change.
	int newCluster = nearestCentroid(m, centroids, i);
	if (assignments[i] != newCluster) converged = false;
	assignments[i] = newCluster;
      }
      
      //update the centroid
      centroids = getCentroids(m, assignments, centroids);
    }
    
    return centroids;
  }
  
  /**
   * Returns a cluster number, not a position. The strict < gives ties to the lower cluster.
   * centroids must have at least numClusters entries.
   */
  private int nearestCentroid(EMatrix m, int[] centroids, int instIndx) {
    
    int newCluster = 0;
    double minDist = Double.MAX_VALUE;
    for (int i = 0; i < numClusters; i++ ) {
      double dist = m.getElement(instIndx,centroids[i]);
      if (dist < minDist) {
	minDist = dist;
	newCluster = i; //new cluster
      }
    }
    return newCluster;
  }

  protected int[] getCentroids(EMatrix m, int[] assignments, int[] previous) throws RelException {
    
    int[] centroids = new int[numClusters];
    
    for (int c = 0; c < numClusters; c++) {
      // an empty cluster keeps its previous centroid, so no two clusters share a member
      int bestCentroid = previous[c];
      double minDist = Double.MAX_VALUE;
	
      //find the best centroid for the c-th class
      for (int i = 0; i < assignments.length; i++) {
	double val = 0.0;
	if (assignments[i] == c) {
	  for (int j = 0; j < assignments.length; j++) {
	    if (assignments[j] == c) {
	      val += m.getElement(i,j);
	    }
	  }
	  if (val < minDist) {
	    minDist = val;
	    bestCentroid = i;
	  }
	}
      }
      centroids[c] = bestCentroid;
    }
 
    return centroids;
  }

  /**
   * Draws numClusters values in 0..indx.length-1, positions inside the group rather than relation
   * positions. They are returned in ascending order.
   */
  protected int[] getInitalCentroids(int[] indx) throws RelException {

    int[] centroids = new int[numClusters];
    int iterator = 0;
    
    for (int j = 0; j < numClusters; j++) {
      int centroid;
      
      do {
	centroid = random.nextInt(indx.length);
      } while (RelUtils.existsInArray(centroids, iterator, centroid));
	
      centroids[iterator++] = centroid;
    }
    
    Arrays.sort(centroids);

    return centroids;
  }

  /**
   * Entry (i,j) is the distance between rel.instance(indx[i]) and rel.instance(indx[j]). Only j >=
   * i is computed and then mirrored, so 10 members take 55 distance calls.
   */
  protected EMatrix getDistanceMetrix(Relation rel, int[] indx) throws RelException {    
    EMatrix eMatrix = new EMatrix(indx.length, indx.length);
    
    AL dist = new AL();
    dist.setRelSchema(rel.getRelSchema());
    
    // relations without a distance of their own use the AL distance
    for (Enumeration e = rel.getRelSchema().relations(); e.hasMoreElements(); ) {
      Relation rel2 = (Relation) e.nextElement();
      // This changes the schema shared by rel; relations that already have a distance keep it.
      if (!rel.getRelSchema().isDistDefined(rel2))
	rel.getRelSchema().setDist(rel2, dist);
    }
    
    for (int i = 0; i < indx.length; i++)
      for (int j = i; j < indx.length; j++) {
	double d = dist.distance(rel.instance(indx[i]), rel.instance(indx[j]));
	eMatrix.setElement(i, j, d);
	eMatrix.setElement(j, i, d);
      }
    
    return eMatrix;
  }

  public int getNumClusters() {
    return numClusters;  
  }
  
  /**
   * Returns an array of strings suitable for passing to setOptions
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    // Six slots: -D or -R with its value, then -N and -S with theirs. Unused slots are filled with
    // "".
    String[] options = new String[6];
    int current = 0;
    
    
    if (relName == null) {
      options[current++] = "-D";
      options[current++] = ""+depth;
    } else {
      options[current++] = "-R";
      options[current++] = relName;
    }
    
    options[current++] = "-N";
    options[current++] = ""+getNumClusters();
    options[current++] = "-S";
    options[current++] = ""+seed;

    while (current < options.length)
      options[current++] = "";
    
    return options;
  }

  /**
   * Returns an enumeration describing the available options
   *
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector newVector = new FastVector(4);
    
    newVector.addElement(new Option("\tThe depth. (default 1)\n", "D", 1, 
				  "-D depth"));
    newVector.addElement(new Option("\tPerform filtering on a given relation.\n", "R", 1, 
				    "-R relation_name"));
    newVector.addElement(new Option("\tNumber of clusters. (default = 2).", "N", 1, 
				    "-N <num>"));
    newVector.addElement(new Option("\tSpecify the random number seed (default 1)", 
				    "S", 1, "-S <num>"));
    
    return newVector.elements();
  }

  /**
   * Parses a given list of options options. Valid options are:
   *
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options)
    throws Exception {
    
    // An absent option keeps the current value. Non-numeric values make Integer.parseInt throw.
    String depth = Utils.getOption('D', options);

    if (depth.length() != 0) {
      this.depth = Integer.parseInt(depth);
    }

    String relName = Utils.getOption('R', options);
  
    if (relName.length() != 0) {
      this.relName = relName;
    }

    String numClusters = Utils.getOption('N', options);
    
    if (numClusters.length() != 0) {
      this.numClusters = Integer.parseInt(numClusters);
    }

    String seedString = Utils.getOption('S', options);
    
    if (seedString.length() != 0) {
      seed = Integer.parseInt(seedString);
    }

    // The generator is recreated on every call, so setting the options again restarts the random
    // sequence.
    random = new Random(seed);
  }


  /**
   * Returns a description of this filter as a String.
   * @return a description of this filter as a String.
   */
  public String toString() {
    return super.toString();
  }
}
