package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;

/**
 * The MakeSymmetric class makes an arbitrary distance 
 * between sets symmetric.
 * 
 */
public class MakeSymmetric extends RelFromMatrixComputable 
				implements Symmetrizable
{

	/** The wrapped set distance  */
	RelFromMatrixComputable setDistance = null;
		
	/**
	 * Constructor
	 */
	public MakeSymmetric() 
	throws RelException
	{
		
	}
	
	/**
	 * Sets the relational schema for this distance and for the
	 * wrapped set distance.
	 * 
	 * @param relSchema the relational schema.
	 * @exception RelException if the schema can not be set.
	 */
	public void setRelSchema (RelSchema relSchema)
	throws RelException
	{
		super.setRelSchema(relSchema);
		// setDistance is null until setOptions has parsed -D, so this must only be called after
		// setOptions.
		setDistance.setRelSchema(relSchema);
	}
	
	
	/**
	 * Compute the distance between two instances
	 * @return The distance between 'first' and 'second'
	 * @exception RelException if there is a problem during the creation of the estimator.
	 */
	public double distance(Instance first, Instance second) 
	throws RelException
	{
		// Averaging both directions gives the same value when first and second are swapped.
		// Example: d(x,y)=3 and d(y,x)=5 give 4.
		double dist=
				 (setDistance.distance(first,second)
						+	
				  setDistance.distance(second,first))/2;
		return dist;
	}
	

	public void setDistMatrix(EMatrix m, String matrixFile)
	{
		setDistance.setDistMatrix(m, matrixFile);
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
	
		// Transposing swaps the roles of the two sets, so averaging both results makes compute
		// give the same value for (A,B) and (B,A).
		double dist = setDistance.compute(m)+
		setDistance.compute(m.transpose());
		dist/=2;
		return dist;
	}
	
	/** 
	  * Get the wrapped set distance.
	  * 
	  * @return the wrapped set distance.
	  */
	public RelFromMatrixComputable getDistance() 
	{
		return setDistance;
	}	
	
	/**
	 * Parses a given list of options. <p/>
	 *
	  <!-- options-start -->
	  * Valid options are: <p/>
	  * 
	  * <pre> -D &lt;distance_set&gt;
	  *  The full class name of the set distance followed by distance options (if any)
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
		 String setDistName = Utils.getOption('D', options);
		 setDistName = RelUtils.removeQuotes(setDistName);
		 // Quotes and back-quoted characters are undone, so the string written by getOptions
		 // parses back.
		 setDistName = Utils.unbackQuoteChars(setDistName);
		 
		 if (setDistName.length() != 0) {
			   
			 HashMap hm = RelUtils.nameOptions (setDistName);
			 
			 setDistance = (RelFromMatrixComputable) 
				 RelUtils.forName (RelFromMatrixComputable.class,
						 			(String) hm.get("name"),
						 			(String[]) hm.get("options"));
			
			 // Wrapping a distance that is already Symmetrizable is refused.
			 if (setDistance instanceof Symmetrizable)
				 throw new Exception("The given set distance is already symmetric.");
		 }
		 else throw new Exception("No set distance given!");
		 super.setOptions(options);
	 }

	 /**
	  * Returns an array of strings suitable for passing to setOptions
	  */
	 public String[] getOptions () 
	 {
			String [] options   =  super.getOptions();
			int    current    = options.length;
			String [] newOptions = new String [options.length + (setDistance != null ? 2 : 0)];

			System.arraycopy(options, 0, newOptions, 0, options.length);

			if (setDistance != null) {
				
				newOptions[current++] = "-D";
				// Quoting and back-quoting keep the nested option string as one argument for
				// setOptions.
				newOptions[current] = "\"" 
					+ Utils.backQuoteChars(setDistance.toSummaryString()) 
					+ "\"";
			}
			
			return newOptions;
		}

	
	/**
	 * Returns an enumeration describing the available options
	 */

	public Enumeration listOptions() 
	{
		FastVector 	fv = new FastVector(1);
		Enumeration e = super.listOptions();

		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			fv.addElement(o);
		}

		fv.addElement(new Option("The full class name of the set distance followed by distance options (if any)",
				"D", 1, "-D \"<distance_set>\""));
		
		return fv.elements();
	}

	
	/**
	 * @return a string describing this class
	 */
	public String toString()
	{

		String text= super.toString();
		
		// add the parameters
		if (setDistance != null)
			text+=setDistance.toString();
		
		return text;
	}
		
	
}
