package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

   /**
   *weka/rl/core/distance/Matchings
   * The Matchings class will serve calling  C functions for computing 
   * the  distances Minimum Cost Maximum Flow in bipartite graphs
   * based on different normalizations. 
   * 
   * 
   === JNI ====
   
   
   * MINIMUM COST MAXIMUM FLOW IN BIPARTITE GRAPHS : 
   * 
   * It uses fot minCostMaxFlow JNI 
   *   
   * 
   *The normalization type(normalizationType) is equals to 1  (this is the default type).
   * With 0 the total cost of the flow is returned.
   * 
   * Normalization sets distances to that they will be between 0 and 1. 
   * 
   * It is chosen with the -n option. 
   * 
   * 
   */  
  public class Matchings extends DistCombination 
  						implements Reflexible, Symmetrizable
  {

  	/** Normalization by Matchings used by default  */
  	public static final int NORMALIZATION_TYPE_DEFAULT = 1;
  	/** Default cost of an unmatched instance */
  	public static final double DEFAULT_M=1;
  			
  	/** Type of normalization: return total cost */
  	protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;

  	/** Multiplier needed to call the native call. Used to intergerize the distances */
  	protected static int multiplier = 1000;
  	
  	/** Cost of an unmatched instance */
  	protected double M = DEFAULT_M;
  	
  	
  	
  	/**
  	 * This runs once when the class is loaded. If the library cannot be loaded, the class fails to
  	 * initialize and no instance can be created.
  	 */
  	static 
  	{
  	  
  		// Load dynamic library with native function
  		System.load(System.getProperty("weka.rl.flow.lib", "/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections-Distances/interfaceMaxFlow.so"));
  	}


  	/**
  	 * Interface for native code.
  	 */

  	public native double interfaceMINCOSTMAXFLOWNativeCall(
  			double capacity,
  			int setASize, 
  			int setBSize, 
  			double M, 
  			double[][] costMatrix);

  	/**
  	 * Constructor
  	 */
  	public Matchings() 
  	throws RelException
  	{
  		
  	}
  	
  	
  	/**
  	 * Compute the distance using a native call to the 
  	 * C minCostMaxFlow function.
  	 */
  	public double distanceSet(Relation first, Relation second,
  			Attribute attrTo1, Attribute attrTo2, double val1, double val2)
  	throws RelException
  	{
      double flowCost=-1;
      
  		
  	  int[] indx1 = first.getIndices(attrTo1,val1);
  	  int[] indx2 = second.getIndices(attrTo2,val2);
  	  
  	  int set1Size = indx1.length;
  	  int set2Size = indx2.length;
  	  
  	  double dst=0;
  	  double [][] costMatrix;
  	  int maxCardinality = first.getMaxCard(attrTo1);
  	  
  	  // Empty sets are settled before any native call. Two empty sets give 0, and exactly one
  	  // empty set gives M, unscaled, in both normalization modes.
  	  if (set1Size==0 && set2Size==0)
  		  return 0; // both sets empty
  	    else  if ((set1Size==0 && set2Size !=0) ||  (set1Size != 0 && set2Size ==0))
  	    		return M ; // only one set empty: cost of unmatched instances
  	  else 
   	  {
   		
  		//we obtain the distances of each item of the sets, the larger set indexes the rows
  	if(set1Size > set2Size)
  		{	
  		  // The larger set indexes the rows; with equal sizes, set2 does. Example: sizes 2 and 3
  		  // give a 3x2 matrix whose rows come from set2.
  		  costMatrix = new double[set1Size][set2Size];
  		
    	  for (int i=0;i<set1Size;i++)
    	  {      
    		  for(int j=0;j<set2Size;j++)
    		  {
    		  	dst= this.distance(first.instance(indx1[i]),second.instance(indx2[j])); //array of distances
    		  	// The scaled costs stay doubles, so nothing is truncated here.
    		  	costMatrix[i][j] = dst * multiplier;
    		  }
    	  }
  		}
  	else
  	 {
  		  costMatrix = new double[set2Size][set1Size];
  		
   		  for (int i=0;i<set2Size;i++)
   		  {      
    		  for(int j=0;j<set1Size;j++)
    		  {
    		  	// The indices are swapped relative to the branch above, so row i still belongs to
    		  	// set2 and column j to set1.
    		  	dst= this.distance(first.instance(indx1[j]),second.instance(indx2[i])); //array of distances
    		  	costMatrix[i][j] = dst * multiplier;
    		  }
    	  }
  	}

  	// The maximum cardinality is taken from the first relation only and passed as the capacity.
  	
  	
  		//   Calling the native call of minCostMaxFlow...........
  	if (set1Size>set2Size)
  		{
  		// The larger size goes first to match the row count of the matrix. M is scaled by the same
  		// multiplier as the costs.
  		flowCost=interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set1Size, set2Size, M*multiplier, costMatrix);
  		}	
  	else 
  		{
  		flowCost=interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set2Size, set1Size, M*multiplier, costMatrix);
  		}
    // Type 0 returns the unscaled flow cost c. Any other type returns 2c/(c+(n1+n2)/2), where
    // (n1+n2)/2 is the average size. Example: flowCost 1500 with sizes 2 and 3 gives c=1.5 and
    // 5/2=2.5, so the result is 3/4 = 0.75.
    if (normalizationType==0)
  			return (flowCost/multiplier);
  		else 
  			return 2*(flowCost/multiplier)/((flowCost/multiplier)+(set1Size+set2Size)/2.0);
  	  }
  	}
  	 
  	/**
  	 * Parses a given list of options. <p/>
  	 *
  	  <!-- options-start -->
  	  * Valid options are: <p/>
  	  * 
  	  * <pre> -n &lt;num&gt;
  	  *  Matchings Normalization Type.
  	  * 
  	  * </pre>
  	  * 
  	  * <pre> -M &lt;num&gt;
  	  *  Cost of unmatched instances (Should be 1.0 if normalized matchings are used).
  	  * 
  	  * </pre>
  	  * 
  	  <!-- options-end -->
  	  * 
  	  * @param options the list of options as an array of strings
  	  * @exception Exception if an option is not supported
  	  */
  	public void setOptions (String[] options) 
  	throws Exception 
  	{
  		// -n and -M are consumed before super.setOptions. Non-numeric values throw
  		// NumberFormatException.
  		String normalizeString = Utils.getOption('n', options);
  		
  		if (normalizeString.length() != 0) 
  			normalizationType = Integer.parseInt(normalizeString);
  		
  		String MString = Utils.getOption('M', options);
  		
  		if (MString.length() != 0) 
  			M = Double.parseDouble(MString);
		
  		super.setOptions(options);
  	}

  	
  	/**
  	 * Returns an array of strings suitable for passing to setOptions
  	 */
  	public String[] getOptions () 
  	{
  		String [] options   =  super.getOptions();
  		// Four extra slots hold the -n and -M pairs, so the output parses back to the same
  		// settings.
  		String [] optionsNew = new String [options.length + 4];
  		
  		System.arraycopy(options, 0, optionsNew, 0, options.length);
  		
  		optionsNew[options.length]   = "-n";
  		optionsNew[options.length + 1] = "" + normalizationType;
  		
  		optionsNew[options.length + 2]   = "-M";
  		optionsNew[options.length + 3] = "" + M;
  		
  		return optionsNew;
  	}

  	
  	
  	/**
  	 * Returns an enumeration describing the available options
  	 */

  	public Enumeration listOptions() 
  	{
  		FastVector 	fv = new FastVector();
  		Enumeration e  = super.listOptions();

  		while (e.hasMoreElements()) {
  			Option o = (Option) e.nextElement();
  			fv.addElement(o);
  		}

  		fv.addElement(new Option("\tMatchings Normalization Type.\n", 
  				"n", 1, "-n <num>"));
  		fv.addElement(new Option("\t Cost of unmatched instances (Should be 1.0 if normalized matchings are used).\n", 
  				"M", 1, "-M <num>"));
  		return fv.elements();
  	}

  	/**
  	 * @return a string describing this class
  	 */
  	public String toString()
  	{
  		return 	super.toString() + 
  			"Matchings Normalization type: "   + normalizationType + "\n" +
  			"Cost of unmatched instances: "   + M + "\n" +
  			"==============\n";
  	}
  	
  }
