package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;

/**
 * The MakeReflexive class makes an arbitrary distance 
 * between sets reflexive.
 * It wraps a given set distance into a reflexive distance.
 * 
 */
public class MakeReflexive extends RelFromMatrixComputable 
				implements Reflexible
{

	/** The wrapped set distance  */
	RelFromMatrixComputable setDistance = null;
		
	/**
	 * Constructor
	 */
	public MakeReflexive() 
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
		// setDistance is null until setOptions has parsed -D, so this must only be called after
		// setOptions.
		super.setRelSchema(relSchema);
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
		// Subtracting the mean of the two self-distances makes distance(x,x) exactly 0. Example:
		// d(x,y)=5, d(x,x)=2 and d(y,y)=4 give 5-(2+4)/2=2.
		double dist=
				 setDistance.distance(first,second)
				-(setDistance.distance(first,first)
						+
				  setDistance.distance(second,second))/2;
		return dist;	
	}
	

	public void setDistMatrix(EMatrix m, String matrixFile)
	{
		// Only the wrapped distance receives the matrix.
		setDistance.setDistMatrix(m, matrixFile);
	}
	
	
	/**
	 * Compute the distance between two sets of instances,
	 * Normally, when computing 2 sets distances there is no guarantee that d(A,A)=0
	 * Here d(A,B) - (d(A,A)+d(B,B))/2 is returned, which is 0 when A equals B.
	 * @return The distance between 'set1' and 'set2'
	 * @exception RelException if there is a problem during the creation of the distance.
	 */
	public double distanceSet (Relation rel1, Relation rel2, 
			Attribute attrTo1, Attribute attrTo2, 
			double val1, double val2)
	throws RelException
	{
		int[] indx1 = rel1.getIndices(attrTo1,val1);
		int[] indx2 = rel2.getIndices(attrTo2,val2);
		
		int set1Size = indx1.length;
		int set2Size = indx2.length;
		// m1 holds the cross-set distances, and m2 and m3 the within-set ones. Every entry goes
		// through this.distance, so the element distances are already reflexive.
		EMatrix m1 = new EMatrix(set1Size,set2Size);
		
		EMatrix m2 = new EMatrix(set1Size,set1Size);
		EMatrix m3 = new EMatrix(set2Size,set2Size);
		
		for (int i=0;i<set1Size;i++)
			for(int j=0;j<set2Size;j++)
				m1.setElement(i, j, distance(rel1.instance(indx1[i]),rel2.instance(indx2[j])));
		
		for (int i=0;i<set1Size;i++)
			for(int j=0;j<set1Size;j++)
				m2.setElement(i, j, distance(rel1.instance(indx1[i]),rel1.instance(indx1[j])));
		

		for (int i=0;i<set2Size;i++)
			for(int j=0;j<set2Size;j++)
				m3.setElement(i, j, distance(rel2.instance(indx2[i]),rel2.instance(indx2[j])));
		
			// The same adjustment is applied at set level, so two equal sets give 0. Exactly one
			// empty set gives 1 and two empty sets give 0; the matrices above are built even when
			// a set is empty.
			if (set1Size>0 && set2Size>0) {
				return this.compute(m1)-
				(this.compute(m2)+this.compute(m3))/2;
			}
			else 
				if (set1Size==0 && set2Size==0)
					return 0;
				else
					return 1;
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
		// This delegates unchanged; the reflexive adjustment is applied only in distance and
		// distanceSet.
		return setDistance.compute(m);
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
		 // Quotes and back-quoted characters are undone here, so the string written by getOptions
		 // parses back.
		 String setDistName = Utils.getOption('D', options);
		 setDistName = RelUtils.removeQuotes(setDistName);
		 setDistName = Utils.unbackQuoteChars(setDistName);
		 
		 if (setDistName.length() != 0) {
			   
			 // The map holds the class name under "name" and its own option array under "options".
			 HashMap hm = RelUtils.nameOptions (setDistName);
			 
			 setDistance = (RelFromMatrixComputable) 
				 RelUtils.forName (RelFromMatrixComputable.class,
						 			(String) hm.get("name"),
						 			(String[]) hm.get("options"));
			
			 // Wrapping a distance that is already Reflexible is refused.
			 if (setDistance instanceof Reflexible)
				 throw new Exception("The given set distance is already reflexive.");
		 }
		 else throw new Exception("No set distance given!");
		 
		 // -D has already been consumed above, so the superclass sees only the remaining options.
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
				// Quoting and back-quoting keep the nested option string as one argument;
				// setOptions reverses both steps.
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
		text+="\nThe set distance to make reflexive:\n";
		if (setDistance != null)
			text+=setDistance.toString();
		text+="==============\n";

		return text;
	}
		
	
}
