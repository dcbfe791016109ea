package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/**
 * The Linkings class will serve calling  C functions for computing 
 * the distances Minimum Weight Perfect Matching in bipartite graphs
 * based on different normalizations. in this new implementation it uses JNI.
 * 1) MINIMUM WEIGHT PERFECT MATCHING IN BIPARTITE GRAPHS : 
 * 		The normalization type is given by the variable normalizationType.
 * 			a) = 0 the distance is the sum of weights of the perfect matching.
 *          b) any other value (1 is the default) divides that sum by the 
 *          	number of edges in the perfect matching. 
 *          	For a pair of instance multisets A = {a_1, . . .,a_kA} and 
 *          	B = {b_1, . . . , b_kB}, edges (a_i,b_j) are labeled with 
 *          	some appropriate distance (e.g. Euclidean). 
 *          	Then a distance d'(A,B) between A and B is computed as:
 *           	d'(A,B) = sum_of_min_weigths_perfect_matchings.  
 * (2) !!!!!!!!!!!!!  THIS IMPLEMENTATION WORKS ONLY WITH TABULAR DATA (NO TERMS) !!!!!!!!!!!!!
 */  
public class Linkings extends RelFromMatrixComputable 
								implements Reflexible, Symmetrizable
{

	/** Normalization  by matchings  */
	public static final int NORMALIZATION_TYPE_DEFAULT = 1;
			
	/** Type of normalization: return total distance, or distance per number of pairs in matching */
	protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;

	
	/** Seed passed to the native matching code */
	protected static int seed = 1;
				
	/** Multiplier needed to call the native call. Used to intergerize the distances */
	protected static int multiplier = 1000;
		
	
	
	  static {
				
		// Load dynamic library with native function
		System.load(System.getProperty("weka.rl.matching.lib", "/user/u4/libuser/blossom_iv/MATCH/interfacelib.so"));
	  }
	  
	  
	  /**
	   * Interface for native code.
	   */

	public native long interfacePerfectMatchNativeCall(int nodes, int edges, int[] edgesNodes, int[] edgesLength, 
					long seed, int[] numPerfectMatch, int[] perfectMatchNodes, int[] perfectMatchEdgeLength);
	
	

	/**
	 * Constructor
	 */
	public Linkings() 
	throws RelException
	{
		
	}
	
	
	/**
	 * Compute the distance via native calls,
	 * by calling the Minimum Weight Perfect Match.
	 * 
	 *  
	 *  !!!
	 *  !!! The perfecvt matches are computed on the sets of nodes
	 *  !!! which have already their dummy nodes added to them
	 *  !!! and their minimum distances computed
	 *  !!!
	 *  
	 * @param distMatrix The distance matrix of the elements of the two multi-sets
	 * @return The distance between the multisets
	 * @exception RelException if there is a problem during the creation of the distance.
	 */
	public double compute(EMatrix distMatrix) 
	throws RelException
	{
	
		// Builds a graph where each element of either set also gets a copy node, so the matching
		// may pair an element with its own copy instead of with an element of the other set.
		int set1Size = distMatrix.numRows();
		int set2Size = distMatrix.numColumns();
		double dst=0;
		int aLowLimit, aUpLimit, a1LowLimit, a1UpLimit;			// ranges for nodes in a
		int bLowLimit, bUpLimit, b1LowLimit, b1UpLimit;			// ranges for nodes in b
		
		// Node ids form four consecutive blocks a, a1, b, b1. With 2 rows and 3 columns: a=0..1,
		// a1=2..3, b=4..6, b1=7..9, so 10 nodes in total.
		aLowLimit=0;
		aUpLimit=(set1Size-1);
		a1LowLimit=aUpLimit+1;
		a1UpLimit=a1LowLimit+(set1Size-1);
		
		bLowLimit=a1UpLimit+1;
		bUpLimit=bLowLimit+(set2Size-1);
		b1LowLimit=bUpLimit+1;
		b1UpLimit=b1LowLimit+(set2Size-1);
		
		int numNodes=2*(set1Size+set2Size);
		// Each pair (i,j) gives the edges a_i-b_j and a1_i-b1_j, plus one element-to-copy edge per
		// element. For 2 rows and 3 columns that is 2*6+2+3=17 edges.
		int numEdges=2*set1Size*set2Size+set1Size+set2Size;	// mutual distances + dummy dist	
		
		
		// The edges and their length that will be given to the C code
		int[] edgesLength = new int[numEdges]; 					// It holds the length of each edge, the length will be the distance multiplied by the <multiplier>
		int[] edgesNodes = new int[2*numEdges]; 				// for each edge it holds the two nodes it connects in the graph 

		// A one-element array lets the native call write back a count; the division at the end
		// uses whatever it holds after the call.
		int[] numFinalEdges = new int[1];						// will be needed when the C code is called
		numFinalEdges[0]=numEdges;
		
		int[] finalEdgesLength = new int[numEdges]; 				// the edges that will be returned by the C code
		int[] finalEdges = new int[2*numEdges]; 
		long sumOfWeights=-1;									// The sum of weights of the perfect match
		
		
		// Edge e occupies edgesNodes[2e] and edgesNodes[2e+1] and edgesLength[e], so k must always
		// advance by two whenever l advances by one.
		int k=0;				// counter for the edgesNodes t pairs of nodes
		int l=0;				// counter for the edgesLength to add the distances
		
		for (int i=0;i<set1Size;i++)
			for(int j=0;j<set2Size;j++)
			{
				edgesNodes[k++]=aLowLimit+i;
				edgesNodes[k++]=bLowLimit+j;
				// The cast truncates after scaling, so 0.12345 becomes 123. Each scaled distance
				// must fit in an int, so d must stay below Integer.MAX_VALUE/multiplier, about
				// 2147483.
				edgesLength[l++]=(int)(multiplier*distMatrix.getElement(i,j));
				
				edgesNodes[k++]=a1LowLimit+i;
				edgesNodes[k++]=b1LowLimit+j;
				// Copy-to-copy edges cost nothing, so whenever a_i is matched to b_j, their copies
				// can pair up at no extra cost.
				edgesLength[l++]=0;
			}
		
		// Add the dummy points
		for (int i=0;i<set1Size;i++)
		{
			edgesNodes[k++]=aLowLimit+i;
			edgesNodes[k++]=a1LowLimit+i;
			// Leaving a_i off the other set costs the smallest distance in row i. Because every
			// node can pair with its own copy, a perfect matching always exists.
			edgesLength[l++]=(int)(multiplier*RelUtils.min(distMatrix.getRow(i)));	
		}
		for (int i=0;i<set2Size;i++)
		{
			edgesNodes[k++]=bLowLimit+i;
			edgesNodes[k++]=b1LowLimit+i;
			// Likewise, leaving b_i off the other set costs the smallest distance in column i.
			edgesLength[l++]=(int)(multiplier*RelUtils.min(distMatrix.getColumn(i)));	
		}
		
		
		/* ****************************************************************
		 * A native call to the C minimum weight matching function!!
		 * The result is a sum of weigths of perfect match!!!!
		 * ******************************************************************
		 */
		 
		sumOfWeights = interfacePerfectMatchNativeCall ( numNodes, numEdges, edgesNodes, edgesLength,  
				seed, numFinalEdges, finalEdges, finalEdgesLength);
	
		// This undoes the scaling. Because of the truncation above, the result can be lower than
		// the exact sum by up to 1/multiplier per matched edge.
		dst=(double)sumOfWeights/multiplier;
		
			// Only 0 returns the raw sum; every other value divides by the count left in
			// numFinalEdges[0].
			if (normalizationType==0)
				return dst; 
				
			else return dst/numFinalEdges[0];
	}
	
	
	  /**
	   * Parses a given list of options. <p/>
	   *
	   <!-- options-start -->
	   * Valid options are: <p/>
	   * 
	   * <pre> -n &lt;num&gt;
	   *  Normalization type.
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
		// -n is read before super.setOptions, so the superclass sees only the remaining options. A
		// non-integer value throws NumberFormatException.
		String normalizeString = Utils.getOption('n', options);
		
		if (normalizeString.length() != 0) 
			normalizationType = Integer.parseInt(normalizeString);
		
		super.setOptions(options);
	}

	
	/**
	 * Returns an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions () 
	{
		String [] options   =  super.getOptions();
		String [] optionsNew = new String [options.length + 2];
		
		System.arraycopy(options, 0, optionsNew, 0, options.length);
		
		// The pair is appended after the superclass options, so passing the result back to
		// setOptions restores the same normalization type.
		optionsNew[options.length]   = "-n";
		optionsNew[options.length + 1] = "" + normalizationType;
		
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

		fv.addElement(new Option("\tNormalization type.\n", 
				"n", 1, "-n <num>"));

		return fv.elements();
	}

	/**
	 * @return a string describing this class
	 */
	public String toString()
	{
			
		return super.toString() + 
		"Normalization type: " + normalizationType +"\n"+
		"==============\n";
	}
	
}
