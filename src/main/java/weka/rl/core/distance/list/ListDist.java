package weka.rl.core.distance.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * A class serves as an ancestor to all relation distances.
 */
public abstract class ListDist implements Serializable, OptionHandler,
		Summarizable
{
	/**
	 * When true, string lists are always split on commas, even if neither list contains one.
	 */
	protected boolean			isSeparator;

	/**
	 * Returns the distance between two lists of attribute values. The distance
	 * is usually normalized.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param s1
	 *            List of values
	 * @param s2
	 *            List of values
	 * @return The distance relative to an instance.
	 * @exception RelException
	 *                if the distance can't be computed successfully
	 */
	public abstract double listDistance(Relation rel, String[] s1, String[] s2)
			throws RelException;

	/**
	 * Returns the distance between two lists of attribute values. The distance
	 * is usually normalized.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param list1
	 *            List of values
	 * @param list2
	 *            List of values
	 * @return The distance relative to an instance.
	 * @exception RelException
	 *                if the distance can't be computed successfully
	 */
	public double listDistance(Relation rel, String list1, String list2)
			throws RelException
	{
		String[] s1, s2;
		boolean commaSeparated = false;
		// One comma in either list switches both lists to comma splitting, so a list without a
		// comma becomes a single value: "ab" against "a,b" gives ["ab"] and ["a","b"].
		if (isSeparator || (list1.indexOf(",") != -1) || (list2.indexOf(",") != -1))
		{
			commaSeparated = true;
		}

		if (commaSeparated)
		{
			s1 = list1.split(",");
		}
		else
		{
			s1 = list1.length() == 0 ? new String[0] : list1.split("");
		}

		if (commaSeparated)
		{
			s2 = list2.split(",");
		}
		else
		{
			s2 = list2.length() == 0 ? new String[0] : list2.split("");
		}

		return listDistance(rel, s1, s2);
	}

	/**
	 * @return true if the sequences are separated with separator (with ',')
	 */
	public boolean isSeparator()
	{
		return isSeparator;
	}

	/**
	 * @param isSeparator
	 *            set to true if the sequences are separated with separator (with
	 *            ',')
	 */
	public void setSeparator(boolean isSeparator)
	{
		this.isSeparator = isSeparator;
	}

	@Override
	public void setOptions(String[] options)
			throws Exception
	{
		// Do nothing
	}

	@Override
	public String[] getOptions()
	{
		// No options here; subclasses override getOptions, setOptions and listOptions together.
		return new String[0];
	}

	@Override
	public Enumeration listOptions()
	{
		FastVector fv = new FastVector(0);

		return fv.elements();
	}

	@Override
	public String toSummaryString()
	{
		StringBuffer text = new StringBuffer();

		text.append(this.getClass().getName());

		String[] ss = getOptions();
		for (int i = 0; i < ss.length; i++)
		{
			// Null or blank slots are skipped, so the summary is the class name followed only by
			// the options that are set.
			if (ss[i] != null && ss[i].trim().length() != 0)
			{
				text.append(" ");
				text.append(ss[i]);
			}
		}

		return text.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer text = new StringBuffer();

		text.append("Distance name: \"" + this.getClass().getName() + "\"\n");

		return text.toString();
	}

}
