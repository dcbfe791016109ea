package weka.rl.clusterers;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.distance.Centroid;
import weka.rl.core.distance.RelDistance;

/**
 * class used by the clusterer to store a set of instances into a cluster.
 * This class also computes the cluster centroid and squared error.
 *
 */
public class Cluster implements Serializable, Summarizable {
    
    /**
     * An id for this cluster
     */
    protected int clId;
    
    /**
     * contains the instances of the cluster
     */
    protected Relation instances = null;
    
    /**
     * index of the primary key attribute
     */
    protected int keyIndex = -1;
    
    /**
     * index of the centroid among the cluster's instances
     */
    protected int centroidIndex = -1;

    /**
     * list of standard deviations for each attribute of the instances
     */
    protected Relation stdDevs = null;

    /**
     * one entry per child relation
     */
    protected double[] stdDevsOnSets;

    /**
     * mean squared error and centroid are not computed each time instances
     * are added, instead the variable 'isCommited'
     * is set to 'false' to indicate that these statistics are not yet up
     * to date. They are computed when 'toSummaryString',
     * 'getMeanSquaredError' or 'getNumClasses' are called.
     */
    protected boolean isCommited = false;

    /**
     * squared error
     */
    protected double squaredError = 0;

    /**
     * the relational distance to use
     */
    protected RelDistance relDist = null;
    
    
    /**
     * Centroid and main relation
     */
    protected Relation centroid = null;

    /**
     * Mean for central
     */
    public boolean mean = true;
    
    /**
     * constructor of a cluster.
     *
     * @param _clID the cluster's id
     * @param rel main relation for cluster
     * @param _relDist the distance uses for clustering
     * @param _mean whether the centroid is replaced by the mean/mode of the instances
     */
    public Cluster(int _clID, Relation rel, RelDistance _relDist, boolean _mean){
	
		mean = _mean;
		
		clId = _clID;
	
		stdDevs = new Relation(rel,0,1);
		centroid = new Relation(rel,0,1);

		instances = new Relation(rel,0);
		
		relDist = _relDist;
		
		// The key index drives every primary-key lookup in this class.
		this.keyIndex = instances.getKeyIndex();
		
		stdDevsOnSets = new double[rel.numberOfChildren()];
		isCommited = false;
    }
    
    
    /**
     * get the cluster's id
     * @return cluster's id
     */
    public int getId() {
    	return clId;
    }
    
    
    /**
     * add an instance to this cluster.
     *
     * @param inst the instance to add
     */
    public void addInstance(Instance inst) {
	
		instances.add(inst);
		// Adding makes the centroid and error stale; they are recomputed lazily on the next read.
		isCommited = false;
    }

	/* Return true if this cluster contains this instance
     * @param pk the primary key of the instance in the main set
     * @return true if the instance belongs to the cluster or false
     */
    public boolean containsInstance(double pk){
    	
		for(int i=0; i<instances.numInstances(); i++){
	    
			// Keys are doubles compared with Utils.eq, which allows a small tolerance. This is a
			// linear scan.
			if( Utils.eq(instances.instance(i).value(keyIndex), pk) ) return true;
		}
	
		return false;
    }

    /**
     * get an instance of this cluster
     * @param pk the primary key of the instance
     * @return instance
     */
    public Instance getInstance(double pk){
    	
		for(int i=0; i<instances.numInstances(); i++){
	    
			if( Utils.eq(instances.instance(i).value(keyIndex), pk) ) return instances.instance(i);
		}
	
		// Returns null when no instance has this key.
		return null;
    }


    /**
     * give all the instances contains in this cluster List
     * @return instances
     */
    public Instances getInstances() { return instances; }

    /**
     * return the primary key of each instance belonging to this cluster
     * @return an ArrayList which contains these primary keys
     */
    public ArrayList pkOfInstances() {
		
    	ArrayList ar = new ArrayList(instances.numInstances());
		
		for(int i=0; i<instances.numInstances(); i++)
	    	ar.add(new Double(instances.instance(i).value(keyIndex)));
		
		return ar;
    }
      
    /**
     * gives the squared error for this cluster
     * @return the squared error
     */
    public double getMeanSquaredError() { 
    	
		// If commit fails, the whole JVM exits with status 1.
		if( ! isCommited ){
		    try {
		    	commit();
		    } catch(Exception e){
		    	System.err.println(e);
		    	System.exit(1);
		    }
	}
	
		
	// This is the sum of squared distances to the centroid, not divided by the instance count.
	return squaredError;
    }

      public int getNumInstancesAssignedTo() { return instances.numInstances(); }


      /**
       * Valid only after a commit or setCentroid; it is stale if instances were added since.
       */
      public Instance getCentroid(){ return centroid.firstInstance(); }
	  
	  public HashMap getClassStats(){
		  
		  // The class index is read from the centroid, so the centroid must already hold an
		  // instance. The map goes from the class value (Double) to its count (Integer).
		  int classIndex = centroid.instance(0).classIndex();
		  HashMap hm = new HashMap();
		  if(classIndex < 0) return hm;
		  //see distribution of class values
		  for(int i=0; i<instances.numInstances(); i++){
				  double classId = instances.instance(i).value(classIndex);
				  if(hm.containsKey(classId)){
					  int c = ((Integer)hm.get(classId)).intValue();
					  c++;
					  hm.put(classId, c);
				  }else{
					  hm.put(classId, 1);
				  }
		  }
		  
		  return hm;
	  }
	  
	  
	  public double getMajorityClass(){
		  HashMap hm = getClassStats();
		  Iterator it = hm.keySet().iterator();
		  
		  // An empty map yields NaN. On a tie, the key met first in HashMap iteration order wins.
		  int best = Integer.MIN_VALUE;
		  double bestClass = Double.NaN;
		  while( it.hasNext() ){
		  		double key = ((Double)it.next()).doubleValue();
		  		int current = ((Integer)hm.get(new Double(key))).intValue();
		  		if(current > best){
		  			best = current;
		  			bestClass = key;
		  		}
		  }
		  
		  return bestClass;
	  }
	  
	  
	/**
	 * Return the numbers of class found in this cluster
	 *
	 * @return number of class
	 */
	public int getNumClasses() throws RelException {
		// Commits first so the centroid that getClassStats reads is current.
		if(!isCommited) commit();
		return getClassStats().size();
	}
	  
      public void setCentroid(Instance _centroid) {  
		    // Expects the centroid relation to hold exactly one instance to replace. It does not
		    // mark the cluster committed, so the next commit overwrites it.
		    centroid.delete(0);
		    centroid.add( _centroid );
      }

    /**
     * reset the cluster for a new iteration.
     */
    public void resetForIteration(){
    	// Drops the members but keeps the header; the old centroid stays until the next commit.
    	instances = new Relation(instances,0);
		isCommited = false;
    }

    /**
     * Numeric: the weighted mean of non-missing values, e.g. 2 (weight 1) and 5 (weight 2) give
     * (2+10)/3 = 4; if all are missing it gives 0. Nominal: the index of the most frequent label,
     * with the lowest index on ties. Other types give 0.
     */
    private double meanOrMode(Instances instances, int attIndex) {
			if (instances.attribute(attIndex).isNumeric()) {
				double found = 0;
				double result = 0;
				for (int j = 0; j < instances.numInstances(); j++) {
					Instance currInst = instances.instance(j);
					if (!currInst.isMissing(attIndex)) {
						found += currInst.weight();
						result += currInst.weight() * currInst.value(attIndex);
					}
				}
				if (Utils.eq(found, 0)) {
					return 0;
				} else {
					return result / found;
				}
			} else if (instances.attribute(attIndex).isNominal()) {
				int[] counts = new int[instances.attribute(attIndex).numValues()];
				for (int j = 0; j < instances.numInstances(); j++) {
					Instance currInst = instances.instance(j);
					if (!currInst.isMissing(attIndex)) {
						// counts is int, so += truncates the weighted sum; with weight 1 each
						// instance adds exactly one.
						counts[(int) currInst.value(attIndex)]+=currInst.weight();
					}
				}
				return (double) Utils.maxIndex(counts);
			} else {
				return 0;
			}
    }

    /**
     * This method computes :
     *     - the centroid
     *     - the squared error for this cluster
     *
     * The centroid is the instance chosen by 'Centroid' from the pairwise
     * distance matrix; if 'mean' is set, its attribute values are replaced
     * by the mean (numeric) or mode (nominal) of the cluster's instances.
     */
    protected void commit() throws RelException{
	
		// An empty cluster is marked committed, but its centroid and squaredError keep their
		// earlier values.
		if( instances.numInstances() < 1){
	    	isCommited = true;
	    	return;
		}


		// I. compute centroid
		// -------------------
		EMatrix em = null;
		centroid.delete(0);
	
		// pairwise distance matrix of the cluster's instances
		em = new EMatrix( instances.numInstances(), instances.numInstances() );
	
		double inst2inst = 0;
    	// Symmetric fill: 5 instances take 15 distance calls.
    	for( int i = 0; i < instances.numInstances(); ++i ) {
    		for( int j = i; j < instances.numInstances(); ++j ) {
    			inst2inst = relDist.distance(instances.instance( i ),instances.instance( j ));
				em.setElement( i, j, inst2inst );
				em.setElement( j, i, inst2inst );
		    }
		}
		
    	centroidIndex = new Centroid().compute(em);
	
		// put centroid into central
		centroid.add( (Instance)instances.instance(centroidIndex).copy() );
		// The centroid is a copy, so overwriting its values leaves the member instance untouched.
		// Every attribute but the key, so the class too, gets the mean or mode; the key stays the
		// chosen instance's, under which the centroid's child sets are found.
		if (mean) for(int i = 0; i < instances.numInstances(); ++i )
	        for(int j = 0; j < instances.numAttributes(); ++j ) if (j != keyIndex) {
			centroid.instance( 0 ).setValue( j, meanOrMode(instances, j));
		}


		// II. now compute squared distance to the centroid
		// -------------------------------------
		squaredError = 0;
	
		for(int i=0; i<instances.numInstances(); i++){
			// The error is measured against the final centroid, after any mean/mode replacement.
			squaredError += Math.pow(relDist.distance(instances.instance(i), centroid.instance(0)), 2);
		}
	
		isCommited = true;
    }

    /**
     * Display information about this current cluster into a String format
     * @return the cluster in a String format
     */
    public String toSummaryString(){
    	StringBuffer out = new StringBuffer();
	
		if( ! isCommited ){
	    	try {
	        	commit();
	    	} catch(Exception e){
	        	System.err.println(e);
		    	System.exit(1);
	    	}
		}

		/*get the maximum width for instance dumping*/
		int maxWidth = 0;
		DecimalFormat numForm = new java.text.DecimalFormat("##.###");
    
		for(int i=0; i<instances.numInstances(); i++){	
	    	for(int j = 0; j<instances.numAttributes(); j++){
		
		if( instances.attribute(j).isNumeric()  ){
			// Gives the digit count of the integer part: 345 gives log10 ≈ 2.54, plus 1, so 3. A
			// value of 0 gives -Infinity, which never raises maxWidth.
			double width = Math.log(Math.abs(instances.instance(i).value(j)))/Math.log(10);
			width++;
			if((int)width > maxWidth) maxWidth = (int)width;
		}
	    }
		}
		out.append( "Cluster ("+clId+")\t: " + instances.numInstances() + " instances ->  PKs = ");
		for(int i=0; i<instances.numInstances(); i++){
			out.append( instances.instance(i).value(keyIndex) + "; " ); 
		}
    
		out.append( "\nCentroid \t:" );
		// An empty cluster prints no centroid values.
		if(instances.numInstances() != 0) {

		for(int j = 0; j<centroid.numAttributes(); j++){
		
	    	if (centroid.attribute(j).isNumeric()){
				out.append( " "+centroid.instance(0).value(j)+"\t" );
	    	}else if( !centroid.attribute(j).isNumeric() ){
	        	// A non-numeric value is stored as a label index and cast back to look up its
	        	// name.
	        	String name = centroid.attribute(j).value((int)centroid.instance(0).value(j));
	        	out.append( " "+name+"\t" );
	    	}
		}
		}
   
		out.append( "\nSquared error\t: " + squaredError ); 


		// see the class repartition
		out.append( "\nClass Repart.\t:" );
		HashMap hm = getClassStats();
		Iterator it = hm.keySet().iterator();
		while(it.hasNext()){
			Object obj = it.next();
			int val = ((Integer)hm.get(obj)).intValue();
			// Example: 3 of 12 instances gives 25 %.
			double percentage = ((double)val/instances.numInstances())*100;
			String name = String.valueOf(obj);
			// Reached only when a class is set, because getClassStats returns an empty map
			// otherwise.
			if(instances.attribute(instances.classIndex()).isNominal() || instances.attribute(instances.classIndex()).isString()){
				name = instances.attribute(instances.classIndex()).value(((Double)obj).intValue());
			}
			out.append( "\n\t\t "+name+" ["+val+"]\t-> "+numForm.format(percentage)+" %" );
		}
			
		return out.toString();
    }
    
}
