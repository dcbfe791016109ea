package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * The RIBL class computes the RIBL distance between two multi-sets
 * from the distance matrix of their elements. 
 * 1) RIBL : 
 *  For every element of the smaller set (the rows if there are no more
 *  rows than columns, otherwise the columns) the distance to the closest
 *  element of the other set is taken, and these minima are summed up.
 *  (1.a)  if normalizationType = 0 (the default) this sum is divided by
 *  the size of the larger set.
 *  (1.b)  any other value returns the sum without normalization.
 *  
 *  !! Note that (1) doesn't analyze all the distances of the distance matrix 
 *  since it only considers the minimum element for each row (or column).
 *  
 *  !!!!!!!!!!!!!  THIS IMPLEMENTATION WORKS ONLY WITH TABULAR DATA (NO TERMS) !!!!!!!!!!!!!
 */  
public class RIBL extends RelFromMatrixComputable
								implements Reflexible
{

	/** Normalization by the size of the larger set   */
	public static final int NORMALIZATION_TYPE_DEFAULT = 0;
			
	/** Type of normalization: 0 divides by the size of the larger set, otherwise the sum is returned */
	protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;

	
	
				
	/**
	 * Constructor
	 */
	public RIBL() 
	throws RelException
	{
		
	}
	
	
	
	/**
	 * Compute the distance of two multi-sets given the
	 * distances of their elements
	 * elements as a matrix (i,j) = d(i-th ele of mset1, j-th ele for
	 * mset2)
	 * 
	 * @param m The distance matrix of the elements of the two multi-sets
	 * @return The distance between the multisets
	 * @exception RelException if there is a problem during the creation of the distance.
	 */
	public double compute(EMatrix m) 
	throws RelException
	{
	
	double dst, dist=0;
	double min;
	
	
	// The smaller dimension is walked, so each element of the smaller set contributes the distance
	// to its nearest element in the other set. With equal sizes, rows are used.
	int set1Size = m.numRows();
	int set2Size = m.numColumns();
	
	// taking the smallest distance in each row or column 
	//depending on the size of the vectors
	if (set1Size<=set2Size)
	{	
		for (int i=0;i<set1Size;i++)
		{				
			// Because min starts at Double.MAX_VALUE, a row made only of MAX_VALUE entries
			// contributes MAX_VALUE.
			min=Double.MAX_VALUE;
			for(int j=0;j<set2Size;j++)
			{
				dst= m.getElement(i,j);
				// Utils.sm compares with a small tolerance, so a value within that tolerance of
				// the current minimum does not replace it.
				if (Utils.sm(dst,min)) 
					min=dst;
			}
			dist += min;
		}						
	}
	else
	{
		// With more rows than columns, each column takes its minimum over the rows instead.
		for (int i=0;i<set2Size;i++)
		{				
			min=Double.MAX_VALUE;
			for(int j=0;j<set1Size;j++)
			{
				dst= m.getElement(j,i);
				if (Utils.sm(dst,min)) 
					min=dst;
			}
			dist+=min;
		}						
	}
	
	// Only type 0 normalizes. Example: rows {0.2,0.5,0.1} and {0.4,0.3,0.9} have minima 0.1 and
	// 0.3, which sum to 0.4; divided by 3 this is about 0.133. Two empty sets give 0.0/0, which is
	// NaN.
	switch(normalizationType)
	{
		case NORMALIZATION_TYPE_DEFAULT :
				dist/= Math.max(set1Size , set2Size);
			break;
	}
	
	return dist;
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
	public void setOptions (String [] options) 
	throws Exception 
	{
		// -n is read before super.setOptions, so the superclass sees only the remaining options.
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

		while (e.hasMoreElements()) 
		{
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
			
		String s= super.toString() +
		"Normalization type: " + normalizationType +"\n";
			s+="==============\n";
		return  s;
	}
	
}
