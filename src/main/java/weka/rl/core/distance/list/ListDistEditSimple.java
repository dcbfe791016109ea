package weka.rl.core.distance.list;

import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Computes the distance of two lists of values. It uses edit distance between
 * two lists of values. For two-valued features (e.g., {actionA, actionB}) we
 * set:<br>
 * - the dist(actionA, actionB) = 1;<br>
 * - the gap-open penalty = 1;<br>
 * - the value of a gap-extend penalty = 0.
 */

public class ListDistEditSimple extends ListDist
{
	/**
	 * Overwritten by every editTableComputationDist call; traceBackEditTableDist reads the table
	 * of the last computed pair, so trace back only the pair just measured.
	 */
	protected double[][]	editMtx;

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
	@Override
	public double listDistance(Relation rel, String[] s1, String[] s2)
			throws RelException
	{
		// Two empty lists are equal; one empty list gives 1, not the other list's length.
		if (s1.length == 0 && s2.length == 0)
			return 0.;
		if (s1.length == 0 || s2.length == 0)
			return 1;

		editTableComputationDist(rel, s1, s2);
		// A plain count of operations, not normalized: "abc" against "abd" gives 1, "ab" against
		// "ba" gives 2.
		return editMtx[s1.length][s2.length];
	}

	/**
	 * Computes the edit distance table with unit costs for replacing and
	 * gaps.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param s1
	 *            The symbols of the first sequence
	 * @param s2
	 *            The symbols of the second sequence
	 * @throws RelException
	 */
	protected void editTableComputationDist(Relation rel, String[] s1,
			String[] s2)
			throws RelException
	{
		// create and initialize edit matrix
		int s1Size = s1.length;
		int s2Size = s2.length;
		editMtx = new double[s1Size + 1][s2Size + 1];
		editMtx[0][0] = 0;
		for (int i = 1; i < s1Size + 1; i++)
			editMtx[i][0] = editMtx[i - 1][0] + 1;
		for (int j = 1; j < s2Size + 1; j++)
			editMtx[0][j] = editMtx[0][j - 1] + 1;

		// computing min distances
		for (int i = 1; i < s1Size + 1; i++)
			for (int j = 1; j < s2Size + 1; j++)
			{
				// Unit costs: equal values are replaced for free, any other replacement, insertion
				// or deletion costs 1.
				double replace = s1[i - 1].equals(s2[j - 1]) ? 0 : 1;

				double min = Double.MAX_VALUE;

				// Candidates are tried diagonal, up, left; the strict < keeps the earlier
				// candidate on ties, and the trace back tests in the same order.
				if (editMtx[i - 1][j - 1] + replace < min)
					min = editMtx[i - 1][j - 1] + replace;
				if (editMtx[i - 1][j] + 1 < min)
					min = editMtx[i - 1][j] + 1;
				if (editMtx[i][j - 1] + 1 < min)
					min = editMtx[i][j - 1] + 1;
				editMtx[i][j] = min;
			}
	}

	/**
	 * Backtraces the edit table
	 * 
	 * @param s1
	 *            The first list of values
	 * @param s2
	 *            The second list of values
	 * @param editedList1
	 *            The FastVector that will contain the edited elements of s1
	 * @param editedList2
	 *            The FastVector that will contain the edited elements of s2
	 * @throws RelException
	 *             if the edit table has not been computed
	 */
	protected void traceBackEditTableDist(String[] s1, String[] s2,
			FastVector editedList1, FastVector editedList2)
			throws RelException
	{
		if (editMtx == null)
			throw new RelException("Edit distance tablehas not been initialized");

		int list1Length = s1.length;
		int list2Length = s2.length;

		int i = list1Length;
		int j = list2Length;
		// Walks back from [len1][len2]; values are appended in reverse, "-" marks a gap, and both
		// lists end with the same length.
		while (i >= 0 && j >= 0)
		{
			if (i <= 0 || j <= 0)
			{
				if (i == 0 && j > 0)
				{
					editedList1.addElement("-");
					editedList2.addElement(s2[j - 1]);
					j--;
				}
				else
				{
					if (i > 0 && j == 0)
					{
						editedList1.addElement(s1[i - 1]);
						editedList2.addElement("-");
						i--;
					}
					else
						break;
				}
			}
			else
			{
				double replace = s1[i - 1].equals(s2[j - 1]) ? 0 : 1;
				if (editMtx[i][j] == editMtx[i - 1][j - 1] + replace)
				{
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement(s2[j - 1]);
					i--;
					j--;
				}
				else if (Utils.eq(editMtx[i][j], editMtx[i - 1][j] + 1))
				{
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement("-");
					i--;
				}
				else if (Utils.eq(editMtx[i][j], editMtx[i][j - 1] + 1))
				{
					editedList1.addElement("-");
					editedList2.addElement(s2[j - 1]);
					j--;
				}
			}
		}
	}

	/**
	 * Splits both strings with the same rule as ListDist.listDistance; editMtx must come from that
	 * same pair.
	 */
	public void traceBackEditTableDist(String list1, String list2,
			FastVector editedList1, FastVector editedList2)
			throws RelException
	{
		String[] s1, s2;
		boolean commaSeparated = false;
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
		traceBackEditTableDist(s1, s2, editedList1, editedList2);
	}

	/**
	 * The base setOptions ignores options, so only -v matters here: it also prints the edit table.
	 */
	public static void main(String[] args)
	{
		try
		{
			boolean verbose = Utils.getFlag('v', args);
			String list1 = "HEAGAWGHEE";
			String list2 = "PAWHEAE";
			String[] s1, s2;
			if ((list1.indexOf(",") != -1) || (list2.indexOf(",") != -1))
			{
				s1 = list1.split(",");
				s2 = list2.split(",");
			}
			else
			{
				s1 = list1.split("");
				s2 = list2.split("");
			}
			
			FastVector fv1 = new FastVector();
			FastVector fv2 = new FastVector();

			ListDistEditSimple listDistEditSimple = new ListDistEditSimple();

			listDistEditSimple.setOptions(args);
			System.err.println(listDistEditSimple);
			System.err.println("\nlist1: " + list1);
			System.err.println("list2: " + list2 + "\n");
			System.err.println("Distance: "
					+ listDistEditSimple.listDistance(null, s1, s2));

			listDistEditSimple.traceBackEditTableDist(s1, s2, fv1, fv2);
			System.err.print("s1: ");
			for (int i = fv1.size() - 1; i >= 0; i--)
				System.err.print(fv1.elementAt(i));
			System.err.print("\ns2: ");
			for (int i = fv2.size() - 1; i >= 0; i--)
				System.err.print(fv2.elementAt(i));
			System.err.println();

			if (verbose)
			{
				System.err.print("\nThe edit matrix:\n");
				EMatrix editM = new EMatrix(listDistEditSimple.editMtx);
				System.err.println(editM.toString());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
