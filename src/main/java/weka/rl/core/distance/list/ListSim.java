package weka.rl.core.distance.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * A class serves as an ancestor to all relation similarities.
 */
public abstract class ListSim implements Serializable, OptionHandler,
		Summarizable
{
	/**
	 * Returns the similarity between two lists of attribute values. The
	 * similarity is usually normalized.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param s1
	 *            List of values
	 * @param s2
	 *            List of values
	 * @return The similarity relative two lists.
	 * @exception RelException
	 *                if the similarity can't be computed successfully
	 */
	public abstract double listSim(Relation rel, String[] s1, String[] s2)
			throws RelException;

	/**
	 * Returns the similarity between two lists of attribute values. The
	 * similarity is usually normalized.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param list1
	 *            List of values
	 * @param list2
	 *            List of values
	 * @return The similarity relative two lists.
	 * @exception RelException
	 *                if the similarity can't be computed successfully
	 */
	public double listSim(Relation rel, String list1, String list2)
			throws RelException
	{
		String[] s1, s2;
		// There is no separator flag here: a comma in either list switches both to comma
		// splitting, so a list without commas becomes one value, as with "ab" against "a,b".
		if ((list1.indexOf(",") != -1) || (list2.indexOf(",") != -1))
		{
			s1 = list1.split(",");
			s2 = list2.split(",");
		}
		else
		{
			s1 = list1.length() == 0 ? new String[0] : list1.split("");
			s2 = list2.length() == 0 ? new String[0] : list2.split("");
		}

		return listSim(rel, s1, s2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOptions(String[] options)
			throws Exception
	{
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getOptions()
	{
		// No options here; subclasses override getOptions, setOptions and listOptions together.
		return new String[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration listOptions()
	{
		FastVector fv = new FastVector(0);

		return fv.elements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toSummaryString()
	{
		StringBuffer text = new StringBuffer();

		text.append(this.getClass().getName());

		String[] ss = getOptions();
		for (int i = 0; i < ss.length; i++)
		{
			// Null or blank entries are skipped, so unset options add nothing to the summary.
			if (ss[i] != null && ss[i].trim().length() != 0)
			{
				text.append(" ");
				text.append(ss[i]);
			}
		}

		return text.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuffer text = new StringBuffer();

		// Only the class name; subclasses append their own settings to this text.
		text.append("Similarity name: \"" + this.getClass().getName() + "\"\n");

		return text.toString();
	}

}
