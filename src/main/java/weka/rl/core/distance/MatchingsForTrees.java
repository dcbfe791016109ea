package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * The MatchingsForTrees class will serve calling  C functions for computing 
 * the  distances Minimum Cost Maximum Flow in bipartite graphs. 
 * 
 * 
 === JNI ====
 
 
 * MINIMUM COST MAXIMUM FLOW IN BIPARTITE GRAPHS : 
 * 
 * It uses fot minCostMaxFlow JNI 
 *   
 * 
 * The cost of the flow is divided by the total number of elements
 * of the two sets. 
 * 
 */  
public class MatchingsForTrees extends DistCombination 
					implements Reflexible, Symmetrizable
{

	/** Default cost of an unmatched instance */
	public static final double DEFAULT_M=1;
	
	/** Multiplier needed to call the native call. Used to intergerize the distances */
	protected static int multiplier = 1000;
	
	/** Cost of an unmatched instance */
	protected double M = DEFAULT_M;
	
	
	
	/**
	 * This runs once when the class is loaded. If the library cannot be loaded, the class fails to
	 * initialize.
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
	public MatchingsForTrees() 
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
	  
	  // Two empty sets give 0, and exactly one empty set gives M unscaled, without the division
	  // applied at the end.
	  if (set1Size==0 && set2Size==0)
		  return 0; // both sets empty
	    else  if ((set1Size==0 && set2Size !=0) ||  (set1Size != 0 && set2Size ==0))
	    		return M ; // only one set empty: cost of unmatched instances
	  else 
 	  {
 		
		//we obtain the distances of each item of the sets, the larger set indexes the rows
	if(set1Size > set2Size)
		{	
		  // The larger set indexes the rows; with equal sizes, set2 does.
		  costMatrix = new double[set1Size][set2Size];
		
  	  for (int i=0;i<set1Size;i++)
  	  {      
  		  for(int j=0;j<set2Size;j++)
  		  {
  		  	dst= this.distance(first.instance(indx1[i]),second.instance(indx2[j])); //array of distances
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
  		  	// The indices are swapped so that row i still belongs to set2 and column j to set1.
  		  	dst= this.distance(first.instance(indx1[j]),second.instance(indx2[i])); //array of distances
  		  	costMatrix[i][j] = dst * multiplier;
  		  }
  	  }
	}

	// The capacity is the maximum cardinality of the first relation only.
	
	
		//   Calling the native call of minCostMaxFlow...........
	if (set1Size>set2Size)
		{
		// The larger size goes first to match the row count. M is scaled like the costs.
		flowCost=interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set1Size, set2Size, M*multiplier, costMatrix);
		}	
	else 
		{
		flowCost=interfaceMINCOSTMAXFLOWNativeCall(maxCardinality, set2Size, set1Size, M*multiplier, costMatrix);
		}
	
	// The unscaled cost is divided by the total element count. Example: flowCost 1500 with sizes 2
	// and 3 gives 1.5/5=0.3.
	return (flowCost/multiplier)/(set1Size+set2Size);
	
  	  }
	}
	 
	/**
	 * Parses a given list of options. <p/>
	 *
	  <!-- options-start -->
	  * Valid options are: <p/>
	  * 
	  * <pre> -M &lt;num&gt;
	  *  Cost of unmatched instances (Should be 1.0 if normalized matchings are used).
	  * 
	  * </pre>
	  * 
	  <!-- options-end -->
	  * 
	  * @param options the list of options as an array of strings
	  * @exception Exception if an option is not supported or the
	  * 			vector of distances is not normalized
	  */
	public void setOptions (String[] options) 
	throws Exception 
	{
		String MString = Utils.getOption('M', options);
		
		if (MString.length() != 0) 
			M = Double.parseDouble(MString);
	
		super.setOptions(options);

		// The check runs after super.setOptions so that normVector reflects the parsed options. M
		// has already been changed when this throws.
		if (!normVector) // test if vector is normalized
			throw new Exception("Vector of distances has to be normalized (-G).");
	}

	
	/**
	 * Returns an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions () 
	{
		String [] options   =  super.getOptions();
		String [] optionsNew = new String [options.length + 2];
		
		System.arraycopy(options, 0, optionsNew, 0, options.length);
		
		optionsNew[options.length]   = "-M";
		optionsNew[options.length + 1] = "" + M;
		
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
			"Cost of unmatched instances: "   + M + "\n" +
			"==============\n";
	}
	
}
